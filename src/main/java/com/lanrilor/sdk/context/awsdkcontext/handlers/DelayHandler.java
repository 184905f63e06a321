/*
 * Calls authClient.acceptEula with the delay from the constructor and continues the chain when it
 * reports success. A failure, whether thrown or reported, goes to the callback and stops the chain
 * here. process does not call notifyStep before the request.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers;

import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;

/**
 * Class reponsible for processing the chain responsible for artificial delay in chain execution
 *
 */
public class DelayHandler extends BaseHandler implements AWSdkContextOps.ResultCallback
{

    private AWSdkContextOps.ResultCallback callback;
    private SDKDataModel model;
    private long delayMillis;

    public DelayHandler(AWSdkContextOps.ResultCallback callback, long delay)
    {
        this.callback = callback;
        // The delay in milliseconds, passed unchanged as the second argument of acceptEula.
        delayMillis = delay;
    }

    @Override
    public void onSuccess(int protocol, Object response)
    {
        proceed(model);
    }

    @Override
    public void onFailure(LanriLorSDKException exception)
    {
        callback.onFailure(exception);
    }

    @Override
    public void process(SDKDataModel chainModel)
    {
        model = chainModel;
        try {
            authClient.acceptEula(0, delayMillis, this);
        } catch (LanriLorSDKException awException) {
            onFailure(awException);
        }
    }
}

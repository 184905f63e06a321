/*
 * Fetches the EULA through authClient only when the model reports that a passcode is set;
 * otherwise it passes straight on. The fetch reports back to this handler. Success continues the
 * chain. Failure also continues for a debuggable model, and otherwise goes to the callback given
 * at construction, so the chain stops here.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers;

import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.util.Logger;

/**
 * Class for processing the chain responsible for EULA check
 */
public class CheckEulaHandler extends BaseHandler implements AWSdkContextOps.ResultCallback
{
    /**
     * Set by process so the asynchronous callbacks continue with the same model.
     */
    private SDKDataModel model;
    private AWSdkContextOps.ResultCallback callback;

    public CheckEulaHandler(AWSdkContextOps.ResultCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void onSuccess(int protocol, Object response)
    {
        proceed(model);
    }

    @Override
    public void onFailure(LanriLorSDKException exception)
    {
        if (model.isDebuggable()) {
            proceed(model);
        } else {
            callback.onFailure(exception);
        }
    }

    @Override
    public void process(SDKDataModel chainModel)
    {
        try {
            model = chainModel;
            notifyStep(model);
            if (model.isPasscodeSet()) {
                Logger.verbose("CheckEulaHandler", "SITHEula Check start");
                authClient.fetchEula(1, this);
            } else {
                proceed(model);
            }

        } catch (LanriLorSDKException awException) {
            // An exception thrown by fetchEula takes the same path as a failure reported later.
            onFailure(awException);
        }
    }
}

/*
 * Rotates the unified-pin token before the chain continues. process builds a TokenRotator over the
 * context and model with an inline callback and starts it with requestRotation. Success proceeds
 * with the same model, while failure goes to the callback given in the constructor and the chain
 * stops here.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers;

import android.content.Context;

import com.lanrilor.keymanagement.unifiedpin.TokenRotator;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.chains.ChainCallbacks;

public class UnifiedPinInitHandler extends BaseHandler
{
    private Context context;
    private AWSdkContextOps.ResultCallback callback;

    public UnifiedPinInitHandler(final ChainCallbacks.Listener listener, AWSdkContextOps.ResultCallback callback){
        this.context = listener.getContext();
        this.callback = callback;
    }

    @Override
    public void process(final SDKDataModel data)
    {
        notifyStep(data);
        TokenRotator tokenRotator = new TokenRotator(context, data, new AWSdkContextOps.ResultCallback() {
            @Override
            public void onSuccess(int magicInt, Object result) {
                proceed(data);
            }

            @Override
            public void onFailure(LanriLorSDKException exception) {
                callback.onFailure(exception);
            }
        });
        tokenRotator.requestRotation();

    }
}

/*
 * For managed models, registers the app through an anchor app in two asynchronous stages that
 * share one callback. process calls initSdkManager with code 1. onSuccess with code 1 starts
 * registerSso with code 2, and onSuccess with code 2 continues the chain. Unmanaged models proceed
 * at once.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers;

import android.content.Context;

import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.util.Logger;

public class RegisterByAnchorHandler extends BaseHandler implements AWSdkContextOps.ResultCallback
{
    private SDKDataModel dataModel;
    private final AWSdkContextOps.ResultCallback callback;
    /**
     * Set from the constructor's skip flag. When true, a failure in either stage continues the
     * chain; when false, the failure goes to the outer callback and the chain stops here.
     */
    private boolean continueOnFailure;
    private final Context context;

    public RegisterByAnchorHandler(final AWSdkContextOps.ResultCallback callback, boolean skip, final Context context){
        this.callback = callback;
        this.continueOnFailure = skip;
        this.context = context;
    }

    @Override
    public void onSuccess(int magicInt, Object data){
        // Codes other than 1 and 2 cause no action at all.
        if(magicInt == 1){
            try {
                Logger.verbose("RegisterByAnchorHandler","SITHAnchor app initialized. Registering by anchor app.");
                authClient.registerSso(2, this);
            } catch (LanriLorSDKException ex) {
                // A synchronous exception from registerSso follows the same continue-or-report
                // rule as an asynchronous failure.
                onFailure(ex);
            }
        }
        else if(magicInt == 2){
            Logger.verbose("RegisterByAnchorHandler","SITHApp registration by anchor app successful");
            proceed(dataModel);
        }

    }

    @Override
    public void onFailure(LanriLorSDKException exception){
        if(continueOnFailure){
            Logger.verbose("RegisterByAnchorHandler","SITHRegistration by anchor app failed. Continuing");
            proceed(dataModel);
        }
        else
            callback.onFailure(exception);
    }

    @Override
    public void process(SDKDataModel data) {
        dataModel = data;
        notifyStep(data);
        if(data.isManaged())
            authClient.initSdkManager(1,this,context);
        else
            proceed(data);
    }

}

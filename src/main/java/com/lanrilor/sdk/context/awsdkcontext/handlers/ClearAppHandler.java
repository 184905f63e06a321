/*
 * Creates a new AWSdkContextOps to initialize an SDK manager, which is delivered to onSuccess. The
 * manager is asked for an enterprise wipe when the service is connected, the device is enrolled
 * and the binding package differs from this app's package. Every path ends in proceed, so a
 * skipped or failed wipe does not stop the chain.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers;

import android.content.Context;

import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKManager;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.util.Logger;

/**
 * Triggers an enterprise wipe of the anchor app through the SDK manager, then continues the chain.
 */

public class ClearAppHandler extends BaseHandler implements AWSdkContextOps.ResultCallback
{

    private SDKDataModel model;
    private Context context;

    public ClearAppHandler(Context context)
    {
        this.context = context;
    }

    @Override
    public void onSuccess(int protocol, Object response)
    {

        // For this request the response is the SDK manager instance itself.
        SDKManager manager = (SDKManager) response;

        try
        {
            if (SDKManager.isServiceConnected() && manager.isEnrolled()) {
              String appToClear = SDKManager.getBindingPackageName(context);
              // A null binding package, or one equal to this app's own package ignoring case,
              // skips the wipe, so this path never wipes the calling app itself.
              if (appToClear != null && !appToClear.equalsIgnoreCase(context.getPackageName())) {
                  //clear anchor app
                  manager.requestEnterpriseWipe();
              }
              Logger.warn("SDKClearApp", "trigger anchor clear through sdk manager");
            }
        }
        catch (LanriLorSDKException awException) {
                // The return keeps proceed below from running a second time, because onFailure
                // already continues the chain.
                onFailure(awException);
                return;
        }

        proceed(model);
    }

    @Override
    public void onFailure(LanriLorSDKException exception)
    {
        Logger.error("SDKClearApp", " failed to trigger anchor clear through sdk manager");
        proceed(model);
    }


    @Override
    public void process(SDKDataModel chainModel)
    {
        model = chainModel;
        notifyStep(model);
        // A fresh ops object is used rather than authClient, and this handler is its result
        // callback.
        AWSdkContextOps clearAppOps = new AWSdkContextOps();
        clearAppOps.initSdkManager(1, this, context);
    }
}

/*
 * Obtains the device uid from an SDK manager and saves it against the listener's context, then
 * continues. Device admin models skip the lookup entirely. A failure to initialize the manager or
 * to read the uid is logged, and the chain still continues.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKManager;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.chains.ChainCallbacks;
import com.lanrilor.util.Logger;

/**
 * Class message flow when fetching device id and saving it for future use
 *
 * Call flow : call SDK manager API to retrieve device id from the anchor app
 */

public class DeviceIdHandler extends BaseHandler implements AWSdkContextOps.ResultCallback
{
    private SDKDataModel model;
    private ChainCallbacks.Listener callback;

    public DeviceIdHandler(ChainCallbacks.Listener callbackListener)
    {
        callback = callbackListener;
    }

    @Override
    public void onSuccess(int protocol, Object response)
    {
        // Only request code 0, the one process sends, is handled; a response with any other code
        // is ignored and this handler does not continue the chain.
        if (protocol == 0) {
            SDKManager manager = (SDKManager) response;
            try {
                String deviceUid = manager.getDeviceUid();
                Logger.verbose("AWDeviceIDHandler", "SITHgot deviceUID from Anchor");
                // The uid is saved before proceeding, so later handlers reading the stored device
                // uid see the new value.
                LanriLorDevice.saveDeviceUid(callback.getContext(), deviceUid);
                proceed(model);
            } catch (LanriLorSDKException awException) {
                // A failed uid read ends in onFailure, which also continues the chain.
                onFailure(awException);
            }
        }
    }

    @Override
    public void onFailure(LanriLorSDKException exception)
    {
        Logger.verbose("AWDeviceIDHandler", "SITHAnchor App init failed");
        proceed(model);
    }

    @Override
    public void process(SDKDataModel chainModel)
    {
        model = chainModel;
        notifyStep(model);
        // When the model reports device admin for this context, no SDK manager is initialized.
        if (model.isDeviceAdmin(callback.getContext())) {
            proceed(chainModel);
        } else {
            authClient.initSdkManager(0, this, callback.getContext());
        }
    }

    @Override
    public void proceed(SDKDataModel model)
    {
        // Only delegates to BaseHandler.proceed.
        super.proceed(model);
    }
}

/*
 * Runs one chain step that asks the auth client to unenroll the console with the model's passcode
 * hash, the device uid read through the context and the model's device id. The result comes back
 * through the callback methods, and both success and failure continue the chain with the same
 * model.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers;

import android.content.Context;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.util.Logger;

/***
 * A handler that unenrolls the device from the console. The chain continues whether or not the
 * unenrollment succeeded.
 */
public class ConsoleUnEnrollHandler extends BaseHandler implements AWSdkContextOps.ResultCallback {
    private Context context;
    private SDKDataModel model;

    public ConsoleUnEnrollHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onSuccess(int errorcode, Object result) {
        proceed(model);
    }

    @Override
    public void onFailure(LanriLorSDKException exc) {
        Logger.error("consoleUnEnrollHandler", "failed to unenroll from console", exc);
        proceed(model);
    }

    @Override
    public void process(SDKDataModel model) {
        // Must be stored before the request, because onSuccess and onFailure read this field to
        // continue the chain.
        this.model = model;
        notifyStep(model);
        authClient.unEnrollConsole(0, context, model.getPasscodeHash(), LanriLorDevice.getAwDeviceUid(context), model.getDeviceId(), this);
    }
}

/*
 * Loads the SDK manager through the auth client unless the model's version is standAlone. It then
 * copies the group id, and if needed a derived passcode, into the model before continuing the
 * chain. When the model reports the fetched group id as a valid token, the model is reset and the
 * device wiper runs before the group id is stored. Errors while reading the manager are logged and
 * the chain still continues, while a failed manager load goes to the next callback.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers.anchor;

import android.text.TextUtils;

import com.lanrilor.crypto.derivation.AesCipher;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.DeviceWiper;
import com.lanrilor.sdk.SDKManager;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.chains.ChainCallbacks;
import com.lanrilor.sdk.context.awsdkcontext.handlers.BaseHandler;
import com.lanrilor.util.ByteUtils;
import com.lanrilor.util.Logger;

public class FetchPasswordHandler extends BaseHandler implements AWSdkContextOps.ResultCallback {

    private AWSdkContextOps.ResultCallback next2;
    private ChainCallbacks.Listener sdkContext;
    private SDKDataModel model;

    public FetchPasswordHandler(ChainCallbacks.Listener sdkContext, AWSdkContextOps.ResultCallback next2) {
        this.sdkContext = sdkContext;
        this.next2 = next2;
    }

    @Override
    public void onSuccess(int errorCode, Object result) {
        SDKManager manager = (SDKManager) result;
        try {
            String groupId = manager.getGroupId();
            if (model.isValidToken(groupId)) {
                Logger.debug("FetchPasswordAndCheckGr", "SITHLogin: group id change, clear sdk and app settings to fetch again.");
                model.reset();
                DeviceWiper antDeviceWiper = new DeviceWiper(sdkContext.getContext());
                antDeviceWiper.wipe();
            }
            // Set after any reset, so the model keeps the newly fetched group id even when it was
            // just wiped.
            model.setPasscodeHash(groupId);
            // A passcode is derived only when the model holds none and the manager returns a
            // non-empty enrollment password, so an existing passcode is never overwritten.
            if (ByteUtils.isEmpty(model.getPasscode())) {
                String enrollmentPassword = manager.getSecureAppInfo().getEnrollmentPassword();
                if (!TextUtils.isEmpty(enrollmentPassword)) {
                    Logger.verbose("FetchPasswordAndCheckGr", "SITHEnrollment password updated");
                    char[] passBytes = AesCipher.derive(enrollmentPassword.toCharArray(), 100);
                    model.setPasscode(passBytes);
                }
            }
        } catch (LanriLorSDKException e) {
            String message = "Login: error retrieving the data; " + e.getMessage();
            Logger.error("FetchPasswordAndCheckGr", message);
        }
        // Also reached after a caught error, so a partly updated model still continues the chain.
        proceed(model);
    }

    @Override
    public void onFailure(LanriLorSDKException exc) {
        next2.onFailure(exc);
    }

    @Override
    public void process(SDKDataModel model) {
        this.model = model;
        notifyStep(model);
        if (!"standAlone".equals(model.getVersion())) {
            authClient.initSdkManager(0, this, sdkContext.getContext());
        } else {
            proceed(model);
        }
    }
}

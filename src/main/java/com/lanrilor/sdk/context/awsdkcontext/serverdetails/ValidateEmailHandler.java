package com.lanrilor.sdk.context.awsdkcontext.serverdetails;

import android.support.v4.util.Pair;

import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.handlers.BaseHandler;
import com.lanrilor.util.Logger;

/***
 * A handler that resolves the server details from an email address through auto discovery.
 */
public class ValidateEmailHandler extends BaseHandler implements AWSdkContextOps.ResultCallback {

    private AWSdkContextOps.ResultCallback next8;
    private String email;
    private SDKDataModel model;

    public ValidateEmailHandler(AWSdkContextOps.ResultCallback next8, String email) {
        this.next8 = next8;
        this.email = email;
    }

    /**
     * Callback with the details found by auto discovery
     * @param errorCode not used
     * @param result  pair of server URL and group id
     */
    @Override
    public void onSuccess(int errorCode, Object result) {
        Logger.verbose("ValidateEmailHandler", "SITHFetched server details from email auto discovery");
        // The result must be a Pair of server URL and group id, or this cast fails.
        Pair<String, String> resultPair = (Pair<String, String>) result;
        Logger.debug("ValidateEmailHandler", "srv: " + resultPair.first + ", group id: " + resultPair.second);
        model.storeCredential(resultPair.first, resultPair.second);
        // The email itself is stored as the salt.
        model.setPasscodeSalt(this.email);
        proceed(model);
    }

    @Override
    public void onFailure(LanriLorSDKException exc) {
        Logger.verbose("ValidateEmailHandler", "SITHAuto discovery failed");
        // A failure ends the chain through next8.
        next8.onFailure(exc);
    }

    @Override
    public void process(SDKDataModel model) {
        this.model = model;
        try {
            // A synchronous error is handled the same way as a failure reported by callback.
            authClient.validateEmail(1, email, this);
        } catch (LanriLorSDKException exc) {
            onFailure(exc);
        }
    }
}

/*
 * Validates the credentials held in the data model through the inherited auth client and, on
 * success, passes the model on with proceed. process stores the model and then starts the request.
 * The client reports back through this object's onSuccess or onFailure, so process must run before
 * either callback. Failures go to the callback given to the constructor, whether they are thrown
 * by the client or reported by it.
 */
package com.lanrilor.sdk.context.awsdkcontext.serverdetails;

import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.handlers.BaseHandler;
import com.lanrilor.util.Logger;

public class ServerDetailsValidationHandler extends BaseHandler implements AWSdkContextOps.ResultCallback
{
    private AWSdkContextOps.ResultCallback callback;
    private SDKDataModel dataModel;

    public ServerDetailsValidationHandler(AWSdkContextOps.ResultCallback callback){
        this.callback = callback;
    }

    /**
     * A non-empty username is copied into the host name and the model is marked logged in; an
     * empty one leaves both fields untouched.
     */
    @Override
    public void onSuccess(int responseCode, Object response) {
        Logger.info("ValidateServerDetailsHandler", "SITHValidation of server details passed");
        if(!TextUtils.isEmpty(dataModel.getUsername())){
            dataModel.setHostName(dataModel.getUsername());
            dataModel.setLoggedIn(true);
        }
        proceed(dataModel);
    }

    @Override
    public void onFailure(LanriLorSDKException exception) {
        callback.onFailure(exception);
    }

    @Override
    public void process(SDKDataModel dataModel) {
        this.dataModel = dataModel;
        notifyStep(dataModel);
        try{
            Pair<String, String> credentialUserPass = dataModel.getCredentials();
            // When there is no pair, a null user and password go to the client instead of failing
            // here.
            String user = credentialUserPass != null ? credentialUserPass.first : null;
            String password = credentialUserPass != null ? credentialUserPass.second : null;
            authClient.validateGroupId(1, user, password, this);
        }catch (LanriLorSDKException e){
            onFailure(e);
        }
    }

}

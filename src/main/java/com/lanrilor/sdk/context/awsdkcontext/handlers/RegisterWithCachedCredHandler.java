/*
 * Silently authenticates again with the stored account name and passcode to refresh the
 * registration token. A request is made only when the model has no last user and both values are
 * non-empty, with this handler as the callback. An AuthenticationResponse result supplies the new
 * HMAC key as the registration token. Every path, including failures, continues the chain.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers;

import android.text.TextUtils;

import com.lanrilor.login.AuthenticationResponse;
import com.lanrilor.login.Credentials;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.util.ByteUtils;
import com.lanrilor.util.Logger;

public class RegisterWithCachedCredHandler extends BaseHandler implements AWSdkContextOps.ResultCallback
{
    private SDKDataModel dataModel;

    @Override
    public void onSuccess(int magicInt, Object data){
        // Any other result type proceeds without changing the registration token.
        if(data instanceof AuthenticationResponse){
            AuthenticationResponse response = (AuthenticationResponse)data;
            dataModel.setRegistrationToken(response.getHmacKey());
        }
        proceed(dataModel);
    }

    @Override
    public void onFailure(LanriLorSDKException exception){
        Logger.verbose("RegisterWithCachedCredH","failed to validate creds to refresh Token silently", exception);
        proceed(dataModel);
    }

    @Override
    public void process(SDKDataModel data)
    {
        dataModel=data;
        notifyStep(data);
        String accountName = data.getAccountName();
        char[] pin = data.getPasscode();

        // For example, a model with a last user, or one with an empty name or pin, skips the
        // request and proceeds with the token unchanged.
        if(!data.hasLastUser() && !TextUtils.isEmpty(accountName) && !ByteUtils.isEmpty(pin)){
            Credentials credentials = new Credentials(accountName,pin);
            AWSdkContextOps.AuthRequest request = new AWSdkContextOps.AuthRequest(credentials, 2);
            try {
                authClient.authenticate(0,request,this);
            } catch (LanriLorSDKException ex) {

                Logger.error("RegisterWithCachedCredH","failed to validate creds to refresh Token silently; " + ex.getMessage());
                // A synchronous failure is logged and the chain continues, matching the
                // asynchronous onFailure.
                proceed(data);
            }
        }
        else
            proceed(data);
    }

}

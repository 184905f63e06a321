/*
 * Fetches user information through authClient when the model has no registration token and is not
 * debuggable. The request passes the passcode hash, the expiry time, the stored device uid and the
 * model's device id. Whatever the outcome, the chain continues, and a failure is only logged.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers;

import android.content.Context;
import android.text.TextUtils;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.util.Logger;

/**
 * Class responsible for processing the chain responsible for user details fetch.
 */

public class UserInformationFetchHandler extends BaseHandler implements AWSdkContextOps.ResultCallback
{

    private SDKDataModel model;
    private final AWSdkContextOps.ResultCallback callback;
    private final Context context;

    public UserInformationFetchHandler(AWSdkContextOps.ResultCallback callback, Context context)
    {
        this.callback = callback;
        this.context = context;
    }

    @Override
    public void onSuccess(int protocol, Object response)
    {
        // The response itself is not read here; only completion matters for moving on.
        proceed(model);
    }

    @Override
    public void onFailure(LanriLorSDKException exception)
    {
        Logger.error("UserInformationFetchHan", "User information fetch failed", exception);
        proceed(model);
    }

    @Override
    public void process(SDKDataModel chainModel)
    {
        model = chainModel;
        notifyStep(model);
        // For example, a null or empty registration token on a non debuggable model triggers the
        // fetch, while a debuggable model always skips it.
        if (TextUtils.isEmpty(model.getRegistrationToken()) && !model.isDebuggable()) {
            Logger.verbose("UserInformationFetchHan", "SITHFetch user information");
            // Request code 0 with this handler as callback, so the result arrives in onSuccess or
            // onFailure.
            authClient.fetchUserInformation(0, context,
                    model.getPasscodeHash(), model.getExpiryTime(), LanriLorDevice.getAwDeviceUid(context),
                    model.getDeviceId(), this);
        } else {
            proceed(model);
        }
    }
}

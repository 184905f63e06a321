/*
 * Fetches the console status through authClient when the model's token has expired and the model
 * is neither managed nor enrolled. The request uses the passcode hash and the device uid stored
 * for the session's context. The response's account name and EULA message are copied into the
 * model only when present, then the chain continues. Failures go to the callback and stop the
 * chain here.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.net.MDMStatusV1Message;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.chains.SessionListener;

/**
 * Class responsbile for processing the chain responsible for fetching the MDM status
 * <p>
 * The following details are filled from the response when present
 * 1. Account Name
 * 2. EULA message
 * </p>
 *
 */

public class MdmStatusHandler extends BaseHandler implements AWSdkContextOps.ResultCallback {

    private SDKDataModel model;
    private SessionListener contextProvider;
    private AWSdkContextOps.ResultCallback callback;

    public MdmStatusHandler(SessionListener session, AWSdkContextOps.ResultCallback authCallback) {
        contextProvider = session;
        callback = authCallback;
    }

    @Override
    public void onSuccess(int protocol, Object response) {
        MDMStatusV1Message.Response status = (MDMStatusV1Message.Response) response;
        // Null fields leave the model's current values untouched, so a partial response does not
        // clear them.
        if (status.account != null) {
            model.setAccountName(status.account.getName());
        }
        if (status.eulaMessage != null) {
            model.setEulaMessage(status.eulaMessage);
        }
        proceed(model);
    }

    @Override
    public void onFailure(LanriLorSDKException exception) {
        callback.onFailure(exception);
    }

    @Override
    public void process(SDKDataModel chainModel) {
        model = chainModel;
        notifyStep(model);
        // For example, an expired token on a managed model skips the request and continues with
        // the model as it is.
        if (model.isTokenExpired() && !model.isManaged() && !model.hasEnrolled())
        {
            try {
                authClient.fetchConsoleStatus(0, contextProvider.getContext(),
                        model.getPasscodeHash(), LanriLorDevice.getAwDeviceUid(contextProvider.getContext()), this);
            } catch (LanriLorSDKException awException) {
                // An exception thrown by the request call takes the same route as a reported
                // failure.
                onFailure(awException);
            }
        } else {
            proceed(model);
        }
    }
}

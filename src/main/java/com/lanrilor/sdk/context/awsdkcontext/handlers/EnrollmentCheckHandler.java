package com.lanrilor.sdk.context.awsdkcontext.handlers;

import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;

/**
 * Unless the app is debuggable, asks the auth client to check the enrollment. The chain continues
 * right away when no check was started, otherwise once the check succeeds.
 */

public class EnrollmentCheckHandler extends BaseHandler implements AWSdkContextOps.ResultCallback {
    private AWSdkContextOps.ResultCallback next9;
    private SDKDataModel model;

    public EnrollmentCheckHandler(AWSdkContextOps.ResultCallback next9) {
        this.next9 = next9;
    }

    @Override
    public void onSuccess(int errorCode, Object result) {
        proceed(model);
    }

    @Override
    public void onFailure(LanriLorSDKException exc) {
        // A failure goes to next9 instead of continuing, so the chain stops here.
        next9.onFailure(exc);
    }

    @Override
    public void process(SDKDataModel model) {
        this.model = model;
        notifyStep(model);
        // Debuggable apps skip the check and continue at once.
        if (!model.isDebuggable()) {
            try {
                // A false return means no check was started, so continue now. On true, wait for
                // onSuccess or onFailure.
                boolean authClientResp = authClient.validateEmail(0,
                        model.getEnrollmentStatus(), this);
                if (!authClientResp) {
                    proceed(model);
                }
            } catch (LanriLorSDKException exc) {
                // A synchronous error is routed the same way as a failure reported by callback.
                onFailure(exc);
            }
        } else {
            proceed(model);
        }
    }
}

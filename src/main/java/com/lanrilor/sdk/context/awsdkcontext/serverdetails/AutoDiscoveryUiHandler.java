package com.lanrilor.sdk.context.awsdkcontext.serverdetails;

import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.util.Logger;

/***
 * A handler that asks the listener for the auto discovery step unless the model says otherwise.
 */
public class AutoDiscoveryUiHandler extends BaseStepHandler {
    public AutoDiscoveryUiHandler(StepListener listener) {
        super(listener);
    }
    @Override
    public void process(SDKDataModel model) {
        this.model = model;
        notifyStep(model);
        // Step 6 is shown only while the token is not expired. An expired token continues
        // directly.
        if (!model.isTokenExpired()) {
            Logger.debug("AutoDiscoveryUiHandler", "Login: start auto discovery details activity ui.");
            // The chain resumes when the listener calls run.
            listener.onStep(6, this);
        } else {
            proceed(model);
        }
    }
}

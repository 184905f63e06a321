package com.lanrilor.sdk.context.awsdkcontext.serverdetails;

import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;

/**
 * Asks the listener for the first step when the model is ready for the context; otherwise marks
 * the model as locked and continues the chain.
 */
public class IdentityCheckHandler extends BaseStepHandler {
    private AWSdkContextOps.SdkInitParams serverRequest;

    public IdentityCheckHandler(StepListener listener, AWSdkContextOps.SdkInitParams serverRequest) {
        super(listener);
        this.serverRequest = serverRequest;
    }

    @Override
    public void process(SDKDataModel model) {
        this.model = model;
        notifyStep(model);
        // A ready context asks for step 1, and the chain waits for run. Otherwise the model is
        // locked and the chain continues at once.
        if (model.isContextReady(serverRequest.getContext())) {
            listener.onStep(1, this);
        } else {
            model.setLocked(true);
            proceed(model);
        }
    }

}

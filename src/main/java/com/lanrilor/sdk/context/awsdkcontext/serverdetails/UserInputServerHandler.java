package com.lanrilor.sdk.context.awsdkcontext.serverdetails;

import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;

/***
 * A handler that asks the listener for a further step when the server details did not come from
 * user input.
 */
public class UserInputServerHandler extends BaseStepHandler {

    public UserInputServerHandler(StepListener listener) {
        super(listener);
    }

    @Override
    public void process(SDKDataModel model) {
        this.model = model;
        notifyStep(model);
        // All three conditions must hold: an expired token, a non-debuggable app, and server
        // details that did not come from user input. Only then is step 11 requested.
        boolean tokenNeedsNewServer = model.isTokenExpired() && !model.isDebuggable() && model.getServerSource() != SDKDataModel.ServerSource.USER_INPUT;
        if (tokenNeedsNewServer) {
            listener.onStep(11, this);
        } else {
            proceed(model);
        }
    }
}

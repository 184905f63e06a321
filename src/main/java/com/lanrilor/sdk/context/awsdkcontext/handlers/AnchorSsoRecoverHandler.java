package com.lanrilor.sdk.context.awsdkcontext.handlers;

import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.serverdetails.BaseStepHandler;
import com.lanrilor.util.Logger;

/**
 * Anchor SSO sign in Recover Handler. Flow is :
 *
 * Asks for the anchor SSO sign in step when no last user is recorded
 *
 */

public class AnchorSsoRecoverHandler extends BaseStepHandler {
    public AnchorSsoRecoverHandler(StepListener listener) {
        super(listener);
    }

    @Override
    public void process(SDKDataModel nextModel) {
        // Assigns the inherited model field that proceed and the listener work with.
        model = nextModel;
        notifyStep(model);
        // With no last user, the listener is asked for step 1 and the chain is not advanced here.
        if (!model.hasLastUser()) {
            listener.onStep(1, this);
        } else {
            Logger.verbose("AnchorSSORecoverUiHandl", "SITHApp is already registered. Skipping authentication");
            proceed(model);
        }
    }
}

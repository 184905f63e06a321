/*
 * Decides at one chain step whether the listener must run an upgrade step before the chain
 * continues. The step is requested only when the app is not debuggable, no unified pin token is
 * cached, the device is registered and the model's version is not standAlone. A minimum length of
 * 1 requests step 4 and a minimum length of 2 requests step 7. The listener gets this handler and
 * resumes it through run, which continues the chain. Every other case continues directly.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers;

import android.content.Context;

import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinAppContext;
import com.lanrilor.keymanagement.unifiedpin.store.TokenBase;
import com.lanrilor.keymanagement.unifiedpin.store.TokenStorage;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.serverdetails.BaseStepHandler;
import com.lanrilor.util.Logger;

/***
 * A handler that decides whether to upgrade from SSO to passcode or to username and password
 * when no unified pin token is cached yet.
 */
public class UnifiedPinUpgradeHandler extends BaseStepHandler {

    private Context context;
    private final String tag3 = "UnifiedPinUpgradeUIHandler";

    public UnifiedPinUpgradeHandler(StepListener listener, AWSdkContextOps.SdkInitParams serverRequest) {
        super(listener);
        // Only the context is kept, and process casts it to UnifiedPinAppContext, so a context of
        // any other type throws ClassCastException there.
        context = serverRequest.getContext();
    }

    @Override
    public void process(SDKDataModel model) {
        // Stored in the base class field because BaseStepHandler.run proceeds with it when the
        // listener resumes this step.
        this.model = model;
        notifyStep(model);
        TokenStorage settings = ((UnifiedPinAppContext) context).getPinSettings();
        TokenBase cachedToken = settings.getCachedToken();
        if (!model.isDebuggable() && cachedToken == null) {
            if (model.getMinLength() == 1 && model.isDeviceRegistered() && !"standAlone".equals(model.getVersion())) {
                Logger.debug("UnifiedPinUpgradeUIHandler: validate SSO for upgrade to passcode.");
                Logger.debug(tag3, "SITHSDK Initialization: UnifiedPinUpgradeUIHandler: validate SSO for upgrade " +
                        "to passcode.");
                listener.onStep(4, this);
            } else if (model.getMinLength() == 2 && model.isDeviceRegistered() && !"standAlone".equals(model.getVersion())) {
                Logger.debug("UnifiedPinUpgradeUIHandler: validate SSO for upgrade to username password.");
                Logger.debug(tag3, "SITHSDK Initialization: UnifiedPinUpgradeUIHandler: validate SSO for upgrade " +
                        "to username password.");
                listener.onStep(7, this);
            } else {
                proceed(model);
            }
        } else {
            proceed(model);
        }
    }
}

/*
 * Fetches from the PBE P2P channel whose id PbeChannelHelper returns for the context, then decides
 * whether the listener must run an hmac step before the chain continues. The fetch starts only
 * when the app is not debuggable, the keystore is ready, no last user is stored and the channel id
 * is non-empty. After a successful fetch, the step is triggered when there is no EULA URL, the
 * context is a UnifiedPinAppContext and the cached token's user is not authenticated. Run is
 * overridden to fetch again, so resuming repeats the check.
 */
package com.lanrilor.sdk.context.awsdkcontext.serverdetails;

import android.content.Context;
import android.text.TextUtils;

import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinAppContext;
import com.lanrilor.keymanagement.unifiedpin.store.TokenBase;
import com.lanrilor.keymanagement.unifiedpin.store.TokenStorage;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.chains.SessionListener;
import com.lanrilor.sdk.p2p.PbeChannelHelper;
import com.lanrilor.util.Logger;

/**
 * Fetches details from the PBE P2P channel. When a cached unified pin token exists whose user is
 * not authenticated yet, the listener is asked for the step that gets the hmac; running this step
 * again fetches from the channel once more.
 */
public class PbeChannelChangeHandler extends BaseStepHandler implements AWSdkContextOps.ResultCallback {
    private Context context;
    private AWSdkContextOps.ResultCallback next7;
    private SessionListener sdkContext;
    /**
     * Holds the model for the callbacks. This class never sets the inherited model field, and its
     * run does not use that field.
     */
    private SDKDataModel model2;

    public PbeChannelChangeHandler(StepListener listener, Context context, SessionListener sdkContext, AWSdkContextOps.ResultCallback next7) {
        super(listener);
        this.context = context;
        this.next7 = next7;
        this.sdkContext = sdkContext;
    }

    private void startHmacActivity(TokenBase cachedToken) {
        int authType = cachedToken.getAuthMetaData().authType;
        Logger.debug("PBEChannelChange", "SITHPBE: start other app init activity for getting the hmac");
        // An auth type of 1 requests step 9 and any other value requests step 8. Both pass the
        // token's auth metadata as data.
        if (authType == 1) {
            listener.onStepWithData(9, this, cachedToken.getAuthMetaData());
        } else {
            listener.onStepWithData(8, this, cachedToken.getAuthMetaData());
        }
    }

    private void fetchFromP2p() {
        try {
            authClient.fetchP2PDetails(1, sdkContext.getContext(), this, PbeChannelHelper.getChannelId(sdkContext.getContext()));
        } catch (LanriLorSDKException exc) {
            onFailure(exc);
        }
    }

    @Override
    public void run() {
        fetchFromP2p();
    }

    @Override
    public void onSuccess(int errorCode, Object result) {
        final String eulaUrl = model2.getEulaUrl();
        if (TextUtils.isEmpty(eulaUrl) && context instanceof UnifiedPinAppContext) {
            TokenStorage settings = ((UnifiedPinAppContext) context).getPinSettings();
            boolean hasCachedToken = settings.hasCachedToken();
            if (hasCachedToken) {
                TokenBase cachedToken = settings.getCachedToken();

                if (!cachedToken.getAuthMetaData().isUserAuthenticated) {
                    startHmacActivity(cachedToken);
                    // Returns without proceeding, so the chain waits until the listener calls run.
                    return;
                }
            }
            // Reached when no token is cached or its user is already authenticated.
            proceed(model2);
        } else {
            proceed(model2);
        }
    }

    @Override
    public void onFailure(LanriLorSDKException exc) {
        next7.onFailure(exc);
    }

    @Override
    public void process(SDKDataModel model) {
        this.model2 = model;
        notifyStep(model);
        if (!model.isDebuggable() && model.isKeystoreReady(sdkContext.getContext()) && !model.hasLastUser()&& !TextUtils.isEmpty(PbeChannelHelper.getChannelId(sdkContext.getContext()))) {
            fetchFromP2p();
        } else {
            proceed(model);
        }
    }
}

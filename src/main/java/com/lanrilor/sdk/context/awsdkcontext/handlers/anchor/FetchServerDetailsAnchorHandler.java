/*
 * Reads server details from the anchor app through the SDK manager, then settles the SSO mode
 * before continuing the chain. A successful load builds the server URL and stores the group id,
 * host name and a last unlock time parsed from the user id. The manager's SSO status is then
 * mapped onto the model's locale. A failed load, or a broker or FAIL status, falls back to
 * standAlone if the handler was built to allow it, and otherwise reports a no-anchor failure to
 * the next callback.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers.anchor;

import android.text.TextUtils;

import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKManager;
import com.lanrilor.sdk.SDKStatusCode;
import com.lanrilor.sdk.SsoSessionReturnCode;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.chains.ChainCallbacks;
import com.lanrilor.sdk.context.awsdkcontext.handlers.BaseHandler;
import com.lanrilor.util.Logger;

public class FetchServerDetailsAnchorHandler extends BaseHandler implements AWSdkContextOps.ResultCallback {
    private AWSdkContextOps.ResultCallback next3;
    private ChainCallbacks.Listener sdkContext;
    private SDKDataModel model;
    private boolean standalone;

    public FetchServerDetailsAnchorHandler(ChainCallbacks.Listener sdkContext, AWSdkContextOps.ResultCallback next, boolean standalone) {
        this.sdkContext = sdkContext;
        this.standalone = standalone;
        this.next3 = next;
    }

    /**
     * When standalone is allowed, this sets the locale to standAlone and continues the chain.
     * Otherwise the chain ends at next3 with SDK_NO_ANCHOR_APP_FAILED.
     */
    private void fallBackToStandalone() {
        if (standalone) {
            Logger.verbose("FetchSrvDetailsAnchor", "SITHProceeding in standalone mode");
            model.setLocale("standAlone");
            proceed(model);
        } else {
            next3.onFailure(new LanriLorSDKException(SDKStatusCode.SDK_NO_ANCHOR_APP_FAILED));
        }
    }

    private void resolveSsoMode(SDKManager manager) {
        SsoSessionReturnCode result = manager.getSSOStatus();
        Logger.debug("FetchSrvDetailsAnchor", "Login: resolve SSO mode, result code is: " + result);
        // SUCCESS and SSO_MODE_DISABLED both set the locale to ssoDisabled. Any status not listed
        // leaves the locale unchanged and still continues the chain.
        switch (result) {
            case SUCCESS:
                model.setLocale("ssoDisabled");
                break;
            case SSO_MODE_DISABLED:
                model.setLocale("ssoDisabled");
                Logger.verbose("FetchSrvDetailsAnchor", "SITHSSO mode resolved to disabled");
                break;
            case BROKER_APP_NOT_AVAILABLE:
            case BROKER_APP_NOT_ENROLLED:
            case FAIL:
                fallBackToStandalone();
                // Returns because the fallback has already continued the chain or reported
                // failure, so proceed must not run a second time.
                return;
            default:
                break;
        }
        proceed(model);
    }

    @Override
    public void onSuccess(int errorCode, Object result) {
        SDKManager manager = (SDKManager) result;
        try {
            String serverName = manager.getServerName();
            int serverPort = manager.getServerPort();
            if (!TextUtils.isEmpty(serverName)) {
                String serverUrl = serverName.toLowerCase().trim();
                if (!serverUrl.startsWith("https://") && !serverUrl.startsWith("http://")) {
                    serverUrl = "https://" + serverUrl;
                }
                if (serverPort > 0 && serverPort != 443 && serverPort != 80) {
                    serverUrl = serverUrl + ":" + Integer.toString(serverPort);
                }
                model.setServerUrl(serverUrl);
                model.setServerSource(SDKDataModel.ServerSource.ANCHOR);
            }
            String groupId = manager.getGroupId();
            String hostName = manager.getServerName();
            if (!TextUtils.isEmpty(groupId)) {
                model.setPasscodeHash(groupId);
            }
            if (!TextUtils.isEmpty(hostName)) {
                model.setHostName(hostName);
            }
            String userId;
            long lastUnlock;
            try {
                userId = manager.getSecureAppInfo().getUserId();
                // Only a user id that parses as a long sets the last unlock time. A non-numeric
                // id, or a null id, makes parseLong throw NumberFormatException, which is logged
                // and skipped.
                lastUnlock = Long.parseLong(userId);
                model.setLastUnlockTime(lastUnlock);
            } catch (NumberFormatException exc) {
                Logger.error("FetchSrvDetailsAnchor", "Login: NumberFormatException for user id.");
            }
            Logger.debug("FetchSrvDetailsAnchor", "Login: server details fetch successfully from anchor app.");
        } catch (LanriLorSDKException exc) {
            String message = "Login: error retrieving the data";
            Logger.error("FetchSrvDetailsAnchor", message);
        }
        Logger.verbose("FetchSrvDetailsAnchor", "SITHSuccessfully connected to anchor app");
        // Runs even after a caught LanriLorSDKException, so every successful load goes on to SSO
        // resolution.
        resolveSsoMode(manager);
    }

    @Override
    public void onFailure(LanriLorSDKException exc) {
        fallBackToStandalone();
    }

    @Override
    public void process(SDKDataModel model) {
        this.model = model;
        notifyStep(model);
        // The anchor is skipped only when the model is already standAlone and already holds a
        // passcode hash. Otherwise the manager is loaded again.
        if ("standAlone".equals(model.getVersion()) && !TextUtils.isEmpty(model.getPasscodeHash())) {
            proceed(model);
        } else {
            Logger.verbose("FetchSrvDetailsAnchor", "SITHInitializing anchor app");
            authClient.initSdkManager(0, this, sdkContext.getContext());
        }
    }
}

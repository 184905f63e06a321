/*
 * Answers the SDK's passcode questions by resolving the current PIN settings token and wrapping it
 * with the SDK configuration in an SDKLoginSettingsHelper. Every read and write then goes through
 * that helper. Most calls build a fresh helper, so they see the latest token. The passcode policy
 * and the history manager are instead fetched once and cached for the life of this object. The
 * given context must be a UnifiedPinAppContext, because resolveSettings casts it.
 */
package com.lanrilor.login.ui.models;

import android.content.Context;

import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinAppContext;
import com.lanrilor.keymanagement.unifiedpin.store.TokenBase;
import com.lanrilor.keymanagement.unifiedpin.store.TokenUtil;
import com.lanrilor.login.PasscodePolicy2;
import com.lanrilor.login.SDKLoginSettingsHelper;
import com.lanrilor.login.ui.jsonmodel.AuthMetaData;
import com.lanrilor.sdk.configuration.SdkSettingsStore;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.PasscodeConfigProvider;

/**
 * This is essentially a wrapper around getting the settings helper
 * and querying certain values
 */
public class LoginSession implements PasscodeConfigProvider {

    private Context context;
    private PasscodePolicy2 policy;
    private PasscodeHistoryManager history;

    public LoginSession(Context context) {
        this.context = context;
    }

    /**
     * Prefers the cached token and creates the current one only when none is cached; a context
     * that is not a UnifiedPinAppContext throws ClassCastException here.
     */
    private TokenBase resolveSettings() {
        TokenBase settings = ((UnifiedPinAppContext) context).getPinSettings().getCachedToken();
        if (settings == null) {
            settings = ((UnifiedPinAppContext) context).getPinSettings().createCurrentToken();
        }
        return settings;
    }

    @Override
    public SDKLoginSettingsHelper getLoginSettingsHelper() {
        return getLoginConfig();
    }

    public SDKLoginSettingsHelper getLoginConfig() {
        return SDKLoginSettingsHelper.getInstance(resolveSettings(), getSdkConfiguration(), context);
    }

    @Override
    public AuthMetaData getAuthMetaData(char[] passcode, int attempts) {
        return getLoginConfig().createAuthMetaData(passcode, attempts);
    }

    @Override
    public void setFailedAttempts(int attempts) {
        getLoginConfig().setOfflineAttempts(attempts);
    }

    /**
     * The argument is stored as the authenticated state, and only when it is true is the last
     * authentication time also stamped with the current UTC milliseconds.
     */
    @Override
    public void setUnlocked(boolean locked) {
        getLoginConfig().setUserAuthenticated(locked);
        if (locked) {
            getLoginConfig().setLastUserAuthTime(TokenUtil.utcNowMillis(), true);
        }
    }

    @Override
    public int getAuthenticationMode() {
        return getLoginConfig().getAuthType();
    }

    /**
     * Cached on first use, so later changes to the settings' policy are not seen here;
     * getMaxFailedAttempts and getAttemptCount both read this cached copy.
     */
    @Override
    public PasscodePolicy2 getPasscodePolicy() {
        if (policy == null) {
            policy = getLoginConfig().getPasscodePolicy();
        }
        return policy;
    }

    @Override
    public boolean isPasscodeRequired() {
        return getLoginConfig().isPasscodeSet();
    }

    @Override
    public PasscodeHistoryManager getPasscodeHistoryManager() {
        if (history == null) {
            history = getLoginConfig().getPasscodeHistoryHelper();
        }
        return history;
    }

    @Override
    public int getFailedAttempts() {
        return getLoginConfig().getOfflineAttempts();
    }

    @Override
    public int getMaxFailedAttempts() {
        return getPasscodePolicy().getMaxFailedAttempts();
    }

    @Override
    public int getAttemptCount() {
        return getPasscodePolicy().getPasscodeMode();
    }

    @Override
    public int getFailedAttemptCount() {
        return getLoginConfig().getOfflineAttempts();
    }

    public int getPolicyLevel() {
        return getLoginConfig().getBiometricMode();
    }

    public SdkSettingsStore getSdkConfiguration() {
        return SDKContextHolder.getInstance().getConfiguration();
    }

    @Override
    public PasscodeValidator getPasscodeValidator() {
        return getLoginConfig().getPasscodeDetailsHelper();
    }
}

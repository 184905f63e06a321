package com.lanrilor.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinAppContext;
import com.lanrilor.keymanagement.unifiedpin.TokenRotator;
import com.lanrilor.keymanagement.unifiedpin.UnifiedPinKeys;
import com.lanrilor.keymanagement.unifiedpin.store.PbeKeyStorage;
import com.lanrilor.keymanagement.unifiedpin.store.TokenBase;
import com.lanrilor.keymanagement.unifiedpin.store.TokenCrypto;
import com.lanrilor.keymanagement.unifiedpin.store.TokenUtil;
import com.lanrilor.keymanagement.unifiedpin.store.WrappedKeyData;
import com.lanrilor.login.ui.models.PasscodeHistoryManager;
import com.lanrilor.login.ui.models.PasscodeValidator;
import com.lanrilor.login.ui.jsonmodel.AuthMetaData;
import com.lanrilor.login.ui.jsonmodel.PasscodeHistory;
import com.lanrilor.login.ui.jsonmodel.PasscodeMetadata;
import com.lanrilor.login.ui.jsonmodel.PasscodeSettingMetadata;
import com.lanrilor.sdk.configuration.SdkSettingsStore;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextException;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.PasscodeHandler;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModelImpl;
import com.lanrilor.sdk.context.awsdkcontext.handlers.ClearAppHandler;
import com.lanrilor.sdk.p2p.Channel;
import com.lanrilor.sdk.p2p.ChannelRegistry;
import com.lanrilor.sdk.p2p.P2pUtils;
import com.lanrilor.util.ByteUtils;
import com.lanrilor.util.Logger;
import com.google.gson.Gson;

import app.codec.StringDecoder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class SDKLoginSettingsHelper {

    private static final String TAG = "SDKLoginSettingsHelper";

    private static SDKLoginSettingsHelper instance;

    private TokenBase pinData;
    private Context context;
    private SdkSettingsStore settings;
    private PasscodePolicy2 policy;
    private AuthMetaData authMetaData;
    private PasscodeHistoryManager historyHelper;
    private PasscodeValidator detailsHelper;
    private SDKDataModel dataModel;

    private boolean userAuthenticated = false;
    private boolean passcodeSet = false;
    private long lastUserAuthTime = 0;
    private int offlineAttempts = 0;

    private SDKLoginSettingsHelper() {
    }

    private TokenBase getNewPinData(TokenBase pinData, AuthMetaData authMeta, final long version) {
        return new WrappedKeyData(pinData.getRs1(), version, pinData.encodeField(1), pinData.decodeField(1),
                pinData.getDkSalt(), pinData.getPzLebox(),
                authMeta, pinData.encodeField(2),
                pinData.decodeField(2), pinData.getVersion());
    }

    public static synchronized SDKLoginSettingsHelper getInstance(TokenBase pinData, SdkSettingsStore settings, Context context) {
        if (instance == null) {
            instance = new SDKLoginSettingsHelper();
            instance.dataModel = new SDKDataModelImpl(context);
        }
        instance.context = context.getApplicationContext();
        instance.settings = settings;
        instance.pinData = pinData;
        instance.reloadPolicy();
        return instance;
    }

    // Resets the app credentials once authentication is disabled.
    private void rotateKeysToDisabled(byte[] oldEscrowKey, byte[] oldSecret) {
        try {
            if (!ByteUtils.isEmpty(oldEscrowKey) && !ByteUtils.isEmpty(oldSecret)) {
                SDKContextHolder.getInstance().verifyKey(context, oldEscrowKey, oldSecret);
                ((UnifiedPinAppContext) context).getController().reset();
                authMetaData = null;
                pinData = null;
                policy = null;
                lastUserAuthTime = 0;
                dataModel.setPasscodeRequired(true);
            }
        } catch (SDKContextException | IllegalArgumentException ex) {
            Logger.e(TAG, "Rotation to disabled failed", ex);
        }
    }

    private AuthMetaData buildAuthMetaData(char[] pin, int type) {
        PasscodeHistoryManager history = getPasscodeHistoryHelper();
        if (pinData != null && authMetaData != null && authMetaData.authType == 1) {
            String prevEntry = TextUtils.isEmpty(pinData.encodeField(1))
                    ? pinData.encodeField(2)
                    : pinData.encodeField(1);
            String lastCurrentPasscode = prevEntry + " " + TokenUtil.encodeBase64Unpadded(pinData.getDkSalt());
            history.addEntry(lastCurrentPasscode);
        }

        PasscodeMetadata details = null;
        if (type == 1) {
            int passcodeComplexity = PasscodeHandler.isAlphanumeric(pin) ? 2 : 1;
            details = new PasscodeMetadata(passcodeComplexity, PasscodeHandler.isValidPassword(pin), pin.length, TokenUtil.utcNowMillis(),
                    PasscodeHandler.countSpecialChars(pin));
        }
        return new AuthMetaData(history.getHistory(), details, getPasscodePolicy().getSettings(), type, true,
                TokenUtil.utcNowMillis(), 0, type == 1,
                TokenUtil.utcNowMillis(), context.getPackageName(), getAppLabel(context));
    }

    public static void resetPasscode(Context context) {
        TokenBase pinData = TokenUtil.createEmptyToken();
        ((UnifiedPinAppContext) context).getPinSettings().storeToken(pinData);
        Channel sdkChannel = ((ChannelRegistry) context).getChannel(UnifiedPinKeys.buildChannelKey(context));
        if (sdkChannel != null) {
            sdkChannel.pushLocalData();
            notifyStateChanged(context);
        }
    }

    public static void notifyStateChanged(Context context) {
        ClearAppHandler clearAppHandler = new ClearAppHandler(context);
        clearAppHandler.process(new SDKDataModelImpl(context));
    }

    // Returns the auth type from the persisted auth blob. Returns 0 if no
    // auth blob is persisted or if the auth blob is stored as empty string.
    public static int getStoredAuthType() {
        try {
            int type = 0;
            SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(SDKContextHolder.getInstance().getContext());
            // The preference accessor is resolved reflectively by an encoded name.
            Method prefsMethod = SharedPreferences.class
                    .getMethod(StringDecoder.decodeTwoKey("43C#ED<B<", '\u00ed', '\u0002'), String.class, String.class);
            Object result;
            try {
                result = prefsMethod.invoke(defaultPreferences, "authType", "");
            } catch (InvocationTargetException ex) {
                throw ex.getCause();
            }
            String authBlob = (String) result;
            if (!TextUtils.isEmpty(authBlob)) {
                Gson gsonParser = new Gson();
                AuthMetaData authMetaData = gsonParser.fromJson(authBlob,
                        AuthMetaData.class);
                type = authMetaData.authType;
            }
            return type;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private void reloadPolicy() {
        if (pinData == null || pinData.getAuthMetaData() == null) {
            AuthMetaData tmpMetaData = null;
            if (context instanceof UnifiedPinAppContext) {
                UnifiedPinAppContext appContext = (UnifiedPinAppContext) context;
                tmpMetaData = appContext.getPinState().getSettings().getAuthMetaData();
            }
            if (tmpMetaData != null) {
                authMetaData = tmpMetaData;
                policy = new PasscodePolicy2(authMetaData.passcodePolicy);
            } else {
                authMetaData = null;
                policy = null;
            }
        } else {
            authMetaData = pinData.getAuthMetaData();
            policy = new PasscodePolicy2(authMetaData.passcodePolicy);
        }

        checkAuthDisabled();
        detailsHelper = null;
        historyHelper = null;
    }

    // If we detect that the auth type configured is off, then rotate keys accordingly.
    private void checkAuthDisabled() {
        if (isNoPasscodePolicy()) {
            if (((UnifiedPinAppContext) context).getPinState().isEp1Valid() && SDKContextHolder.getInstance().getState() != SDKContext.State.IDLE) {
                Logger.d(TAG, "SITHAuthentication type is set to 'Disabled'.");
                rotateKeysToDisabled(PbeKeyStorage.getMasterKey(context),
                        ((AWSdkContextOps.SdkInitParams) context).getSecret());
            }
        }
    }

    private boolean isNoPasscodePolicy() {
        boolean isDisabledPasscodePolicy = authMetaData == null ||
                authMetaData.passcodePolicy.mAuthenticationType == 0;
        if (!isDisabledPasscodePolicy) {
            dataModel.setPasscodeRequired(false);
        }
        return isDisabledPasscodePolicy;
    }

    private PasscodePolicy2 readPolicyConfig() {
        int authType = settings.getIntValue("PasscodePoliciesV2",
                "AuthenticationType");
        if (authType == Integer.MIN_VALUE) {
            authType = 0;
        }

        return new PasscodePolicy2(
                authType,
                settings.getIntValue("PasscodePoliciesV2",
                        "PasscodeMode"),
                settings.getIntValue("PasscodePoliciesV2",
                        "MaximumFailedAttempts"),
                settings.getIntValue("PasscodePoliciesV2",
                        "MinimumPasscodeLength"),
                settings.getIntValue("PasscodePoliciesV2",
                        "MinimumNumberComplexCharacters"),
                settings.getBooleanValue("PasscodePoliciesV2",
                        "AllowSimple"),
                settings.getLongValue("PasscodePoliciesV2",
                        "MaximumPasscodeAge"),
                settings.getIntValue("PasscodePoliciesV2",
                        "PasscodeHistory"),
                (settings.getLongValue("PasscodePoliciesV2",
                        "PasscodeTimeout")/60L));
    }


    private AuthMetaData buildCurrentAuthMetaData() {
        return authMetaData == null
                ? new AuthMetaData(getPasscodeHistoryHelper().getHistory(),
                getPasscodeDetailsHelper() == null ? null : getPasscodeDetailsHelper().getMetadata(),
                getPasscodePolicy().getSettings(), getAuthType(), userAuthenticated, lastUserAuthTime, offlineAttempts, passcodeSet, TokenUtil.utcNowMillis(),
                context.getPackageName(), getAppLabel(context))
                : authMetaData;
    }

    private void saveAuthState() {
        UnifiedPinAppContext pinContext = (UnifiedPinAppContext) context;
        TokenCrypto handler = pinContext.getPinState();
        final AuthMetaData authMetaData = getAuthMetaData();
        final long version = TokenUtil.utcNowMillis();
        TokenBase newData = getNewPinData(pinData, authMetaData, version);
        handler.getSettings().setAuthMetaData(authMetaData);
        handler.getSettings().setUserId(version);
        pinContext.getPinSettings().storeToken(newData);
    }

    public int getBiometricMode() {
        return SDKContextHolder.getInstance().getSecurePreferences().getInt("biometric_mode", 0);
    }

    public AuthMetaData createAuthMetaData(char[] newPassword, int authType) {
        return buildAuthMetaData(newPassword, authType);
    }

    public void setOfflineAttempts(int offlineAttempts) {
        this.offlineAttempts = offlineAttempts;
        if (authMetaData != null && authMetaData.currentOfflineAttempts != offlineAttempts) {
            authMetaData.currentOfflineAttempts = offlineAttempts;
            persistAuthState();
        }
    }

    public void setLastUserAuthTime(long lastAuthTime, boolean isBiometric) {
        lastUserAuthTime = lastAuthTime;
        if (authMetaData != null && authMetaData.lastUserAuthTime != lastAuthTime) {
            authMetaData.lastUserAuthTime = lastAuthTime;
            if (isBiometric) {
                persistAuthState();
            } else {
                saveAuthState();
            }
        }
    }

    public void applyConfiguration(SdkSettingsStore newSettings) {
        try {
            SDKContext.State state = SDKContextHolder.getInstance().getState();
            if (state == SDKContext.State.IDLE || newSettings.getSettingsCount() <= 0) {
                return;
            }

            settings = newSettings;

            if (pinData != null && authMetaData != null) {
                policy = readPolicyConfig();
                PasscodeSettingMetadata newAuthMetaData = policy.getSettings();
                if (!newAuthMetaData.equals(authMetaData.passcodePolicy)) {
                    authMetaData.passcodePolicy = newAuthMetaData;
                    persistAuthState();
                    checkAuthDisabled();
                }
            }

            boolean ssoEnabled = newSettings.getBooleanValue("PasscodePoliciesV2",
                    "EnableSingleSignOn");

            if (!ssoEnabled) {
                SharedPreferences securePreferences = SDKContextHolder.getInstance().getSecurePreferences();
                // The preference accessor is resolved reflectively by an encoded name.
                Method prefsMethod = SharedPreferences.class
                        .getMethod(StringDecoder.decodeThreeKey("\u0011\u000f\u0013\u001d", '\u00e2', '\u008e', '\0'));
                Object editor;
                try {
                    editor = prefsMethod.invoke(securePreferences);
                } catch (InvocationTargetException ex) {
                    throw ex.getCause();
                }
                ((SharedPreferences.Editor) editor).putBoolean("current_sso_status", false).commit();
                P2pUtils.onSsoDisabled(context);
            } else if (dataModel.isTokenRotationRequired()) {
                TokenRotator tokenRotator = new TokenRotator(context, dataModel, null);
                tokenRotator.requestRotation();
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public long getPasscodeTimeoutMinutes() {
        return policy != null ? policy.getPasscodeTimeoutMinutes() :
                settings.getLongValue("PasscodePoliciesV2",
                "PasscodeTimeout")/60L;
    }

    public int getMaxFailedAttempts() {
        return policy != null ? policy.getMaxFailedAttempts() :
                settings.getIntValue("PasscodePoliciesV2",
                "MaximumFailedAttempts");
    }

    public int getAuthType() {
        if (authMetaData != null) {
            return authMetaData.authType;
        }

        int authType = settings.getIntValue("PasscodePoliciesV2",
                        "AuthenticationType");
        if (authType == Integer.MIN_VALUE || dataModel.isAuthenticationDisabled()) {
            authType = 0;
        }
        return authType;
    }

    public void setUserAuthenticated(boolean value) {
        userAuthenticated = value;
        if (authMetaData != null && authMetaData.isUserAuthenticated != value) {
            authMetaData.isUserAuthenticated = value;
            persistAuthState();
        }
    }

    public boolean isPolicyCompliant() {
        boolean isCompliant = true;
        if (pinData == null || pinData.getAuthMetaData() == null) {
            return isCompliant;
        }
        AuthMetaData pinAuthMetaData = pinData.getAuthMetaData();
        PasscodePolicy2 newPolicy = new PasscodePolicy2(pinAuthMetaData.passcodePolicy);
        if (pinAuthMetaData.authType == 2) {
            isCompliant = newPolicy.getAuthenticationType() == pinAuthMetaData.authType;
        } else if (pinAuthMetaData.authType == 1) {
            PasscodeValidator validator = new PasscodeValidator(pinAuthMetaData.passcodeDetails);
            isCompliant = validator.isCompliant(newPolicy);
        }
        return isCompliant;
    }

    public boolean isBiometricEnabled() {
        if (authMetaData != null) {
            return authMetaData.authType == 2 &&
                    authMetaData.passcodePolicy.mAuthenticationType == 1;
        }
        return getPasscodePolicy().getAuthenticationType() == 1;
    }

    public boolean isPasscodeAuth() {
        if (authMetaData != null) {
            return authMetaData.authType == 1 &&
                    authMetaData.passcodePolicy.mAuthenticationType == 2;
        }
        return getPasscodePolicy().getAuthenticationType() == 2;
    }

    public PasscodePolicy2 getPasscodePolicy() {
        return policy != null ? policy : readPolicyConfig();
    }

    public PasscodeHistoryManager getPasscodeHistoryHelper() {
        if (pinData == null || authMetaData == null || authMetaData.authType != 1) {
            return new PasscodeHistoryManager(new PasscodeHistory(new ArrayList<String>()),
                    getPasscodePolicy().getPasscodeHistoryLimit());
        }

        if (historyHelper == null) {
            historyHelper = new PasscodeHistoryManager(authMetaData.passcodeHistory,
                    getPasscodePolicy().getPasscodeHistoryLimit());
        }
        return historyHelper;
    }

    public PasscodeValidator getPasscodeDetailsHelper() {
        if (authMetaData == null || authMetaData.passcodeDetails == null) {
            return null;
        }
        if (detailsHelper == null) {
            detailsHelper = new PasscodeValidator(authMetaData.passcodeDetails);
        }
        return detailsHelper;
    }

    public AuthMetaData getAuthMetaData() {
        return buildCurrentAuthMetaData();
    }

    public boolean isUserAuthenticated() {
        boolean isUserAuthenticated;
        if (pinData == null && getAuthType() != 0) {
            isUserAuthenticated = false;
        } else if (!isPolicyCompliant()) {
            isUserAuthenticated = false;
        } else {
            isUserAuthenticated = authMetaData == null ? this.userAuthenticated : authMetaData.isUserAuthenticated;
        }
        return isUserAuthenticated;
    }

    public boolean isPasscodeSet() {
        return authMetaData == null ? passcodeSet : authMetaData.isPasscodeSet;
    }

    public long getLastUserAuthTime() {
        long authTime = authMetaData != null ? authMetaData.lastUserAuthTime : lastUserAuthTime;
        return authTime;
    }

    public int getOfflineAttempts() {
        return authMetaData == null ? offlineAttempts : authMetaData.currentOfflineAttempts;
    }

    public void persistAuthState() {
        UnifiedPinAppContext pinContext = (UnifiedPinAppContext) context;
        TokenCrypto pinState = pinContext.getPinState();
        if (pinData != null) {
            saveAuthState();
        } else if (authMetaData != null) {
            // Save auth metadata when pinData is not set yet.
            pinState.getSettings().setAuthMetaData(getAuthMetaData());
            pinState.getSettings().setUserId(TokenUtil.utcNowMillis());
        } else {
            return;
        }

        Channel sdkChannel = ((ChannelRegistry) context).getChannel(UnifiedPinKeys.buildChannelKey(context));
        if (sdkChannel != null) {
            sdkChannel.pushLocalData();
        }
    }

    public static String getAppLabel(Context context) {
        String appName;
        ApplicationInfo appInfo;
        appInfo = context.getApplicationInfo();
        int stringId = appInfo.labelRes;
        if (stringId == 0) {
            appName = appInfo.nonLocalizedLabel != null ? appInfo.nonLocalizedLabel.toString() : null;
        } else {
            appName = context.getString(stringId);
        }
        String appLabel = appName;
        if (TextUtils.isEmpty(appLabel)) {
            appLabel = "LanriLor";
        }
        return appLabel;
    }

    // Rethrows any throwable unchanged, without wrapping checked exceptions.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

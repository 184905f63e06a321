/*
 * Static helpers for the secure PIN and single sign-on flows: hashing and matching passcodes,
 * choosing the SSO and database auth modes, pushing auth state and failed-attempt counts into the
 * SDK settings, keeping per-app SSO flags, and building intents and snackbars for the screens. All
 * shared state lives in singletons such as ApplicationStateManager, SsoUtility, KeyUtils and the
 * preference stores, and this class holds none of its own. Some work is handed to named
 * TaskQueueManager queues instead of running on the caller's thread. SDK settings are written only
 * in secure user PIN mode, and each write first rebuilds the SDK context through initSdkContext.
 */
package com.lanrilor.workspace.ui.activity.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.View;
import android.widget.Toast;

import com.lanrilor.util.NetworkUtility;
import com.lanrilor.crypto.openssl.OpenSSLManager;
import com.lanrilor.keymanagement.unifiedpin.UnifiedPinKeys;
import com.lanrilor.keymanagement.unifiedpin.TokenRotationChannel;
import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinAppContext;
import com.lanrilor.keymanagement.unifiedpin.escrow.EscrowRequestImpl;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.login.PasscodePolicy2;
import com.lanrilor.login.SDKLoginSettingsHelper;
import com.lanrilor.login.ui.jsonmodel.AuthMetaData;
import com.lanrilor.login.ui.models.PasscodeValidator;
import com.lanrilor.sdk.configuration.SdkSettingsStore;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.state.SDKRunningState;
import com.lanrilor.sdk.p2p.Channel;
import com.lanrilor.task.SuccessCallback;
import com.lanrilor.task.TaskQueueManager;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspaceConstants;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.appwrapper.data.AppWrapperContentProvider;
import com.lanrilor.workspace.crypto.WorkspaceKeyManager;
import com.lanrilor.workspace.data.access.AppStatePreferences;
import com.lanrilor.workspace.notification.NotificationHelper2;
import com.lanrilor.workspace.sso.SSOPolicy;
import com.lanrilor.workspace.sso.SSOPreferences;
import com.lanrilor.workspace.sso.SSOScreenCallback;
import com.lanrilor.workspace.sso.SsoUtility;
import com.lanrilor.workspace.sso.ui.PasscodeHelper;
import com.lanrilor.workspace.sso.ui.SSOLoginActivity;
import com.lanrilor.workspace.state.ApplicationStateManager;
import com.lanrilor.workspace.state.key.KeyLookup;
import com.lanrilor.workspace.state.key.KeyUtils;
import com.lanrilor.workspace.state.launch.StateListener;
import com.lanrilor.workspace.ui.activity.securepin.SecurePinActivity;
import com.lanrilor.workspace.ui.activity.securepin.SecurePinInterface;
import com.lanrilor.workspace.utility.DeviceUtility;
import com.lanrilor.workspace.utility.SamplerTypes;
import org.apache.commons.lang3.StringUtils;

import org.apache.commons.lang3.ArrayUtils;

public class SecurePinUtils {

    /**
     * Callers must pass an activity that implements SecurePinInterface or SSOScreenCallback. Any
     * other activity reaches the second cast and throws ClassCastException.
     */
    public static void notifyPinEntered(FragmentActivity activity, String error) {
        if (activity instanceof SecurePinInterface) {
            ((SecurePinInterface)activity).showError2(error);
        } else {
            ((SSOScreenCallback)activity).showError(error);
        }
    }

    /**
     * Hashes the passcode with the seed hash and Base64-encodes it, then checks the result against
     * the stored PIN state. Only on a match is the plain passcode saved for this app's package id.
     */
    public static boolean checkPasscodeMatch(String passcode) {
        String passcodeHash = encryptToBase64(passcode);
        if (matchesStoredPasscode(passcodeHash, WorkspaceApp.getInstance())) {
            SsoUtility.getInstance().savePasscode(WorkspaceApp.getPackageId(), passcode);
            return true;
        }
        return false;
    }

    public static boolean matchesStoredPasscode(String passcode, Context context) {
        // Any non-empty result from the PIN state's encryptBytes counts as a match. A null or
        // empty array counts as no match.
        byte[] response = ((UnifiedPinAppContext)context).getPinState().encryptBytes(passcode.getBytes());
        boolean result = !ArrayUtils.isEmpty(response);
        return result;
    }

    public static String encryptToBase64(String input) {
        byte[] passcode = OpenSSLManager.getInstance().generateSeedHash(input.getBytes());
        // NO_WRAP keeps the Base64 text on one line, so hashes of the same input compare equal as
        // strings.
        return Base64.encodeToString(passcode, Base64.NO_WRAP);
    }

    /**
     * synchronized covers only the submission. The work itself runs later on the key_retreival_q
     * queue.
     */
    public static synchronized void retrieveKeyAfterUnlock() {
        TaskQueueManager.getInstance().submit("key_retreival_q", new Runnable() {
            @Override
            public void run() {
                // refreshUnlockState must read the current security mode before it is overwritten
                // on the next line. Mode 2 is kept only when secure PIN mode and SSO auth are both
                // active; otherwise the mode drops to 1, and then key retrieval is queued.
                boolean isUserPinMode = refreshUnlockState();
                KeyUtils.setSecurityAndSsoMode(isUserPinMode ? 2 : 1);
                ApplicationStateManager.getInstance().queueKeyRetrieval();
            }
        });
    }

    public static void clearSessionToken() {
        Logger.debug("SecurePinUtils\u201c", "clearToken: cleartoken");
        WorkspaceApp.getInstance().getController().clearPin();
        KeyUtils.clearAbKey();
    }

    /**
     * Also records whether PIN mode with SSO is on. For example, mode 2 with passcode SSO enabled
     * gives true, and mode 1 gives false whatever the SSO state.
     */
    private static boolean refreshUnlockState() {
        boolean isSsoProfileAuth = updateSessionState();
        boolean isSecurePinMode = 2 == KeyUtils.getSecurityAndSsoMode();
        boolean isPinModeWithSso = isSsoProfileAuth && isSecurePinMode;
        KeyUtils.setSsoModeEnabled(isPinModeWithSso);
        boolean result;
        result = isSecurePinMode && isSsoProfileAuth;
        return result;
    }

    /**
     * Username/password auth is checked first: it sets DB auth type 1 and clears the stored
     * passcode. Passcode SSO alone sets 0, and neither sets -1. The result is true when either
     * kind of auth is active.
     */
    public static boolean updateSessionState() {
        boolean isSsoStatus = SsoUtility.getInstance().isPasscodeSsoEnabled();
        boolean isUsernamePasswordAuth = isUsernamePasswordAuth();
        boolean result = isSsoStatus || isUsernamePasswordAuth;

        if (isUsernamePasswordAuth) {
            KeyUtils.setDbAuthType(1);
            SsoUtility.getInstance().clearPasscode(WorkspaceApp.getPackageId());
        } else if (isSsoStatus) {
            KeyUtils.setDbAuthType(0);
        } else {
            KeyUtils.setDbAuthType(-1);
        }
        return result;
    }

    public static void broadcastPasscodeChange() {
        // The channel is looked up by the change-passcode key built for this app. When no channel
        // exists, the change is only logged.
        final Channel channel = WorkspaceApp.getInstance().getChannel(TokenRotationChannel.buildChangePasscodeKey(WorkspaceApp.getInstance()));
        if (channel != null) {
            Logger.debug("SecurePinUtils\u201c", "pushData: broadcasting change of passcode");
            channel.pushLocalData();
        } else {
            Logger.debug("SecurePinUtils\u201c", "pushData: not broadcasting change of passcode");
        }
    }

    public static boolean isAuthTypeActive(int authType) {
        // Returns false outside secure user PIN mode, when there is no auth metadata, and for any
        // authType other than 1 or 2.
        boolean authTypeEnabled = false;
        if (KeyUtils.isSecureUserPinMode()) {
            AuthMetaData authMetaData = ApplicationStateManager.getInstance().getAuthMetaData();
            if (authMetaData != null) {
                switch (authType) {
                    case 1:
                        // Type 1 pairs passcode SSO with metadata authType 1. Type 2 pairs
                        // username/password auth with metadata authType 2.
                        authTypeEnabled = SsoUtility.getInstance().isPasscodeSsoEnabled() && authMetaData.authType == 1;
                        break;
                    case 2:
                        authTypeEnabled = isUsernamePasswordAuth() && authMetaData.authType == 2;
                        break;
                }
            }
        }
        return authTypeEnabled;
    }

    /**
     * The opposite test to isAuthTypeActive: it asks whether the given auth type is enabled
     * locally while the metadata records a different one.
     */
    public static boolean ensureSsoSession(int authType) {
        boolean result = false;
        AuthMetaData authMetaData = ApplicationStateManager.getInstance().getAuthMetaData();
        if (authMetaData != null) {
            boolean isAuthTypeActive = false;
            switch (authType) {
                case 1:
                    isAuthTypeActive = SsoUtility.getInstance().isPasscodeSsoEnabled() && authMetaData.authType != 1;
                    break;
                case 2:
                    isAuthTypeActive = isUsernamePasswordAuth() && authMetaData.authType != 2;
                    break;
            }

            // If the types differ and the DB auth type has not changed, SSO authentication is
            // started from the metadata and the method returns false. It returns true only when
            // the types differ and the DB auth type has already changed.
            if (isAuthTypeActive && !KeyUtils.isDbAuthTypeChanged()) {
                startSsoAuthentication(authMetaData);
            } else {
                result = isAuthTypeActive;
            }
        }
        return result;
    }

    private static void startSsoAuthentication(AuthMetaData authMetaData) {
        // Metadata authType 1 maps to PASSCODE. Every other value maps to USERNAME_PASSWORD.
        WorkspaceConstants.SSOAuthenticationType authenticationType = authMetaData.authType == 1 ? WorkspaceConstants.SSOAuthenticationType.PASSCODE : WorkspaceConstants.SSOAuthenticationType.USERNAME_PASSWORD;
        switch (authenticationType) {
            case PASSCODE:
                SsoUtility.getInstance().updateAuthMetaData(authMetaData);
                break;
            case USERNAME_PASSWORD:
                SsoUtility.getInstance().setAuthenticationType(WorkspaceConstants.SSOAuthenticationType.USERNAME_PASSWORD.value);
                break;
        }
    }

    public static void updateHmacToken(final String token) {
        // Runs on the SecurePinUtils queue. The token is stored before the SDK running state is
        // set to NORMAL, so the token is already saved when that state is set.
        TaskQueueManager.getInstance().submit("SecurePinUtils", new Runnable() {
            @Override
            public void run() {
                Logger.debug("SecurePinUtils\u201c", "updateHmac");
                WorkspacePreferences.getInstance().setAuthorizationToken(token);
                SDKContextHolder.getInstance().getStateManager().setRunningState(SDKRunningState.NORMAL);
            }
        });
    }

    public enum SecurePinFragmentID {
        /**
         * Each constant carries a fixed integer code, and UNKNOWN uses -1.
         */
        FRAGMENT_CREATE_PASSWORD(0), FRAGMENT_ENTER_PASSCODE(1), FRAGMENT_FORGOT_PASSCODE(2), FRAGMENT_SHOW_MESSAGE(3), FRAGMENT_CREATE_SSO_PASSCODE(4), FRAGMENT_PRE_PROCESSING_PASSCODE(5), FRAGMENT_ENTER_PASSWORD(6), FRAGMENT_ENTER_SSO_PASSCODE_AND_CREATE_TOKEN(7), UNKNOWN(-1);

        public final int code;

        SecurePinFragmentID(int code) {
            this.code = code;
        }
    }

    public static void createSsoSession(String passcode) {
        Logger.debug("SecurePinUtils\u201c", " createSSOSession ");
        // Expires the online time first when the network is up. Then it pushes the current time as
        // an authenticated login, which also zeroes the SDK offline attempt count.
        startSsoSessionIfNeeded();
        pushCurrentTimestamp();
        // A blank passcode only refreshes the authenticated timestamp. A non-blank one completes
        // the SSO login, but only while passcode SSO is enabled.
        if (StringUtils.isBlank(passcode)) {
            SsoUtility.getInstance().updateAuthenticatedTimestamp(WorkspaceApp.getInstance().getPackageName());
        } else if (SsoUtility.getInstance().isPasscodeSsoEnabled()) {
            Logger.debug("SecurePinUtils\u201c", "onunlock createSSOSession setPasscodeSetTimestamp");
            if (StringUtils.isBlank(passcode)) {
                passcode = encryptToBase64("xx");
            }
            PasscodeHelper.completeSsoLogin(WorkspaceApp.getPackageId(), passcode);
        }
    }

    public static void clearDummyPasscode() {
        Logger.debug("SecurePinUtils\u201c", "clearDummyPasscode");
        // Only acts when the stored login hash equals the hash of the placeholder "xx" written by
        // updateSsoPasscode for blank passcodes. In that case both the passcode and the session
        // for this package are cleared.
        if (PasscodeHelper.validateLoginPasscodeHash(WorkspaceApp.getInstance().getPackageName(), encryptToBase64("xx"))) {
            Logger.debug("SecurePinUtils\u201c", "clearDummyPasscode success");
            SsoUtility.getInstance().clearPasscode(WorkspaceApp.getPackageId());
            SsoUtility.getInstance().clearSessionForPackage(WorkspaceApp.getPackageId());
        }
    }

    public static boolean isNumericPasscode() {
        return getPasscodeMode(WorkspaceApp.getInstance().getPackageName()) == WorkspaceConstants.SSOPasscodeMode.NUMERIC;
    }

    public static WorkspaceConstants.SSOPasscodeMode getPasscodeMode(String packageName) {
        WorkspaceConstants.SSOPasscodeMode result;
        // While the app is locked, the mode comes from the SSO store for the package. Once
        // unlocked, it comes from the policy in the auth metadata.
        if (ApplicationStateManager.getInstance().isLocked()) {
            result = SsoUtility.getInstance().getPasscodeMode(packageName);
        } else {
            result = getPolicyPasscodeMode();
        }
        return result;
    }

    public static WorkspaceConstants.SSOPasscodeMode getPolicyPasscodeMode() {
        AuthMetaData authMetaData = ApplicationStateManager.getInstance().getAuthMetaData();
        // Returns UNKNOWN when the metadata or its passcode details are missing.
        return (authMetaData != null && authMetaData.passcodeDetails != null) ? WorkspaceConstants.SSOPasscodeMode.fromValue(authMetaData.passcodeDetails.passcodeMode) : WorkspaceConstants.SSOPasscodeMode.UNKNOWN;
    }

    public static int getMaxFailedAttempts() {
        int maxFailedAttempts = 0;
        if (KeyUtils.isSecureUserPinMode()) {
            AuthMetaData authMetaData = ApplicationStateManager.getInstance().getAuthMetaData();
            // In secure user PIN mode, missing metadata gives 0, which SecurePinAttemptTracker
            // treats as no limit. Otherwise the maximum comes from the SSO settings for this
            // package.
            maxFailedAttempts = (authMetaData == null) ? 0 : authMetaData.passcodePolicy.mMaxFailedAttempts;
        } else {
            maxFailedAttempts = SsoUtility.getInstance().getMaxFailedAttempts(WorkspaceApp.getInstance().getPackageName());
        }
        return maxFailedAttempts;
    }

    public static void updateSdkHostGroupId() {
        Logger.debug("SecurePinUtils\u201c", "updateSdkHostGroupId ");
        final WorkspacePreferences preferences = WorkspacePreferences.getInstance();
        // Host and group id are written to the unified PIN preferences first. The same values plus
        // more fields then go to the SDK secure preferences, but only if those exist.
        SharedPreferences unifiedPinPreferences = UnifiedPinKeys.getSharedPreferences(WorkspaceApp.getInstance());
        SharedPreferences.Editor editor = unifiedPinPreferences.edit();
        editor.putString("host", preferences.getDeviceServicesHost());
        Logger.debug("SecurePinUtils\u201c", "updateSdkHostGroupId host " + preferences.getDeviceServicesHost());
        editor.putString("groupId", preferences.getBeaconCustomerGroupCode());
        Logger.debug("SecurePinUtils\u201c", "updateSdkHostGroupId host " + preferences.getBeaconCustomerGroupCode());
        editor.commit();

        SharedPreferences securePreferences = SDKContextHolder.getInstance().getSecurePreferences();
        if (securePreferences != null) {
            Logger.debug("SecurePinUtils\u201c", "updateSdkHostGroupId Setting HMAC ");
            SharedPreferences.Editor securePrefEditor = securePreferences.edit();
            // The hmacToken entry holds the value returned by getUserName. The user id is written
            // as 0 when the stored identifier is not a number.
            securePrefEditor.putString("hmacToken", preferences.getUserName());
            securePrefEditor.putString("host", preferences.getDeviceServicesHost());
            securePrefEditor.putString("groupId", preferences.getBeaconCustomerGroupCode());
            securePrefEditor.putString("userAgent", WorkspaceApp.getUserAgent());
            securePrefEditor.putString("console_version", String.valueOf(SamplerTypes.getDeviceServiceVersion()));
            long userRid = getUserIdLong();
            securePrefEditor.putLong("userId", userRid);
            securePrefEditor.commit();
        }
    }

    public static int getPasscodeLength() {
        // The length is 7 while an SSO passcode hash is stored for this package, and 4 when none
        // is stored (null or blank).
        int passcodeLength = 7;
        if (SecurePinUtils.hasNoSsoToken()) {
            passcodeLength = 4;
        }
        return passcodeLength;
    }

    /** The configured security mode is the given one and the key in use already has that type. */
    public static boolean isSamePasscodeMode(int mode) {
        return KeyUtils.getSecurityAndSsoMode() == mode && KeyLookup.getCurrentKey().getKeyType() == mode;
    }

    /** The configured security mode is the given one, but the key in use still has another type. */
    public static boolean isPasscodeModeChanged(int mode) {
        return KeyUtils.getSecurityAndSsoMode() == mode && KeyLookup.getCurrentKey().getKeyType() != mode;
    }

    /** A user PIN is set and policy requires it to be changed. */
    public static boolean isPasscodeSetAndMandatory() {
        return PasscodeHelper.getInstance().isUserPinSet() && PasscodeHelper.getInstance().isPasscodeChangeRequired();
    }

    /**
     * The secure PIN screen that asks for the passcode while a key rotation is pending; null when
     * none is pending.
     */
    public static Intent getSecurePinIntent(Context context) {
        if (!isKeyRotationPending()) {
            return null;
        }
        Intent intent = new Intent(context, SecurePinActivity.class);
        // The fragment_type extra carries the enter-passcode fragment code from
        // SecurePinInterface's enum, not this class's enum.
        intent.putExtra("fragment_type", SecurePinInterface.SecurePinFragmentID.FRAGMENT_ENTER_PASSCODE.code);
        return intent;
    }

    public static boolean isKeyRotationPending() {
        // Reads the unifiedPinRotateKey flag from the private p2pfile preferences. The flag is
        // false when it is absent.
        return WorkspaceApp.getInstance().getSharedPreferences("p2pfile", Context.MODE_PRIVATE).getBoolean("unifiedPinRotateKey", false);
    }

    public static void storeSsoFlag(String profileId, String packageName, boolean isEnableSSO) {
        AppStatePreferences settingsStore = new AppStatePreferences(WorkspaceApp.getInstance());
        // Writes two entries. For profile "p1" and package "com.x" with SSO on, "p1_sso" maps to
        // "com.x" and "com.x_sso" maps to true.
        settingsStore.putString2(profileId + "_sso", packageName);
        settingsStore.putBoolean2(packageName + "_sso", isEnableSSO);
    }

    public static void removeSsoFlag(String profileId) {
        AppStatePreferences settingsStore = new AppStatePreferences(WorkspaceApp.getInstance());
        // Looks up the package name stored under the profile key so that the package's flag can be
        // removed along with the mapping.
        String packageName = settingsStore.getString(profileId + "_sso", null);
        settingsStore.remove2(packageName + "_sso");
        settingsStore.remove2(profileId + "_sso");
    }

    public static boolean isSsoEnabledForApp(String profileId) {
        boolean enableSSO = false;
        AppStatePreferences settingsStore = new AppStatePreferences(WorkspaceApp.getInstance());
        boolean hasKey = settingsStore.contains(profileId + "_sso");
        // When no entry exists for the profile, the app falls back to the global SSO mode flag in
        // KeyUtils.
        if (!hasKey) {
            enableSSO = KeyUtils.isSsoModeEnabled();
        } else {
            enableSSO = settingsStore.getBoolean(profileId + "_sso", false);
        }
        return enableSSO;
    }

    public static void updateSsoForApps() {
        Logger.debug("SecurePinUtils\u201c", "updateSSOForApps  ");
        // Runs on the SecurePinUtils queue so that the content provider query stays off the
        // caller's thread.
        TaskQueueManager.getInstance().submit("SecurePinUtils", new Runnable() {
            @Override
            public void run() {
                String profileId, packageId;
                int enableSso;
                Cursor appuidCursor = null;
                ContentResolver resolver = WorkspaceApp.getInstance().getContentResolver();
                String[] fields = {"profile_id", "packageId", "enableSingleSignOn"};
                try {
                    appuidCursor = resolver.query(AppWrapperContentProvider.CONTENT_URI, fields, null, null, null);
                    if (appuidCursor != null) {
                        if (appuidCursor.moveToFirst()) {
                            do {
                                profileId = appuidCursor.getString(appuidCursor.getColumnIndex("profile_id"));
                                enableSso = appuidCursor.getInt(appuidCursor.getColumnIndex("enableSingleSignOn"));
                                packageId = appuidCursor.getString(appuidCursor.getColumnIndex("packageId"));
                                Logger.debug("SecurePinUtils\u201c", "updateSSOForApps   " + packageId + " enableSSO " + enableSso + " profileId " + profileId);
                                // This app's own package is skipped. For every other row,
                                // enableSingleSignOn equal to 1 means SSO is on, and any other
                                // value means off.
                                if (!WorkspaceApp.getInstance().getPackageName().equals(packageId)) {
                                    storeSsoFlag(profileId, packageId, enableSso == 1);
                                }
                            } while (appuidCursor.moveToNext());
                        }
                    }
                } catch (Exception e) {
                    // Any failure while querying or reading rows is only logged, so rows already
                    // processed keep their stored flags.
                    Logger.error("SecurePinUtils\u201c", "updateSSOForApps  exception ");
                } finally {
                    // The cursor is closed in every case, including after an exception.
                    if (appuidCursor != null) {
                        appuidCursor.close();
                        Logger.debug("SecurePinUtils\u201c", "updateSSOForApps cursor closed ");
                    }
                }
            }
        });
    }

    public static boolean isPasscodeLockedWithSso() {
        // True only when a key rotation is pending and username/password SSO auth is active.
        return ApplicationStateManager.getInstance().isRotationPending(WorkspaceApp.getInstance()) && isUsernamePasswordAuth();
    }

    public static boolean isUsernamePasswordAuth() {
        // Requires SSO to be enabled for the workspace and the auth type stored for this app's
        // package to equal the USERNAME_PASSWORD value.
        return SsoUtility.getInstance().isSsoEnabledForWorkspace() && WorkspaceConstants.SSOAuthenticationType.USERNAME_PASSWORD.value == SsoUtility.getInstance().getAuthenticationType(WorkspaceApp.getInstance().getPackageName());
    }

    /**
     * Fills an escrow request from the workspace preferences. The value from getUserName goes in
     * as the HMAC token and the device services host goes in as the secret.
     */
    public static EscrowRequestImpl buildEscrowData() {
        EscrowRequestImpl escrowRequest = new EscrowRequestImpl();
        escrowRequest.setHmacToken(WorkspacePreferences.getInstance().getUserName());
        escrowRequest.setConsoleVersion(String.valueOf(SamplerTypes.getDeviceServiceVersion()));
        long userRid = getUserIdLong();
        escrowRequest.setUserId(userRid);
        escrowRequest.setKeyCredentials(WorkspacePreferences.getInstance().getKeyCredentials());
        escrowRequest.setUserAgent(WorkspaceApp.getUserAgent());
        escrowRequest.setSecret(WorkspacePreferences.getInstance().getDeviceServicesHost());
        return escrowRequest;
    }

    private static long getUserIdLong() {
        long userRid = 0;
        try {
            // Long.parseLong throws NumberFormatException for null as well as for non-numeric
            // text, so both cases leave the id at 0.
            userRid = Long.parseLong(WorkspacePreferences.getInstance().getUserIdentifier());
        } catch (NumberFormatException ex) {
        }
        return userRid;
    }

    public static void handleUnlockSuccess() {
        Logger.debug("lock -- has Passcode ");
        NotificationHelper2.cancelSplashLaunchNotification();
        final ApplicationStateManager asm = ApplicationStateManager.getInstance();
        // The toast and the listener notification run only after the asynchronous key rotation
        // check succeeds, and only if the app still reports itself as locked at that point.
        asm.checkForKeyRotationAsync(WorkspaceApp.getInstance()).addSuccessCallback(new SuccessCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                if (asm.isLocked()) {
                    Logger.debug("SecurePinUtils\u201c", "handleValidAuthentication unlocked");
                    Toast.makeText(WorkspaceApp.getInstance(), WorkspaceApp.getInstance().getResources().getString(R.string.toast_msg_passcode_set_success), Toast.LENGTH_SHORT).show();
                    SecurePinActivity.notifyStateListener(0);
                }
            }
        });
    }


    /**
     * A blank passcode is replaced by the hash of "xx", which clearDummyPasscode later recognises.
     * After the login completes, the required passcode change is cleared and the passcode type is
     * saved.
     */
    public static void updateSsoPasscode(String passcode, WorkspaceConstants.SSOPasscodeMode passcodeMode) {
        // A blank passcode is replaced by the hash of a dummy value
        if (StringUtils.isBlank(passcode)) {
            passcode = encryptToBase64("xx");
        }
        PasscodeHelper.completeSsoLogin(WorkspaceApp.getPackageId(), passcode);
        SsoUtility.getInstance().getPolicyVersion();
        PasscodeHelper.getInstance().setPasscodeChangeRequired(false);
        (new SSOPreferences()).setPasscodeType(passcodeMode.value);
    }


    /**
     * Completes the SSO login with the given passcode, which stores its hash, for the named package
     * or, when packageId is null, for the workspace.
     */
    public static void storePasscode(String packageId, String passcode) {
        PasscodeHelper.completeSsoLogin(packageId != null ? packageId : WorkspaceApp.getPackageId(), passcode);
    }

    /**
     * Returns null when the auth metadata or its passcode policy is missing. The maximum passcode
     * age and the timeout are narrowed to int by casts.
     */
    public static SSOPolicy buildPasscodePolicy() {

        SSOPolicy ssoPolicy = null;
        AuthMetaData authmetadata = ApplicationStateManager.getInstance().getAuthMetaData();
        if (authmetadata != null && authmetadata.passcodePolicy != null) {
            ssoPolicy = new SSOPolicy(authmetadata.passcodePolicy.mPasscodeMode,
                    authmetadata.passcodePolicy.mAllowSimple,
                    authmetadata.passcodePolicy.mMinPasscodeLength,
                    authmetadata.passcodePolicy.mMinComplexChars,
                    (int) authmetadata.passcodePolicy.mMaxPasscodeAge,
                    authmetadata.passcodePolicy.mPasscodeHistoryLimit,
                    authmetadata.passcodePolicy.mMaxFailedAttempts,
                    (int) authmetadata.passcodePolicy.mPasscodeTimeoutInMinutes);
        }
        return ssoPolicy;
    }

    public static boolean hasNoSsoToken() {
        // True when no hash is stored for this app's package, or when the stored hash is empty or
        // only whitespace.
        return (SsoUtility.getInstance().getStoredPasscodeHash(WorkspaceApp.getPackageId()) == null
                || SsoUtility.getInstance().getStoredPasscodeHash(WorkspaceApp.getPackageId()).trim().length() == 0);
    }

    /**
     * Returns an SSO login intent with dialog_type 3 only when the stored passcode details fail
     * the current auth profile's compliance check. In every other case it returns null.
     */
    public static Intent buildSsoLoginIntent(Context context) {
        Intent intent = null;
        AuthMetaData authmetadata = ApplicationStateManager.getInstance().getAuthMetaData();
        if (authmetadata != null && authmetadata.passcodeDetails != null) {
            PasscodePolicy2 policy = SsoUtility.getInstance().getAuthProfile();
            if (policy != null && !new PasscodeValidator(authmetadata.passcodeDetails).isCompliant(policy)) {
                intent = new Intent(context, SSOLoginActivity.class);
                intent.putExtra("dialog_type", 3);

            }
        }

        return intent;
    }

    public static void pushCurrentTimestamp() {
        pushAuthenticationState(System.currentTimeMillis(), true);
    }

    /**
     * Does nothing outside secure user PIN mode. Any exception while writing is logged and
     * swallowed, so callers get no signal that the write failed.
     */
    public static void pushAuthenticationState(long timestamp, boolean isAuthenticated) {

        if (KeyUtils.isSecureUserPinMode()) {
            Logger.debug("pushUpdatedToken.");
            try {
                initSdkContext(WorkspaceApp.getInstance());
                SdkSettingsStore settingsStore = getSdkConfig();
                // The cached PIN token is passed only when the app is a UnifiedPinAppContext;
                // otherwise null is passed. The settings store may also be null if reading the SDK
                // configuration failed.
                SDKLoginSettingsHelper key =
                        SDKLoginSettingsHelper.getInstance(WorkspaceApp.getInstance() != null &&
                                WorkspaceApp.getInstance() instanceof UnifiedPinAppContext ?
                                WorkspaceApp.getInstance().getPinSettings().getCachedToken() : null, settingsStore, WorkspaceApp.getInstance());

                Logger.debug("SecurePinUtils\u201c", "pushUpdatedToken: calling setIsUserAuthenticated!! ");
                key.setUserAuthenticated(isAuthenticated);

                Logger.debug("SecurePinUtils\u201c", "pushUpdatedToken: calling setLastAuthenticationTime!! ");
                key.setLastUserAuthTime(timestamp, true);

                // A successful authentication also zeroes the SDK's offline attempt count. A
                // failed one leaves the count as it was.
                if (isAuthenticated) {
                    Logger.debug("SecurePinUtils\u201c", "pushUpdatedToken: calling setCurrentOfflineAttemps!! ");
                    key.setOfflineAttempts(0);
                }

                Logger.debug("SecurePinUtils\u201c", "pushUpdatedToken: completed!! ");

            } catch (Exception ex) {
                Logger.debug("Clear Data pushUpdatedToken.", ex);
            }
        }
    }

    public static void pushFailedAttempts(int count) {

        if (KeyUtils.isSecureUserPinMode()) {
            Logger.debug("pushUpdatedFailAttempts.");

            try {
                initSdkContext(WorkspaceApp.getInstance());
                SdkSettingsStore settingsStore = getSdkConfig();

                // Builds the helper the same way pushAuthenticationState does, then writes only
                // the attempt count.
                SDKLoginSettingsHelper key = SDKLoginSettingsHelper.getInstance(WorkspaceApp.getInstance() != null && WorkspaceApp.getInstance() instanceof UnifiedPinAppContext ? WorkspaceApp.getInstance().getPinSettings().getCachedToken() : null, settingsStore, WorkspaceApp.getInstance());

                Logger.debug("SecurePinUtils\u201c", "pushUpdatedFailAttempts: calling setCurrentOfflineAttemps!! ");
                key.setOfflineAttempts(count);
                Logger.debug("SecurePinUtils\u201c", "pushUpdatedFailAttempts: completed!! ");

            } catch (Exception ex) {
                Logger.debug("Clear Data pushUpdatedFailAttempts.", ex);
            }
        }
    }

    private static SdkSettingsStore getSdkConfig() {
        SdkSettingsStore settingsStore = null;

        try {
            // Any exception from reading the configuration yields null, which is then passed on to
            // SDKLoginSettingsHelper.
            settingsStore = SDKContextHolder.getInstance().getConfiguration();
        } catch (Exception ex) {
            //Nothing to do here
        }

        return settingsStore;
    }

    private static void initSdkContext(Context context) {

        // When the app is not locked, this returns at once and leaves the SDK context untouched.
        if (!ApplicationStateManager.getInstance().isLocked()) {
            Logger.debug("SecurePinUtils\u201c", "initSDKContext: Application is Locked state so returning!! ");
            return;
        }

        // A context that is not idle is reset at the holder level first. Then the current instance
        // is reset with the application context and its crypto is configured with the workspace
        // key lock.
        if (SDKContextHolder.getInstance().getState() != SDKContext.State.IDLE) {
            SDKContextHolder.reset();
        }

        SDKContext sdkContext = SDKContextHolder.getInstance();
        sdkContext.reset(context.getApplicationContext());
        sdkContext.configureCrypto(context, WorkspaceKeyManager.acquireLock());
    }

    public static void showInitOtherAppSnackBar(final Activity activity, final int requestCode, final String otherPackageName, final StateListener stateListener, final String otherAppName) {
        if (StringUtils.isBlank(otherPackageName)) {
            Logger.debug("SecurePinUtils\u201c", "showAskInitOtherAppSnackBar: pacageNameis Null ");
            // With no package to start, the listener is told state 1 at once and no snackbar is
            // shown.
            stateListener.onStateChanged(1);
        } else {
            // The action is built from the other app's package. For package "a.b", request code 8
            // gives "a.b.login.SDKAuthenticationActivity.INIT", and any other code gives
            // "a.b.login.SDKPasscodeActivity.INIT".
            final String action = otherPackageName + (requestCode == 8 ? ".login.SDKAuthenticationActivity.INIT" : ".login.SDKPasscodeActivity.INIT");
            Logger.debug("SecurePinUtils\u201c", "showAskInitOtherAppSnackBar: show snack to trigger other app.");
            // The snackbar stays up until its OK action is pressed. Only then is the other app's
            // activity started for a result with the given request code.
            Snackbar.make(activity.findViewById(android.R.id.content), activity.getString(R.string.awsdk_init_other_app_first, SDKLoginSettingsHelper.getAppLabel(WorkspaceApp.getInstance()), otherAppName == null ? "" : otherAppName), Snackbar.LENGTH_INDEFINITE)
                    .setAction(activity.getString(R.string.awsdk_ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Logger.debug("SecurePinUtils\u201c", "start other activitys for init.");
                                activity.startActivityForResult(createInitIntent(action).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), requestCode);
                            } catch (ActivityNotFoundException ex) {
                                Logger.warn("SecurePinUtils\u201c", "Activity not found exception, the package for other activity may be removed");
                                // If the other app's activity cannot be found, the listener gets
                                // the same state 1 as when no package name is given.
                                stateListener.onStateChanged(1);
                            }
                        }
                    })
                    .show();
        }
    }

    private static Intent createInitIntent(final String action) {
        Logger.debug("SecurePinUtils\u201c", "start other activity init step: " + action);
        Intent intent = new Intent(action);
        // The init_result_from_other_aw_app extra marks the intent as started by this init flow.
        intent.putExtra("init_result_from_other_aw_app", true);
        return intent;
    }

    public static void startSsoSessionIfNeeded() {
        // Online time is expired only while a network connection is up. Offline, nothing changes.
        if (NetworkUtility.isNetworkConnected(WorkspaceApp.getInstance())) {
            SSOPreferences ssoPreferences = new SSOPreferences();
            ssoPreferences.expireOnlineTime();
        }
    }

}

/*
 * Coordinates the SDK's login session. It reads the stored authentication mode and auth type to
 * choose between the login screen, the passcode screen or SSO validation, and it runs an
 * inactivity countdown that expires the session. One shared instance wraps an SDKDataModel built
 * from the application context, and most session state is read and written through that model.
 * login either restarts the countdown or resumes the session and calls startSession, which sends
 * SSO mode to SDKManager and the other modes to routeToAuthentication. Activity results must be
 * passed back through onActivityResult so an auth-type change can move from the login screen to
 * the passcode screen, and when the countdown fires handleAuthenticationTimeout updates
 * registration state and broadcasts a local timeout action.
 */
package com.lanrilor.login.session;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.lanrilor.login.SDKLoginSettingsHelper;
import com.lanrilor.login.scheduler.InactivityTimer;
import com.lanrilor.login.ui.activity.SDKAuthenticationActivity;
import com.lanrilor.login.ui.activity.SDKPasscodeActivity;
import com.lanrilor.login.ui.activity.SDKSplashActivity;
import com.lanrilor.login.ui.jsonmodel.AuthMetaData;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKManager;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModelImpl;
import com.lanrilor.util.Logger;

public class SDKSessionManager {
    public static int counter = 81, checksum, offsetA = 1, modulus = 2;

    public static int getUnit() {
        return 1;
    }

    public static int getTwo() {
        return 2;
    }

    public static int getSeed() {
        return 47;
    }

    public static int getZero() {
        return 0;
    }

    /**
     * Auth type codes, compared against passcodePolicy.mAuthenticationType from the login
     * settings; routeToAuthentication and handleAuthenticationTimeout switch on them.
     */
    private static final int AUTH_TYPE_DISABLED = 0;
    private static final int AUTH_TYPE_PASSCODE = 1;
    private static final int AUTH_TYPE_USERNAME = 2;
    private static final int AUTH_TYPE_BOTH = 3;

    /**
     * Internal login types mapped from the mode strings below; -1 is used locally when the stored
     * mode matches none of them.
     */
    private static final int LOGIN_TYPE_SSO = 0;
    private static final int LOGIN_TYPE_SSO_DISABLED = 1;
    private static final int LOGIN_TYPE_STAND_ALONE = 2;

    /**
     * Mode strings matched exactly against getAuthMode(); any other non-empty value maps to no
     * login type, and both startSession and isLoginRequired then do nothing.
     */
    private static final String SSO_ENABLED_MODE = "sso";
    private static final String SSO_DISABLED_MODE = "ssoDisabled";
    private static final String STAND_ALONE_MODE = "standAlone";

    /**
     * Request codes that onActivityResult uses to tell which screen returned.
     */
    private static final int REQUEST_CODE_START_LOGON = 1111;
    private static final int REQUEST_CODE_START_PASSCODE = 1112;

    /**
     * Intent extra keys read by the launched login screen; the timeout action is the local
     * broadcast sent on every timeout.
     */
    private static final String KEY_IS_AUTH_TYPE_CHANGE_IN_PROGRESS = "isAuthTypeChangeInProgress";
    private static final String KEY_IS_CHANGE_TO_USERNAME_PASSWORD = "isChangeToUserPass";
    private static final String AUTHENTICATION_TIMEOUT_ACTION = "com.lanrilor.core.AUTHENTICATION_TIME_OUT";

    private Context appContext;
    private InactivityTimer timeoutManager;
    private static SDKSessionManager instance;
    private SDKDataModel dataModel;

    /**
     * inBackground and authenticated are only stored and returned here; authType caches the last
     * successfully parsed value, so getAuthType falls back to it (0, disabled, at first) when
     * parsing fails.
     */
    private boolean inBackground;
    private boolean authenticated;
    private int authType;
    /**
     * Set when the login screen is launched for an auth-type change; it makes a successful login
     * result chain into the passcode screen, and it is cleared by a passcode result or any
     * cancelled result.
     */
    private boolean authTypeChangeInProgress;

    /**
     * Forwards the inactivity timer's expiry to handleAuthenticationTimeout.
     */
    private final InactivityTimer.TimeoutListener timeoutListener = new InactivityTimer.TimeoutListener() {
        @Override
        public void onTimeout() {
            handleAuthenticationTimeout();
        }
    };

    protected SDKSessionManager(Context context) {
        // Only the application context is kept, so the long-lived singleton does not hold on to an
        // activity.
        this.appContext = context.getApplicationContext();
        this.dataModel = new SDKDataModelImpl(this.appContext);
    }

    /**
     * Lazily creates the single instance under the class lock; the context matters only on the
     * first call, and later contexts are ignored.
     */
    public static synchronized SDKSessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new SDKSessionManager(context);
        }
        return instance;
    }

    public static void startSplashActivity(Context context) {
        Intent launchIntent = null;
        // An application that implements IntentProvider may supply its own launch intent; if it
        // returns null, the SDK splash screen is used instead.
        if (context.getApplicationContext() instanceof AWSdkContextOps.IntentProvider) {
            AWSdkContextOps.IntentProvider intentProvider = (AWSdkContextOps.IntentProvider) context.getApplicationContext();
            launchIntent = intentProvider.getLaunchIntent();
        }
        if (launchIntent == null) {
            launchIntent = new Intent(context, SDKSplashActivity.class);
        }
        // NEW_TASK allows starting from a non-activity context, and CLEAR_TASK removes the
        // existing task so the launched screen becomes its root.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(launchIntent);
    }

    /**
     * Picks the screen from the auth type and lock state: disabled opens the login screen only
     * when not locked, passcode opens the passcode screen only when locked and no auth-type change
     * is needed, and username or both always open the login screen. Unknown types start nothing.
     */
    private void routeToAuthentication(Activity mActivity) {
        int authType = getAuthType();

        boolean locked = isLockEnabled();
        switch (authType) {
            case SDKSessionManager.AUTH_TYPE_DISABLED:
                if (!locked) {
                    startAuthenticationActivity(mActivity);
                }
                break;
            case SDKSessionManager.AUTH_TYPE_PASSCODE:
                if (shouldChangeAuthType() || !locked) {
                    startAuthenticationActivity(mActivity);
                } else {
                    startPasscodeActivity(mActivity);
                }
                break;
            case SDKSessionManager.AUTH_TYPE_USERNAME:
                startAuthenticationActivity(mActivity);
                break;
            case SDKSessionManager.AUTH_TYPE_BOTH:
                startAuthenticationActivity(mActivity);
                break;
        }
    }

    private void startAuthenticationActivity(Activity activity) {
        Intent intent = new Intent(activity, SDKAuthenticationActivity.class);
        intent.putExtras(new Bundle());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // An auth-type change marks the flag and tells the login screen; otherwise the jailbreak
        // check from needsPasscode adds both extras, and the flag stays unset.
        if (shouldChangeAuthType()) {
            authTypeChangeInProgress = true;
            intent.putExtra(KEY_IS_AUTH_TYPE_CHANGE_IN_PROGRESS, true);
        } else {
            boolean needsPasscode = needsPasscode();
            if (needsPasscode) {
                intent.putExtra(KEY_IS_AUTH_TYPE_CHANGE_IN_PROGRESS, true);
                intent.putExtra(KEY_IS_CHANGE_TO_USERNAME_PASSWORD, true);
            }
        }
        // The result returns through onActivityResult under REQUEST_CODE_START_LOGON; the caller's
        // activity must forward it.
        activity.startActivityForResult(intent, REQUEST_CODE_START_LOGON);
        Logger.verbose("SDKSessionManagerIntern", "SITHStarting login activity");
    }

    private void startPasscodeActivity(Activity activity) {
        Intent intent = new Intent(activity, SDKPasscodeActivity.class);
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivityForResult(intent, REQUEST_CODE_START_PASSCODE);
        Logger.verbose("SDKSessionManagerIntern", "SITHStarting passcode activity");
    }

    /**
     * Created on first use with the shared listener; later calls reuse the same timer, so start
     * and stop act on one countdown.
     */
    private InactivityTimer getTimeoutManager() {
        if (timeoutManager == null) {
            timeoutManager = new InactivityTimer(timeoutListener);
        }
        return timeoutManager;
    }

    /**
     * Treats the stored value as minutes: for example 5 gives 5 * 1000 * 60 = 300000 milliseconds.
     */
    private long getTimeoutMillis() {
        return (dataModel.getLastUnlockTime() * 1000L * 60L);
    }

    private boolean shouldChangeAuthType() {
        return dataModel.isRootDetected();
    }

    private boolean needsPasscode() {
        return dataModel.isJailbroken();
    }

    private boolean hasPasscodeAuthType(){
        AuthMetaData authMetaData = dataModel.getLoginSettingsHelper().getAuthMetaData();
        // True only when the configured auth type equals the passcode policy's type and is not
        // disabled (0); resumeSession clears the session only in that case.
        return authMetaData.authType == authMetaData.passcodePolicy.mAuthenticationType && authMetaData.authType != AUTH_TYPE_DISABLED;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data, Activity mActivity) {
        // Request code 12 resets the session and sets the locked state; a login result continues
        // to the passcode screen only during an auth-type change; a passcode result ends that
        // change.
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case 12:
                    resetSession();
                    setLocked(true);
                    break;
                case REQUEST_CODE_START_LOGON:
                    if (authTypeChangeInProgress) {
                        startPasscodeActivity(mActivity);
                    }
                    break;
                case REQUEST_CODE_START_PASSCODE:
                    if (authTypeChangeInProgress) {
                        authTypeChangeInProgress = false;
                    }
                    break;
            }
        } else if (resultCode == Activity.RESULT_CANCELED && authTypeChangeInProgress) {
            authTypeChangeInProgress = false;
        }
    }

    public synchronized void startSession(Activity mActivity) {
        String authenticationMode = getAuthMode();
        // Returns without routing when no mode is stored; for a mode string that is not
        // recognised, loginType stays -1 and neither branch runs.
        if (TextUtils.isEmpty(authenticationMode)) {
            return;
        }

        int loginType = -1;

        switch (authenticationMode) {
            case SSO_ENABLED_MODE:
                loginType = LOGIN_TYPE_SSO;
                break;
            case SSO_DISABLED_MODE:
                loginType = LOGIN_TYPE_SSO_DISABLED;
                break;
            case STAND_ALONE_MODE:
                loginType = LOGIN_TYPE_STAND_ALONE;
                break;
        }

        switch (loginType) {
            case LOGIN_TYPE_SSO_DISABLED:
            case LOGIN_TYPE_STAND_ALONE:
                routeToAuthentication(mActivity);
                break;
            case LOGIN_TYPE_SSO:
                SDKManager.validateSSOSession(mActivity);
                break;
        }
    }

    public synchronized void setLocked(boolean locked) {
        dataModel.setRegistrationState(locked, true);
    }

    /**
     * Get the sdk context.
     *
     * @return the sdk context
     */
    protected SDKContext getSDKContext() {
        SDKContext context = SDKContextHolder.getInstance();
        return context;
    }

    /**
     * If a login is required and the countdown is still pending, nothing happens; if it has
     * expired, resetSession restarts it. Otherwise, unless an auth-type change is running, the
     * session is resumed, the countdown stopped and startSession routes to the right screen.
     * Exceptions from isLoginRequired are only logged.
     */
    public void login(Activity mActivity) {
        setInBackground(true);
        try {
            if (isLoginRequired()) {
                if (getTimeoutManager().isPending()) {
                    return;
                } else {
                    resetSession();
                }
            } else {
                if (authTypeChangeInProgress) {
                    return;
                }
                resumeSession();
                cancelTimeout();
                startSession(mActivity);
            }
        } catch (LanriLorSDKException e) {
            Logger.warn("Getting Exception while logging in " + e.getMessage());
        }
    }

    public synchronized void setSessionActive(boolean active) {
        dataModel.setSessionActive(active);
    }

    /**
     * Writes true to the data model's unlocked flag.
     */
    public synchronized void lockSession() {
        dataModel.setUnlocked(true);
    }

    public void setInBackground(boolean b) {
        this.inBackground = b;
    }

    public synchronized boolean isSessionActive() {
        return dataModel.isUserLoggedIn();
    }

    public synchronized boolean isLockEnabled() {
        return dataModel.isSessionValid();
    }

    public synchronized void cancelTimeout() {
        getTimeoutManager().stop();
    }

    /**
     * Stops any running countdown before starting a new one, so only one countdown of
     * getTimeoutMillis() runs at a time.
     */
    public synchronized void startTimeout() {
        cancelTimeout();
        getTimeoutManager().start(getTimeoutMillis());
    }

    /**
     * Empty or unknown modes give false. In SSO mode the result is true when a user is already
     * logged in, and otherwise depends on SDKManager's SSO check. In the other two modes the
     * result is false when the data model reports encryption, and otherwise equals whether a user
     * is logged in.
     */
    public synchronized boolean isLoginRequired() throws LanriLorSDKException {
        String authenticationMode = getAuthMode();

        if (TextUtils.isEmpty(authenticationMode)) {
            return false;
        }

        int loginType = -1;

        switch (authenticationMode) {
            case SSO_ENABLED_MODE:
                loginType = LOGIN_TYPE_SSO;
                break;
            case SSO_DISABLED_MODE:
                loginType = LOGIN_TYPE_SSO_DISABLED;
                break;
            case STAND_ALONE_MODE:
                loginType = LOGIN_TYPE_STAND_ALONE;
                break;
        }

        switch (loginType) {
            case LOGIN_TYPE_SSO:
                return !isSessionActive() ?
                        SDKManager.init(appContext).isSSOSessionValid() : true;
            case LOGIN_TYPE_SSO_DISABLED:
            case LOGIN_TYPE_STAND_ALONE:
                return dataModel.isEncrypted() ? false : isSessionActive();
        }
        return false;
    }

    /**
     * Runs when the inactivity countdown expires. For passcode, username or both, the registration
     * state is updated and resumeSession may clear the session. The broadcast below is sent for
     * every auth type, including disabled and unknown values.
     */
    public void handleAuthenticationTimeout() {
        switch (getAuthType()) {
            case SDKSessionManager.AUTH_TYPE_BOTH:
            case SDKSessionManager.AUTH_TYPE_PASSCODE:
            case SDKSessionManager.AUTH_TYPE_USERNAME:
                Logger.debug("login: timeout: handleAuthenticationTimeOut USER NAME");
                dataModel.setRegistrationState(false, true);
                resumeSession();
                break;
            case SDKSessionManager.AUTH_TYPE_DISABLED:
                Logger.debug("login: timeout: handleAuthenticationTimeOut DISBALED");
                break;
        }

        Intent intent = new Intent();
        intent.setAction(AUTHENTICATION_TIMEOUT_ACTION);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    /**
     * The mode string comes from the data model's getVersion value.
     */
    public String getAuthMode() {
        return dataModel.getVersion();
    }

    /**
     * Re-reads the type from login settings on each call; if any step throws, the error is logged
     * and the previously cached value is returned.
     */
    public int getAuthType() {
        try {
            SDKLoginSettingsHelper sdkLoginSettingsHelper = dataModel.getLoginSettingsHelper();
            authType = sdkLoginSettingsHelper.getAuthMetaData().passcodePolicy.mAuthenticationType;
        } catch (Exception e) {
            Logger.error("Login: not able to parse auth type due to ", e);
        }
        return authType;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    /**
     * The registration state is changed only while a user is logged in, but the countdown is
     * always restarted.
     */
    public void resetSession() {
        if (isSessionActive()) {
            dataModel.setRegistrationState(true, false);
        }
        startTimeout();
    }

    public boolean isInBackground() {
        return inBackground;
    }

    public void resumeSession() {
        // Clearing the session also stops the countdown and notifies the SDK context, but only
        // when hasPasscodeAuthType holds; otherwise this does nothing.
        if(hasPasscodeAuthType()){
              dataModel.clearSession();
              cancelTimeout();
              getSDKContext().onSessionCleared();
        }
    }
}

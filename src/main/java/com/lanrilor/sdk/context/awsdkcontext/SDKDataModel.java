package com.lanrilor.sdk.context.awsdkcontext;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.Pair;

import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinStore;
import com.lanrilor.login.SDKLoginSettingsHelper;
import com.lanrilor.login.net.FetchEulaMessage;
import com.lanrilor.login.ui.jsonmodel.AuthMetaData;
import com.lanrilor.net.MDMStatusV1Message;
import com.lanrilor.sdk.context.awsdkcontext.handlers.BaseHandler;
import com.lanrilor.sdk.context.awsdkcontext.pair.CredentialPair;

import java.util.concurrent.TimeUnit;

/**
 * Contract for the SDK's persisted state: lock timing, passcode material, enrollment and session
 * flags. Lock start time and time bomb are counted in milliseconds since system boot, so they
 * cannot be compared with wall-clock time.
 */
public interface SDKDataModel {

    /**
     * Where the server details were obtained from.
     */
    enum ServerSource{
        CHANNEL,
        USER_INPUT,
        ANCHOR,
        UNKNOWN;
    }
	/**
     * Initializes context settings.
     */
    void initContextSettings();

    /**
     * Get the persisted timestamp of when the lock was started up
     *
     * @return The time in milliseconds since system boot.
     */
    long getLockStartTime();

    /**
     * Get the persisted timebomb value for the lock timer
     *
     * @return The time when the app is to be locked in milliseconds since system boot.
     */
    long getLockTimeBomb();

    /**
     * Checks if the SDK Lock is on.
     *
     * @return True if the lock is on, false otherwise.
     */
    boolean isLockOn();

    /**
     * Check if the Lock has been enabled in the SDK profile
     *
     * @return True if the lock is enabled
     */
    boolean isLockEnabled();

    /**
     * Checks whether debug logs should be shown.
     *
     * @return true if debug logs should be shown.
     */
    boolean shouldShowDebugLogs();

    /**
     * Checks if the SDK has fingerprint auth enabled.
     *
     * @return true if fingerprint is enabled, false otherwise.
     */
    boolean isFingerprintEnabled();

    /**
     * @param isLocked True if the app should lock, false otherwise.
     */
    void setLocked(boolean isLocked);

    /**
     * Checks if authentication is required in to unlock the SDK.
     *
     * @return True if authentication is required, false otherwise.
     */
    boolean isAuthenticationRequired();

    /**
     * Gets registration token to verify device login
     *
     * @return A string containing the registration token to verify login.
     */
    String getRegistrationToken();

    /**
     * Checks if the session is locked.
     *
     * @return True if the lock is on and the session is not unlocked, false otherwise.
     */
    boolean isSessionLocked();

    /**
     * Gets the boolean for if the SDK uses unified pin mode.
     *
     * @return True if the unified pin mode is on, false otherwise.
     */
    boolean isUnifiedPinMode(Context context);

    /**
     * Checks if the SDK has been initialized.
     *
     * @return True if the SDK has been initialized, false otherwise.
     */
    boolean isInitialized();

    /**
     * Sets if the SDK has completed the init/unlock flow.
     *
     * @param isUnlocked True if the SDK has been unlocked.
     */
    void setUnlocked(boolean isUnlocked);

    /**
     * Sets if the SDK has been terminated.
     *
     * @param terminated True if the SDK has been terminated.
     */
    void setTerminated(boolean terminated);

    /**
     * Checks if the SDK has been enrolled to the server.
     *
     * @return True if the SDK is enrolled, false otherwise.
     */
    boolean isEnrolled(Context context);

    /**
     * Checks if the bio-metric lock is on.
     *
     * @return True if the bio-metric lock is on, false otherwise.
     */
    boolean isBiometricLockOn(Context context);

    /**
     * Sets the state of the Bio Metric Lock.
     *
     * @param isOn True if the Bio Metric Lock is on.
     */
    void setBiometricLockOn(boolean isOn);

    /**
     * Returns the current authentication token.
     *
     * @return A string containing the auth token.
     */
    String getAuthToken();

    /**
     * Returns the current token.
     *
     * @return A string containing the token.
     */
    String getToken();

    /**
     * Returns the user agent for the SDK.
     *
     * @return A string containing the user agent.
     */
    String getUserAgent();

    /**
     * Returns the locale.
     *
     * @return A string containing the locale.
     */
    String getLocale();

    /**
     * Returns the locale of the SDK.
     *
     * @return A string containing the locale.
     */
    String getSdkLocale();

    /**
     * Returns the login attempts before locking out.
     *
     * @return An integer containing the number of attempts.
     */
    int getLoginAttemptsBeforeLockout();

    /**
     * Returns the maximum attempts allowed on an unlock, before
     * completely unprovisioning the app.
     *
     * @return An integer containing the number of attempts.
     */
    int getMaxUnlockAttempts();

    /**
     * Checks if the app support migration of data.
     *
     * @return A TRUE if the data should flow to the protected area and not encrypt.
     */
    boolean supportsDataMigration();

    /**
     * Checks if the app should lock immediately upon going into the background.
     *
     * @return A TRUE if the app should lock immediately.
     */
    boolean shouldLockImmediately();

    /**
     * The salt to use in the encryption of the user's passcode.
     *
     * @return the salt.
     */
    String getPasscodeSalt();

    /**
     * A simple setter for the user's passcode salt.
     */
    void setPasscodeSalt(String string);

    /**
     * Returns the context needed to convert the password to a key.
     */
    int getKeyDerivationContext();

    /**
     * Sets the auth token. Context management includes the storage of
     * the token.
     *
     * @param token the auth token.
     */
    void setAuthToken(String token);

    /**
     * Let's the model know that the user has successfully authenticated.
     *
     * @param hasAuthenticated Whether the user has authenticated.
     */
    void setHasAuthenticated(boolean hasAuthenticated);

    /**
     * Sets the session's unique identifier.
     * @param sessionKey the uid of the session.
     */
    void setSessionKey(String sessionKey);

    /**
     * Gets the CredentialPair that was just interacted with.
     * @return CredentialPair
     */
    CredentialPair getCredentialPair();

    /**
     * Sets the latest CredentialPair that was interacted with.
     * @param obj CredentialPair
     */
    void setCredentialPair(CredentialPair obj);

    /**
     * Marks whether the login flow has finished; isLoginComplete reads it back.
     */
    void setLoginComplete(boolean loginIsComplete);

    /**
     * @return a TRUE if Volatile Token or Unified Password
     */
    boolean isVolatileTokenOrUnifiedPin();

    /**
     * Check setting from admin to see if we should not lock the app when the app moves into the
     * background.
     *
     * @return a TRUE if the admin has prohibited locking the app.
     */
    boolean isLockProhibited();

    /**
     * Gets the maximum password length supported.
     *
     * @return the value.
     */
     int getMaxPasswordLength();

    /**
     * Gets the minimum password length supported.
     *
     * @return the value.
     */
    int getMinPasswordLength();

     /**
      * Sets how long before the app locks; compare setLockTime, which resets the lock timer
      * itself.
      */
     void setTimeToLock(long timeToLock);

    /**
     * Pull a user object nested in the background
     */
    void pullUser() throws IllegalAccessException, NoSuchMethodException;

    /**
     * Put a user nested object into the background
     */
    void pushUser();

    /* Used by SDK password manager class for writing values */
    Object writeSecureValue(String key, CharSequence value);

    /* Used by SDK password manager class for writing values */
    void writeValue(String key, String value);

     int getSwDecodeValue();

    /**
     * Persists the new time for the lock timer
     *
     * @param time The new time to reset the lock timer to.
     */
    void setLockTime(long time);

    /**
     * Paired with isFirstRun.
     */
    void setFirstRun(boolean isFirstRun);

    void setApkVersion(String apkVersion);

    /**
     * User's latest passcode bcrypt value.
     * @return The value.
     */
    String getPasscodeHash();

    /**
     * A simple setter for the user's passcode bcrypt hash.
     */
    void setPasscodeHash(String string);


    /**
     * Session unlock flag; isSessionLocked reports locked only while the lock is on and this flag
     * is false.
     */
    void setSessionUnlocked(boolean unlocked);



    /**
     * Sets the registration and enrollment flags in one call, so they are never updated separately
     * here.
     */
    void setRegistrationState(boolean registered,boolean hasEnrolled);

    /**
     * Gets the default account name to suggest to the login screen.
     *
     * @return the account name.
     */
    String getDefaultAccountName();

    /**
     * Set the passcode when unlocking.
     *
     * @param passcode raw passcode.
     */
    void setPasscode(char[] passcode);

    /**
     * Sets the EULA content.
     * @param eulaContent
     */
    void setEulaContent(FetchEulaMessage.EulaContent eulaContent) throws IllegalAccessException, NoSuchMethodException;

    /**
     * Paired with setEulaContent.
     */
    FetchEulaMessage.EulaContent getEulaContent();

    /**
     * Set the host name that is being used by the network.
     *
     * @param host
     */
    void setHost(String host);

    /**
     * Gets the EULA Url.
     */
    String getEulaUrl();

    /**
     * Where the server details came from; UNKNOWN when no source has been recorded.
     */
    ServerSource getServerSource();

    /**
     * Sets a new {@link ServerSource}.
     */
    void setServerSource(ServerSource source);

    /**
     * Upper limit on unlock attempts, set from policy.
     */
    void setMaximumAttemptsAllowed(int maximumAttemptsAllowed);

    /**
     * Lower limit that getMinPasswordLength reports against.
     */
    void setMinimumPasswordLength(int minimumPasswordLength);

    /**
     * Paired with getPasscodePolicyUIVersion.
     */
    void setPasscodePolicyUIVersion(int passcodePolicyUIVersion);

    /**
     * Paired with setManagedBy.
     */
    MDMStatusV1Message.Response.ManagedBy getManagedBy();

    /**
     * Token used during SDK registration, kept apart from setAuthToken.
     */
    void setSdkRegistrationAuthToken(String sdkRegistrationAuthToken);

    boolean isFirstRun();

    /**
     * Paired with setHasAuthenticated.
     */
    boolean hasAuthenticated();
    /**
     * Paired with getEulaUrl.
     */
    void setEulaUrl(String eulaUrl);
    /**
     * This method fetches passcode char array for checking if the passcode belongs to SDK
     *
     * @return - passcode character array if the data is stored in Unified Pin Store, null otherwise.
     */
    char[] getUnifiedPinPasscode();
    /**
     * Builds authentication metadata for the given pin under the given authentication mode value.
     */
    AuthMetaData getAuthMetaData(char[] pin, int authenticationModeValue);
    /**
     * Compares the given user name with the user already recorded.
     */
    boolean isSameUser(String username);

    /**
     * Backing preferences for this model.
     */
    SharedPreferences getSharedPreferences();
    /**
     * Returns the passcode for the given passcode type value; getUnifiedPinPasscode covers the
     * unified pin store.
     */
    char[] getPasscode(int passcodeTypeValue);

    /**
     * Paired with getAttemptsRemaining.
     */
    void setAttemptsRemaining(int attemptsRemaining);
    int getAttemptsRemaining();

    /**
     * User name that later logins are expected to match.
     */
    void setExpectedUserName(String expectedUserName);

    /**
     * Informs the subsystem that whatever reset was requested (granular or enterprise), has been completed
     * and allows it do any final clean up it wants to do.
     */
    void onResetComplete();

    boolean isLoginComplete();

    /**
     * Listener told about progress through the handler steps; paired with setStepListener.
     */
    BaseHandler.StepListener getStepListener();

    void setStepListener(BaseHandler.StepListener listener);

    /**
     * Paired with shouldWarnOnCompliance.
     */
    void setWarnOnCompliance(boolean warnOnCompliance);

    boolean shouldWarnOnCompliance();

    void setManagedBy(MDMStatusV1Message.Response.ManagedBy organizationGroupType);

    /**
     * Checks if the SDK has been enrolled to the server.
     *
     * @return True if the SDK is enrolled, false otherwise.
     */
    boolean hasEnrolled();

    int getPasscodePolicyUIVersion();

    long getValidationTime();

    /**
     * Credentials as a pair of two strings.
     */
    Pair<String, String> getCredentials();

    /**
     * Declares reflective exceptions, so callers must handle IllegalAccessException and
     * NoSuchMethodException, as with pullUser, setEulaContent and setManagedAccess.
     */
    UnifiedPinStore getUnifiedPinStore() throws IllegalAccessException, NoSuchMethodException;

    SDKLoginSettingsHelper getLoginSettingsHelper();

    /**
     * Server URL typed by the user, matching ServerSource.USER_INPUT.
     */
    void setUserInputUrl(String url);

    /**
     * @param managedAccess whether access is managed
     */
    void setManagedAccess(boolean managedAccess) throws IllegalAccessException, NoSuchMethodException;

    /**
     * Checks elapsed time for the entry stored under key against duration expressed in unit.
     */
    boolean hasTimeElapsed(String key, long duration, TimeUnit unit);

    void setDeviceId(String deviceId);

    void setAccountName(String accountName);

    /**
     * Paired with setTerminated.
     */
    boolean isTerminated();

    /**
     * Paired with setUnlocked.
     */
    boolean isUnlocked();

    boolean isSecurityPolicyUpdateRequired();

    /**
     * Whether a token refresh should also unlock the SDK.
     */
    boolean shouldUnlockWhenTokenIsRefreshed();

    /*
     * Members the handlers, chains and login code read and write directly.
     */

    String getDeviceId();

    String getAccountName();

    String getServerUrl();

    void setServerUrl(String serverUrl);

    /**
     * User id kept for escrow and user information requests.
     */
    long getExpiryTime();

    /**
     * Start of the offline window in UTC milliseconds; 0 when no offline window is running.
     */
    long getTimeoutMillis();

    void setTimeoutMillis(long timeoutMillis);

    /**
     * Same store as setHost.
     */
    void setHostName(String hostName);

    /**
     * Sets the anchor mode ("standAlone", "ssoDisabled"); getVersion reads it back.
     */
    void setLocale(String mode);

    String getVersion();

    int getAttemptCount();

    void setAttemptCount(int attemptCount);

    /**
     * Steps counted so far; the same value as getMaxLength.
     */
    int getAttemptLimit();

    /**
     * Authentication type of the passcode policy (0 none, 1 passcode, 2 username and password).
     */
    int getMinLength();

    void setMinLength(int minLength);

    int getMaxLength();

    void setMaxLength(int maxLength);

    /**
     * Listener told about each handler step, or null.
     */
    BaseHandler.ProgressListener getState();

    boolean isDebuggable();

    void setDebugMode(boolean debugMode);

    boolean isOfflineMode();

    boolean isLocationEnabled();

    /**
     * The registered flag of setRegistrationState.
     */
    boolean isRegistered();

    boolean isPinEnabled();

    boolean isRotationRequired();

    boolean isRootDetected();

    boolean isJailbroken();

    void setPasscodeRequired(boolean passcodeRequired);

    boolean isTokenRotationRequired();

    /**
     * True once setPasscodeRequired(false) was set.
     */
    boolean isAuthenticationDisabled();

    /**
     * Lock timeout in minutes.
     */
    long getLastUnlockTime();

    void setLastUnlockTime(long lastUnlockTime);

    void setSessionActive(boolean active);

    /**
     * Paired with setSessionActive.
     */
    boolean isSessionValid();

    void setLoggedIn(boolean loggedIn);

    /**
     * Paired with setLoggedIn.
     */
    boolean isUserLoggedIn();

    boolean isEncrypted();

    /**
     * Drops the session state: unlocked and authenticated flags and the raw passcode.
     */
    void clearSession();

    /**
     * Removes every value of the model.
     */
    void wipe();

    /**
     * True while no server host is known.
     */
    boolean isTokenExpired();

    int getSdkVersion();

    int getBuildNumber();

    void setCompliant(boolean compliant);

    void loadKeys();

    void setPasscodeType(int passcodeType);

    int getPasscodeType();

    void setSecureMode(boolean secureMode);

    boolean isSecureMode();

    /**
     * Paired with setManagedAccess.
     */
    boolean isManaged();

    boolean hasLastUser();

    void setLastUser(String userName);

    void setRegistrationToken(String registrationToken);

    /**
     * Keeps the account name and its password.
     */
    void storeCredential(String accountName, String password);

    String getUsername();

    boolean isEulaAccepted();

    /**
     * True when a passcode hash is stored.
     */
    boolean isPasscodeSet();

    boolean isPbeEnabled();

    /**
     * The enrolled flag of setRegistrationState.
     */
    boolean isDeviceRegistered();

    boolean isKeystoreReady(Context context);

    boolean isDeviceAdmin(Context context);

    boolean isContextReady(Context context);

    String getAlias();

    /**
     * Email address used for the enrollment check.
     */
    String getEnrollmentStatus();

    /**
     * True when a group id is stored and differs from the given one.
     */
    boolean isValidToken(String groupId);

    /**
     * Removes every value of the model.
     */
    void reset();

    void setExpiryTime(long userId);

    /**
     * Same as setEulaContent, without the reflective exceptions.
     */
    void setEulaMessage(FetchEulaMessage.EulaContent eulaContent);

    /**
     * The passcode held for this session, or null.
     */
    char[] getPasscode();
}

/*
 * Serves SDK state through getters and setters backed by three stores. Most persistent values go
 * to the SDK context's shared preferences through small typed helpers that commit each write at
 * once. Account passwords go to the encrypted preferences. The user agent and group id are read
 * from the secure preferences. Session state lives in static volatile fields, so every instance
 * sees the same values: unlock and login flags, the passcode, the credential pair, EULA content
 * and the step listener. clearSession and reset work on both layers. Several checks instead test
 * whether the context is a UnifiedPinAppContext.
 */
package com.lanrilor.sdk.context.awsdkcontext;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinAppContext;
import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinStore;
import com.lanrilor.keymanagement.unifiedpin.escrow.EscrowRequestImpl;
import com.lanrilor.keymanagement.unifiedpin.store.TokenBase;
import com.lanrilor.keymanagement.unifiedpin.store.TokenSettings;
import com.lanrilor.login.SDKLoginSettingsHelper;
import com.lanrilor.login.net.FetchEulaMessage;
import com.lanrilor.login.ui.jsonmodel.AuthMetaData;
import com.lanrilor.net.MDMStatusV1Message;
import com.lanrilor.sdk.context.PreferenceKeys;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.handlers.BaseHandler;
import com.lanrilor.sdk.context.awsdkcontext.pair.CredentialPair;
import com.lanrilor.util.NetworkUtility;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The SDK data model. Persistent values live in the SDK context's shared preferences (secrets in
 * its encrypted preferences); session values are held in memory and shared by every instance.
 */
public class SDKDataModelImpl implements SDKDataModel {

    /**
     * Static, so a new instance made anywhere shares the session state; volatile so writes from
     * one thread are seen by readers on others.
     */
    private static volatile boolean unlocked;
    private static volatile boolean terminated;
    private static volatile boolean sessionUnlocked;
    private static volatile boolean sessionActive;
    private static volatile boolean loggedIn;
    private static volatile boolean loginComplete;
    /**
     * Held only in memory; setPasscode stores a copy and getPasscode hands out copies, so
     * clearSession can zero the single stored array.
     */
    private static volatile char[] passcode;
    private static volatile CredentialPair credentialPair;
    private static volatile FetchEulaMessage.EulaContent eulaContent;
    private static volatile BaseHandler.StepListener stepListener;

    /**
     * May be null; prefs() and appContext() then fall back to the context held by
     * SDKContextHolder.
     */
    private final Context context;

    public SDKDataModelImpl() {
        // Takes whatever context the holder has at construction time, which may itself be null.
        this(SDKContextHolder.getInstance().getContext());
    }

    public SDKDataModelImpl(Context context) {
        this.context = context;
    }

    /**
     * Reads the persisted state once, so the preference stores are open before first use.
     */
    public void load() {
        // Has effect only through opening and reading the preferences; the returned map is
        // discarded.
        getSharedPreferences().getAll();
    }

    /**
     * Settings of the unified pin token store.
     */
    public TokenSettings getSecuritySettings() {
        // The cast throws ClassCastException when the context is not a UnifiedPinAppContext, so
        // callers should check isUnifiedPinMode first.
        return ((UnifiedPinAppContext) appContext()).getPinState().getSettings();
    }

    /**
     * True when the SDK was set up before but is not initialized now.
     */
    public boolean isInitPending() {
        // For example, firstRun stored false while the holder state is IDLE gives true; on a fresh
        // install firstRun defaults to true, giving false.
        return !isFirstRun() && !isInitialized();
    }

    /**
     * Every read and write goes through here, so the first call with a non-null context also seeds
     * the holder when it has none.
     */
    private SharedPreferences prefs() {
        SDKContext sdkContext = SDKContextHolder.getInstance();
        if (sdkContext.getContext() == null && context != null) {
            sdkContext.setContext(context);
        }
        return sdkContext.getSharedPreferences();
    }

    private Context appContext() {
        return context != null ? context : SDKContextHolder.getInstance().getContext();
    }

    private String str(String key) {
        // Missing keys read as the empty string rather than null, which the isEmpty checks below
        // rely on.
        return prefs().getString(key, "");
    }

    private void put(String key, String value) {
        // Each setter makes its own editor and commits synchronously, so two setters in a row are
        // two separate writes.
        prefs().edit().putString(key, value).commit();
    }

    private boolean bool(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    private void put(String key, boolean value) {
        prefs().edit().putBoolean(key, value).commit();
    }

    private int integer(String key) {
        // Missing integer and long keys read as 0, which callers cannot tell apart from a stored
        // 0.
        return prefs().getInt(key, 0);
    }

    private void put(String key, int value) {
        prefs().edit().putInt(key, value).commit();
    }

    private long number(String key) {
        return prefs().getLong(key, 0L);
    }

    private void put(String key, long value) {
        prefs().edit().putLong(key, value).commit();
    }

    @Override
    public void initContextSettings() {
        PreferenceKeys.initKeys();
    }

    @Override
    public long getLockStartTime() {
        return number("lockStartTime");
    }

    @Override
    public long getLockTimeBomb() {
        return number("lockTimeBomb");
    }

    @Override
    public boolean isLockOn() {
        // A stored locked flag counts only while locking is enabled, so a true flag is ignored
        // once timeToLock drops to 0 or locking is prohibited.
        return isLockEnabled() && bool("locked", false);
    }

    @Override
    public boolean isLockEnabled() {
        // For example, timeToLock 300000 with lockProhibited false enables locking; 0 or a missing
        // key disables it.
        return prefs().getLong("timeToLock", 0L) > 0 && !isLockProhibited();
    }

    @Override
    public boolean shouldShowDebugLogs() {
        return bool("showDebugLogs", false);
    }

    @Override
    public boolean isFingerprintEnabled() {
        return bool("biometricLockOn", false);
    }

    @Override
    public void setLocked(boolean isLocked) {
        put("locked", isLocked);
    }

    @Override
    public boolean isAuthenticationRequired() {
        // Defaults to true, so authentication is required until passcodeRequired is explicitly
        // stored false.
        return bool("passcodeRequired", true);
    }

    @Override
    public String getRegistrationToken() {
        return str("hmacToken");
    }

    @Override
    public void setRegistrationToken(String registrationToken) {
        put("hmacToken", registrationToken);
    }

    @Override
    public boolean isSessionLocked() {
        // The session counts as locked only while the lock is on and this process has not marked
        // the session unlocked.
        return isLockOn() && !sessionUnlocked;
    }

    @Override
    public boolean isUnifiedPinMode(Context context) {
        // Decided only by the runtime type of the given context; nothing is read from preferences.
        return context instanceof UnifiedPinAppContext;
    }

    @Override
    public boolean isInitialized() {
        // Any holder state other than IDLE counts as initialized.
        return SDKContextHolder.getInstance().getState() != SDKContext.State.IDLE;
    }

    @Override
    public void setUnlocked(boolean isUnlocked) {
        unlocked = isUnlocked;
    }

    @Override
    public boolean isUnlocked() {
        return unlocked;
    }

    @Override
    public void setTerminated(boolean isTerminated) {
        terminated = isTerminated;
    }

    @Override
    public boolean isTerminated() {
        return terminated;
    }

    @Override
    public boolean isEnrolled(Context context) {
        // The context argument is not used; the answer comes from the stored enrolled flag.
        return hasEnrolled();
    }

    @Override
    public boolean isBiometricLockOn(Context context) {
        return bool("biometricLockOn", false);
    }

    @Override
    public void setBiometricLockOn(boolean isOn) {
        put("biometricLockOn", isOn);
    }

    @Override
    public String getAuthToken() {
        return str("authToken");
    }

    @Override
    public void setAuthToken(String token) {
        put("authToken", token);
    }

    @Override
    public String getToken() {
        return getRegistrationToken();
    }

    @Override
    public String getUserAgent() {
        // Read from the secure preferences, a different store from the one the typed helpers use.
        return SDKContextHolder.getInstance().getSecurePreferences().getString("userAgent", "");
    }

    @Override
    public String getLocale() {
        return str("locale");
    }

    @Override
    public void setLocale(String mode) {
        put("locale", mode);
    }

    @Override
    public String getVersion() {
        return getLocale();
    }

    @Override
    public String getSdkLocale() {
        return Locale.getDefault().toString();
    }

    @Override
    public int getLoginAttemptsBeforeLockout() {
        return integer("maximumAttemptsAllowed");
    }

    @Override
    public int getMaxUnlockAttempts() {
        return integer("maximumAttemptsAllowed");
    }

    @Override
    public void setMaximumAttemptsAllowed(int maximumAttemptsAllowed) {
        put("maximumAttemptsAllowed", maximumAttemptsAllowed);
    }

    @Override
    public boolean supportsDataMigration() {
        return bool("dataMigration", false);
    }

    @Override
    public boolean shouldLockImmediately() {
        // The -1 default keeps a missing key from counting as immediate; only an explicit 0 does,
        // the same value that makes isLockEnabled false.
        return prefs().getLong("timeToLock", -1L) == 0L;
    }

    @Override
    public String getPasscodeSalt() {
        return str("passcodeSalt");
    }

    @Override
    public void setPasscodeSalt(String salt) {
        put("passcodeSalt", salt);
    }

    @Override
    public int getKeyDerivationContext() {
        return integer("keyDerivationContext");
    }

    @Override
    public void setHasAuthenticated(boolean hasAuthenticated) {
        put("hasAuthenticated", hasAuthenticated);
    }

    @Override
    public boolean hasAuthenticated() {
        return bool("hasAuthenticated", false);
    }

    @Override
    public void setSessionKey(String sessionKey) {
        put("sessionKey", sessionKey);
    }

    @Override
    public String getAlias() {
        return str("sessionKey");
    }

    @Override
    public CredentialPair getCredentialPair() {
        return credentialPair;
    }

    @Override
    public void setCredentialPair(CredentialPair obj) {
        credentialPair = obj;
    }

    @Override
    public void setLoginComplete(boolean loginIsComplete) {
        loginComplete = loginIsComplete;
    }

    @Override
    public boolean isLoginComplete() {
        return loginComplete;
    }

    @Override
    public boolean isVolatileTokenOrUnifiedPin() {
        return isUnifiedPinMode(appContext());
    }

    @Override
    public boolean isLockProhibited() {
        return bool("lockProhibited", false);
    }

    @Override
    public int getMaxPasswordLength() {
        return integer("maxPasswordLength");
    }

    @Override
    public int getMinPasswordLength() {
        return integer("minimumPasswordLength");
    }

    @Override
    public void setMinimumPasswordLength(int minimumPasswordLength) {
        put("minimumPasswordLength", minimumPasswordLength);
    }

    @Override
    public void setTimeToLock(long timeToLock) {
        put("timeToLock", timeToLock);
    }

    @Override
    public void pullUser() throws IllegalAccessException, NoSuchMethodException {
        setAccountName(str("lastUser"));
    }

    @Override
    public void pushUser() {
        setLastUser(getAccountName());
    }

    @Override
    public Object writeSecureValue(String key, CharSequence value) {
        // Returns the boxed commit result; a null value is passed as null, which SharedPreferences
        // editors treat as removing the key.
        return prefs().edit().putString(key, value == null ? null : value.toString()).commit();
    }

    @Override
    public void writeValue(String key, String value) {
        put(key, value);
    }

    @Override
    public int getSwDecodeValue() {
        return integer("swDecodeValue");
    }

    @Override
    public void setLockTime(long time) {
        // The start time is committed first so the second read below sees the current timeToLock.
        prefs().edit().putLong("lockStartTime", time)
                .commit();
        // For example, time 1000 with timeToLock 300000 stores lockTimeBomb 301000; with no
        // timeToLock the bomb equals the start time.
        put("lockTimeBomb", time + prefs().getLong("timeToLock", 0L));
    }

    @Override
    public void setFirstRun(boolean isFirstRun) {
        put("firstRun", isFirstRun);
    }

    @Override
    public boolean isFirstRun() {
        // Defaults to true, so a store that has never been written reports a first run.
        return bool("firstRun", true);
    }

    @Override
    public void setApkVersion(String apkVersion) {
        put("apkVersion", apkVersion);
    }

    @Override
    public String getPasscodeHash() {
        return str("passcodeHash");
    }

    @Override
    public void setPasscodeHash(String hash) {
        put("passcodeHash", hash);
    }

    @Override
    public void setSessionUnlocked(boolean isUnlocked) {
        sessionUnlocked = isUnlocked;
    }

    @Override
    public void setRegistrationState(boolean registered, boolean hasEnrolled) {
        // The two flags are committed separately, so a failure between them can leave registered
        // written without enrolled.
        prefs().edit().putBoolean("registered", registered).commit();
        put("enrolled", hasEnrolled);
    }

    @Override
    public boolean isRegistered() {
        return bool("registered", false);
    }

    @Override
    public boolean hasEnrolled() {
        return bool("enrolled", false);
    }

    @Override
    public boolean isDeviceRegistered() {
        return hasEnrolled();
    }

    @Override
    public String getDefaultAccountName() {
        return getAccountName();
    }

    @Override
    public void setPasscode(char[] value) {
        // Copies the caller's array, so later changes to it, or zeroing it, do not touch the held
        // passcode.
        passcode = value == null ? null : value.clone();
    }

    @Override
    public char[] getPasscode(int passcodeTypeValue) {
        // The volatile field is read once into a local so a concurrent clearSession cannot null it
        // between the check and the clone; the type argument is not used.
        char[] current = passcode;
        return current == null ? null : current.clone();
    }

    @Override
    public char[] getPasscode() {
        return getPasscode(getPasscodeType());
    }

    @Override
    public char[] getUnifiedPinPasscode() {
        // Returns null outside unified pin mode, even when a passcode is held.
        return isUnifiedPinMode(appContext()) ? getPasscode(getPasscodeType()) : null;
    }

    @Override
    public void setEulaContent(FetchEulaMessage.EulaContent content) {
        eulaContent = content;
    }

    @Override
    public void setEulaMessage(FetchEulaMessage.EulaContent content) {
        eulaContent = content;
    }

    @Override
    public FetchEulaMessage.EulaContent getEulaContent() {
        return eulaContent;
    }

    @Override
    public boolean isEulaAccepted() {
        // Reads only the in-memory content; onResetComplete also nulls it, so after a reset this
        // returns true.
        return eulaContent == null;
    }

    @Override
    public void setHost(String host) {
        put("host", host);
    }

    @Override
    public void setHostName(String hostName) {
        setHost(hostName);
    }

    @Override
    public boolean isTokenExpired() {
        return TextUtils.isEmpty(str("host"));
    }

    @Override
    public String getEulaUrl() {
        return str("eulaUrl");
    }

    @Override
    public void setEulaUrl(String eulaUrl) {
        put("eulaUrl", eulaUrl);
    }

    @Override
    public ServerSource getServerSource() {
        String source = str("serverSource");
        // valueOf throws IllegalArgumentException when the stored text is not a ServerSource
        // constant name; only an empty value maps to UNKNOWN.
        return TextUtils.isEmpty(source) ? ServerSource.UNKNOWN : ServerSource.valueOf(source);
    }

    @Override
    public void setServerSource(ServerSource source) {
        // A null source throws NullPointerException here, before anything is written.
        put("serverSource", source.name());
    }

    @Override
    public void setPasscodePolicyUIVersion(int passcodePolicyUIVersion) {
        put("passcodePolicyUIVersion", passcodePolicyUIVersion);
    }

    @Override
    public int getPasscodePolicyUIVersion() {
        return integer("passcodePolicyUIVersion");
    }

    @Override
    public MDMStatusV1Message.Response.ManagedBy getManagedBy() {
        String managedBy = str("managedBy");
        // Same rule as getServerSource: empty maps to Unknown, an unmatched name throws
        // IllegalArgumentException.
        return TextUtils.isEmpty(managedBy) ? MDMStatusV1Message.Response.ManagedBy.Unknown
                : MDMStatusV1Message.Response.ManagedBy.valueOf(managedBy);
    }

    @Override
    public void setManagedBy(MDMStatusV1Message.Response.ManagedBy organizationGroupType) {
        put("managedBy", organizationGroupType.name());
    }

    @Override
    public void setSdkRegistrationAuthToken(String sdkRegistrationAuthToken) {
        put("sdkRegistrationAuthToken", sdkRegistrationAuthToken);
    }

    @Override
    public AuthMetaData getAuthMetaData(char[] pin, int authenticationModeValue) {
        return getLoginSettingsHelper().createAuthMetaData(pin, authenticationModeValue);
    }

    @Override
    public boolean isSameUser(String username) {
        // Compared without case, so "Alice" matches a stored "alice"; a null name is always false.
        return username != null && username.equalsIgnoreCase(str("lastUser"));
    }

    @Override
    public SharedPreferences getSharedPreferences() {
        return prefs();
    }

    @Override
    public void setAttemptsRemaining(int attemptsRemaining) {
        put("attemptsRemaining", attemptsRemaining);
    }

    @Override
    public int getAttemptsRemaining() {
        return integer("attemptsRemaining");
    }

    @Override
    public void setExpectedUserName(String expectedUserName) {
        put("expectedUserName", expectedUserName);
    }

    @Override
    public void onResetComplete() {
        // clearSession writes hasAuthenticated back to the preferences, so a reset leaves that one
        // key present after clearing.
        clearSession();
        credentialPair = null;
        eulaContent = null;
    }

    @Override
    public BaseHandler.StepListener getStepListener() {
        return stepListener;
    }

    @Override
    public void setStepListener(BaseHandler.StepListener listener) {
        stepListener = listener;
    }

    @Override
    public BaseHandler.ProgressListener getState() {
        // The listener is taken once, so the returned adapter keeps forwarding to it even if
        // setStepListener later replaces it; null when none is set.
        final BaseHandler.StepListener listener = stepListener;
        return listener == null ? null : new BaseHandler.ProgressListener() {
            @Override
            public void onProgress(int step, int totalSteps, String handlerName) {
                listener.onStep(step, totalSteps, handlerName);
            }
        };
    }

    @Override
    public void setWarnOnCompliance(boolean warnOnCompliance) {
        put("warnOnCompliance", warnOnCompliance);
    }

    @Override
    public boolean shouldWarnOnCompliance() {
        return bool("warnOnCompliance", false);
    }

    @Override
    public long getValidationTime() {
        return number("validationTime");
    }

    @Override
    public Pair<String, String> getCredentials() {
        // The account name comes from the plain preferences and the password from the encrypted
        // ones; a missing password is the empty string.
        return new Pair<>(getAccountName(),
                SDKContextHolder.getInstance().getEncryptedPreferences().getString("password", ""));
    }

    @Override
    public UnifiedPinStore getUnifiedPinStore() {
        return new EscrowRequestImpl(getPasscodeHash(), getDeviceId(), getServerUrl(), "", getExpiryTime());
    }

    @Override
    public SDKLoginSettingsHelper getLoginSettingsHelper() {
        Context appContext = appContext();
        // A cached token is passed only in unified pin mode; otherwise the helper gets null.
        TokenBase token = appContext instanceof UnifiedPinAppContext
                ? ((UnifiedPinAppContext) appContext).getPinSettings().getCachedToken() : null;
        return SDKLoginSettingsHelper.getInstance(token, SDKContextHolder.getInstance().getConfiguration(), appContext);
    }

    @Override
    public void setUserInputUrl(String url) {
        put("userInputUrl", url);
    }

    @Override
    public void setManagedAccess(boolean managedAccess) {
        put("managedAccess", managedAccess);
    }

    @Override
    public boolean isManaged() {
        return bool("managedAccess", false);
    }

    @Override
    public boolean hasTimeElapsed(String key, long duration, TimeUnit unit) {
        long last = number(key);
        // A key never written reads 0 and counts as elapsed; for example, last stored 10 minutes
        // ago with duration 5 MINUTES, 600000 ms is at least 300000, so true.
        return last == 0L || System.currentTimeMillis() - last >= unit.toMillis(duration);
    }

    @Override
    public void setDeviceId(String deviceId) {
        put("deviceId", deviceId);
    }

    @Override
    public String getDeviceId() {
        return str("deviceId");
    }

    @Override
    public void setAccountName(String accountName) {
        put("accountName", accountName);
    }

    @Override
    public String getAccountName() {
        return str("accountName");
    }

    @Override
    public boolean isSecurityPolicyUpdateRequired() {
        return bool("securityPolicyUpdateRequired", false);
    }

    @Override
    public boolean shouldUnlockWhenTokenIsRefreshed() {
        return isUnifiedPinMode(appContext());
    }

    @Override
    public String getServerUrl() {
        return str("serverUrl");
    }

    @Override
    public void setServerUrl(String serverUrl) {
        put("serverUrl", serverUrl);
    }

    @Override
    public long getExpiryTime() {
        return number("userId");
    }

    @Override
    public void setExpiryTime(long userId) {
        put("userId", userId);
    }

    @Override
    public long getTimeoutMillis() {
        return number("offlineTimeoutMillis");
    }

    @Override
    public void setTimeoutMillis(long timeoutMillis) {
        put("offlineTimeoutMillis", timeoutMillis);
    }

    @Override
    public int getAttemptCount() {
        return integer("attemptCount");
    }

    @Override
    public void setAttemptCount(int attemptCount) {
        put("attemptCount", attemptCount);
    }

    @Override
    public int getAttemptLimit() {
        return getMaxLength();
    }

    @Override
    public int getMinLength() {
        return integer("authType");
    }

    @Override
    public void setMinLength(int minLength) {
        put("authType", minLength);
    }

    @Override
    public int getMaxLength() {
        return integer("maxLength");
    }

    @Override
    public void setMaxLength(int maxLength) {
        put("maxLength", maxLength);
    }

    @Override
    public boolean isDebuggable() {
        return bool("debugMode", false);
    }

    @Override
    public void setDebugMode(boolean debugMode) {
        put("debugMode", debugMode);
    }

    @Override
    public boolean isOfflineMode() {
        // Reports offline whenever NetworkUtility says no connection, using appContext(), which
        // may come from the holder.
        return !NetworkUtility.isNetworkConnected(appContext());
    }

    @Override
    public boolean isLocationEnabled() {
        LocationManager manager = (LocationManager) appContext().getSystemService(Context.LOCATION_SERVICE);
        // True if either the GPS or the network provider is on; a missing LocationManager gives
        // false.
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    @Override
    public boolean isPinEnabled() {
        return isUnifiedPinMode(appContext());
    }

    @Override
    public boolean isRotationRequired() {
        return bool("rotationRequired", false);
    }

    @Override
    public boolean isTokenRotationRequired() {
        return isRotationRequired();
    }

    @Override
    public boolean isRootDetected() {
        return bool("rootDetected", false);
    }

    @Override
    public boolean isJailbroken() {
        return isRootDetected();
    }

    @Override
    public void setPasscodeRequired(boolean passcodeRequired) {
        put("passcodeRequired", passcodeRequired);
    }

    @Override
    public boolean isAuthenticationDisabled() {
        return !isAuthenticationRequired();
    }

    @Override
    public long getLastUnlockTime() {
        return number("lockTimeoutMinutes");
    }

    @Override
    public void setLastUnlockTime(long lastUnlockTime) {
        put("lockTimeoutMinutes", lastUnlockTime);
    }

    @Override
    public void setSessionActive(boolean active) {
        sessionActive = active;
    }

    @Override
    public boolean isSessionValid() {
        return sessionActive;
    }

    @Override
    public void setLoggedIn(boolean isLoggedIn) {
        loggedIn = isLoggedIn;
    }

    @Override
    public boolean isUserLoggedIn() {
        return loggedIn;
    }

    @Override
    public boolean isEncrypted() {
        return bool("encrypted", false);
    }

    @Override
    public void clearSession() {
        // Only the in-memory session flags are reset here; unlocked and loginComplete are cleared
        // by reset.
        sessionUnlocked = false;
        sessionActive = false;
        loggedIn = false;
        char[] current = passcode;
        if (current != null) {
            // Zeroes the held array before dropping it; copies already handed out by getPasscode
            // are not affected.
            Arrays.fill(current, '\0');
        }
        passcode = null;
        // Unlike the lines above, this also commits a preference write.
        setHasAuthenticated(false);
    }

    @Override
    public void wipe() {
        reset();
    }

    @Override
    public void reset() {
        // Clears the whole shared preferences file first; the encrypted and secure preferences are
        // not touched here.
        prefs().edit().clear().commit();
        // Runs after the clear, so the hasAuthenticated false written by clearSession survives the
        // reset.
        onResetComplete();
        unlocked = false;
        loginComplete = false;
    }

    @Override
    public int getSdkVersion() {
        return integer("sdkVersion");
    }

    @Override
    public int getBuildNumber() {
        return integer("buildNumber");
    }

    @Override
    public void setCompliant(boolean compliant) {
        put("compliant", compliant);
    }

    @Override
    public void loadKeys() {
        PreferenceKeys.initKeys();
    }

    @Override
    public void setPasscodeType(int passcodeType) {
        put("passcodeType", passcodeType);
    }

    @Override
    public int getPasscodeType() {
        return integer("passcodeType");
    }

    @Override
    public void setSecureMode(boolean secureMode) {
        put("secureMode", secureMode);
    }

    @Override
    public boolean isSecureMode() {
        return bool("secureMode", false);
    }

    @Override
    public boolean hasLastUser() {
        return !TextUtils.isEmpty(str("lastUser"));
    }

    @Override
    public void setLastUser(String userName) {
        put("lastUser", userName);
    }

    @Override
    public void storeCredential(String accountName, String password) {
        setAccountName(accountName);
        // The password goes to the encrypted preferences in its own commit after the account name
        // write, so the two are not atomic.
        SDKContextHolder.getInstance().getEncryptedPreferences().edit().putString("password", password).commit();
    }

    @Override
    public String getUsername() {
        return str("username");
    }

    @Override
    public boolean isPasscodeSet() {
        return !TextUtils.isEmpty(getPasscodeHash());
    }

    @Override
    public boolean isPbeEnabled() {
        return isUnifiedPinMode(appContext());
    }

    @Override
    public boolean isKeystoreReady(Context context) {
        return isUnifiedPinMode(context);
    }

    @Override
    public boolean isDeviceAdmin(Context context) {
        DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // A missing DevicePolicyManager or a null admin list both lead to false.
        List<ComponentName> admins = manager == null ? null : manager.getActiveAdmins();
        if (admins != null) {
            for (ComponentName admin : admins) {
                // Matches on package name only, so any active admin component from this app's
                // package counts.
                if (context.getPackageName().equals(admin.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isContextReady(Context context) {
        return context != null && isAuthenticationRequired();
    }

    @Override
    public String getEnrollmentStatus() {
        return getAccountName();
    }

    @Override
    public boolean isValidToken(String groupId) {
        String stored = SDKContextHolder.getInstance().getSecurePreferences().getString("groupId", "");
        // True only when a non-empty group id is stored in the secure preferences and it differs
        // from the argument; nothing stored gives false.
        return !TextUtils.isEmpty(stored) && !stored.equals(groupId);
    }
}

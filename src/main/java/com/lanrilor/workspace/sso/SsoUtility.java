/*
 * Answers single sign-on questions for the workspace and the apps it manages: whether a package
 * may be entered, how long its session lasts, which passcode policy applies and whether a typed
 * passcode meets it. Nearly every value is read from or written to the per-package row of the
 * AppWrapperContentProvider table, keyed by the packageId column. The workspace's own row acts as
 * the shared SSO row and as a fallback when an app row is missing. A package with SSO on is routed
 * through resolvePackageId to the workspace row, so all SSO apps share one last-authentication
 * time and timeout. In secure user PIN mode, authentication state and passcode history come from
 * the AuthMetaData held by ApplicationStateManager or from the cached token instead of the table.
 * One lazily built instance shares static state (the last validation message, the preferences
 * store and a Context), so a getInstance variant that takes a Context must run before isOnline,
 * isOnWifi or isWifiAllowedForPackage.
 */
package com.lanrilor.workspace.sso;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.lanrilor.util.NetworkUtility;
import com.lanrilor.bizlib.appmanagement.AppManager;
import com.lanrilor.bizlib.command.CommandType;
import com.lanrilor.bizlib.profile.ProfileGroup;
import com.lanrilor.bizlib.profile.ProfileSetting;
import com.lanrilor.crypto.CryptoStore;
import com.lanrilor.keymanagement.unifiedpin.store.TokenBase;
import com.lanrilor.keymanagement.unifiedpin.store.TokenUtil;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.login.PasscodePolicy2;
import com.lanrilor.login.SDKLoginSettingsHelper;
import com.lanrilor.login.ui.models.PasscodeHistoryManager;
import com.lanrilor.login.ui.models.PasscodeValidator;
import com.lanrilor.login.ui.jsonmodel.AuthMetaData;
import com.lanrilor.login.ui.jsonmodel.PasscodeHistory;
import com.lanrilor.login.ui.jsonmodel.PasscodeMetadata;
import com.lanrilor.login.ui.jsonmodel.PasscodeSettingMetadata;
import com.lanrilor.sdk.context.awsdkcontext.PasscodeHandler;
import com.lanrilor.sdk.profile.IntegratedAuthenticationProfile;
import com.lanrilor.sdk.profile.LoggingProfile;
import com.lanrilor.util.Logger;
import com.lanrilor.util.TimeUtils;
import com.lanrilor.workspace.AWService;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspaceConstants;
import com.lanrilor.workspace.WorkspaceNotifier;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.appwrapper.AppWrapperSettings;
import com.lanrilor.workspace.appwrapper.data.AppWrapperContentProvider;
import com.lanrilor.workspace.command.WorkspaceCommandProcessor;
import com.lanrilor.workspace.crypto.WorkspaceKeyManager;
import com.lanrilor.workspace.data.access.AppStatePreferences;
import com.lanrilor.workspace.database.AppCatalog;
import com.lanrilor.workspace.database.ProfileDatabaseManager;
import com.lanrilor.workspace.state.ApplicationStateManager;
import com.lanrilor.workspace.state.key.KeyUtils;
import com.lanrilor.workspace.ui.activity.helpers.SecurePinUtils;
import com.lanrilor.workspace.utility.DeviceUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * This class is the utility class for Single SignOn feature. It returns the various info related to
 * the application or passcode or auth mode in SSO
 */
public class SsoUtility
{
    /**
     * Last message built by setValidationMessage and returned by getValidationMessage. It is
     * static, so every caller sees the text of the most recent validation. getInstance fills it
     * with the required-field string while it still holds its initial value.
     */
    private static String errorMessage = "";
    private static String currentPackageId = "";
    /**
     * Policy holder created on the first getInstance call and replaced with a fresh SSOPolicy by
     * clear().
     */
    private static SSOPolicy passcodePolicyStore = null;
    private static SsoUtility instance = null;
    /**
     * Preferences singleton that holds the passcode-mode-changed flag and the temporary derived
     * token.
     */
    private static SSOPreferences sessionStore = null;
    /**
     * Set only by getInstance(Context) and getInstanceWithContext. isOnline, isOnWifi and
     * isWifiAllowedForPackage use it. In the last two, a null value makes the getSystemService
     * call throw NullPointerException.
     */
    private static Context context = null;
    /**
     * Read by the unlocked branch of buildAuthMetaData when it builds fresh metadata; clear()
     * resets it to null.
     */
    private PasscodePolicy2 authProfile;

    /**
     * Private, so instances come only from the getInstance methods.
     */
    private SsoUtility()
    {
    }

    /**
     * Stores the given Context for the network methods, then runs the same lazy setup as
     * getInstance().
     */
    public static SsoUtility getInstance(Context context)
    {
        SsoUtility.context = context;
        return getInstance();
    }

    /**
     * Creates the singleton and its shared stores on the first call and returns the same object
     * afterwards. It leaves the static context unchanged.
     */
    public static SsoUtility getInstance()
    {
        if (instance == null)
        {
            instance = new SsoUtility();
        }
        if (passcodePolicyStore == null)
        {
            passcodePolicyStore = new SSOPolicy();
        }
        if (sessionStore == null)
        {
            sessionStore = SSOPreferences.getInstance();
        }
        // Loading the required-field text up front gives getValidationMessage something to return
        // before any validation has run.
        if (errorMessage == "")
        {
            errorMessage = WorkspaceApp.getInstance().getResources().getString(R.string.sso_field_required);
        }

        return instance;
    }

    /**
     * Same as getInstance(Context), except that it never loads the default validation message, so
     * it does not touch the app resources.
     */
    public static SsoUtility getInstanceWithContext(Context context)
    {
        SsoUtility.context = context;
        if (instance == null)
        {
            instance = new SsoUtility();
        }
        if (passcodePolicyStore == null)
        {
            passcodePolicyStore = new SSOPolicy();
        }
        if (sessionStore == null)
        {
            sessionStore = SSOPreferences.getInstance();
        }

        return instance;
    }

    /**
     * To be called to confirm if user is allowed to access the application
     * It takes care of the following things
     * 1) In secure user pin mode the authentication state of the app state is used first
     * 2) If the device is offline and offline access is not allowed then the user is denied
     * 3) If the authentication type is off then anybody is allowed to logon
     * 4) if the authentication type is passcode and the passcode mode is disabled then anybody is allowed to logon
     * 5) Last it checks the session token.
     * @param packageId
     * @return
     */
    public boolean isSsoAuthenticated(String packageId)
    {
        // Starts true, so outside secure user PIN mode, or when no AuthMetaData exists, the
        // decision falls through to the policy checks below.
        boolean ssoAuthenticated = true;

        // In secure user PIN mode, the app state checked here overrides the table. A false
        // isUserAuthenticated keeps the result false whatever the offline, auth-type or session
        // checks would say.
        if (KeyUtils.isSecureUserPinMode())
        {
            AuthMetaData authMetaData = ApplicationStateManager.getInstance().getAuthMetaData();
            if(authMetaData != null)
            {
                ssoAuthenticated = authMetaData.isUserAuthenticated;
            }
        }

        if(ssoAuthenticated)
        {
            // The later checks read the resolved row, so an SSO-enabled app is judged by the
            // workspace's auth type, passcode mode and session.
            packageId = resolvePackageId(packageId);

            // Being offline denies entry unless isOfflineAccessAllowed grants it; when online this
            // branch is skipped. Example: offline, an offline period of 3600 s and last online two
            // hours ago gives false here, whatever the auth type.
            if (!NetworkUtility.isNetworkConnected(WorkspaceApp.getInstance()) && !isOfflineAccessAllowed(packageId))
            {
                ssoAuthenticated = false;
            }
            else if (WorkspaceConstants.SSOAuthenticationType.OFF.value ==
                    getAuthenticationType(packageId))
            {
                // Authentication type OFF lets anyone in, including when no authentication field
                // is stored, because getAuthenticationType maps a missing field to OFF.
                ssoAuthenticated = true;
            }
            else if (WorkspaceConstants.SSOAuthenticationType.PASSCODE.value ==
                    getAuthenticationType(packageId) && WorkspaceConstants.SSOPasscodeMode.DISABLED ==
                    getPasscodeMode(packageId))
            {
                ssoAuthenticated = true;
            }
            else
            {
                // Only a policy that requires authentication reaches this point. The outcome then
                // depends on the timeout period and the last authentication time.
                ssoAuthenticated = isSessionValid(packageId);
            }
        }
        return ssoAuthenticated;
    }


    /**
     * Check if the session is valid.
     * @param packageId
     * @return true if the session is not time bound. or if its time bound then if the remaining is greater than 0.
     */
    public boolean isSessionValid(String packageId)
    {
        // A timeout period of 0 minutes means the session never expires, so
        // getRemainingSessionTime is not called in that case.
        return getTimeoutPeriod(packageId) == 0 ||
                getRemainingSessionTime(packageId) > 0 ;
    }

    /**
     * Get the remaining session time
     * @param packageId
     * @return the number of milliseconds remaining
     */
    public long getRemainingSessionTime(String packageId)
    {
        // Zero is the result for every case that is not a live session: unauthenticated, never
        // authenticated, expired, or a last time later than now.
        long remaining = 0;

        // Elapsed realtime is the default because updateAuthenticatedTimestamp stores that clock,
        // so changes to the wall clock cannot lengthen or shorten the session.
        long currentTime = getElapsedRealtime();
        long lastAuthenticationTime = getLastAuthTime(packageId);
        // The policy stores minutes; for example, 5 becomes 300000 ms.
        long timeout = TimeUtils.minutesToMillis(getTimeoutPeriod(packageId));

        if (KeyUtils.isSecureUserPinMode())
        {
            AuthMetaData authMetaData = ApplicationStateManager.getInstance().getAuthMetaData();
            if (authMetaData != null)
            {
                // An unauthenticated app state returns 0 before any time arithmetic.
                if(!authMetaData.isUserAuthenticated)
                {
                    return remaining;
                }
                //Switching to system time as last auth time from AppState is in system time and not elapsed time.
                currentTime = System.currentTimeMillis();
                // Both timestamps switch together, so the difference below is always taken within
                // a single clock.
                lastAuthenticationTime = authMetaData.lastUserAuthTime;
            }
        }

        Logger.debug("SSOUtility!! Validating SSO Session. Last Authenticated at (millisecond value) " + lastAuthenticationTime);
        Logger.debug("SSOUtility!! Validating SSO Session. Current Time  (millisecond value) " + currentTime);
        Logger.debug("SSOUtility!! Validating SSO Session. Time (in milliseconds) remaining " + timeout);
        // A negative difference appears when the stored time is later than now. One case is an
        // elapsed-realtime stamp taken before a reboot, since that counter restarts at boot.
        Long diff = currentTime - lastAuthenticationTime;

        //If authenticationTime is 0, the user is not authenticated
        if (lastAuthenticationTime != 0 && diff < timeout && diff >= 0)
        {
            // Example: timeout 300000 ms, last auth 1000000, now 1120000 gives a diff of 120000,
            // so 180000 ms remain. At now 1300000 the diff equals the timeout and the result is 0.
            remaining = timeout - (currentTime - lastAuthenticationTime);
        }
        return remaining;
    }


    /**
     * 1) Pushes an unauthenticated state
     * 2) Clears the last authentication time
     * @param packageId
     */
    public void clearSessionForPackage(String packageId)
    {
        // Both stores are reset. The pushed state governs secure user PIN mode, and the zero
        // last-auth time makes getRemainingSessionTime return 0 in the other mode. Only the row of
        // the id passed in is written, so SSO callers should pass the resolved workspace id.
        SecurePinUtils.pushAuthenticationState(0, false);
        setLastAuthTime(packageId, 0);
    }

    /** The security mode is on: passcode SSO or username/password auth protects the key. */
    public boolean isSecurePinEnabled()
    {
        return KeyUtils.getSecurityMode() == KeyUtils.toSecurityMode(true);
    }

    /**
     * A passcode mode newly required by the profile ends the session until a new passcode is set,
     * which clears the flag.
     */
    public boolean isSessionEndRequired()
    {
        return sessionStore.isPasscodeModeChanged();
    }

    /** SSO is on for the package and its session (the workspace's when shared) is valid. */
    public boolean hasSsoSession(String packageId)
    {
        // When SSO is on, isSsoEnabledForPackage runs twice, once here and once inside
        // resolvePackageId, so each call costs two provider queries.
        return isSsoEnabledForPackage(packageId) && isSessionValid(resolvePackageId(packageId));
    }

    /** Drops the cached passcode policy and auth profile, so both are read again. */
    public void clear()
    {
        passcodePolicyStore = new SSOPolicy();
        authProfile = null;
    }

    /** Keeps the credential token from the server as the derived token. */
    public void setAuthToken(String token)
    {
        sessionStore.setTempDerivedToken(token);
    }

    /**
     * Gets the policy version
     * @return
     */
    public int getPolicyVersion()
    {
        // Always 1; nothing in this class changes it.
        return 1;
    }

    /**
     * Checks connectivity with the stored static context, not the application instance that the
     * other methods use.
     */
    public boolean isOnline()
    {
        return NetworkUtility.isNetworkConnected(context);
    }

    /**
     * Sets the current package id.
     * @param packageId
     */
    public void setCurrentPackageId(String packageId)
    {
        if (currentPackageId != null)
        {
            currentPackageId = null;
        }
        currentPackageId = packageId;
    }

    /**
     * Gets logging profile for the packageId. It contains all the parameters related to Logging
     * required during runtime
     * @param packageId
     * @return
     */
    public LoggingProfile getLoggingProfile(String packageId)
    {
        // Defaults are logging off, sending logs over Wi-Fi off, and level 3. Each default is
        // replaced only when its column returns a non-empty string.
        LoggingProfile profile = new LoggingProfile();

        boolean enableLogging = false;
        boolean enableSendLog = false;
        int loggingLevel = 3;

        // Each field is read by a separate lookup on the package's own row. There is no fallback
        // to the workspace row here.
        String enableLoggingString = AppWrapperSettings.getStringField(AppWrapperContentProvider.CONTENT_URI, "enableLogging", "packageId", packageId);

        if (enableLoggingString.length() != 0)
        {
            // Boolean.parseBoolean turns anything other than a case-insensitive "true" into false.
            enableLogging = Boolean.parseBoolean(enableLoggingString);
        }

        enableLoggingString = AppWrapperSettings.getStringField(AppWrapperContentProvider.CONTENT_URI, "sendLogsOverWifi", "packageId", packageId);

        if (enableLoggingString.length() != 0)
        {
            enableSendLog = Boolean.parseBoolean(enableLoggingString);
        }

        enableLoggingString = AppWrapperSettings.getStringField(AppWrapperContentProvider.CONTENT_URI, "loggingLevel", "packageId", packageId);

        if (enableLoggingString.length() != 0)
        {
            // Integer.parseInt throws NumberFormatException if the column holds non-numeric text.
            loggingLevel = Integer.parseInt(enableLoggingString);
        }

        profile.setLoggingEnabled(enableLogging);
        profile.setSendLogsOverWifi(enableSendLog);
        profile.setLoggingLevel(loggingLevel);

        return profile;
    }

    /**
     * Updates the current time for the auth token to be used in Passcode timeout
     */
    public void updateAuthenticatedTimestamp(String packageId)
    {
        // Stores elapsed realtime, the clock that getRemainingSessionTime compares against outside
        // secure user PIN mode.
        setLastAuthTime(packageId, getElapsedRealtime());

        Logger.debug("setAuthenticatedTimestamp -- pushUpdatedToken");
        // Also passes the current time to the secure-PIN state through SecurePinUtils, which is
        // what that mode reads instead of the table.
        SecurePinUtils.pushCurrentTimestamp();
    }

    public void updateAuthTimestampForPackage(String packageId)
    {
        // Wall-clock time is taken before the session update and saved as the passcode set time.
        // That field uses system time, unlike the elapsed-realtime session stamp.
        long currentTimeMillis = getCurrentTimeMillis();
        updateAuthenticatedTimestamp(packageId);
        AppWrapperSettings.setPasscodeSetTime(WorkspaceApp.getInstance(), packageId, currentTimeMillis);
    }

    private static long getCurrentTimeMillis()
    {
        // Calendar.getInstance().getTimeInMillis() gives epoch milliseconds, the same scale as
        // System.currentTimeMillis().
        Calendar instance = Calendar.getInstance();
        return instance.getTimeInMillis();
    }

    /**
     * Returns the milliseconds that elapsed since the system was booted. This can be the
     * timestamp we use when considering the session timeout. This is unlike system
     * clock time which can be arbitrarily set by the user
     */
    private static long getElapsedRealtime()
    {
        return SystemClock.elapsedRealtime();
    }

    /**
     * API to be called whenever the user saves the passcode
     *
     * @param packageId the package Id
     * @param passcode  the passcode
     */
    public int savePasscode(String packageId, String passcode)
    {
        // Three forms are kept: the column value from encryptString, a second encryption stored
        // under a preferences key, and a SHA-256 hash in its own column.
        String encryptedPasscode = WorkspaceKeyManager.acquireLock().encryptString(passcode);
        WorkspacePreferences.getInstance().setStringByKey("legacy_sso_value", WorkspaceKeyManager.acquireLock().encryptString2(passcode));
        savePasscodeHash(packageId, passcode);

        AppWrapperSettings.updateField(AppWrapperContentProvider.CONTENT_URI, "packageId", packageId, "column_authentication_passcode", encryptedPasscode);
        // Saving a passcode also counts as authenticating, so the session timer restarts and
        // listeners are told the passcode changed.
        updateAuthenticatedTimestamp(packageId);
        AWService.getInstance().getController().notifyPasscodeUpdated();

        // Returns 1 whenever it completes; it has no other return value.
        return 1;
    }

    public void savePasscodeHash(String packageId, String passcode)
    {
        // Hashes the plain passcode with SHA-256 through the shared cipher. clearPasscodeHash
        // blanks the same column.
        String hashedPasscode = CryptoStore.getCipher().hash(passcode, "SHA-256");
        AppWrapperSettings.updateField(AppWrapperContentProvider.CONTENT_URI, "packageId", packageId, "column_authentication_passcode_hash", hashedPasscode);
    }

    /**
     * Clears the already saved passcode
     *
     * @param packageId
     * @return
     */
    public int clearPasscode(String packageId)
    {
        // Clears all three forms that savePasscode writes. The session timestamp is left alone, so
        // an open session stays open.
        clearPasscodeHash(packageId);
        WorkspacePreferences.getInstance().removeByKey("legacy_sso_value");
        AppWrapperSettings.updateField(AppWrapperContentProvider.CONTENT_URI, "packageId", packageId, "column_authentication_passcode", "");
        Logger.debug("SSO Passcode cleared successfully");

        return 1;
    }

    private void clearPasscodeHash(String packageId)
    {
        AppWrapperSettings.updateField(AppWrapperContentProvider.CONTENT_URI, "packageId", packageId, "column_authentication_passcode_hash", "");
    }

    /**
     * Gets the passcode policy for a packageId
     *
     * @param packageId
     * @return returns the SSOPolicy object containing the policy attributes
     */
    public SSOPolicy getPasscodePolicy(String packageId)
    {
        // packageId is requested but not read. The other columns map one to one onto the SSOPolicy
        // constructor below.
        String[] columns = new String[]
                {
                        "packageId", "column_authentication_passcode_type",
                        "allowSimpleValue", "column_authentication_passcode_length", "column_auth_pcode_min_clex",
                        "auth_max_passcode_age", "auth_passcode_history", "maxFailedAttempts", "timeoutPeriod"
                };

        ContentResolver resolver = WorkspaceApp.getInstance().getContentResolver();
        Cursor cursor = resolver.query(AppWrapperContentProvider.CONTENT_URI, columns, "packageId = ? ",
                new String[]{packageId}, null);
        SSOPolicy returnValue = null;

        // A package with no row yields null. validatePasscode treats null as no policy, and
        // getAuthProfile then returns null too.
        if (!cursor.moveToFirst())
        {
            cursor.close();
        }
        else
        {
            int passcodeType =
                    cursor.getInt(cursor.getColumnIndex("column_authentication_passcode_type"));
            int length = cursor.getInt(cursor.getColumnIndex("column_authentication_passcode_length"));
            int complexity = cursor.getInt(cursor.getColumnIndex("column_auth_pcode_min_clex"));
            int simpleValue = cursor.getInt(cursor.getColumnIndex("allowSimpleValue"));
            int maxAge = cursor.getInt(cursor.getColumnIndex("auth_max_passcode_age"));
            int historyCount = cursor.getInt(cursor.getColumnIndex("auth_passcode_history"));
            int maxAttempts = cursor.getInt(cursor.getColumnIndex("maxFailedAttempts"));
            int timeout = cursor.getInt(cursor.getColumnIndex("timeoutPeriod"));
            cursor.close();

            // allowSimpleValue is stored as an integer; any non-zero value becomes true.
            returnValue = new SSOPolicy(passcodeType, (simpleValue != 0), length, complexity, maxAge, historyCount, maxAttempts, timeout);
        }

        return returnValue;
    }

    /**
     * Gets the passcode mode for a packageId
     *
     * @param packageId
     * @return returns the passcode mode
     */
    public WorkspaceConstants.SSOPasscodeMode getPasscodeMode(String packageId)
    {
        String[] columns = {"packageId", "column_authentication_passcode_type"};

        ContentResolver resolver = WorkspaceApp.getInstance().getContentResolver();
        Cursor cursor = resolver.query(AppWrapperContentProvider.CONTENT_URI, columns, "packageId = ? ",
                new String[]{packageId}, null);
        WorkspaceConstants.SSOPasscodeMode returnValue;

        if (!cursor.moveToFirst())
        {
            cursor.close();
            // A package without a row is treated as having passcode mode DISABLED, which
            // isSsoAuthenticated reads as a passcode that need not be checked.
            returnValue = WorkspaceConstants.SSOPasscodeMode.DISABLED;
        }
        else
        {
            int passcodeType =
                    cursor.getInt(cursor.getColumnIndex("column_authentication_passcode_type"));
            // The stored integer is mapped through SSOPasscodeMode.fromValue.
            returnValue = WorkspaceConstants.SSOPasscodeMode.fromValue(passcodeType);

            cursor.close();
        }
        return returnValue;
    }


    /**
     * All three conditions are read from the workspace's own row: SSO enabled, passcode mode not
     * DISABLED, and authentication type PASSCODE.
     */
    public boolean isPasscodeSsoEnabled()
    {
        return isSsoEnabledForWorkspace() &&
                WorkspaceConstants.SSOPasscodeMode.DISABLED != getPasscodeMode(WorkspaceApp.getInstance().getPackageName()) &&
                WorkspaceConstants.SSOAuthenticationType.PASSCODE.value == getAuthenticationType(WorkspaceApp.getInstance().getPackageName());
    }

    /**
     * The same test as isPasscodeSsoEnabled, without requiring SSO to be enabled.
     */
    public boolean isPasscodeAuthEnabled()
    {
        return WorkspaceConstants.SSOPasscodeMode.DISABLED != getPasscodeMode(WorkspaceApp.getInstance().getPackageName()) &&
                WorkspaceConstants.SSOAuthenticationType.PASSCODE.value == getAuthenticationType(WorkspaceApp.getInstance().getPackageName());
    }

    /**
     * Returns the status of passcode validation. Doesnt contain the logic for
     * validation but it uses the store SSOPolicy object to return the status.
     *
     * @param passcode - policy attributes and passcode typed
     */
    public int validatePasscode(String passcode, boolean isNewPwd, String packageId)
    {
        // Result codes: 1 accepted, -1 found in history, -2 rejected by the simple-value check, -3
        // too short, -4 missing a letter or digit, -5 numeric type containing both a letter and a
        // digit, -6 too few special characters. Every failure except the empty case stores its
        // text for getValidationMessage.
        int returnValue = -1;
        SSOPolicy policy = null;

        // If empty or null return it as too short
        if (passcode == null || "".equals(passcode))
        {
            // Empty input returns -3 without updating the message, so getValidationMessage still
            // returns whatever was stored before.
            returnValue = -3;
        }
        else
        {
            // An SSO-enabled app is validated against the workspace's policy; any other app is
            // validated against its own.
            if (isSsoEnabledForPackage(packageId))
            {
                Logger.debug("SSO enabled for package:" + packageId + ". Fetching PasscodePolicy for Workspace");
                policy = getPasscodePolicyFor(WorkspaceApp.getWorkspacePackageName());
            }
            else
            {
                Logger.debug("SSO not enabled for package:" + packageId + ". Fetching PasscodePolicy for the same");
                policy = getPasscodePolicyFor(packageId);
            }

            if (policy == null)
            {
                // With no policy available, any non-empty passcode is accepted.
                returnValue = 1;
            }
            else if (!isNewPwd &&
                    (AppWrapperSettings.isPasscodeInHistory(WorkspaceApp.getInstance(), packageId, passcode) ||
                            isPasscodeReused(WorkspaceApp.getInstance(), passcode)))
            {
                // The history checks run only when isNewPwd is false. Both the table history and
                // the secure-PIN history are consulted, and a match in either one rejects the
                // passcode.
                returnValue = -1;
                setValidationMessage(returnValue, 0);
            }
            else if ((!policy.isPasscodeEnabled() &&
                    PasscodeHandler.isValidPassword(passcode.toCharArray())))
            {
                // Reached only when the policy's isPasscodeEnabled flag is false and
                // PasscodeHandler.isValidPassword accepts the characters.
                returnValue = -2;
                setValidationMessage(returnValue, 0);
            }
            else if (passcode.length() < policy.getMinLength())
            {
                // The minimum length is inserted into the message; for example, "abc" against a
                // minimum of 6 reports 6.
                returnValue = -3;
                setValidationMessage(returnValue, policy.getMinLength());
            }
            else if (policy.getPasscodeType() == WorkspaceConstants.SSOPasscodeMode.ALPHANUMERIC.value)
            {
                // The alphanumeric type is passed to validateAlphanumeric with
                // policy.getMaxAttempts() as the second argument. Length was already checked
                // above.
                returnValue = validateAlphanumeric(passcode, policy.getMaxAttempts());
            }
            else if (policy.getPasscodeType() == WorkspaceConstants.SSOPasscodeMode.NUMERIC.value && hasLetterAndDigit(passcode))
            {
                // For the numeric type, only a passcode containing both a letter and a digit is
                // rejected here. For example, "1234a" returns -5, while "1234" passes.
                returnValue = -5;
                setValidationMessage(returnValue, 0);
            }
            else
            {
                // Any other type, or a numeric passcode without both a letter and a digit, is
                // accepted.
                returnValue = 1;
            }
        }

        return returnValue;
    }

    public SSOPolicy getPasscodePolicyFor(String packageName)
    {
        // While the app state is locked, the policy comes from the provider table for the resolved
        // package. Once unlocked, SecurePinUtils builds it and packageName is not used.
        boolean locked = ApplicationStateManager.getInstance().isLocked();

        if (locked)
        {
            return getPasscodePolicy(resolvePackageId(packageName));
        }
        return SecurePinUtils.buildPasscodePolicy();
    }

    /**
     * Constructs and saves the validation error message.
     *
     * @param status - validation status
     * @param value  - length or complex chars
     */
    private void setValidationMessage(int status, int value)
    {
        String format = "";
        Context context = WorkspaceApp.getInstance();
        // Each status selects a string resource. Codes -3, -5 and -6 insert value into the text,
        // and 1 or any unknown code gets the meets-criteria text.
        switch (status)
        {
            case -6:
                format = context.getResources().getString(
                        R.string.toast_msg_passcode_error_complex_chars, Integer.toString(value));
                break;
            case -5:
                format = context.getResources().getString(
                        R.string.toast_msg_passcode_error_numeric, Integer.toString(value));
                break;
            case -4:
                format = context.getResources().getString(
                        R.string.toast_msg_passcode_error_alphanumeric);
                break;
            case -3:
                format = context.getResources().getString(
                        R.string.toast_msg_passcode_error_minimum_length, Integer.toString(value));
                break;
            case -2:
                format = context.getResources().getString(
                        R.string.toast_msg_passcode_error_simple);
                break;
            case -1:
                format = context.getResources().getString(
                        R.string.toast_msg_passcode_error_present_in_history);
                break;
            case 0:
                format = context.getResources().getString(
                        R.string.toast_msg_passcode_error_policy_not_found);
                break;
            default:
                format = context.getResources().getString(
                        R.string.toast_msg_passcode_meets_criteria);
                break;
        }
        // Overwrites the shared static message, so the latest call decides what every caller
        // reads.
        errorMessage = format;
    }

    /**
     * Returns the validation error message.
     *
     * @return
     */
    public String getValidationMessage()
    {
        return errorMessage;
    }

    /**
     * Validate passcode for alphanumeric type
     *
     * @param passcode
     * @param minComplexCharacters
     * @return
     */
    private int validateAlphanumeric(String passcode, int minComplexCharacters)
    {
        // Starts at -4, so a missing letter or digit returns that code without another assignment.
        int status = -4;
        if (!hasLetterAndDigit(passcode))
        {
            setValidationMessage(status, 0);
        }
        else if (!hasEnoughSpecialChars(passcode, minComplexCharacters))
        {
            // -6 includes the required count in its message.
            status = -6;
            setValidationMessage(status, minComplexCharacters);
        }
        else
        {
            status = 1;
        }
        return status;
    }

    /**
     * Validation method where checks if the passcode has enough number of special characters
     *
     * @param passcode
     * @param minComplexCharacters
     * @return
     */
    private boolean hasEnoughSpecialChars(String passcode, int minComplexCharacters)
    {
        // Counts characters that are neither letters nor digits and stops once the count reaches
        // the minimum. Example: a minimum of 2 with "ab!c#1" stops at '#'. A minimum of 0 or less
        // is met at the first character, but an empty string returns false because the loop never
        // runs.
        int specialCharCount = 0;
        boolean hasEnoughSpecialChars = false;

        for (int i = 0; i < passcode.length(); i++)
        {
            if (!Character.isLetterOrDigit(passcode.charAt(i)))
            {
                ++specialCharCount;
            }
            if (specialCharCount >= minComplexCharacters)
            {
                hasEnoughSpecialChars = true;
                break;
            }
        }
        return hasEnoughSpecialChars;
    }

    /**
     * Validation method where checks if the passcode has alphanumeric in it
     *
     * @param passcode
     * @return
     */
    private boolean hasLetterAndDigit(String passcode)
    {
        // True only when at least one letter and at least one digit appear anywhere. For example,
        // "abc1" is true, while "abcd" and "1234" are false. Character.isLetter and isDigit follow
        // Unicode, so non-Latin letters and digits also count.
        boolean hasLetterOrDigit = false;
        boolean hasLetter = false;
        boolean hasDigit = false;

        for (int i = 0; i < passcode.length(); i++)
        {
            if (Character.isLetter(passcode.charAt(i)))
            {
                hasLetter = true;
            }
            if (Character.isDigit(passcode.charAt(i)))
            {
                hasDigit = true;
            }
        }

        if (!hasLetter || !hasDigit)
        {
            hasLetterOrDigit = false;
        }
        else
        {
            hasLetterOrDigit = true;
        }

        return hasLetterOrDigit;
    }

    /**
     * Gets the maximum timeout period for a packageId
     *
     * @param packageId
     * @return returns the maximum timeout period
     */
    public int getMaxTimeoutPeriod(String packageId)
    {
        // Returns 0 when the package has no row.
        String[] columns = new String[]{"packageId", "maxTimeoutPeriod"};

        ContentResolver resolver = WorkspaceApp.getInstance().getContentResolver();
        Cursor cursor = resolver.query(AppWrapperContentProvider.CONTENT_URI, columns, "packageId = ? ",
                new String[]{packageId}, null);
        int returnValue = 0;

        if (!cursor.moveToFirst())
        {
            cursor.close();
        }
        else
        {
            int maxTimeout =
                    cursor.getInt(cursor.getColumnIndex("maxTimeoutPeriod"));

            returnValue = maxTimeout;

            cursor.close();
        }
        return returnValue;
    }

    /**
     * Used to determine if single sign on is enabled for a specific package.
     *
     * @param packageName the application package to match on
     * @return boolean true denotes single sign on is enabled for the package, else false
     */
    public boolean isSsoEnabledForPackage(String packageName)
    {
        boolean returnValue = false;
        // Only cataloged apps, the workspace itself and whitelisted packages qualify; any other
        // package returns false without a query.
        if (AppCatalog.isAppCataloged(packageName) || WorkspaceNotifier.getWorkspacePackage().equals(packageName)
                || AppManager.isPackageWhitelisted(packageName))
        {
            ContentResolver resolver = WorkspaceApp.getInstance().getContentResolver();
            String[] columns = new String[]{"packageId", "enableSingleSignOn"};

            // A null or empty name skips the query and returns false.
            if (packageName != null && packageName.length() > 0)
            {
                Cursor cursor = resolver.query(AppWrapperContentProvider.CONTENT_URI, columns, "packageId = ? ",
                        new String[]{packageName}, null);
                // A whitelisted app without its own settings uses the workspace configuration.
                if (cursor != null && !cursor.moveToFirst())
                {
                    cursor.close();
                    if (AppManager.isPackageWhitelisted(packageName))
                    {
                        returnValue = isSsoEnabledForWorkspace();
                    }
                }
                else if (cursor != null)
                {
                    int isEnabled = cursor.getInt(cursor.getColumnIndex("enableSingleSignOn"));
                    cursor.close();
                    // Only the exact value 1 counts as enabled.
                    returnValue = (isEnabled == 1);
                }
            }
        }

        return returnValue;
    }


    public boolean isSsoEnabledForWorkspace()
    {
        boolean returnValue = false;

        // Reads the enableSingleSignOn flag from the running app's own row, without the catalog or
        // whitelist checks of isSsoEnabledForPackage. No row means false.
        String packageName = WorkspaceApp.getInstance().getPackageName();

        ContentResolver resolver = WorkspaceApp.getInstance().getContentResolver();
        String[] columns = new String[]{"packageId", "enableSingleSignOn"};
        Cursor cursor = resolver.query(AppWrapperContentProvider.CONTENT_URI, columns, "packageId = ? ",
                new String[]{packageName}, null);

        if (cursor != null && !cursor.moveToFirst())
        {
            cursor.close();
        }
        else if (cursor != null)
        {
            int isEnabled = cursor.getInt(cursor.getColumnIndex("enableSingleSignOn"));
            cursor.close();
            returnValue = (isEnabled == 1);
        }

        return returnValue;
    }


    /**
     * Number of OfflineAccess Period in seconds, -1 if offline access is disabled.
     */
    public int getOfflineAccessPeriod(String packageId)
    {
        // -1 means offline access is off, either because there is no row or because
        // enableOfflineAccess is not 1. Otherwise the stored maximum period is returned, including
        // 0.
        int retValue = -1;

        String[] columns = new String[]
                {
                        "packageId", "enableOfflineAccess",
                        "maximumPeriodAllowedOffline"
                };

        ContentResolver resolver = WorkspaceApp.getInstance().getContentResolver();
        Cursor cursor = resolver.query(AppWrapperContentProvider.CONTENT_URI, columns, "packageId = ? ",
                new String[]{packageId}, null);

        if (!cursor.moveToFirst())
        {
            cursor.close();
        }
        else
        {
            int isEnabled =
                    cursor.getInt(cursor.getColumnIndex("enableOfflineAccess"));

            boolean isOfflineAccessEnabled = (1 == isEnabled);
            int offlinePeriod =
                    cursor.getInt(cursor.getColumnIndex("maximumPeriodAllowedOffline"));

            cursor.close();

            if (isOfflineAccessEnabled)
            {
                retValue = offlinePeriod;
            }
        }

        return retValue;
    }

    /**
     * Determine if offline logon is enabled for a specific application package.
     *
     * @param packageName the application package to determine the setting for
     * @return boolean true denotes offline logon is enabled, else false
     */
    public boolean isOfflineAccessEnabled(String packageName)
    {
        // Reads through AppWrapperSettings.getIntegerField rather than a direct query; only 1
        // counts as enabled.
        Context context = WorkspaceApp.getInstance();
        return (1 == AppWrapperSettings.getIntegerField(context, packageName, "enableOfflineAccess"));
    }

    /**
     * return true if offline access is allowed for the package
     *
     * @param packageId the package to verify
     * @return
     */
    public boolean isOfflineAccessAllowed(String packageId)
    {
        boolean allowOfflineAccess = false;

        // In secure user PIN mode, an unlocked app state grants offline access outright and skips
        // the period check.
        if (KeyUtils.isSecureUserPinMode() && !ApplicationStateManager.getInstance().isLocked())
        {
            allowOfflineAccess = true;
        }
        else
        {

            // Uses the row of the package passed in; isSsoAuthenticated passes the resolved id.
            long periodSeconds = getOfflineAccessPeriod(packageId);

            if (-1 != periodSeconds)
            {
                long lastOnlineTime = SSOPreferences.getInstance().getLastOnlineTime();
                // Wall-clock time since the last online moment is compared with the period
                // converted to milliseconds, and a period of 0 allows access with no limit.
                // Example: a period of 3600 and last online 600000 ms ago gives 600000 < 3600000,
                // so access is allowed.
                if (((getCurrentTimeMillis() - lastOnlineTime) < (periodSeconds * 1000)) ||
                        (periodSeconds == 0))
                {
                    allowOfflineAccess = true;
                }
            }
        }

        return allowOfflineAccess;
    }

    /**
     * Gets the integrated auth profile for the package id
     *
     * @param packageId
     * @return
     */
    public IntegratedAuthenticationProfile getIntegratedAuthProfile(String packageId)
    {
        String allowedSitesApp = null;
        String packageName = WorkspaceApp.getInstance().getPackageName();
        // Starts from the app's own row and falls back to the workspace's row only when the app
        // has none. The profile then gets the flag and, when the flag is 1, the allowed-site list.
        IntegratedAuthenticationProfile profile = new IntegratedAuthenticationProfile();

        String[] columns = new String[]
                {
                        "packageId", "enableIntegratedAuthentication",
                        "allowedSitesForIntegratedAuthentication"
                };

        ContentResolver resolver = WorkspaceApp.getInstance().getContentResolver();
        Cursor cursor = resolver.query(AppWrapperContentProvider.CONTENT_URI, columns, "packageId = ? ",
                new String[]{packageId}, null);

        // -1 means no row, which is different from a stored 0. If neither row exists, the profile
        // receives -1 and null sites.
        int isSSOEnabledApp = -1;
        if (!cursor.moveToFirst())
        {
            cursor.close();
        }
        else
        {
            isSSOEnabledApp = cursor
                    .getInt(cursor.getColumnIndex("enableIntegratedAuthentication"));

            if (1 == isSSOEnabledApp)
            {
                allowedSitesApp = cursor.getString(cursor
                        .getColumnIndex("allowedSitesForIntegratedAuthentication"));
            }
            cursor.close();
        }

        int isSSOEnabledWorkspace = -1;
        String allowedSitesWorkspace = null;

        // An app row whose flag is 0 keeps 0 with null sites. The workspace row is consulted only
        // when the app row is missing.
        if (-1 == isSSOEnabledApp)
        {
            cursor = resolver.query(AppWrapperContentProvider.CONTENT_URI, columns, "packageId = ? ",
                    new String[]{packageName}, null);

            if (!cursor.moveToFirst())
            {
                cursor.close();
            }
            else
            {
                isSSOEnabledWorkspace = cursor.getInt(cursor.getColumnIndex("enableIntegratedAuthentication"));

                if (1 == isSSOEnabledWorkspace)
                {
                    allowedSitesWorkspace = cursor.getString(cursor.getColumnIndex("allowedSitesForIntegratedAuthentication"));
                }
                cursor.close();
            }
        }

        if (-1 == isSSOEnabledApp)
        {
            isSSOEnabledApp = isSSOEnabledWorkspace;
            allowedSitesApp = allowedSitesWorkspace;
        }
        profile.setEnabled(isSSOEnabledApp);
        profile.setAllowedSites(allowedSitesApp);
        return profile;
    }

    /**
     * Gets the maximum number of failed attempts for the package id
     *
     * @param packageId
     * @return
     */
    public int getMaxFailedAttempts(String packageId)
    {
        // Returns 0 when the field is empty; a non-numeric value makes Integer.parseInt throw.
        int returnValue = 0;

        String failedAttemptsString = AppWrapperSettings.getStringField(AppWrapperContentProvider.CONTENT_URI,
                "maxFailedAttempts", "packageId", packageId);

        if (failedAttemptsString.length() != 0)
        {
            returnValue = Integer.parseInt(failedAttemptsString);
        }

        return returnValue;
    }

    /**
     * Gets the current number of failed attempts for the package id
     *
     * @param packageId
     * @return
     */
    public int getCurrentFailedAttempts(String packageId)
    {
        int returnValue = 0;

        String failedAttemptsString =
                AppWrapperSettings.getStringField(AppWrapperContentProvider.CONTENT_URI,
                        "currentFailedAttempts", "packageId", packageId);

        if (failedAttemptsString.length() != 0)
        {
            returnValue = Integer.parseInt(failedAttemptsString);
        }

        return returnValue;
    }

    /**
     * Sets the current number of failed attempts for the package id
     *
     * @param packageId
     * @param value
     */
    public void setCurrentFailedAttempts(String packageId, int value)
    {
        // For the workspace package, the count is also kept in AppStatePreferences, in addition to
        // the provider row that getCurrentFailedAttempts reads.
        if (WorkspaceApp.getInstance().getPackageName().equals(packageId))
        {
            AppStatePreferences preferences = new AppStatePreferences(WorkspaceApp.getInstance());
            preferences.setPasscodeFailAttempts(value);
        }
        AppWrapperSettings.updateField(AppWrapperContentProvider.CONTENT_URI, "packageId", packageId,
                "currentFailedAttempts", Integer.toString(value));
    }

    /**
     * Gets timeout period for the package id
     *
     * @param packageId
     * @return
     */
    public int getTimeoutPeriod(String packageId)
    {
        // An empty field yields 0, which isSessionValid treats as a session that never times out.
        int returnValue = 0;

        String timeoutPeriodString = AppWrapperSettings.getStringField(AppWrapperContentProvider.CONTENT_URI,
                "timeoutPeriod", "packageId", packageId);

        if (timeoutPeriodString.length() != 0)
        {
            returnValue = Integer.parseInt(timeoutPeriodString);
        }

        return returnValue;
    }

    /**
     * Sets the timeout period for the package id
     *
     * @param packageId
     * @param value
     */
    public void setTimeoutPeriod(String packageId, int value)
    {
        // Stored as text; getTimeoutPeriod parses it back and getRemainingSessionTime reads it as
        // minutes.
        AppWrapperSettings.updateField(AppWrapperContentProvider.CONTENT_URI, "packageId", packageId,
                "timeoutPeriod", Integer.toString(value));
    }

    /**
     * Gets the last auth time for a package id
     *
     * @param packageId
     * @return
     */
    public long getLastAuthTime(String packageId)
    {
        // Holds the clock value written by setLastAuthTime, as text. A value of 0 means never
        // authenticated or cleared, and getRemainingSessionTime treats it as no session.
        long returnValue = 0;

        String lastAuthTime = AppWrapperSettings.getStringField(AppWrapperContentProvider.CONTENT_URI,
                "lastAuthTime", "packageId", packageId);

        if (lastAuthTime.length() != 0)
        {
            returnValue = Long.parseLong(lastAuthTime);
        }

        return returnValue;
    }

    /**
     * Sets the last auth time for a package id
     *
     * @param packageId
     * @param value
     */
    public void setLastAuthTime(String packageId, long value)
    {
        AppWrapperSettings.updateField(AppWrapperContentProvider.CONTENT_URI, "packageId", packageId,
                "lastAuthTime", Long.toString(value));
    }

    /**
     * Returns the workspace package id if packageId is null or the app is sso enabled, else returns packageId
     *
     * @param packageId
     * @return whether to use workspace packageId or app's own packageId
     */
    public String resolvePackageId(String packageId)
    {
        // Example: null and any SSO-enabled app both map to the workspace package and so share its
        // session row. An app with SSO off keeps its own id.
        if (packageId == null)
        {
            packageId = WorkspaceApp.getInstance().getPackageName();
        }
        else if (isSsoEnabledForPackage(packageId))
        {
            packageId = WorkspaceApp.getInstance().getPackageName();
        }
        return packageId;
    }

    /**
     * Gets the current authentication type for the package id
     *
     * @param packageId
     * @return
     */
    public int getAuthenticationType(String packageId)
    {
        int authType;

        String authTypeString = AppWrapperSettings.getStringField(AppWrapperContentProvider.CONTENT_URI,
                "authentication", "packageId", packageId);

        // No authentication value means OFF, so an app without this field needs no sign-in in
        // isSsoAuthenticated.
        if (authTypeString.length() == 0)
        {
            authType = WorkspaceConstants.SSOAuthenticationType.OFF.value;
        }
        else
        {
            authType = Integer.parseInt(authTypeString);
        }

        return authType;
    }

    /**
     * Return the stored passcode for application.
     *
     * @return
     */
    public String getStoredPasscode(String packageId)
    {
        String passcode = AppWrapperSettings.getStoredPasscode(packageId);
        return passcode;
    }

    /**
     * Return the stored passcode hash for application.
     *
     * @return
     */
    public String getStoredPasscodeHash(String packageId)
    {
        String passcode = AppWrapperSettings.getPasscodeHash(packageId);
        return passcode;
    }

    /**
     * Checks if the package id is current package id or otherwise.
     *
     * @param packageId
     * @return true if the package is current package id, else false.
     */
    public static boolean isCurrentPackage(String packageId)
    {
        boolean isCurrentPackage = false;
        Context context = WorkspaceApp.getInstance();
        // Compares without regard to case; a null packageId throws NullPointerException.
        if (packageId.equalsIgnoreCase(context.getPackageName()))
        {
            isCurrentPackage = true;
        }
        return isCurrentPackage;
    }

    /**
     * Breaks MDM.
     */
    public static void breakMdm()
    {
        // Runs the command on a new background thread, so the caller returns before the command
        // finishes and gets no result.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                WorkspaceCommandProcessor commandProcessor = WorkspaceCommandProcessor.getInstance();
                commandProcessor.execute(CommandType.BREAK_MDM, "");
            }
        }).start();
    }

    public String getCustomSettings(String packageId)
    {

        // Builds one CustomSettings string per package id from the CustomSettingsV2 profile
        // groups. It then returns the entry for the requested package, else the workspace's entry,
        // else an empty string.
        Map<String, String> customSettings = new HashMap<>();

        Vector<ProfileGroup> customSetting = ProfileDatabaseManager.getInstance().getGroupsByProfile("CustomSettingsV2");

        Iterator<ProfileGroup> i = customSetting.iterator();
        // Declared outside both loops, so the package id and value carry over from one group to
        // the next. A group without a packageid setting writes under the id seen last.
        String currentPkgId = null;
        String customSettngsValue = "";
        while (i.hasNext())
        {
            ProfileGroup pg = i.next();
            for (ProfileSetting ps : pg.getSettings())
            {
                if (ps.getName().equalsIgnoreCase("packageid"))
                {
                    currentPkgId = ps.getValue();
                }
                if (ps.getName().equalsIgnoreCase("CustomSettings"))
                {
                    customSettngsValue = ps.getValue();
                }
                // A blank or missing id is filed under the workspace package; after this the id is
                // never null again.
                if (currentPkgId == null || currentPkgId.trim().length() == 0)
                {
                    currentPkgId = WorkspaceApp.getWorkspacePackageName();
                }
                // The map is written after every setting, so each package keeps the value that was
                // current when its group's last setting was read.
                customSettings.put(currentPkgId, customSettngsValue);
            }
        }

        if (customSettings.containsKey(packageId))
        {
            return customSettings.get(packageId);
        }

        if (customSettings.containsKey(WorkspaceApp.getWorkspacePackageName()))
        {
            return customSettings.get(WorkspaceApp.getWorkspacePackageName());
        }

        return "";

    }

    /**
     * Checks if the network is wifi.
     *
     * @return
     */
    public boolean isOnWifi()
    {
        // Uses the static context. Reports Wi-Fi only when the active network is of Wi-Fi type and
        // connected.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();

        boolean isWifi = false;

        if (networkInfo != null)
        {
            isWifi = networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected();
        }

        return isWifi;
    }

    /**
     * Checks if the Wifi is allowed for the package id
     *
     * @param packageId
     * @return returns true if allowed or not using wifi or otherwise false.
     */
    public boolean isWifiAllowedForPackage(String packageId)
    {
        // Off Wi-Fi the answer is always true. On Wi-Fi, the app's row (or the workspace row when
        // the app has none) decides whether the current SSID must be in the allowed list.
        boolean allowed = true;
        int permitNetworkAccess = -1;
        int isSSOEnabledWorkspace = -1;

        String allowedSites = null;
        if (isOnWifi())
        {
            String packageName = WorkspaceApp.getInstance().getPackageName();

            WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            String ssid = wifiInfo.getSSID();
            // WifiManager reports an SSID inside double quotes when it decodes as UTF-8, so the
            // quotes are stripped before comparing with the stored names.
            if (ssid.endsWith("\"") && ssid.startsWith("\""))
            {
                ssid = ssid.substring(1, ssid.length() - 1);
            }

            ContentResolver resolver = WorkspaceApp.getInstance().getContentResolver();
            String[] columns = new String[]
                    {
                            "packageId", "enableNetworkAccess", "wifirestriction", "allowedSSIDs"
                    };

            Cursor cursor = resolver.query(AppWrapperContentProvider.CONTENT_URI, columns, "packageId = ? ",
                    new String[]
                            {
                                    packageId
                            }, null);

            if (!cursor.moveToFirst())
            {
                cursor.close();
            }
            else
            {
                permitNetworkAccess =
                        cursor.getInt(cursor.getColumnIndex("enableNetworkAccess"));
                // isSSOEnabledWorkspace holds the wifirestriction flag in this method.
                isSSOEnabledWorkspace = cursor.getInt(cursor.getColumnIndex("wifirestriction"));

                if (1 == isSSOEnabledWorkspace)
                {
                    allowedSites = cursor.getString(cursor.getColumnIndex("allowedSSIDs"));
                }
                cursor.close();
            }

            // The workspace row is used only when the app row was missing, because reading a row
            // sets permitNetworkAccess from its column.
            if (-1 == permitNetworkAccess)
            {
                cursor = resolver.query(AppWrapperContentProvider.CONTENT_URI, columns, "packageId = ? ", new String[]
                        {
                                packageName
                        }, null);

                if (!cursor.moveToFirst())
                {
                    cursor.close();
                }
                else
                {
                    permitNetworkAccess = cursor.getInt(cursor.getColumnIndex("enableNetworkAccess"));
                    isSSOEnabledWorkspace = cursor.getInt(cursor.getColumnIndex("wifirestriction"));

                    if (1 == isSSOEnabledWorkspace)
                    {
                        allowedSites = cursor.getString(cursor.getColumnIndex("allowedSSIDs"));
                    }
                    cursor.close();
                }
            }

            // A network access flag below 1, including -1 when no row exists anywhere, means no
            // restriction.
            if (permitNetworkAccess < 1)
            {
                allowed = true;
            }
            else
            {
                // A restriction flag of 0 also means no restriction. Any other value requires an
                // SSID match, and allowedSSIDs is read only when the flag is 1.
                if (isSSOEnabledWorkspace == 0)
                {
                    allowed = true;
                }
                else
                {
                    Logger.info(String.format("Allowed sites from DB : %s for the app : %s ", allowedSites, packageId));
                    Logger.info(String.format("Checking against current SSID : %s for the app", ssid));
                    boolean containsEntry = false;
                    if (allowedSites != null && allowedSites.length() > 0)
                    {
                        // Allowed names are comma-separated, and both sides are trimmed before
                        // comparing; for example, "Office, Guest" matches an SSID of Guest. An
                        // empty or null list denies access.
                        List<String> sites = Arrays.asList(allowedSites.split(","));
                        for (String site : sites)
                        {
                            if (ssid.trim().equals(site.trim()))
                            {
                                containsEntry = true;
                                break;
                            }
                        }
                    }

                    if (containsEntry)
                    {
                        allowed = true;
                    }
                    else
                    {
                        allowed = false;
                    }
                }
            }
        }

        return allowed;
    }

    /**
     * return an instance of AuthMetaData based on the current AppstateManager settings
     *
     * @param password to be packaged into the AuthMetdata if presented
     * @return AuthMetaData
     */
    public AuthMetaData buildAuthMetaData(String password)
    {
        AuthMetaData authMetaData;
        // Unlocked: reuses the AuthMetaData held by ApplicationStateManager, building one with
        // empty history only if none exists, then sets its last user auth time to now.
        if (!ApplicationStateManager.getInstance().isLocked())
        {
            authMetaData = ApplicationStateManager.getInstance().getAuthMetaData();
            if (authMetaData == null)
            {
                // The fifth argument is false here and true in the locked branch. Workspace auth
                // type 1 (passcode) makes the eighth argument true.
                authMetaData = new AuthMetaData(new PasscodeHistoryManager(new PasscodeHistory(new ArrayList<>(0)), 0).getHistory(),
                        buildPasscodeMetadata(password).getMetadata(),
                        authProfile == null ? null : authProfile.getSettings(),
                        getAuthTypeForWorkspace(),
                        false,
                        System.currentTimeMillis(),
                        0,
                        getAuthTypeForWorkspace() == 1,
                        System.currentTimeMillis(),
                        WorkspaceApp.getInstance().getPackageName(),
                        SDKLoginSettingsHelper.getAppLabel(WorkspaceApp.getInstance()));
            }

            authMetaData.lastUserAuthTime = System.currentTimeMillis();
        }
        else
        {
            // Locked: everything is rebuilt from the workspace row, and any history carries over
            // from the current metadata through buildPasscodeHistory.
            PasscodePolicy2 authProfile = getAuthProfile();
            int authTypeForWorkspace = getAuthTypeForWorkspace();
            authMetaData = new AuthMetaData(buildPasscodeHistory(authProfile, authTypeForWorkspace).getHistory(),
                    buildPasscodeMetadata(password).getMetadata(),
                    authProfile == null ? null : authProfile.getSettings(),
                    authTypeForWorkspace,
                    true,
                    System.currentTimeMillis(),
                    0,
                    authTypeForWorkspace == 1,
                    System.currentTimeMillis(),
                    WorkspaceApp.getInstance().getPackageName(),
                    SDKLoginSettingsHelper.getAppLabel(WorkspaceApp.getInstance()));
        }
        return authMetaData;
    }

    public boolean isPasscodeReused(Context context, String newPassword)
    {
        boolean isPasscodeReused = false;

        // Outside secure user PIN mode nothing counts as reused; validatePasscode checks the table
        // history separately.
        if (KeyUtils.isSecureUserPinMode())
        {
            if (ApplicationStateManager.getInstance().isLocked())
            {
                // While locked, history comes from the cached token's metadata; with no token,
                // nothing counts as reused.
                TokenBase token = WorkspaceApp.getInstance().getTokenStorage().getCachedToken();
                if (token != null)
                {
                    isPasscodeReused = isPasscodeInHistory(context, newPassword, token.getAuthMetaData());
                }
            }
            else
            {
                // While unlocked, the metadata built for the new password supplies the existing
                // history.
                isPasscodeReused = isPasscodeInHistory(context, newPassword, buildAuthMetaData(newPassword));
            }
        }
        return isPasscodeReused;
    }

    public boolean isPasscodeInHistory(Context context, String password, AuthMetaData authMetaData)
    {
        boolean isPasscodeInHistory = false;

        if(KeyUtils.isSecureUserPinMode())
        {
            // Needs both history and policy; the policy's history limit sets the size of the
            // manager.
            if (authMetaData != null && authMetaData.passcodeHistory != null && authMetaData.passcodePolicy != null)
            {
                PasscodeHistoryManager historyManager = new PasscodeHistoryManager(authMetaData.passcodeHistory, authMetaData.passcodePolicy.mPasscodeHistoryLimit);
                // SecurePinUtils encrypts the candidate to Base64, and PasscodeHistoryManager
                // compares its bytes against the history entries.
                byte[] encryptedBytes = SecurePinUtils.encryptToBase64(password).getBytes();
                isPasscodeInHistory = historyManager.isInHistory(encryptedBytes, context.getApplicationContext());
            }
        }
        return isPasscodeInHistory;
    }

    private PasscodeHistoryManager buildPasscodeHistory(PasscodePolicy2 authProfile, int authType)
    {
        PasscodeHistoryManager passcodeHistoryManager;
        // History carries over only in secure user PIN mode, with a policy, for passcode auth type
        // 1. Every other case gets an empty history with limit 0.
        if (KeyUtils.isSecureUserPinMode() && authProfile != null && authType == 1)
        {
            AuthMetaData currentAuthMetaData = ApplicationStateManager.getInstance().getAuthMetaData();
            if (currentAuthMetaData != null && currentAuthMetaData.passcodeHistory != null)
            {
                // Take the existing history and extend it with the passcode of the current token.
                passcodeHistoryManager = new PasscodeHistoryManager(currentAuthMetaData.passcodeHistory, authProfile.getPasscodeHistoryLimit());

                TokenBase token = WorkspaceApp.getInstance().getTokenStorage().getCachedToken();
                // The token's passcode is added only when the current metadata's auth type is also
                // passcode.
                if (token != null && currentAuthMetaData.authType == 1)
                {
                    // Uses encoded field 1 when it is non-empty, else field 2, then appends a
                    // space and the unpadded Base64 salt to form one history entry.
                    String encodedPasscode = !TextUtils.isEmpty(token.encodeField(1)) ?
                            token.encodeField(1) : token.encodeField(2);
                    encodedPasscode += " " + TokenUtil.encodeBase64Unpadded(token.getDkSalt());
                    passcodeHistoryManager.addEntry(encodedPasscode);
                }
                return passcodeHistoryManager;
            }
        }
        return new PasscodeHistoryManager(new PasscodeHistory(new ArrayList<>(0)), 0);
    }

    private int getAuthTypeForWorkspace()
    {
        int authType = 0;
        // Maps the workspace's stored authentication type to 0 for off, 1 for passcode and 2 for
        // username/password; any other enum value leaves 0.
        switch (WorkspaceConstants.SSOAuthenticationType.fromValue(getAuthenticationType(WorkspaceApp.getWorkspacePackageName())))
        {
            case OFF:
                authType = 0;
                break;
            case PASSCODE:
                authType = 1;
                break;
            case USERNAME_PASSWORD:
                authType = 2;
                break;
        }

        return authType;
    }
    private PasscodeValidator buildPasscodeMetadata(String password)
    {
        int modeValue = getPasscodeModeValue();
        // password must not be null, since toCharArray is called on it.
        char[] passwordChars = password.toCharArray();
        PasscodeMetadata metadata = new PasscodeMetadata(
                modeValue,
                PasscodeHandler.isValidPassword(passwordChars),
                password.length(),
                System.currentTimeMillis(),
                PasscodeHandler.countSpecialChars(passwordChars));
        return new PasscodeValidator(metadata);
    }
    private int getPasscodeModeValue()
    {
        return toPasscodeModeInt(getPasscodeMode(WorkspaceApp.getWorkspacePackageName()));
    }

    private int toPasscodeModeInt(WorkspaceConstants.SSOPasscodeMode passcodeMode)
    {
        // NUMERIC maps to 1; every other mode, DISABLED included, maps to 2.
        int passcodeModeInt = 2;
        switch (passcodeMode)
        {
            case NUMERIC:
                passcodeModeInt = 1;
                break;
        }

        return passcodeModeInt;
    }


    //Auth policy created based on workspace settings in DB.
    public PasscodePolicy2 getAuthProfile()
    {
        // Returns null when the workspace has no row. Otherwise the policy fields are passed to
        // PasscodePolicy2 together with the workspace auth type and mode value.
        SSOPolicy policy = getPasscodePolicy(WorkspaceApp.getWorkspacePackageName());
        if(policy == null)
        {
            return null;
        }
        else
        {
            return new PasscodePolicy2(getAuthTypeForWorkspace(),
                    getPasscodeModeValue(),
                    policy.getComplexity(),
                    policy.getMinLength(),
                    policy.getMaxAttempts(),
                    policy.isPasscodeEnabled(),
                    policy.getLockTimeout(),
                    policy.getHistoryCount(),
                    policy.getGraceTime());
        }
    }

    public boolean isAuthTypeMatching()
    {
        // In secure user PIN mode, the result is true when the workspace's stored authentication
        // type equals the metadata's auth type, and false with no metadata. Otherwise it returns
        // the passcode-mode-changed flag from SSOPreferences.
        boolean isAuthTypeChanged = false;

        if (KeyUtils.isSecureUserPinMode())
        {
            AuthMetaData metadata = ApplicationStateManager.getInstance().getAuthMetaData();
            if(metadata != null)
            {
                isAuthTypeChanged = getAuthenticationType(WorkspaceApp.getWorkspacePackageName()) == metadata.authType;
            }
        }
        else
        {
            isAuthTypeChanged = SSOPreferences.getInstance().isPasscodeModeChanged();
        }

        return isAuthTypeChanged;
    }

    public boolean isAuthenticationPending()
    {
        WorkspacePreferences preferences = WorkspacePreferences.getInstance();
        // A SAML enrollment alone makes this true.
        return preferences.isSamlEnrollment() ||
                preferences.getEncryptedUserName() == "";
    }

    public void setAuthenticationType(int authType)
    {
        // Writes the running app's row; for the workspace, this is the row that resolvePackageId
        // sends SSO apps to.
        AppWrapperSettings.updateField(AppWrapperContentProvider.CONTENT_URI, "packageId", WorkspaceApp.getInstance().getPackageName(), "authentication", String.valueOf(authType));
    }

    public void updateAuthMetaData(AuthMetaData authMetaData)
    {
        Context context = WorkspaceApp.getInstance();
        ContentResolver resolver = context.getContentResolver();
        if (resolver != null)
        {
            // Copies the metadata's passcode policy into the running app's row, so later table
            // reads such as getPasscodePolicy see the same policy.
            ContentValues contentValues = toContentValues(authMetaData);
            resolver.update(AppWrapperContentProvider.CONTENT_URI, contentValues, "packageId = ? ", new String[]{context.getPackageName()});
        }
    }

    private ContentValues toContentValues(AuthMetaData authMetaData)
    {
        ContentValues contentValues = null;
        // Returns null when there is no metadata or it holds no policy.
        if (authMetaData != null  && authMetaData.passcodePolicy != null) {
            PasscodeSettingMetadata passcodeMetadata = authMetaData.passcodePolicy;
            contentValues = new ContentValues();
            contentValues.put("column_authentication_passcode_type", toPasscodeMode(passcodeMetadata.mPasscodeMode).value);
            // authentication is always set to PASSCODE, whatever the metadata's own auth type.
            contentValues.put("authentication", WorkspaceConstants.SSOAuthenticationType.PASSCODE.value);
            contentValues.put("column_authentication_passcode_length", passcodeMetadata.mMinPasscodeLength);
            contentValues.put("column_auth_pcode_min_clex", passcodeMetadata.mMinComplexChars);
            contentValues.put("auth_max_passcode_age", Long.valueOf(passcodeMetadata.mMaxPasscodeAge));
            contentValues.put("auth_passcode_history", passcodeMetadata.mPasscodeHistoryLimit);
            // The passcode timeout in minutes fills both the maximum and the current timeout
            // columns.
            contentValues.put("maxTimeoutPeriod", Long.valueOf(passcodeMetadata.mPasscodeTimeoutInMinutes));
            contentValues.put("timeoutPeriod", Long.valueOf(passcodeMetadata.mPasscodeTimeoutInMinutes));
            contentValues.put("allowSimpleValue", passcodeMetadata.mAllowSimple);
            contentValues.put("maxFailedAttempts", passcodeMetadata.mMaxFailedAttempts);
        }
        return contentValues;
    }

    private WorkspaceConstants.SSOPasscodeMode toPasscodeMode(int passcodeModeValue)
    {
        // 1 maps to NUMERIC; 2 and any other value map to ALPHANUMERIC.
        WorkspaceConstants.SSOPasscodeMode passcodeMode = WorkspaceConstants.SSOPasscodeMode.ALPHANUMERIC;
        switch (passcodeModeValue)
        {
            case 1:
                passcodeMode = WorkspaceConstants.SSOPasscodeMode.NUMERIC;
                break;
            case 2:
                passcodeMode = WorkspaceConstants.SSOPasscodeMode.ALPHANUMERIC;
                break;
        }

        return passcodeMode;
    }

}

/*
 * Stores the workspace app's settings and enrollment state in the app's default SharedPreferences,
 * through one lazily created instance that getInstance hands out. Most methods are a getter and
 * setter pair over one key. Each write opens an editor and calls commit(), so the value is on disk
 * before the call returns. Credentials, certificates, the private key and the database hash pass
 * through WorkspaceKeyManager.acquireLock() to be encrypted before storing and decrypted after
 * reading. Several methods build ServerAddress or ConnectionInfo objects from the shared host, SSL
 * and port keys, and the useAdvancedSettings flag chooses between separately stored keys and the
 * getBeaconUrl base address.
 */
package com.lanrilor.workspace;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lanrilor.workspace.enrollment.EnrollmentEnums;
import com.lanrilor.bizlib.beacon.BeaconResponseStatusCode;
import com.lanrilor.bizlib.session.SecureChannelFactory;
import com.lanrilor.bizlib.settings.DeviceConfig;
import com.lanrilor.compliance.PolicyCheck;
import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.core.ArgumentChecks;
import com.lanrilor.debug.DebugMode;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.net.ConnectionInfo;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.net.securechannel.SecurityLevel;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.task.TaskQueueManager;
import com.lanrilor.util.Logger;
import com.lanrilor.util.StringPair;
import com.lanrilor.workspace.crypto.WorkspaceKeyManager;
import com.lanrilor.workspace.ui.wizard.WizardStage;

/**
 * Implements DeviceConfig so the networking library can read server addresses, credentials,
 * security level and secure channel state from these preferences. Many overrides use keys
 * unrelated to the method name: getUserName reads authToken, getDeviceUid reads registrationId,
 * getDeviceId reads secure_channel_url, getGroupId reads server_cert and getEnrollmentToken reads
 * prevServerURL. Trace the key string, not the method name, before changing any of them.
 */
public class WorkspacePreferences implements DeviceConfig
{
    /**
     * Preference key names. Renaming one leaves any value already saved on a device under the old
     * name, and the getter then returns its default.
     */
    private static final String EMAIL_PROFILE_CONFIGURED = "emailProfileConfigured";
    private static final String EMAIL_COMMAND_CHECK_COMPLETE = "emailCommandCheckComplete";
    private static final String SET_DEFAULT_LAUNCHER_SHOWN = "setDefaultLauncherShown";

    private static final String AW_SERVICE_TIME_STAMP = "awServiceTimeStamp";
    private static final String APP_SAMPLE_TIME_STAMP = "appSampleTimeStamp";

    private static final String NORMAL_UN_ENROLLEMNT = "NormalUnEnrollemnt";

    private static final String CREDENTIAL_STORAGE_CERT_INSTALLED = "credential_storage_cert_installed";

    private static final String DB_HASHCODE = "dbHashcode";

    private static final String IS_SDK_PROFILE_RECEIVED = "isSdkProfileReceived";

    private static final String IS_INTERROGATOR_SENT_FIRST_TIME = "isInterrogatorSentFirstTime";

    private static final String KEY_CONSOLE_VERSION = "consoleVersion";

    /**
     * The single shared instance. It is null until the first getInstance call, and only that
     * synchronized method assigns it.
     */
    private static WorkspacePreferences INSTANCE = null;

    private static final String EXTRA_UPGRADE_MANAGER_VERSION = "upgrade_manager_version";


    /**
     * The default SharedPreferences of the application context, opened once in the constructor.
     * Every getter and setter on an instance reads or writes this one store.
     */
    private final SharedPreferences preferences;

    private static final String POST_ENROLL_WIZARD_STATE = "post_enroll_wizard_state";
    private static final String APP_HIDING_ENABLED = "app_hiding_enabled";
    private static final String IS_HOTSEAT_REARRANGED = "is_hotseat_rearranged";
    private static final String IS_SAML_ENROLLMENT = "isSAMLEnrollment";
    private static final String BOOL_IS_SSO_REMEMBER_USER = "boolSSORememberUser";

    private static final String IS_GLOBAL_SSO_ENABLED = "is_global_sso_enabled";


    /**
     * Private, so callers have to go through getInstance. WorkspaceApp.getAppContext() must
     * already return a context here, because the preferences are opened at construction.
     */
    private WorkspacePreferences()
    {
        this.enabled = false;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(WorkspaceApp.getAppContext());
    }

    /**
     * Synchronized so that two threads making the first call at the same time cannot each build an
     * instance. After the first call, the same object is returned for the life of the process.
     */
    public static synchronized WorkspacePreferences getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new WorkspacePreferences();
        }
        return INSTANCE;
    }

    /**
     * Wipes this store except for deviceUID and EnrollUrl. Both are kept only when deviceUID is
     * non-empty. For example, a stored deviceUID of "" with EnrollUrl "x" leaves an empty store,
     * while deviceUID "d1" keeps both values. The static secure channel URL cache is not touched.
     */
    public void clearPreservingIdentity()
    {
        SharedPreferences.Editor editor = preferences.edit();
        // Both values are read before the editor is cleared. Once committed, the clear would
        // remove them from the store.
        String deviceUid = preferences.getString("deviceUID", "");
        String enrolUrl = getEnrollUrl();
        // SharedPreferences applies an editor's clear() before its puts on commit, so the two
        // values written back below survive even though they sit in the same editor.
        editor.clear();
        if(deviceUid.length() > 0)
        {
            editor.putString("deviceUID", deviceUid);
            editor.putString("EnrollUrl", enrolUrl);
        }
        editor.commit();
    }

    private static final String IS_OLD_SETTINGS_ICON_CHANGED = "isOldSettingsIconChanged";

    /**
     * Returns "" when no favourite app id has been stored.
     */
    public String getPersonalFavouriteHomeAppId(){
        return preferences.getString("personal_favourite_home_app_id","");
    }

    public void setPersonalFavouriteHomeAppId(String id){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("personal_favourite_home_app_id",id);
        editor.commit();
    }


    /**
     * Before any setCurrentDefaultHome call, this reports this app's own package name.
     */
    public String getCurrentDefaultHome()
    {
        return preferences.getString("currentDefaultHome", WorkspaceApp.getAppContext().getPackageName());
    }

    public void setCurrentDefaultHome(String currentDefaultHome)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("currentDefaultHome",currentDefaultHome);
        editor.commit();
    }

    /**
     * Returns 0 when the key has never been written. This class has no typed setter for it, so
     * only the generic int setters write this key.
     */
    public int getSharedAssignmentMode(){
        return preferences.getInt("sharedAssignmentMode",0);
    }


    /**
     * Stores the enum's numeric value rather than its name. getDeviceUserMode maps that number
     * back.
     */
    public void setDeviceUserMode(EnrollmentEnums.DeviceUserMode mode)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("deviceUserMode", mode.getValue());
        editor.commit();
    }

    /**
     * An absent key reads as Single. Any stored number other than Single's value reads as Multi,
     * so a stray value such as 7 yields Multi rather than an error.
     */
    public EnrollmentEnums.DeviceUserMode getDeviceUserMode()
    {
        int mode = preferences.getInt("deviceUserMode", EnrollmentEnums.DeviceUserMode.Single.getValue());
        return mode == EnrollmentEnums.DeviceUserMode.Single.getValue() ? EnrollmentEnums.DeviceUserMode.Single :
                EnrollmentEnums.DeviceUserMode.Multi;
    }

    public void setHasUserChosenDefault(boolean achooseddefault)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("HasUserChosenToSetWorkSpaceAsDefault",achooseddefault);
        editor.commit();
    }

    /**
     * Trims surrounding whitespace, then parses, so " 8443 " gives 8443. Text that is not a
     * decimal int, such as "", "abc" or a number beyond int range, returns defaultValue. Only
     * NumberFormatException is caught, so a null argument throws NullPointerException out of
     * trim().
     */
    private int parseIntOrDefault(String stringValue, int defaultValue)
    {
        try
        {
            return Integer.parseInt(stringValue.trim());
        }
        catch(NumberFormatException e)
        {
            return defaultValue;
        }
    }

    public void setPersonalHomeShortcutInstalled(boolean installed)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("personalHomeShortcutInstalled",installed);
        editor.commit();
    }

    /**
     * Reads this package's versionName from PackageManager. An exception from the lookup is logged
     * and leaves the empty string, which the check below replaces with the localized
     * R.string.unknown text.
     */
    public static String getAppVersion()
    {
        String version = "";
        try
        {
            PackageManager packageManager = WorkspaceApp.getAppContext().getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(WorkspaceApp.getAppContext().getPackageName(), PackageManager.GET_META_DATA);
            version = packageInfo.versionName;
        }
        catch(Exception e)
        {
            Log.e("AwWorkspace", "----- getAppVersion: exception: " + e);
        }
        if(version.length() == 0)
        {
            version = WorkspaceApp.getAppContext().getResources().getString(R.string.unknown);
        }
        return version;
    }

    /**
     * A null or empty token returns at once, leaving any earlier value in both stores. Otherwise
     * the token is written twice: encrypted under authToken here, and as passed in under hmacToken
     * in the SDK context's own preferences.
     */
    public void setAuthorizationToken(String hmac)
    {
        // These debug lines run only in debuggable builds and log fixed text, not the token.
        if(DebugMode.isDebuggable())
        {
            Logger.debug("setAuthorizationToken start");
        }
        if(hmac == null || hmac.length() == 0)
        {
            return;
        }

        String hmac_encrypted = WorkspaceKeyManager.acquireLock().encryptString(hmac);
        if(DebugMode.isDebuggable())
        {
            Logger.debug("setAuthorizationToken hmac set");
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("authToken", hmac_encrypted);
        editor.commit();

        // The SDK context from SDKContextHolder is dereferenced without a check, so it must be set
        // up before a token is stored. Its preferences may be null, and then the hmacToken write
        // is skipped.
        SDKContext sdkContext = SDKContextHolder.getInstance();
        SharedPreferences sdkSharedPreferences = sdkContext.getSharedPreferences();
        if(sdkSharedPreferences != null)
        {
            sdkSharedPreferences.edit().putString("hmacToken", hmac).commit();
        }
    }

    /**
     * Returns the token written by setAuthorizationToken, decrypted. When authToken is absent, ""
     * comes back without calling the key manager.
     */
    @Override
    public String getUserName()
    {
        if(DebugMode.isDebuggable())
        {
            Logger.debug("getAuthorizationToken start");
        }
        String decrypted_hmac = preferences.getString("authToken", "");
        if(decrypted_hmac.length() != 0)
        {
            decrypted_hmac = WorkspaceKeyManager.acquireLock().decrypt(decrypted_hmac);
            if(DebugMode.isDebuggable())
            {
                Logger.debug("getAuthorizationToken hmac read");
            }
        }
        return decrypted_hmac;
    }

    /**
     * The authToken value still in encrypted form, or "" when none is stored.
     */
    public String getRawAuthToken()
    {
        return preferences.getString("authToken", "");
    }

    public String getConsoleVersion()
    {
        return preferences.getString(KEY_CONSOLE_VERSION, "");
    }

    /**
     * The broadcast is sent only after commit(), so a receiver that reads getConsoleVersion in
     * response already sees the new value.
     */
    @Override
    public void setConsoleVersion(String consoleVersion)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_CONSOLE_VERSION, consoleVersion);
        editor.commit();
        WorkspaceApp.getAppContext().sendBroadcast(new Intent("com.lanrilor.workspace.action.CONSOLE_VERSION_CHECK"));
    }

    public boolean isDeviceEnrolled()
    {
        return preferences.getBoolean("deviceEnrolled", false);
    }

    public void setDeviceEnrolled(boolean enrolled)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("deviceEnrolled", enrolled);
        editor.commit();
    }

    public boolean isCloudMessagingRegistered()
    {
        return preferences.getBoolean("CloudMessagingRegistered", false);
    }

    public void setCloudMessagingRegistered(boolean registered)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("CloudMessagingRegistered", registered);
        editor.commit();
    }

    /**
     * Returns the Cloud Messaging regisration Id
     */
    @Override
    public String getDeviceUid()
    {
        // Reads registrationId, the key setRegistrationId writes. Returns "" before any token has
        // been stored.
        return preferences.getString("registrationId", "");
    }

    /**
     * Sets the cloud messaging registration Id
     *
     * @param token Cloud Messaging Registration Id token.
     */
    public void setRegistrationId(String token)
    {
        // Null is rejected with NullPointerException before anything is written, so an earlier
        // registration id stays in place.
        if(null == token)
        {
            throw new NullPointerException("The token can not be null.");
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("registrationId", token);
        editor.commit();
    }

    /**
     * Stores the value as given, with no WorkspaceKeyManager call, unlike setEncryptedPassword.
     * getEncryptedUserName returns it unchanged.
     */
    public void setEncryptedUserName(String userName)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("encryptedUserName", userName);
        editor.commit();
    }

    public String getEncryptedUserName()
    {
        return preferences.getString("encryptedUserName", "");
    }

    /**
     * A null or empty password returns without writing, so the previously stored password remains.
     * Otherwise the key manager encrypts it into encryptedPassword.
     */
    public void setEncryptedPassword(String password)
    {
        if(password == null || password.length() < 1)
        {
            return;
        }
        String password_encryoted = WorkspaceKeyManager.acquireLock().encryptString(password);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("encryptedPassword", password_encryoted);
        editor.commit();
    }

    /**
     * Returns the decrypted password. With nothing stored, null is handed to decrypt, so the
     * result then depends on WorkspaceKeyManager.
     */
    public String getEncryptedPassword()
    {
        String password_encrypted = preferences.getString("encryptedPassword", null);
        String decrypted_password = WorkspaceKeyManager.acquireLock().decrypt(password_encrypted);
        return decrypted_password;
    }

    public void setEnrollmentPort(int port)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("enrollmentPort", port);
        editor.commit();
    }

    /**
     * Returns 443 when no port has been stored.
     */
    public int getEnrollmentPort()
    {
        return preferences.getInt("enrollmentPort", 443);
    }

    /**
     * True for 443 or 80. An unset port reads as 443 and counts as default, while 8443 does not.
     * The key is read once for each comparison.
     */
    public boolean isDefaultPortUsed()
    {
        return (getEnrollmentPort() == 443) || (getEnrollmentPort() == 80);
    }

    public boolean isInitialSetup()
    {
        return preferences.getBoolean("initialSetup", false);
    }

    public void setInitialSetupDone(boolean done)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("initialSetup", done);
        editor.commit();
    }

    /**
     * Null throws NullPointerException before anything is written. The value is stored with
     * leading and trailing whitespace removed.
     */
    public void setBeaconCustomerGroupCode(String code) throws NullPointerException
    {
        if(null == code || "" == code)
        {
            throw new NullPointerException("The activation code can not be null or empty.");
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("beaconCustomerGroupCode", code.trim());
        editor.commit();
    }

    public String getBeaconCustomerGroupCode()
    {
        return preferences.getString("beaconCustomerGroupCode", "");
    }

    /**
     * Returns true when the key is absent, so the prompt counts as enabled until something stores
     * false.
     */
    public boolean isAppInstallPromptEnabled()
    {
        return preferences.getBoolean("appInstallPrompt", true);
    }

    public void setProtocolVersion(int version)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("protocolVersion", version);
        editor.commit();
    }

    /**
     * Base address that many other builders fall back to. The host comes from deviceServicesHost,
     * trimmed, with the fixed default host when absent. The protocol is https unless useSsl is
     * false. The port comes from beaconPort, and an absent or unparseable value gives 443 with SSL
     * or 80 without. For example, useSsl false with beaconPort "8080" gives http on 8080. A new
     * ServerAddress is built on each call.
     */
    @Override
    public ServerAddress getBeaconUrl()
    {
        ServerAddress result = new ServerAddress();
        String serverUrl = preferences.getString("deviceServicesHost", "device-services.example").trim();

        boolean useSsl = preferences.getBoolean("useSsl", true);
        boolean ignoreSslErrors = preferences.getBoolean("ignoreSslErrors", false);

        result.setHost(serverUrl);
        result.setIgnoreSslErrors(ignoreSslErrors);
        result.setProtocol(useSsl ? "https" : "http");
        String portStr = useSsl ? preferences.getString("beaconPort", "443") : preferences.getString("beaconPort", "80");
        int port = useSsl ? parseIntOrDefault(portStr, 443) : parseIntOrDefault(portStr, 80);
        result.setPort(port);

        return result;
    }

    /**
     * Both the address and its host must be non-null. The port is stored as a string under
     * interrogatorPort, not beaconPort, so getBeaconUrl keeps its own port while getConnectionInfo
     * in advanced mode reads this one.
     */
    public void setHostConfig(final ServerAddress serverAddress)
    {
        ArgumentChecks.checkNotNull(serverAddress);
        ArgumentChecks.checkNotNull(serverAddress.getHost());

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("deviceServicesHost", serverAddress.getHost().trim());
        editor.putBoolean("useSsl", serverAddress.isSslEnabled());
        editor.putBoolean("ignoreSslErrors", serverAddress.isIgnoreSslErrors());
        editor.putString("interrogatorPort", String.valueOf(serverAddress.getPort()));
        editor.commit();
    }

    /**
     * Trims before storing. A null argument throws NullPointerException from trim() and writes
     * nothing.
     */
    public void setDeviceServicesHost(String secureUrl)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("deviceServicesHost", secureUrl.trim());
        editor.commit();
    }

    /**
     * Returns the host as stored, or an empty string when none has been set.
     */
    public String getDeviceServicesHost()
    {
        // Unlike the address builders, this neither trims nor substitutes the default host.
        return preferences.getString("deviceServicesHost", "");
    }

    /**
     * Always https with the fixed appcatalog path, and no port is set on the address. useSsl is
     * not consulted, though ignoreSslErrors is.
     */
    public ServerAddress getAppCatalogConfig()
    {
        ServerAddress result = new ServerAddress();
        String serverUrl = preferences.getString("deviceServicesHost", "device-services.example").trim();
        boolean ignoreSslErrors = preferences.getBoolean("ignoreSslErrors", false);

        result.setHost(serverUrl);
        result.setIgnoreSslErrors(ignoreSslErrors);
        result.setProtocol("https");
        result.setAppPath("deviceservices/awmdmsdk/v3/appcatalog");
        return result;
    }

    /**
     * Always uses https with no port set. The device UID from LanriLorDevice fills the path: uid
     * "abc" gives ".../uid/abc/command/unenroll".
     */
    public ServerAddress getUnenrollConfig()
    {
        ServerAddress result = new ServerAddress();
        String serverUrl = preferences.getString("deviceServicesHost", "device-services.example").trim();

        boolean ignoreSslErrors = preferences.getBoolean("ignoreSslErrors", false);
        String unenrollPath = "deviceservices/awmdmsdk/v1/platform/5/uid/%s/command/unenroll";
        result.setHost(serverUrl);
        result.setIgnoreSslErrors(ignoreSslErrors);
        result.setProtocol("https");
        // The device UID is fetched from LanriLorDevice on every call, not from any key in this
        // store.
        result.setAppPath(String.format(unenrollPath, LanriLorDevice.getAwDeviceUid(WorkspaceApp.getAppContext())));
        return result;
    }

    /**
     * Same shape as getUnenrollConfig, with the eula/accepteula path. The device UID again comes
     * from LanriLorDevice.
     */
    public ServerAddress getEulaAcceptConfig()
    {
        ServerAddress result = new ServerAddress();
        String serverUrl = preferences.getString("deviceServicesHost", "device-services.example").trim();

        boolean ignoreSslErrors = preferences.getBoolean("ignoreSslErrors", false);
        String acceptPath = "deviceservices/awmdmsdk/v1/platform/5/uid/%s/eula/accepteula";
        result.setHost(serverUrl);
        result.setIgnoreSslErrors(ignoreSslErrors);
        result.setProtocol("https");
        result.setAppPath(String.format(acceptPath, LanriLorDevice.getAwDeviceUid(WorkspaceApp.getAppContext())));
        return result;
    }

    /**
     * Fills two placeholders in order, device UID then appId. For example, UID "abc" and appId
     * "com.x" give ".../uid/abc/eula/fetcheula/appid/com.x". appId is inserted exactly as given.
     */
    public ServerAddress getEulaFetchConfig(String appId)
    {
        ServerAddress result = new ServerAddress();
        String serverUrl = preferences.getString("deviceServicesHost", "device-services.example").trim();

        boolean ignoreSslErrors = preferences.getBoolean("ignoreSslErrors", false);
        String fetchPath = "deviceservices/awmdmsdk/v1/platform/5/uid/%s/eula/fetcheula/appid/%s";
        result.setHost(serverUrl);
        result.setIgnoreSslErrors(ignoreSslErrors);
        result.setProtocol("https");
        result.setAppPath(String.format(fetchPath, LanriLorDevice.getAwDeviceUid(WorkspaceApp.getAppContext()), appId));
        return result;
    }


    /**
     * The switch that getBeaconConfig, getConnectionInfo, getServerUrl and getUserProfileConfig
     * read. When it is true, they use their own separately stored keys; when false, they start
     * from getBeaconUrl. Returns false when the key is absent.
     */
    public boolean isAdvancedSettingsEnabled()
    {
        return preferences.getBoolean("useAdvancedSettings", false);
    }

    /**
     * In advanced mode, builds the address from deviceServicesHost, beaconPort, beaconUseSSL and
     * beaconIgnoreSSLErrors. Otherwise it starts from getBeaconUrl. In both cases the path is
     * beaconAppPath, a slash and then beaconOperationName, so with the defaults the path ends in
     * /checkin.
     */
    public ServerAddress getBeaconConfig()
    {
        ServerAddress result = new ServerAddress();
        String path;
        if(isAdvancedSettingsEnabled())
        {
            String baseUrl = preferences.getString("deviceServicesHost", "device-services.example").trim();

            // In advanced mode, an absent port defaults to 80 and SSL defaults to off, giving
            // plain http. This differs from getBeaconUrl's https on 443.
            String beaconPort = preferences.getString("beaconPort", "80");
            int port = parseIntOrDefault(beaconPort, 80);
            path = preferences.getString("beaconAppPath", "/DeviceServices/airwatchbeacon.svc").trim();
            boolean beaconUseSSL = preferences.getBoolean("beaconUseSSL", false);
            boolean beaconIgnoreSSLErrors = preferences.getBoolean("beaconIgnoreSSLErrors", false);
            boolean useSsl = beaconUseSSL;
            result.setIgnoreSslErrors(beaconIgnoreSSLErrors);
            result.setHost(baseUrl);
            result.setPort(port);
            result.setProtocol(useSsl ? "https" : "http");

        }
        else
        {
            result = getBeaconUrl();
            path = preferences.getString("beaconAppPath", "/DeviceServices/airwatchbeacon.svc").trim();
        }
        String operation = preferences.getString("beaconOperationName", "checkin").trim();
        result.setAppPath(path + "/" + operation);
        return result;
    }

    /**
     * The beacon address (getBeaconConfig). Other messages of the device services host take it
     * and replace the path.
     */
    @Override
    public ServerAddress getServerAddress()
    {
        // Because getBeaconConfig builds a new ServerAddress on each call, callers can replace the
        // path without affecting other callers.
        return getBeaconConfig();
    }

    @Override
    public void setBeaconStatus(BeaconResponseStatusCode beaconResponseStatusCode)
    {

    }

    public String getDeviceServiceVersion()
    {
        return preferences.getString("deviceServiceVersion", "");
    }

    /**
     * Static cache of the secure_channel_url key, shared by isKnownServer and getDeviceId. Null
     * means not yet loaded, so while the key is absent getDeviceId reads preferences again on each
     * call. Clearing or removing the key through this class does not reset the cache.
     */
    private static String cachedSecureChannelUrl = null;

    /**
     * Stores the URL under secure_channel_url and returns whether commit() succeeded. The cache is
     * updated only after a successful commit, so a failed write leaves getDeviceId returning the
     * previous value.
     */
    @Override
    public boolean isKnownServer(String secureChannelUrl)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("secure_channel_url", secureChannelUrl);
        boolean result = editor.commit();
        if(result)
        {
            cachedSecureChannelUrl = secureChannelUrl;
        }
        return result;
    }

    /**
     * Loads the secure channel URL from preferences on the first call that finds the cache null,
     * then serves the cached copy. Returns null while nothing is stored.
     */
    @Override
    public String getDeviceId()
    {
        if(cachedSecureChannelUrl == null)
        {
            cachedSecureChannelUrl = preferences.getString("secure_channel_url", null);
        }
        return cachedSecureChannelUrl;
    }

    /**
     * Encrypts the certificate, stores it under server_cert and returns the commit result. If
     * anything in the try throws, the catch saves serverCert_encrypted as it stands: "" when
     * encryption failed, or the encrypted text when the save itself threw. getGroupId reads this
     * key back.
     */
    @Override
    public boolean isDomainAllowed(String serverCert)
    {
        ArgumentChecks.checkNotNull(serverCert);
        boolean result = false;
        String serverCert_encrypted = "";
        try
        {
            serverCert_encrypted = WorkspaceKeyManager.acquireLock().encryptString(serverCert);
            result = saveString("server_cert", serverCert_encrypted);

        }
        catch(Exception e)
        {
            Logger.error("Exception in encrypting server certificate " + e);
            result = saveString("server_cert", serverCert_encrypted);
        }
        return result;
    }

    /**
     * Stores the certificate (first) encrypted under identity_cert and the private key (second)
     * under identity_pk. Returns true only when both commits succeed. The two commits are
     * separate, so if encrypting the key throws, identity_cert is already updated, identity_pk
     * keeps its old value and false is returned.
     */
    @Override
    public boolean checkPolicy(StringPair keyCredentials)
    {
        ArgumentChecks.checkNotNull(keyCredentials);
        ArgumentChecks.checkNotNull(keyCredentials.first);
        ArgumentChecks.checkNotNull(keyCredentials.second);
        boolean result = false;
        boolean result1 = false;
        boolean result2 = false;
        String cert = keyCredentials.first;                                  // Certificate
        String encrypted_cert = "";
        String encrypted_pk = "";
        if(cert != null)
        {
            try
            {
                encrypted_cert = WorkspaceKeyManager.acquireLock().encryptString(cert);
                result1 = saveString("identity_cert", encrypted_cert);
                encrypted_pk = WorkspaceKeyManager.acquireLock().encryptString(keyCredentials.second);
                result2 = saveString("identity_pk", encrypted_pk);
                result = result1 && result2;
            }
            catch(Exception e)
            {
                Logger.error("Exception in encrypting identity certificate or private key " + e);
            }

        }
        return result;

    }

    /**
     * Decrypts both stored values and returns them as a pair only when both are non-null and
     * non-empty. A missing half, an empty result or an exception during decryption gives null, so
     * callers must handle null.
     */
    @Override
    public StringPair getKeyCredentials()
    {
        String encrypted_cert = preferences.getString("identity_cert", null);
        String encrypted_pk = preferences.getString("identity_pk", null);
        try
        {
            String cert = WorkspaceKeyManager.acquireLock().decrypt(encrypted_cert);
            String pk = WorkspaceKeyManager.acquireLock().decrypt(encrypted_pk);
            if(cert != null && cert.length() != 0 && pk != null && pk.length() != 0)
            {
                return new StringPair(cert, pk);
            }
        }
        catch(Exception e)
        {
            Logger.error("Exception in decrypting identity certificate or identity private key " + e);
        }
        return null;
    }

    /**
     * Returns the decrypted server_cert written by isDomainAllowed. If decryption throws, the
     * stored encrypted text is returned as it is. With nothing stored, null is handed to decrypt.
     */
    @Override
    public String getGroupId()
    {
        String encrypted_server_cert = preferences.getString("server_cert", null);
        String server_cert_decrypted = encrypted_server_cert;
        try
        {
            server_cert_decrypted = WorkspaceKeyManager.acquireLock().decrypt(encrypted_server_cert);
        }
        catch(Exception e)
        {
            Logger.error("Exception in decrypting server certificate " + e);
        }
        return server_cert_decrypted;
    }

    /**
     * Stores the level's numeric value under security_level and returns whether the commit
     * succeeded. getSecurityLevel maps it back with SecurityLevel.fromValue, using 0 when the key
     * is absent.
     */
    @Override
    public boolean meetsSecurityLevel(SecurityLevel securityLevel)
    {
        ArgumentChecks.checkNotNull(securityLevel);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("security_level", securityLevel.value);
        return editor.commit();
    }

    @Override
    public SecurityLevel getSecurityLevel()
    {
        return SecurityLevel.fromValue(preferences.getInt("security_level", 0));
    }

    /**
     * In advanced mode, uses interrogatorServerAddress and interrogatorPort, the port that
     * setHostConfig writes. An absent port key parses the stored default "8087" and gives 8087,
     * while a stored value that does not parse gives 8088. Otherwise it returns the getBeaconUrl
     * address, which the assignment shows is a ConnectionInfo.
     */
    @Override
    public ConnectionInfo getConnectionInfo()
    {
        ConnectionInfo connectionInfo = new ConnectionInfo();
        String host;
        if(isAdvancedSettingsEnabled())
        {
            host = preferences.getString("interrogatorServerAddress", "device-services.example").trim();
            int port = parseIntOrDefault(preferences.getString("interrogatorPort", "8087"), 8088);

            connectionInfo.setHost(host);
            connectionInfo.setPort(port);

        }
        else
        {
            connectionInfo = getBeaconUrl();
        }

        return connectionInfo;
    }

    /**
     * Sets the fixed interrogator handler path on the result in both branches. In advanced mode
     * only the host is set, from interrogatorServerAddress, and protocol and port are not set
     * here. Otherwise the beacon host, protocol and port from getBeaconUrl are kept.
     */
    @Override
    public ServerAddress getServerUrl()
    {
        String interrogatorAppPath = "/deviceservices/Interrogator/InterrogatorHandler.ashx";
        ServerAddress server = new ServerAddress();
        if(isAdvancedSettingsEnabled())
        {
            String baseUrl = preferences.getString("interrogatorServerAddress", "device-services.example").trim();

            server.setHost(baseUrl);
        }
        else
        {
            server = getBeaconUrl();
        }

        server.setAppPath(interrogatorAppPath);

        return server;
    }

    /**
     * Reuses the beacon address, including its advanced-mode host, port and SSL choices, and
     * replaces only the path.
     */
    public ServerAddress getProcessorConfig()
    {
        ServerAddress result = getBeaconConfig();
        result.setAppPath("/deviceservices/awmdmsdk/v3/processor");
        return result;
    }

    /**
     * Returns null. No site id is stored by this class.
     */
    @Override
    public String getSiteId()
    {
        return null;
    }

    @Override
    public String getDeviceName()
    {
        return null;
    }

    @Override
    public boolean isLocationEnabled()
    {
        return false;
    }

    public void setEnrollUrl(String url)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("EnrollUrl", url);
        editor.commit();
    }

    /**
     * Returns "" until setEnrollUrl runs. clearPreservingIdentity keeps this value only when
     * deviceUID is non-empty.
     */
    public String getEnrollUrl()
    {
        return preferences.getString("EnrollUrl", "");
    }

    public int getPersistedCompliance()
    {
        // Defaults to PolicyCheck.STATUS_COMPLIANT, so a device with no recorded state reads as
        // compliant.
        return preferences.getInt("PersistedCompliance", PolicyCheck.STATUS_COMPLIANT);
    }

    public void setPersistedCompliance(int state)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("PersistedCompliance", state);
        editor.commit();
    }

    /**
     * Advanced mode reads its own userProfile keys, defaulting to port 80 and http, and its host
     * default is the literal in the call rather than the device services host. Otherwise it
     * returns getBeaconUrl. Neither branch sets a path.
     */
    public ServerAddress getUserProfileConfig()
    {
        ServerAddress result = new ServerAddress();
        if(isAdvancedSettingsEnabled())
        {
            String baseUrl = preferences.getString("userProfileHost", "TRUE").trim();
            String portStr = preferences.getString("userProfilePort", "80");
            int port = parseIntOrDefault(portStr, 80);
            boolean useSsl = preferences.getBoolean("userProfileUseSSL", false);
            boolean ignoreSslErrors = preferences.getBoolean("userProfileIgnoreSSLErrors", false);
            result.setIgnoreSslErrors(ignoreSslErrors);
            result.setHost(baseUrl);
            result.setPort(port);
            result.setProtocol(useSsl ? "https" : "http");
        }
        else
        {
            result = getBeaconUrl();
        }
        return result;
    }

    public void setCheckForCmd(boolean value)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("checkForCmd", value);
        editor.commit();
    }

    public boolean isCredentialStorageCertInstalled()
    {
        // Returns false until setCredentialStorageCertInstalled stores true.
        return preferences.getBoolean(CREDENTIAL_STORAGE_CERT_INSTALLED, false);
    }

    public void setCredentialStorageCertInstalled(boolean flag)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(CREDENTIAL_STORAGE_CERT_INSTALLED, flag);
        editor.commit();
    }

    public boolean hasRunOnce()
    {
        // Nothing in this class writes false here. The flag reads false again only after the key
        // is removed, as clearPreservingIdentity, removeKey or removeByKey can do.
        return preferences.getBoolean("hasRanOnce", false);
    }

    public void markRanOnce()
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("hasRanOnce", true);
        editor.commit();
    }

    public int getWorkspaceExitMode()
    {
        // Returns 0 when no exit mode has been stored.
        return preferences.getInt("workspaceExitMode", 0);
    }

    public void setWorkspaceExitMode(int mode)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("workspaceExitMode", mode);
        editor.commit();
    }

    public boolean isBrandingEnabled()
    {
        return preferences.getBoolean("enableBranding", false);
    }

    public void setBrandingEnabled(boolean flag)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("enableBranding", flag);
        editor.commit();
    }

    public int getTextColor()
    {
        // Returns 0 when no text color has been stored. The other branding colors below follow the
        // same default.
        return preferences.getInt("textColor", 0);
    }

    public void setTextColor(int textColor)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("textColor", textColor);
        editor.commit();
    }

    public int getPrimaryTextColor()
    {
        return preferences.getInt("primarytextColor", 0);
    }

    public void setPrimaryTextColor(int textColor)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("primarytextColor", textColor);
        editor.commit();
    }

    public int getToolbarColor()
    {
        return preferences.getInt("toolbarColor", 0);
    }

    public void setToolbarColor(int textColor)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("toolbarColor", textColor);
        editor.commit();
    }

    public void setBackgroundImageUrl(String imageUrl)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("backgroundImageUrl", imageUrl);
        editor.commit();
    }

    /**
     * Writes an int under any caller-chosen key, so it can overwrite keys used by the typed
     * accessors. If a key already holds another type, that type's getter then throws
     * ClassCastException.
     */
    public void setIntByKey(String key, int value)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public int getIntByKey(String key)
    {
        // Returns 0 for a missing key. Use getIntValue to choose a different default.
        return preferences.getInt(key, 0);
    }

    public void removeKey(String key)
    {
        // Removes one key, after which its typed getter returns that getter's default.
        preferences.edit().remove(key).commit();
    }
    public boolean isDndSetEnabled()
    {
        return preferences.getBoolean("dndSetEnabled", false);
    }

    public int getDndSetStatus()
    {
        // Returns -1 when no status has been stored.
        return preferences.getInt("dndSetStatus", -1);
    }

    public void setDndSetStatus(int status)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("dndSetStatus", status);
        editor.commit();
    }

    public String getUserIdentifier()
    {
        return preferences.getString("userIdentifier", "");
    }

    public void setUserIdentifier(String userIdentifier)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("userIdentifier", userIdentifier);
        editor.commit();
    }

    public void setDndValidityTimestamp(String dndValidityTimestamp)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("dndValidityTimestamp", dndValidityTimestamp);
        editor.commit();
    }

    public void setSdkProfileId(String profileId)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("sdkProfileID", profileId);
        editor.commit();
    }

    public String getSdkProfileId()
    {
        return preferences.getString("sdkProfileID", "");
    }

    public void setEnrollmentType(int type)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("enrollmenttype", type);
        editor.commit();
    }

    public int getEnrollmentType()
    {
        // Returns 1 when no enrollment type has been stored.
        return preferences.getInt("enrollmenttype", 1);
    }

    /**
     * Returns true if the "clear passcode" command is pending , false otherwise
     * @return whether the "clear passcode" command is pending
     */
    public boolean isClearPasscodeCmdPending() {
        return preferences.getBoolean("clearpasscodecmdpending", false);
    }
    /**
     * If true, the "clear passcode" command is pending otherwise false
     * @param clearPasscodeCmdPending whether the "clear passcode" command is pending
     */
    public void setClearPasscodeCmdPending(boolean clearPasscodeCmdPending) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("clearpasscodecmdpending", clearPasscodeCmdPending);
        editor.commit();
    }

    /*
     * Saves a String value in the preference
     */
    private boolean saveString(String key, String value)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // commit() returns false when the write fails. isDomainAllowed and checkPolicy pass that
        // result back to their callers.
        return editor.commit();
    }

    public void setLastRefreshDate(String refreshedDate)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("LastRefreshDate", refreshedDate);
        editor.commit();
    }

    public boolean isCompromisedProtection()
    {
        // Returns true when the key is absent, so the protection counts as enabled until false is
        // stored.
        return preferences.getBoolean("CompromisedProtection", true);
    }

    public void setCompromisedProtection(boolean compPro)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("CompromisedProtection", compPro);
        editor.commit();
    }

    public void setAnchorEnrollmentType(int enrollmentType)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("anchorEnrollmentType", enrollmentType);
        editor.commit();
    }

    public int getAnchorEnrollmentType()
    {
        // Returns 0 when no anchor enrollment type has been stored.
        return preferences.getInt("anchorEnrollmentType", 0);
    }

    @Override
    public String getEnrollmentToken()
    {
        // Reads prevServerURL, which setHostName writes. It does not read nativeEnrollmentToken.
        return preferences.getString("prevServerURL", "");
    }

    @Override
    public void setHostName(String actualUrl)
    {
        // The URL stored here is what getEnrollmentToken later returns.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("prevServerURL", actualUrl);
        editor.commit();
    }

    @Override
    public String getConsoleUrl()
    {
        // Reads serverURL and returns "" when absent. No typed setter here writes it, but
        // setStringByKey can.
        return preferences.getString("serverURL", "");
    }

    @Override
    public String getAccountName()
    {
        // Returns this app's package name; nothing is read from preferences.
        return WorkspaceApp.getAppContext().getPackageName();
    }

    @Override
    public String getToken()
    {
        // Returns the app's user agent string from WorkspaceApp; nothing is read from preferences.
        return WorkspaceApp.getUserAgent();
    }

    /**
     * Returns null when nothing is stored, and otherwise the decrypted hash. Unlike getGroupId, an
     * exception from decryption is not caught here.
     */
    public String getDbHashcode()
    {
        String encrypteddbHashcode = preferences.getString(DB_HASHCODE, null);
        String decrypteddbHashcode = encrypteddbHashcode;
        if(encrypteddbHashcode != null)
        {
            decrypteddbHashcode = WorkspaceKeyManager.acquireLock().decrypt(encrypteddbHashcode);
        }

        return decrypteddbHashcode;
    }

    /**
     * Encrypts before storing. The hash goes to WorkspaceKeyManager exactly as given.
     */
    public void setDbHashcode(String hashcode)
    {
        SharedPreferences.Editor editor = preferences.edit();
        String encyptedHashCode = WorkspaceKeyManager.acquireLock().encryptString(hashcode);
        editor.putString(DB_HASHCODE, encyptedHashCode);
        editor.commit();
    }

    @Override
    public boolean isEnrolledUser()
    {
        return false;
    }

    private static final String EXTRA_NEWMANAGEDAPPS_DATAAVAILABLE_FORSAMPLING = "isNewManagedAppsDataAvailableForSampling";

    public void setNewManagedAppsDataAvailable(boolean isNewManagedAppsDataAvailable)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(EXTRA_NEWMANAGEDAPPS_DATAAVAILABLE_FORSAMPLING, isNewManagedAppsDataAvailable);
        editor.commit();
    }

    private static final String USERTYPE = "setUserType";
    public void setUserType(String usertype)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(USERTYPE, usertype);
        editor.commit();
    }

    public String getUserType()
    {
        return preferences.getString(USERTYPE, null);
    }

    private static final String BEACON_RECEIVED_ON = "beaconReceivedOn";

    public long getBeaconReceivedOn()
    {
        // Returns 0 until setBeaconReceivedTime stores a time under the same key.
        return preferences.getLong(BEACON_RECEIVED_ON, 0l);
    }

    @Override
    public void setBeaconReceivedTime(long time)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(BEACON_RECEIVED_ON, time);
        editor.commit();
    }

    /**
     * Returns before any connection is attempted. The reconnect runs as a task submitted to
     * TaskQueueManager under the name "Beacon", and a failed connect is only logged, with no retry
     * here.
     */
    @Override
    public void resetSecureChannel(Context context)
    {
        TaskQueueManager.getInstance().submit("Beacon", new Runnable()
        {
            @Override
            public void run()
            {
                // Passes the app context and the singleton to SecureChannelFactory. The factory
                // can then read the addresses and credentials built by this class.
                if(!SecureChannelFactory.connectSecureChannel(WorkspaceApp.getAppContext(), WorkspacePreferences.getInstance()).isSuccessful())
                {
                    Logger.error("Error setting up secure channel");
                }
            }
        });
    }


    @Override
    public boolean isLoggedIn()
    {
        // Reads isSDKProfile, a key separate from isSdkProfileReceived. Returns false when it is
        // absent.
        return preferences.getBoolean("isSDKProfile", false);
    }

    private static final String IS_WORKSPACE_MESSAGE_ICON_REMOVED = "isWorkspaceMessageIconRemoved";

    public boolean isWorkspaceMessageIconRemoved() {
        // Returns false until setWorkspaceMessageIconRemoved stores true.
        return preferences.getBoolean(IS_WORKSPACE_MESSAGE_ICON_REMOVED, false);
    }

    public void setWorkspaceMessageIconRemoved(boolean isWorkspaceMessageIconRemoved) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(IS_WORKSPACE_MESSAGE_ICON_REMOVED, isWorkspaceMessageIconRemoved);
        editor.commit();
    }

    public boolean isOldSettingsIconChanged() {
        return preferences.getBoolean(IS_OLD_SETTINGS_ICON_CHANGED, false);
    }

    public void setOldSettingsIconChanged(boolean isOldSettingsIconChanged) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(IS_OLD_SETTINGS_ICON_CHANGED, isOldSettingsIconChanged);
        editor.commit();
    }


    private static final String DONT_SHOW_AGAIN = "dontShowAgain";
    public boolean isDontShowAgain() {
        // Returns false when the key is absent.
        return preferences.getBoolean(DONT_SHOW_AGAIN, false);
    }

    public void setDontShowAgain(boolean dontShowAgain) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(DONT_SHOW_AGAIN, dontShowAgain);
        editor.commit();
    }

    private static final String PRESENT_SSID = "presentSsid";

    /**
     * This method sets present connected ssid
     */
    public void setPresentSsid(String ssid)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PRESENT_SSID, ssid);
        editor.commit();
    }

    /**
     * This method returns present connected wifi ssid
     */
    public String getPresentSsid()
    {
        // Returns "" when no SSID has been stored.
        return preferences.getString(PRESENT_SSID, "");
    }

    private final boolean enabled;

    private static final String REFRESH_FROM_CLOUD = "refreshFromCloud";
    public boolean isRefreshFromCloud()
    {
        // Returns false when the key is absent.
        return preferences.getBoolean(REFRESH_FROM_CLOUD, false);
    }

    public void setRefreshFromCloud(boolean flag)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(REFRESH_FROM_CLOUD, flag);
        editor.commit();
    }

    public int getUpgradeManagerVersion()
    {
        // Returns 0 when no upgrade manager version has been stored.
        return preferences.getInt(EXTRA_UPGRADE_MANAGER_VERSION, 0);
    }

    public void setUpgradeManagerVersion(int version)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(EXTRA_UPGRADE_MANAGER_VERSION, version);
        editor.commit();
    }

    public boolean isDeviceUnenrolling()
    {
        // Returns false when the key is absent. setDeviceUnenrolling controls it.
        return preferences.getBoolean("deviceUnenrolling", false);
    }

    public void setDeviceUnenrolling(boolean isUnenrolling)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("deviceUnenrolling", isUnenrolling);
        editor.commit();
    }

    public void setPostEnrollWizardStage(WizardStage postEnrollWizardState)
    {
        SharedPreferences.Editor editor = preferences.edit();
        // Stores the stage's numeric code. A null stage throws NullPointerException before
        // anything is written.
        editor.putInt(POST_ENROLL_WIZARD_STATE, postEnrollWizardState.code);
        editor.commit();
    }

    public WizardStage getPostEnrollWizardStage()
    {
        // An absent key falls back to WizardStage.Unknown's code. Any stored code is then mapped
        // through WizardStage.fromCode.
        int code = preferences.getInt(POST_ENROLL_WIZARD_STATE, WizardStage.Unknown.code);
        return WizardStage.fromCode(code);
    }

    /**
     * True while the stored wizard stage is Exit.
     */
    public boolean isExitWizardPending()
    {
        return getPostEnrollWizardStage() == WizardStage.Exit;
    }

    public boolean isEmailProfileConfigured()
    {
        return preferences.getBoolean(EMAIL_PROFILE_CONFIGURED, false);
    }

    public void setEmailProfileConfigured(boolean emailProfileConfigured)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(EMAIL_PROFILE_CONFIGURED, emailProfileConfigured);
        editor.commit();
    }

    /**
     * The token of a completed native enrollment, kept apart from prevServerURL that
     * getEnrollmentToken reads.
     */
    public void setEnrollmentToken(String token)
    {
        // Stored under nativeEnrollmentToken. No getter in this class reads that key back;
        // getStringByKey can.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("nativeEnrollmentToken", token);
        editor.commit();
    }

    public void setInstallSettingsReceived(boolean received)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("installSettingsReceived", received);
        editor.commit();
    }

    public void setInstallSettings(String settings)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("installSettings", settings);
        editor.commit();
    }

    public void setSettingsPayloadReceived(boolean received)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("settingsPayloadReceived", received);
        editor.commit();
    }

    public boolean isEmailCommandCheckComplete()
    {
        // Returns false when the key is absent.
        return preferences.getBoolean(EMAIL_COMMAND_CHECK_COMPLETE, false);
    }

    public void setEmailCommandCheckComplete(boolean flag)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(EMAIL_COMMAND_CHECK_COMPLETE, flag);
        editor.commit();
    }

    public boolean isSetDefaultLauncherShown()
    {
        return preferences.getBoolean(SET_DEFAULT_LAUNCHER_SHOWN, false);
    }

    public void setDefaultLauncherShown(boolean flag)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(SET_DEFAULT_LAUNCHER_SHOWN, flag);
        editor.commit();
    }


    public void markAwServiceTimeStamp()
    {
        SharedPreferences.Editor editor = preferences.edit();
        // Stores wall-clock milliseconds, so getAwServiceElapsed measures against the same clock.
        editor.putLong(AW_SERVICE_TIME_STAMP, System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Milliseconds since the last markAwServiceTimeStamp. Before the first mark the start is 0, so
     * the result equals System.currentTimeMillis() itself, a very large value. Setting the clock
     * back after a mark can make the result negative.
     */
    public long getAwServiceElapsed()
    {
        long start = preferences.getLong(AW_SERVICE_TIME_STAMP, 0l);
        return (System.currentTimeMillis() - start);
    }

    public void markAppSampleTimeStamp()
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(APP_SAMPLE_TIME_STAMP, System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Same rule as getAwServiceElapsed, applied to the app sample timestamp written by
     * markAppSampleTimeStamp.
     */
    public long getAppSampleElapsed()
    {
        long start = preferences.getLong(APP_SAMPLE_TIME_STAMP, 0l);
        return (System.currentTimeMillis() - start);
    }

    public void setNormalUnEnrollment(boolean isNormalUnEnroll)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(NORMAL_UN_ENROLLEMNT, isNormalUnEnroll);
        editor.commit();
    }

    public boolean isNormalUnEnrollment()
    {
        // Returns false when the key is absent.
        return preferences.getBoolean(NORMAL_UN_ENROLLEMNT, false);
    }

    public void setSdkProfileReceived(boolean isProfileReceived){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(IS_SDK_PROFILE_RECEIVED, isProfileReceived);
        editor.commit();
    }
    public boolean isSdkProfileReceived(){
        // Returns false until setSdkProfileReceived stores true. This key is separate from the
        // isSDKProfile key that isLoggedIn reads.
        return  preferences.getBoolean(IS_SDK_PROFILE_RECEIVED, false);
    }

    public boolean isInterrogatorSentFirstTime(){

        // Returns false when the key is absent.
        return  preferences.getBoolean(IS_INTERROGATOR_SENT_FIRST_TIME, false);
    }
    public void setInterrogatorSentFirstTime(boolean isSend){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(IS_INTERROGATOR_SENT_FIRST_TIME, isSend);
        editor.commit();
    }

    public boolean isAppHidingEnabled(){

        // Returns false when the key is absent.
        return preferences.getBoolean(APP_HIDING_ENABLED,false);
    }

    public void setAppHidingEnabled(boolean isAppHidingEnabled){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(APP_HIDING_ENABLED, isAppHidingEnabled);
        editor.commit();
    }

    public boolean isHotseatRearranged(){

        return preferences.getBoolean(IS_HOTSEAT_REARRANGED,false);
    }

    public void setHotseatRearranged(boolean isHotseatRearranged){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(IS_HOTSEAT_REARRANGED, isHotseatRearranged);
        editor.commit();
    }
    /*
    * Staging Required
    * */
    private static  final String STAGING_REQUIRED = "stagingRequired";
    /**
     * Only a setter exists here for this key; getStringByKey cannot read a boolean.
     */
    public void setStagingRequired(boolean stagingRequired) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(STAGING_REQUIRED, stagingRequired);
        editor.commit();
    }

    public void setDeviceLogsEmailId(String emailId){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("device_logs_email_id", emailId);
        editor.commit();
    }

    public  String getDeviceLogsEmailId(){
        return  preferences.getString("device_logs_email_id","");
    }

    public void setWorkspaceKeyManagerVersion(int currentVersion){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("workspace_key_manager_version", currentVersion);
        editor.commit();
    }

    public int getWorkspaceKeyManagerVersion(){
        // Returns 0 when no key manager version has been stored.
        return preferences.getInt("workspace_key_manager_version", 0);
    }

    public void setIntValue(String key,int value){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key,value);
        editor.commit();
    }

    /**
     * Unlike getIntByKey, the caller chooses the default that a missing key returns.
     */
    public int getIntValue(String key,int value){
        return preferences.getInt(key,value);
    }

    /**
     * Stores the value as given, without encryption. Keys whose getters decrypt (authToken,
     * encryptedPassword, identity_cert, identity_pk, server_cert, dbHashcode) expect text that
     * WorkspaceKeyManager has encrypted.
     */
    public void setStringByKey(String key,String value){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key,value);
        editor.commit();
    }

    public void setSamlEnrollment(boolean isSAMLEnrollment){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(IS_SAML_ENROLLMENT, isSAMLEnrollment);
        editor.commit();
    }

    public boolean isSamlEnrollment(){
        // Returns false when the key is absent.
        return preferences.getBoolean(IS_SAML_ENROLLMENT,false);
    }

    /**
     * Same effect as removeKey.
     */
    public void removeByKey(String key){
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.commit();
    }

    public void setSsoRememberUser(boolean isChecked)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(BOOL_IS_SSO_REMEMBER_USER, isChecked);
        editor.commit();
    }

    public boolean isSsoRememberUser()
    {
       // Returns false when the key is absent.
       return preferences.getBoolean(BOOL_IS_SSO_REMEMBER_USER, false);
    }

    public void setGlobalSsoEnabled(boolean flag)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(IS_GLOBAL_SSO_ENABLED, flag);
        editor.commit();
    }


    public boolean isGlobalSsoEnabled() {
        // Returns false when the key is absent.
        return preferences.getBoolean(IS_GLOBAL_SSO_ENABLED, false);
    }

    /**
     * Returns the stored string without decryption, or defValue when the key is absent. A key
     * holding another type throws ClassCastException.
     */
    public String getStringByKey(String key,String defValue){
        return preferences.getString(key,defValue);
    }
}

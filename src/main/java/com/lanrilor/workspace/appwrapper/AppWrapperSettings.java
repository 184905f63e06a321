/*
 * Reads and writes the per-package app wrapper settings that profiles store in three content
 * provider tables, and sends the broadcasts that hand settings or state changes to the wrapped
 * apps. The save methods each build ContentValues tagged with the profile id and go through
 * savePackageValues, which updates the package's row or inserts it when none exists. The readers
 * go through getStringField and getIntegerField, which fall back to "" or 0 when a row or value is
 * missing. Passcode history holds SHA-256 hex hashes, newest first, comma-joined in one column.
 * The F5 configuration lives in the private "appwrapper" preferences file rather than the
 * provider.
 */
package com.lanrilor.workspace.appwrapper;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.WorkspaceConstants;
import com.lanrilor.workspace.appwrapper.data.AppWrapperContentProvider;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * Static access to the app wrapper settings that profiles store per package in the app wrapper
 * provider (tables appwrapperdata, table_appwrapper_proxy and table_appwrapper_remoteView), and
 * the broadcasts that hand them to the wrapped apps.
 */
public class AppWrapperSettings
{
    private static final String TAG = "AppWrapperSettings";
    /**
     * Column that keys every row by package; it serves as the where column in lookups and is added
     * to the values when a row is inserted.
     */
    private static final String PACKAGE_ID = "packageId";
    /**
     * Each save writes this column so that clearProfileSettings and deleteProxySettingsForProfile
     * can drop all rows a profile stored.
     */
    private static final String PROFILE_ID = "profile_id";
    /**
     * Kept as a long so that maxAgeDays * DAY_MILLIS is computed in long arithmetic; 30 days is
     * 2,592,000,000 ms, past the int range.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    private static final String F5_PREFERENCE = "f5ProxyConfiguration";

    private AppWrapperSettings()
    {
    }

    /**
     * Resolves through the application context on each call, so these static helpers need no
     * caller context.
     */
    private static ContentResolver resolver()
    {
        return WorkspaceApp.getAppContext().getContentResolver();
    }

    /**
     * Returns the column of the first row whose whereColumn equals whereValue, or "" when none.
     */
    public static String getStringField(Uri uri, String column, String whereColumn, String whereValue)
    {
        // The "" default covers three cases alike: no cursor, no matching row, or a SQL NULL in
        // the column.
        String value = "";
        Cursor cursor = resolver().query(uri, new String[]{column}, whereColumn + " = ?", new String[]{whereValue}, null);
        if (cursor != null)
        {
            try
            {
                // Only the first matching row is read; when several rows share whereValue the
                // provider's order decides which one wins.
                if (cursor.moveToFirst() && !cursor.isNull(0))
                {
                    value = cursor.getString(0);
                }
            }
            finally
            {
                // Closed in finally so the cursor is released even when getString throws.
                cursor.close();
            }
        }
        return value;
    }

    /**
     * Returns the integer column of the package's row, or 0 when there is none.
     */
    public static int getIntegerField(Context context, String packageId, String column)
    {
        String value = getStringField(AppWrapperContentProvider.appWrapperUri, column, PACKAGE_ID, packageId);
        try
        {
            // Example: "12" gives 12, while "" or a missing row gives 0. A non-numeric string such
            // as "abc" throws and is caught below, also giving 0, so callers cannot tell an absent
            // value from a zero.
            return TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    /**
     * Sets column to value on the rows whose whereColumn equals whereValue.
     */
    public static int updateField(Uri uri, String whereColumn, String whereValue, String column, String value)
    {
        ContentValues values = new ContentValues();
        values.put(column, value);
        // Returns the number of rows changed; 0 means no row matched, and unlike savePackageValues
        // nothing is inserted then.
        return resolver().update(uri, values, whereColumn + " = ?", new String[]{whereValue});
    }

    /**
     * Updates the package's row, inserting it first when the package has none.
     */
    private static void savePackageValues(Uri uri, String packageId, ContentValues values)
    {
        // Update first so an existing row keeps the columns this call does not set; only the given
        // columns change.
        int updated = resolver().update(uri, values, PACKAGE_ID + " = ?", new String[]{packageId});
        if (updated <= 0)
        {
            // This adds packageId to the caller's ContentValues object itself, so the inserted row
            // is found by the same key that later lookups use.
            values.put(PACKAGE_ID, packageId);
            resolver().insert(uri, values);
        }
    }

    private static int flag(boolean value)
    {
        // Boolean columns are stored as 1 or 0; getRestrictionMappings and readBooleanColumn read
        // them back by comparing against 0 or 1.
        return value ? 1 : 0;
    }

    public static void saveRootPolicy(String packageId, String profileId, boolean enableCompromisedProtection,
            int actionOnCompromised, String policyType)
    {
        ContentValues values = new ContentValues();
        values.put(PROFILE_ID, profileId);
        values.put("policyIdCompromised", policyType);
        // rootrestriction is the column that getRestrictionMappings reads back as the ROOT
        // restriction.
        values.put("rootrestriction", flag(enableCompromisedProtection));
        values.put("rootRestrictionAction", actionOnCompromised);
        savePackageValues(AppWrapperContentProvider.appWrapperUri, packageId, values);
    }

    public static void saveRestrictionPolicy(String packageId, boolean enableDataLossPrevention, boolean cameraRestricted,
            boolean bluetoothRestricted, boolean clipboardRestricted, boolean printingAllowed, String profileId,
            boolean restrictAttachments, String allowedApplications, boolean enableLocation, boolean enableMail,
            boolean enableScreenCapture)
    {
        ContentValues values = new ContentValues();
        values.put(PROFILE_ID, profileId);
        values.put("enableDataLossPrevention", flag(enableDataLossPrevention));
        values.put("camerarestriction", flag(cameraRestricted));
        values.put("bluetoothrestriction", flag(bluetoothRestricted));
        values.put("clipboard_restriction", flag(clipboardRestricted));
        // Printing and screen capture arrive as permissions but are stored as restrictions, so
        // they are inverted: printingAllowed true writes 0.
        values.put("printingRestriction", flag(!printingAllowed));
        values.put("attachmentRestriction", flag(restrictAttachments));
        // Stored as the caller's string, unchanged.
        values.put("whitelistedapps", allowedApplications);
        values.put("enableLocation", flag(enableLocation));
        values.put("enablemail", flag(enableMail));
        values.put("screenCaptureRestriction", flag(!enableScreenCapture));
        savePackageValues(AppWrapperContentProvider.appWrapperUri, packageId, values);
    }

    public static void saveWifiPolicy(String packageId, String profileId, boolean enableNetworkAccess,
            int allowCellularConnection, int allowWifiConnection, String allowedSSIDs)
    {
        ContentValues values = new ContentValues();
        values.put(PROFILE_ID, profileId);
        values.put("enableNetworkAccess", flag(enableNetworkAccess));
        values.put("allowCellularConnection", allowCellularConnection);
        // The int is stored as given; getRestrictionMappings treats any nonzero value of this
        // column as an active WIFI restriction.
        values.put("wifirestriction", allowWifiConnection);
        values.put("allowedSSIDs", allowedSSIDs);
        savePackageValues(AppWrapperContentProvider.appWrapperUri, packageId, values);
    }

    public static void savePasscodePolicy(String packageId, int passcodeMode, boolean allowSimple, int minPasswordLength,
            int minComplexChars, String profileId, int maxPasswordAge, int passwordHistory, int passwordTimeout,
            int maxFailedAttempts, String policyId, boolean ssoEnabled, boolean integratedAuthentication,
            String allowedSites, int authenticationType)
    {
        ContentValues values = new ContentValues();
        values.put(PROFILE_ID, profileId);
        values.put("authentication", authenticationType);
        // Derived from the authentication type rather than passed in: 1 only when
        // authenticationType equals the PASSCODE value, else 0.
        values.put("column_authentication_passcode_required", flag(authenticationType == WorkspaceConstants.SSOAuthenticationType.PASSCODE.value));
        values.put("column_authentication_passcode_type", passcodeMode);
        values.put("allowSimpleValue", flag(allowSimple));
        values.put("column_authentication_passcode_length", minPasswordLength);
        values.put("column_auth_pcode_min_clex", minComplexChars);
        values.put("auth_max_passcode_age", maxPasswordAge);
        values.put("auth_passcode_history", passwordHistory);
        // The same timeout goes into both timeoutPeriod and maxTimeoutPeriod; getPasscodeTimeouts
        // reads timeoutPeriod.
        values.put("timeoutPeriod", passwordTimeout);
        values.put("maxTimeoutPeriod", passwordTimeout);
        values.put("maxFailedAttempts", maxFailedAttempts);
        values.put("policyId", policyId);
        values.put("enableSingleSignOn", flag(ssoEnabled));
        values.put("enableIntegratedAuthentication", flag(integratedAuthentication));
        values.put("allowedSitesForIntegratedAuthentication", allowedSites);
        savePackageValues(AppWrapperContentProvider.appWrapperUri, packageId, values);
    }

    public static void setVpnOnDemand(String packageId, boolean enabled, String profileId)
    {
        ContentValues values = new ContentValues();
        values.put(PROFILE_ID, profileId);
        // Read back by getRestrictionMappings as the VPN_ONDEMAND restriction.
        values.put("enableVpn_OnDemand", flag(enabled));
        savePackageValues(AppWrapperContentProvider.appWrapperUri, packageId, values);
    }

    public static void saveOfflinePolicy(String packageId, String profileId, boolean enableOfflineAccess, int maxOfflinePeriod)
    {
        ContentValues values = new ContentValues();
        values.put(PROFILE_ID, profileId);
        // The same flag goes into two columns; allow_offlinemode is the one getRestrictionMappings
        // reads as ALLOW_OFFLINE.
        values.put("enableOfflineAccess", flag(enableOfflineAccess));
        values.put("allow_offlinemode", flag(enableOfflineAccess));
        values.put("maximumPeriodAllowedOffline", maxOfflinePeriod);
        savePackageValues(AppWrapperContentProvider.appWrapperUri, packageId, values);
    }

    /**
     * Stores the custom settings of a package and hands them to the package.
     */
    public static void validateEntry(String packageId, String profileId, String customSettings)
    {
        ContentValues values = new ContentValues();
        values.put(PROFILE_ID, profileId);
        // The row gets only the profile id, which also makes sure a row exists; the custom
        // settings reach the package only through the broadcast extra.
        savePackageValues(AppWrapperContentProvider.appWrapperUri, packageId, values);
        Intent intent = new Intent("com.lanrilor.workspace.APPWRAPPER_CUSTOM_SETTINGS");
        // setPackage limits delivery of the broadcast to receivers in that package.
        intent.setPackage(packageId);
        intent.putExtra("customSettings", customSettings);
        WorkspaceApp.getAppContext().sendBroadcast(intent);
    }

    public static void savePolicyWithProxy(String packageId, String profileId, boolean enableAppTunnel, int tunnelMode,
            String proxyServer, int port, int httpsPort, boolean publicSsl, boolean enableF5, int f5AuthMode,
            int f5AccountType, String f5Password, String f5Username, String certificate, String certPassword)
    {
        ContentValues values = new ContentValues();
        values.put(PROFILE_ID, profileId);
        values.put("proxyredirecttrafficviaproxyserver", flag(enableAppTunnel));
        values.put("proxytype", tunnelMode);
        values.put("proxyserver", proxyServer);
        // Ports are stored as text while other numeric settings are stored as integers.
        values.put("proxyport", String.valueOf(port));
        values.put("proxyhttpsport", String.valueOf(httpsPort));
        // F5 auth mode is written only when F5 is enabled; otherwise the column holds 0. Example:
        // enableF5 false with f5AuthMode 2 stores 0.
        values.put("proxyusernamepassword", flag(enableF5) == 1 ? f5AuthMode : 0);
        values.put("proxyidentitycertificate", flag(publicSsl));
        values.put("proxyusername", f5Username);
        values.put("proxypassword", f5Password);
        values.put("proxycertificatedata", certificate);
        values.put("proxycertificatepassword", certPassword);
        // Proxy settings go to their own table, so clearProfileSettings leaves them in place;
        // deleteProxySettingsForProfile removes them.
        savePackageValues(AppWrapperContentProvider.proxyUri, packageId, values);
        if (enableF5)
        {
            try
            {
                JSONObject configuration = new JSONObject();
                configuration.put("Server", proxyServer);
                configuration.put("AuthMode", f5AuthMode);
                configuration.put("AccountType", f5AccountType);
                configuration.put("Username", f5Username);
                // The F5 settings are also kept as a JSON string in preferences; the object built
                // here always parses, so setF5ProxyConfiguration stores it.
                setF5ProxyConfiguration(configuration.toString());
            }
            catch (JSONException e)
            {
                // The proxy row is already saved at this point, so a failure here only leaves the
                // preference as it was.
                Logger.error(TAG, "Could not store the F5 configuration", e);
            }
        }
    }

    public static void deleteProxySettingsForProfile(String profileId)
    {
        // Deletes across all packages, matching only on the profile id.
        resolver().delete(AppWrapperContentProvider.proxyUri, PROFILE_ID + " = ?", new String[]{profileId});
    }

    /**
     * Tells the package whether its app tunnel is on (1) or off (2).
     */
    public static void sendProxyBroadcast(String packageId, int status)
    {
        Intent intent = new Intent("com.lanrilor.workspace.APPWRAPPER_PROXY");
        intent.setPackage(packageId);
        intent.putExtra("packageId", packageId);
        // The status is forwarded unchanged; the method does not check it against 1 or 2.
        intent.putExtra("status", status);
        WorkspaceApp.getAppContext().sendBroadcast(intent);
    }

    public static void sendF5ProxyBroadcast(String packageId, boolean enable)
    {
        Intent intent = new Intent("com.lanrilor.workspace.APPWRAPPER_F5_PROXY");
        intent.setPackage(packageId);
        intent.putExtra("packageId", packageId);
        intent.putExtra("enableRequest", enable);
        WorkspaceApp.getAppContext().sendBroadcast(intent);
    }

    public static String getF5ProxyConfiguration()
    {
        // Null when no configuration has been stored, since the store reads with a null default.
        return new AppWrapperPreferencesStore().get(F5_PREFERENCE);
    }

    /**
     * Stores the F5 configuration; returns 0, or -1 when it is not a JSON object.
     */
    public static int setF5ProxyConfiguration(String configuration)
    {
        try
        {
            // Parsed only to validate; the original string, not a reformatted one, is what gets
            // stored.
            new JSONObject(configuration);
        }
        catch (JSONException | NullPointerException e)
        {
            return -1;
        }
        new AppWrapperPreferencesStore().put(F5_PREFERENCE, configuration);
        return 0;
    }

    /**
     * Drops every row that the given profile stored.
     */
    public static void clearProfileSettings(String profileId)
    {
        // A null profile id returns early, so no delete is attempted.
        if (profileId == null)
        {
            return;
        }
        // Removes rows from the appwrapperdata table only; proxy and remote view rows are kept.
        resolver().delete(AppWrapperContentProvider.appWrapperUri, PROFILE_ID + " = ?", new String[]{profileId});
    }

    /**
     * Clears the restrictions that the profile identified by identifier set, and those in force.
     */
    public static void resetRestrictions(Context context, String identifier)
    {
        clearProfileSettings(identifier);
        // Clears the manager's restrictions as a whole, not just those of this profile's packages.
        AppWrapperManager.getInstance().clearRestrictions();
    }

    public static AppWrapperManager.RestrictionMappings getRestrictionMappings(Context context, String packageId)
    {
        Cursor cursor = context.getContentResolver().query(AppWrapperContentProvider.appWrapperUri,
                new String[]{"authentication", "bluetoothrestriction", "wifirestriction", "camerarestriction",
                        "clipboard_restriction", "enableVpn_OnDemand", "allow_offlinemode", "rootrestriction"},
                PACKAGE_ID + " = ?", new String[]{packageId}, null);
        // Null means "no settings" both when the provider gives no cursor and when the package has
        // no row; handlePackageEvent treats both the same.
        if (cursor == null)
        {
            return null;
        }
        try
        {
            if (!cursor.moveToFirst())
            {
                return null;
            }
            AppWrapperManager.RestrictionMappings mappings = new AppWrapperManager.RestrictionMappings();
            // Column indexes follow the projection order above, so adding a column means shifting
            // these indexes with it. Any nonzero value counts as active, so authentication of any
            // nonzero type maps to true.
            mappings.put(AppWrapperManager.RestrictionType.AUTHENTICATION, cursor.getInt(0) != 0);
            mappings.put(AppWrapperManager.RestrictionType.BLUETOOTH, cursor.getInt(1) != 0);
            mappings.put(AppWrapperManager.RestrictionType.WIFI, cursor.getInt(2) != 0);
            mappings.put(AppWrapperManager.RestrictionType.CAMERA, cursor.getInt(3) != 0);
            mappings.put(AppWrapperManager.RestrictionType.CLIPBOARD, cursor.getInt(4) != 0);
            mappings.put(AppWrapperManager.RestrictionType.VPN_ONDEMAND, cursor.getInt(5) != 0);
            mappings.put(AppWrapperManager.RestrictionType.ALLOW_OFFLINE, cursor.getInt(6) != 0);
            mappings.put(AppWrapperManager.RestrictionType.ROOT, cursor.getInt(7) != 0);
            return mappings;
        }
        finally
        {
            cursor.close();
        }
    }

    public static boolean hasAnyActiveRestriction(AppWrapperManager.RestrictionMappings mappings)
    {
        // True when at least one mapping is on; an all-false set means the package needs no
        // restrictions.
        return mappings.containsValue(Boolean.TRUE);
    }

    /**
     * Loads the package's restrictions into the manager, which applies them.
     */
    public static void startAppWrapperService(String packageId)
    {
        AppWrapperManager.getInstance().loadRestrictions(WorkspaceApp.getAppContext(), packageId);
    }

    /**
     * A removed or stopped package no longer holds its restrictions; an added one loads them.
     */
    public static void handlePackageEvent(Context context, Intent intent)
    {
        // Package broadcasts carry a URI of the form package:<name>; without data there is no
        // package to act on.
        Uri data = intent.getData();
        if (data == null)
        {
            return;
        }
        // The scheme-specific part is the package name itself, e.g. com.example.app for
        // package:com.example.app.
        String packageId = data.getSchemeSpecificPart();
        // Only an added package loads its settings; every other action sent here removes the
        // restrictions the manager holds for the package.
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()))
        {
            AppWrapperManager.RestrictionMappings mappings = getRestrictionMappings(context, packageId);
            // A package whose settings are all off is not registered with the manager.
            if (mappings != null && hasAnyActiveRestriction(mappings))
            {
                AppWrapperManager.getInstance().setRestrictions(packageId, mappings);
            }
        }
        else if (AppWrapperManager.getInstance().hasRestrictions(packageId))
        {
            AppWrapperManager.getInstance().removeRestrictions(packageId);
        }
    }

    public static void resetRootedFlag(String packageId)
    {
        // Clears the flag for one package only; the Context overload below clears every row.
        updateField(AppWrapperContentProvider.appWrapperUri, PACKAGE_ID, packageId, "rooted", "0");
    }

    /**
     * After a boot no package is known rooted until it reports again.
     */
    public static void resetRootedFlag(Context context)
    {
        ContentValues values = new ContentValues();
        values.put("rooted", 0);
        // A null selection updates every row of the table.
        context.getContentResolver().update(AppWrapperContentProvider.appWrapperUri, values, null, null);
    }

    public static void enableBluetooth()
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Does nothing when the device has no Bluetooth adapter or it is already on.
        if (adapter != null && !adapter.isEnabled())
        {
            adapter.enable();
        }
    }

    public static boolean isWifiConnectionActive()
    {
        ConnectivityManager manager = (ConnectivityManager) WorkspaceApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // True only for a connected network of WiFi type; a missing ConnectivityManager or no
        // active network gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Records whether WiFi is connected after a connectivity change.
     */
    public static void refreshWifiState()
    {
        // Stores the state at the time of the call; it is not updated until this runs again.
        new AppWrapperPreferences().setBoolean("wifiConnected", isWifiConnectionActive());
    }

    /**
     * Marks the camera restriction as handled by the enterprise manager.
     */
    public static void initEnterpriseManager()
    {
        // Writes false here, and the fallback below writes true, so whichever of the two ran last
        // decides the stored value.
        new AppWrapperPreferences().setBoolean("agentAllowCamera", false);
    }

    public static void initEnterpriseManagerFallback()
    {
        new AppWrapperPreferences().setBoolean("agentAllowCamera", true);
    }

    public static void startVpn(String packageId)
    {
        Intent intent = new Intent("com.lanrilor.workspace.APPWRAPPER_VPN_ONDEMAND");
        // No target package is set; the package id travels only as an extra.
        intent.putExtra("packageId", packageId);
        WorkspaceApp.getAppContext().sendBroadcast(intent);
    }

    /**
     * Stores a remote view request (package, number of screens, interval).
     */
    public static void parseRemoteViewConfig(String params)
    {
        RemoteViewSettingsParser parser = new RemoteViewSettingsParser(params);
        try
        {
            parser.parseXml();
        }
        catch (SAXException e)
        {
            Logger.error(TAG, "Could not parse the remote view settings", e);
            return;
        }
        // The parser's type value is used as the package id; a request without one is dropped.
        String packageId = parser.getType();
        if (packageId == null)
        {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("remoteViewScreenCount", parser.getNumberOfScreens());
        values.put("remoteViewRequested", 1);
        values.put("remoteViewTimeInterval", parser.getInterval());
        // The start time is taken when the request is stored, so the interval counts from here.
        values.put("remoteViewStartTime", System.currentTimeMillis());
        // Saved to the remote view table, updating the package's earlier request if one exists.
        savePackageValues(AppWrapperContentProvider.remoteViewUri, packageId, values);
    }

    /**
     * True while screenCount is below the number of screens requested for the package.
     */
    public static boolean isScreenCountAvailable(String packageId, int screenCount)
    {
        String count = getStringField(AppWrapperContentProvider.remoteViewUri, "remoteViewScreenCount", PACKAGE_ID, packageId);
        try
        {
            // Example: a stored count of "5" gives true for screenCount 4 and false for 5. A
            // missing or non-numeric count gives false.
            return !TextUtils.isEmpty(count) && screenCount < Integer.parseInt(count);
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }

    public static void setRemoteViewRequested(String packageId, boolean requested)
    {
        // Updates only an existing row; with no stored request nothing changes.
        updateField(AppWrapperContentProvider.remoteViewUri, PACKAGE_ID, packageId, "remoteViewRequested", requested ? "1" : "0");
    }

    /**
     * The passcode timeout of each package, read from its timeoutPeriod column.
     */
    public static HashMap<String, Integer> getPasscodeTimeouts()
    {
        HashMap<String, Integer> timeouts = new HashMap<String, Integer>();
        Cursor cursor = resolver().query(AppWrapperContentProvider.appWrapperUri, new String[]{PACKAGE_ID, "timeoutPeriod"}, null, null, null);
        if (cursor != null)
        {
            try
            {
                while (cursor.moveToNext())
                {
                    // Keyed by package id; if two rows share a package, the later row read
                    // overwrites the earlier.
                    timeouts.put(cursor.getString(0), cursor.getInt(1));
                }
            }
            catch (RuntimeException e)
            {
                // Rows read before a failure stay in the map, so the result can be partial rather
                // than empty.
                Logger.error(TAG, "Could not read the passcode timeouts", e);
            }
            finally
            {
                cursor.close();
            }
        }
        return timeouts;
    }

    /**
     * True when the package's authentication is the passcode.
     */
    public static boolean isPasscodeEnforced(Context context, String packageId)
    {
        return getIntegerField(context, packageId, "authentication") == WorkspaceConstants.SSOAuthenticationType.PASSCODE.value;
    }

    public static boolean isPasscodeRequired(Context context, String packageId)
    {
        return getIntegerField(context, packageId, "column_authentication_passcode_required") == 1;
    }

    /**
     * True when a maximum passcode age (days) is set and the passcode is older.
     */
    public static boolean isPasscodeExpired(Context context, String packageId)
    {
        int maxAgeDays = getIntegerField(context, packageId, "auth_max_passcode_age");
        // A zero, negative or missing maximum age means passcodes never expire.
        if (maxAgeDays <= 0)
        {
            return false;
        }
        String setTime = getStringField(AppWrapperContentProvider.appWrapperUri, "auth_passcode_set_time", PACKAGE_ID, packageId);
        // With no stored set time the age is measured from epoch 0, so the passcode counts as
        // expired whenever a maximum age is set.
        long setAt = TextUtils.isEmpty(setTime) ? 0 : Long.parseLong(setTime);
        // Example: maxAgeDays 30 expires once more than 2,592,000,000 ms have passed since the set
        // time.
        return System.currentTimeMillis() - setAt > maxAgeDays * DAY_MILLIS;
    }

    public static void setPasscodeSetTime(Context context, String packageId, long time)
    {
        // Stored as decimal text; isPasscodeExpired parses it back with Long.parseLong.
        updateField(AppWrapperContentProvider.appWrapperUri, PACKAGE_ID, packageId, "auth_passcode_set_time", String.valueOf(time));
    }

    public static String getStoredPasscode(String packageId)
    {
        return getStringField(AppWrapperContentProvider.appWrapperUri, "column_authentication_passcode", PACKAGE_ID, packageId);
    }

    public static String getPasscodeHash(String packageId)
    {
        return getStringField(AppWrapperContentProvider.appWrapperUri, "column_authentication_passcode_hash", PACKAGE_ID, packageId);
    }

    /**
     * Keeps the hashes of the last passcodes, as many as auth_passcode_history allows.
     */
    public static void addPasscodeToHistory(Context context, String packageId, String passcode)
    {
        int historySize = getIntegerField(context, packageId, "auth_passcode_history");
        // With no history size set, nothing is recorded, so isPasscodeInHistory finds nothing for
        // new passcodes.
        if (historySize <= 0 || passcode == null)
        {
            return;
        }
        String history = getStringField(AppWrapperContentProvider.appWrapperUri, "auth_passcode_old_passcodes", PACKAGE_ID, packageId);
        // The new hash goes first, so the list is newest first.
        StringBuilder updated = new StringBuilder(hash(passcode));
        String[] entries = TextUtils.isEmpty(history) ? new String[0] : history.split(",");
        // Keeps at most historySize - 1 older entries. Example: size 3 and history "a,b,c" give
        // "h,a,b", where h is the new hash; size 1 keeps only h.
        for (int i = 0; i < entries.length && i < historySize - 1; i++)
        {
            updated.append(',').append(entries[i]);
        }
        updateField(AppWrapperContentProvider.appWrapperUri, PACKAGE_ID, packageId, "auth_passcode_old_passcodes", updated.toString());
    }

    public static boolean isPasscodeInHistory(Context context, String packageId, String passcode)
    {
        String history = getStringField(AppWrapperContentProvider.appWrapperUri, "auth_passcode_old_passcodes", PACKAGE_ID, packageId);
        if (TextUtils.isEmpty(history) || passcode == null)
        {
            return false;
        }
        String passcodeHash = hash(passcode);
        for (String entry : history.split(","))
        {
            // Compared as hashes, so the history never holds the passcodes themselves.
            if (entry.equals(passcodeHash))
            {
                return true;
            }
        }
        return false;
    }

    private static String hash(String passcode)
    {
        try
        {
            // getBytes uses the platform default charset, so the same passcode must hash on the
            // same charset to match the stored history.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(passcode.getBytes());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
            {
                // %02x on a byte prints its unsigned value in two digits, so -1 becomes "ff"; the
                // 32-byte digest gives 64 lowercase hex characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            // SHA-256 is an algorithm every Java platform must provide, so this is rethrown
            // unchecked rather than declared.
            throw new IllegalStateException(e);
        }
    }

    /** Small string store over the app wrapper preferences file. */
    private static final class AppWrapperPreferencesStore
    {
        /**
         * Each new store opens the same "appwrapper" preferences file, so separate instances see
         * the same values.
         */
        private final android.content.SharedPreferences preferences =
                WorkspaceApp.getAppContext().getSharedPreferences("appwrapper", Context.MODE_PRIVATE);

        String get(String key)
        {
            return preferences.getString(key, null);
        }

        void put(String key, String value)
        {
            // commit writes synchronously, so a following get sees the value even from a new store
            // instance.
            preferences.edit().putString(key, value).commit();
        }
    }
}

/*
 * Holds the SQL that defines and evolves the app-wrapper schema, used by AppWrapperDatabase both
 * for a new database and for upgrades. Column additions are grouped into helpers that createTables
 * and upgradeDatabase both call, so a database built fresh and one upgraded step by step end with
 * the same tables and columns. upgradeDatabase applies, in ascending order, each version step
 * whose number is above the old version and at or below the new one. Because ALTER TABLE ADD
 * COLUMN fails on a column that already exists, each helper may run only once against a given
 * database.
 */
package com.lanrilor.workspace.appwrapper.data;

import com.lanrilor.util.Logger;
import com.lanrilor.workspace.appwrapper.AppWrapperSettings;

import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

public class AppWrapperSchema {

    /**
     * Adds the attachment, allowed-apps, VPN, passcode age and history, and offline-mode columns
     * applied by the version 2 step. Rows already present take the listed defaults, so older
     * packages read 0 or an empty string.
     */
    static void addPasscodeColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE appwrapperdata ADD COLUMN attachmentRestriction integer default 0");
        db.execSQL("ALTER TABLE appwrapperdata ADD COLUMN whitelistedapps string default \"\"");
        db.execSQL("ALTER TABLE appwrapperdata ADD COLUMN enableVpn_OnDemand integer default 0");
        db.execSQL("ALTER TABLE appwrapperdata ADD COLUMN auth_max_passcode_age integer default 0 ");
        db.execSQL("ALTER TABLE appwrapperdata ADD COLUMN auth_passcode_history integer default 0");
        db.execSQL("ALTER TABLE appwrapperdata ADD COLUMN auth_passcode_old_passcodes text default \"\"");
        db.execSQL("ALTER TABLE appwrapperdata ADD COLUMN auth_passcode_set_time long default 0");
        db.execSQL("ALTER TABLE appwrapperdata ADD COLUMN allow_offlinemode integer default 0");
    }

    /**
     * Adds the policy columns applied by the version 2 step, including the failed-attempt settings
     * and counter, offline-access limits, network rules and last authentication time. Existing
     * rows take 0 or an empty string.
     */
    static void addPolicyColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE appwrapperdata ADD COLUMN enableSingleSignOn integer default 0");
        db.execSQL("ALTER TABLE appwrapperdata ADD COLUMN allowSimpleValue integer default 0");
        db.execSQL("ALTER TABLE appwrapperdata ADD COLUMN timeoutPeriod integer default 0");
        db.execSQL("ALTER TABLE appwrapperdata ADD COLUMN maxFailedAttempts integer default 0");
        db.execSQL("ALTER TABLE appwrapperdata ADD COLUMN actionOnFailedAttempts integer default 0");
        db.execSQL("ALTER TABLE appwrapperdata ADD COLUMN policyId string default \"\"");
        db.execSQL("ALTER TABLE appwrapperdata ADD COLUMN enableOfflineAccess integer default 0");
        db.execSQL("ALTER TABLE appwrapperdata ADD COLUMN maximumPeriodAllowedOffline integer default 0");
        db.execSQL("ALTER TABLE appwrapperdata ADD COLUMN printingRestriction integer default 0");
        db.execSQL("ALTER TABLE appwrapperdata ADD COLUMN enableIntegratedAuthentication integer default 0");
        db.execSQL("ALTER TABLE appwrapperdata ADD COLUMN enableDataLossPrevention integer default 0");
        db.execSQL("ALTER TABLE appwrapperdata ADD COLUMN allowedSitesForIntegratedAuthentication string default \"\"");
        db.execSQL("ALTER TABLE appwrapperdata ADD COLUMN enableNetworkAccess integer default 0");
        db.execSQL("ALTER TABLE appwrapperdata ADD COLUMN allowCellularConnection integer default 0");
        db.execSQL("ALTER TABLE appwrapperdata ADD COLUMN allowedSSIDs string default \"\"");
        db.execSQL("ALTER TABLE appwrapperdata ADD COLUMN policyIdCompromised string default \"\"");
        db.execSQL("ALTER TABLE appwrapperdata ADD COLUMN currentFailedAttempts integer default 0");
        db.execSQL("ALTER TABLE appwrapperdata ADD COLUMN lastAuthTime long default 0");
        db.execSQL("ALTER TABLE appwrapperdata ADD COLUMN column_authentication_passcode_hash string default \"\"");
    }

    /**
     * Unlike the other helpers, these two columns default to 1, so every row present at upgrade
     * time reads both flags as enabled.
     */
    static void addLocationColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE appwrapperdata ADD COLUMN enableLocation integer default 1");
        db.execSQL("ALTER TABLE appwrapperdata ADD COLUMN enablemail integer default 1");
    }

    /**
     * Builds the full version 5 schema in one pass: the base appwrapperdata table, the proxy and
     * remote-view tables, then the same column additions the upgrade steps make, and the two
     * profile tables. packageId is unique and not null in appwrapperdata and is the primary key of
     * the proxy and remote-view tables, so each package has at most one row in each of them.
     */
    public static void createTables(SQLiteDatabase db) {
        db.execSQL("create table appwrapperdata(_ID  integer primary key autoincrement, "
                + "packageId text unique not null, "
                + "profile_id text default \"\", "
                + "rooted integer , "
                + "rootrestriction integer default 0, "
                + "rootRestrictionAction integer default 0, "
                + "column_root_wipe_done integer default 0, "
                + "wifirestriction integer default 0 , "
                + "authentication integer default 0, "
                + "column_authentication_done integer default 0, "
                + "column_authentication_passcode_required integer default 0 ,"
                + "column_authentication_passcode text default \"\", "
                + "column_authentication_passcode_type integer default 0 ,"
                + "column_authentication_passcode_length integer default 0 ,"
                + "column_auth_pcode_min_clex integer default 0 ,"
                + "camerarestriction integer default 0 ,"
                + "bluetoothrestriction integer default 0,"
                + "clipboard_restriction integer default 0);");
        db.execSQL("create table table_appwrapper_proxy(packageId text primary key , "
                + "profile_id text default \"\", "
                + "proxyredirecttrafficviaproxyserver integer default 0, "
                + "proxytype integer default 0, " + "proxypassword text default \"\", "
                + "proxyusername text default \"\", "
                + "proxyport text default \"\", "
                + "proxyserver text default \"\", "
                + "proxycertificatedata text default \"\", "
                + "proxyusernamepassword integer default 0, " + "proxyidentitycertificate integer default 0, "
                + "proxyhttpsport text default \"\", " + "proxycertificatepassword text default \"\", "
                + "sessiontoken text default \"\" );");

        db.execSQL("create table table_appwrapper_remoteView(packageId text primary key , "
                + "remoteViewScreenCount integer default 0, " + "remoteViewRequested integer default 0, " + "remoteViewTimeInterval integer default 0, " + "remoteViewStartTime long default 0 );");
        addPasscodeColumns(db);
        addPolicyColumns(db);
        addLocationColumns(db);
        // Same column the version 5 upgrade step adds.
        db.execSQL("ALTER TABLE appwrapperdata ADD COLUMN screenCaptureRestriction integer default 0");

        db.execSQL("CREATE TABLE appprofile (id INTEGER PRIMARY KEY, packageid TEXT, uniqueId TEXT, profileString TEXT, profileStatus INT );");
        db.execSQL("CREATE TABLE appprofilegroup (id INTEGER PRIMARY KEY, packageid TEXT, groupUuid TEXT, groupType TEXT, groupString TEXT, groupStatus INT );");

        // Same column the version 3 step adds, but without its backfill, since a newly created
        // table has no rows to fill.
        db.execSQL("ALTER TABLE appwrapperdata ADD COLUMN maxTimeoutPeriod integer default 0");
    }

    /**
     * Each block tests both bounds. An upgrade from 1 to 5 runs all four steps in order, 3 to 5
     * runs only the version 4 and 5 steps, and 5 to 5 runs none. No block checks which columns
     * actually exist, so oldVersion must match the real schema, or an ALTER fails on a duplicate
     * column.
     */
    public static void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.info("AppWrapper database upgrade from version " + oldVersion + " to version " + newVersion);

        // Version 2 step: creates the proxy, remote-view and profile tables and adds the passcode
        // and policy columns. The appwrapperdata table must already exist.
        if ((oldVersion < 2) && (newVersion >= 2)) {
            db.execSQL("create table table_appwrapper_proxy(packageId text primary key , "
                    + "profile_id text default \"\", "
                    + "proxyredirecttrafficviaproxyserver integer default 0, "
                    + "proxytype integer default 0, " + "proxypassword text default \"\", "
                    + "proxyusername text default \"\", "
                    + "proxyport text default \"\", "
                    + "proxyserver text default \"\", "
                    + "proxycertificatedata text default \"\", "
                    + "proxyusernamepassword integer default 0, " + "proxyidentitycertificate integer default 0, "
                    + "proxyhttpsport text default \"\", " + "proxycertificatepassword text default \"\", "
                    + "sessiontoken text default \"\" );");

            db.execSQL("create table table_appwrapper_remoteView(packageId text primary key , "
                    + "remoteViewScreenCount integer default 0, " + "remoteViewRequested integer default 0, " + "remoteViewTimeInterval integer default 0, " + "remoteViewStartTime long default 0 );");
            addPasscodeColumns(db);
            addPolicyColumns(db);
            db.execSQL("CREATE TABLE appprofile (id INTEGER PRIMARY KEY, packageid TEXT, uniqueId TEXT, profileString TEXT, profileStatus INT );");
            db.execSQL("CREATE TABLE appprofilegroup (id INTEGER PRIMARY KEY, packageid TEXT, groupUuid TEXT, groupType TEXT, groupString TEXT, groupStatus INT );");
        }

        // Version 3 step: adds maxTimeoutPeriod and then copies each package's current passcode
        // timeout into it.
        if ((oldVersion < 3) && (newVersion >= 3)) {
            db.execSQL("ALTER TABLE appwrapperdata ADD COLUMN maxTimeoutPeriod integer default 0");

            // fill the new column with the passcode timeout of each package
            HashMap<String, Integer> timeoutValues = AppWrapperSettings.getPasscodeTimeouts();
            Logger.info("Fetched " + timeoutValues.size() + " new timeout values for as many packages");
            // Only rows whose packageId matches a map key are updated. A key with no row makes the
            // UPDATE match nothing, and an empty map leaves every row at the default 0.
            for (Map.Entry<String, Integer> timeout : timeoutValues.entrySet()) {
                String packageID = timeout.getKey();
                // A null value here would throw when intValue unboxes it below.
                Integer timeoutValue = timeout.getValue();
                Logger.debug("onUpgrade of DB, updating MaxTimeout value : " + timeoutValue +" for appID :" + packageID);
                // The timeout is bound as text, for example "300"; the column's integer affinity
                // stores it as the integer 300.
                db.execSQL("UPDATE appwrapperdata SET maxTimeoutPeriod = ? WHERE packageId = ?",
                        new Object[]{Integer.toString(timeoutValue.intValue()), packageID});
            }
        }

        // Version 4 step: adds the location and mail flags, which default to enabled for existing
        // rows.
        if ((oldVersion < 4) && (newVersion >=4)) {
            addLocationColumns(db);
        }

        // Version 5 step: adds the screen capture restriction column, defaulting to 0.
        if ((oldVersion < 5) && (newVersion >=5)) {
            db.execSQL("ALTER TABLE appwrapperdata ADD COLUMN screenCaptureRestriction integer default 0");
        }
    }


}

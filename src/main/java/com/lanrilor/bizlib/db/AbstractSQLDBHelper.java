/*
 * Builds and changes a profile database's schema through a FlaggedBase handle. createTables runs
 * one long sequence of CREATE and ALTER statements in a single pass. upgrade brings an existing
 * database forward in version steps, each guarded by an oldVersion/newVersion range test, so one
 * call applies every step between the two versions in ascending order. After the version steps it
 * may copy profile and application data into the database, depending on the client target. A
 * static lock shared by all instances lets callers serialize work through lock() and unlock(), and
 * subclasses supply the two abstract getters.
 */
package com.lanrilor.bizlib.db;

import android.content.Context;

import com.lanrilor.bizlib.AWApp;
import com.lanrilor.bizlib.BizLibClientInfo;
import com.lanrilor.data.content.AppInfoTable;
import com.lanrilor.data.content.MigrationUtils;
import com.lanrilor.data.content.ProfileGroupTable;
import com.lanrilor.data.content.RegisteredAppTable;
import com.lanrilor.util.Logger;

import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Creates and upgrades the tables of the LanriLor profile SQL database.
 */
public abstract class AbstractSQLDBHelper {

    /**
     * Static, so one ReentrantLock is shared by every instance and subclass. A thread that calls
     * lock() more than once must call unlock() the same number of times before another thread can
     * enter.
     */
    static final Lock lock = new ReentrantLock();
    /**
     * Set only by the constructor. It is used by deleteDatabase, by the version 29 data migration
     * and by the ApplicationDbAdapter built during the open-database copy.
     */
    private Context context;

    /**
     * Keeps the Context for the later calls that need it. No database is opened here.
     */
    public AbstractSQLDBHelper(Context context) {
        this.context = context;
    }

    /**
     * Blocks until the shared lock is free. Every call must be paired with unlock() on the same
     * thread, or other callers wait forever.
     */
    public static void lock() {
        AbstractSQLDBHelper.lock.lock();
    }

    /**
     * Releases one hold of the shared lock. ReentrantLock throws IllegalMonitorStateException if
     * the calling thread does not hold it.
     */
    public static void unlock() {
        AbstractSQLDBHelper.lock.unlock();
    }

    /**
     * Implements the creation of the SQL database.
     * 
     * @param db SQL db to which the tables need to be created.
     */
    void createTables(final FlaggedBase db) {

        // The statements below follow the order in which upgrade adds the same objects. Each ALTER
        // TABLE comes after the CREATE TABLE of its target, so that table already exists when the
        // column is added.
        Logger.verbose("Creating LanriLor profile database.");

        // The profile table
        db.execute("CREATE TABLE profile (_id INTEGER PRIMARY KEY, name TEXT, uniqueId TEXT);");
        // The profileGroup layout comes from ProfileGroupTable rather than an inline string. It
        // must run before the index on profileGroup(type) and before the groupUUID column is added
        // to it.
        db.execute(ProfileGroupTable.CREATE_TABLE_SQL);

        // IF NOT EXISTS makes the index statement a no-op when the index already exists, unlike
        // the plain CREATE TABLE statements around it.
        db.execute("CREATE INDEX IF NOT EXISTS PROFILE_GROUP_TYPE_IDX ON profileGroup(type)");

        // The profile setting table
        db.execute("CREATE TABLE profileGroupSetting (_id INTEGER PRIMARY KEY, name TEXT, value TEXT, profileGroupId INT );");
        // Indexes the profileGroupId column so that rows can be looked up by their owning group.
        db.execute("CREATE INDEX IF NOT EXISTS PROFILE_GROUP_SETTING_GROUP_ID_IDX ON profileGroupSetting(profileGroupId)");

        // The notification dao
        db.execute("CREATE TABLE notification (_id INTEGER PRIMARY KEY, title TEXT, description TEXT, type INTEGER, uniqueId TEXT, receivedDate TEXT, payload TEXT );");

        // Adds the column through ALTER rather than putting it in the CREATE statement, mirroring
        // the version 4 upgrade step. The index on the new column follows it.
        db.execute("ALTER TABLE profileGroup ADD COLUMN groupUUID TEXT");
        db.execute("CREATE INDEX IF NOT EXISTS PROFILE_GROUP_UUID_IDX ON profileGroup(groupUUID)");

        // Added for profile removal
        db.execute("ALTER TABLE profile ADD COLUMN allowRemoval TEXT");
        // Both removal columns are added together, as in the version 5 upgrade step. The version 9
        // step later encrypts the values stored in removalPassword.
        db.execute("ALTER TABLE profile ADD COLUMN removalPassword TEXT");

        // Status id columns; failures are ignored
        try {
            // Wrapped in try so that an exception from execute is swallowed and the remaining
            // statements still run. The second sttsId addition below is guarded separately, so
            // either can fail without stopping the other.
            db.execute("ALTER TABLE profile ADD COLUMN sttsId INT");
        }
        catch (Exception e) {

        }
        try {
            db.execute("ALTER TABLE profileGroup ADD COLUMN sttsId INT");
        }
        catch (Exception e) {

        }

        // AppInfoTable.addColumns runs right after the table is created. The later appinfo ALTER
        // statements then add issystemapp, apppublickey, appversion, appSettings and isAppPersist,
        // in version order.
        db.execute("CREATE TABLE appinfo (apppkgname TEXT PRIMARY KEY, appdownloadpath TEXT );");
        AppInfoTable.addColumns(db);

        // UNIQUE (Name) allows at most one alarm row per name. AUTOINCREMENT makes SQLite never
        // reuse the id of a deleted row.
        db.execute("CREATE TABLE appAlarms (_id INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT, Type INT, Interval LONG, Signature TEXT, Payload TEXT, ProfileGroupId INT, StartDate LONG, SttsId INT DEFAULT 0, UNIQUE (Name));");

        db.execute("ALTER TABLE appinfo ADD COLUMN issystemapp INTEGER NOT NULL DEFAULT(0)");

        db.execute("CREATE TABLE CompliancePolicies (_id INTEGER PRIMARY KEY, PolicyName TEXT, PolicyStatus INT DEFAULT 1, LastComplianceCheckOn TEXT);");

        db.execute("ALTER TABLE appinfo ADD COLUMN apppublickey TEXT");

        db.execute("ALTER TABLE appinfo ADD COLUMN appversion TEXT");
        // This job layout already includes uploadcount DEFAULT 0. That column must exist before
        // the trigger at the end of this method, which reads and increments it.
        db.execute("CREATE TABLE job (sequence INTEGER PRIMARY KEY, state INT, result INT, conditionevaltime INT, conditiondefers INT, uploadstatus INT, uploadcount INT DEFAULT 0, updatetime INT, xml TEXT, subcode INT, name TEXT );");
        db.execute("CREATE TABLE jobStatus (rowNumber INTEGER PRIMARY KEY, sequence INTEGER, line TEXT, uploadstatus INT );");
        db.execute("CREATE TABLE jobProduct (_id INT PRIMARY KEY, name TEXT, version INT, xml TEXT, stts INT, allowPersist TEXT, pausedFile INT, pausedAction INT );");

        db.execute("CREATE TABLE cert_table (_id INTEGER PRIMARY KEY, thumbprint TEXT, uuid TEXT, data TEXT, type TEXT, pwd TEXT, name TEXT, crdpw TEXT, package_name TEXT );");

        db.execute("CREATE TABLE suspicious_event (suspicious_event_timestamp LONG, suspicious_event_type TEXT, suspicious_event_data TEXT, suspicious_event_signed_data TEXT );");

        // The foreign key ties each hostname row to a cert_table _id, so cert_table is created
        // first.
        db.execute("CREATE TABLE hostname_cert_lookup (_id INTEGER PRIMARY KEY, hostname TEXT, cert_id INT , FOREIGN KEY(cert_id) REFERENCES cert_table (_id) );");

        db.execute("ALTER TABLE notification ADD COLUMN readState INT DEFAULT 0");

        db.execute("CREATE TABLE offline_compliance (_id INTEGER PRIMARY KEY, uniqueid TEXT, match TEXT, last_updated_on INTEGER, last_action_on INTEGER);");
        db.execute("CREATE TABLE offline_compliance_action (_id INTEGER PRIMARY KEY, compliance_id INTEGER, name TEXT);");
        db.execute("CREATE TABLE offline_compliance_rule (_id INTEGER PRIMARY KEY, compliance_id INTEGER, name TEXT);");
        db.execute("CREATE TABLE offline_rule_settings (_id INTEGER PRIMARY KEY, rule_id INTEGER, name TEXT, value TEXT);");
        db.execute("CREATE TABLE offline_action_settings (_id INTEGER PRIMARY KEY, action_id INTEGER, name TEXT, value TEXT);");

        db.execute("ALTER TABLE profile ADD COLUMN allowPersist TEXT");

        // IF NOT EXISTS lets this statement pass when the table is already there. The later ALTER
        // statements on downloadedapkInfo depend on it existing.
        db.execute("CREATE TABLE  IF NOT EXISTS downloadedapkInfo (apk_package_name TEXT PRIMARY KEY, queued_timestamp LONG, apk_url TEXT, apk_app_name TEXT, download_status INT default 0);");

        db.execute("ALTER TABLE appinfo ADD COLUMN appSettings TEXT");

        db.execute("ALTER TABLE appinfo ADD COLUMN isAppPersist INTEGER NOT NULL DEFAULT(0)");

        db.execute("ALTER TABLE downloadedapkInfo ADD COLUMN apk_app_download_id INT default -1 ");

        db.execute("ALTER TABLE downloadedapkInfo ADD COLUMN isApkPersist INTEGER NOT NULL DEFAULT(0)");

        db.execute("CREATE TABLE policyproduct (name TEXT PRIMARY KEY, sequence INT, installtime INT, xml TEXT );");

        // GeoPosting tables
        db.execute("CREATE TABLE geopost_table (uuid TEXT, name TEXT, latitude DOUBLE, longitude DOUBLE, radius DOUBLE, delta BOOLEAN, occupied BOOLEAN );");
        // References profile(uniqueId) and geopost_table(uuid). Both tables are created before
        // this lookup table.
        db.execute("CREATE TABLE geopost_profile_lookup (_id INTEGER PRIMARY KEY, geopost_id TEXT, profile_id TEXT, FOREIGN KEY(profile_id) REFERENCES profile (uniqueId), FOREIGN KEY(geopost_id) REFERENCES geopost_table (uuid) );");

        db.execute("ALTER TABLE job ADD COLUMN pauseresume INT DEFAULT 0");

        db.execute("ALTER TABLE job ADD COLUMN orphanresume INT DEFAULT 0");

        db.execute("ALTER TABLE cert_table ADD COLUMN installable TEXT DEFAULT 1");
        db.execute("ALTER TABLE cert_table ADD COLUMN issuer TEXT");

        db.execute("ALTER TABLE profileGroupSetting ADD COLUMN type TEXT");
        db.execute("CREATE TABLE app_vpn_mapping (packagename TEXT NOT NULL, appvpnuuid TEXT NOT NULL , PRIMARY KEY (packagename, appvpnuuid) );");

        db.execute("ALTER TABLE job ADD COLUMN forcereprocess INT DEFAULT 0");

        db.execute("ALTER TABLE job ADD COLUMN skipDetachCondition INT DEFAULT 0");
        db.execute("ALTER TABLE job ADD COLUMN paused_time NUMERIC DEFAULT 0");
        db.execute("ALTER TABLE job ADD COLUMN remove INTEGER DEFAULT 0");
        db.execute("CREATE TABLE product_step (_id INTEGER PRIMARY KEY AUTOINCREMENT, product INTEGER, step_number INTEGER, action INTEGER );");
        // The composite key allows one row per (request_id, condition_index) pair. For example,
        // request A can hold indexes 0 and 1, but not two rows with index 0.
        db.execute("CREATE TABLE condition (request_id STRING, condition_index INTEGER, defer_count INTEGER,  PRIMARY KEY ( request_id, condition_index));");
        db.execute("CREATE TABLE app_control_table (package_id TEXT PRIMARY KEY, app_control_state INTEGER );");

        db.execute("CREATE TABLE registered_apps_table (_id INTEGER PRIMARY KEY, package_id TEXT, app_unique_id TEXT, app_hmac_key TEXT);");
        db.execute("CREATE TABLE customAttribute (_id INTEGER PRIMARY KEY AUTOINCREMENT, group_name TEXT, name TEXT, value TEXT );");

        // Adding events and event Action
        db.execute("CREATE TABLE event_action (_id INT PRIMARY KEY, name TEXT, version INT, xml TEXT, state INT, actionInterval LONG, allowPersist INT DEFAULT 0, pausedFile INT, pausedAction INT, reEvalTime LONG);");
        db.execute("CREATE TABLE event_group (_id INTEGER PRIMARY KEY AUTOINCREMENT, eventActionId INT, eventId INT, FOREIGN KEY(eventActionId) REFERENCES event_action (_id), FOREIGN KEY(eventId) REFERENCES event (_id) );");
        db.execute("CREATE TABLE event (_id INT PRIMARY KEY, type INT, xml TEXT );");
        db.execute("CREATE TABLE event_log (_id INTEGER PRIMARY KEY AUTOINCREMENT, eventID INTEGER, eventType TEXT, eventMsgBody TEXT, eventTime TEXT );");

        db.execute("CREATE TABLE profileTarget (_id INTEGER PRIMARY KEY, profileId TEXT NOT NULL, statusId INT NOT NULL, target INT NOT NULL, operation INT NOT NULL );");
        db.execute("CREATE TABLE profilePayload (_id INTEGER PRIMARY KEY, payload TEXT NOT NULL, targetId INT NOT NULL, FOREIGN KEY(targetId) REFERENCES profileTarget (_id) );");

        // FileManager - Serializable data table creation for file sync
        db.execute("CREATE TABLE file_sync_file_entity (_id INTEGER PRIMARY KEY AUTOINCREMENT, entity_json_payload TEXT NOT NULL );");
        // The multi-line concatenation produces the same statement as the one-line form used in
        // the version 32 upgrade step.
        db.execute("CREATE TABLE file_sync_action_mapping " +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "action_id INT NOT NULL, " +
                "file_server_id TEXT NOT NULL, " +
                "f_entity_id INT NOT NULL, " +
                "FOREIGN KEY(f_entity_id) REFERENCES file_sync_file_entity (_id) );");
        db.execute("CREATE TABLE file_sync_operation_data " +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "status INT NOT NULL, " +
                "type INT NOT NULL, " +
                "f_entity_id TEXT NOT NULL, " +
                "FOREIGN KEY(f_entity_id) REFERENCES file_sync_file_entity (_id) );");

        // After any update to a job row, adds one to uploadcount on that row, but only while its
        // uploadstatus is 100. Example: updating sequence 5 to uploadstatus 100 moves its
        // uploadcount from 0 to 1. Updating it again with status 100 still set moves it to 2.
        db.execute("CREATE TRIGGER job_increment_upload_count AFTER UPDATE ON job FOR EACH row  " +
                "BEGIN  update job set uploadcount = uploadcount + 1  where sequence = old.sequence AND uploadstatus = 100; END");
    }

    /**
     * setup tables when upgrading from an earlier version of the database
     */
    public void upgrade(final FlaggedBase db, final int oldVersion, final int newVersion, ProfileAdapter profileAd) {

        // Each block below runs only when oldVersion is below its threshold and newVersion reaches
        // it, and blocks run in ascending threshold order. Example: upgrading 12 to 20 runs the
        // blocks for 13, 14, 17, 18, 19 and 20. There are no blocks for 15, 16 or 25. When
        // oldVersion is at or above newVersion, no block runs and only the open-database check at
        // the end applies.
        Logger.verbose("Updating LanriLor profile database.");

        // Version 3 introduces the notification dao
        if (oldVersion <= 2 && newVersion >= 3) {
            // The oldVersion <= 2 test here and the <= 3 and <= 4 tests below are equivalent to
            // the < 3, < 4 and < 5 form used by the later blocks.
            db.execute("CREATE TABLE notification (_id INTEGER PRIMARY KEY, title TEXT, description TEXT, type INTEGER, uniqueId TEXT, receivedDate TEXT, payload TEXT );");
        }

        if (oldVersion <= 3 && newVersion >= 4) {
            db.execute("ALTER TABLE profileGroup ADD COLUMN groupUUID TEXT");
            Logger.verbose("Upgraded from db version 3 to 4. Added Column to profile group table.");
        }

        // Added for profile removal
        if (oldVersion <= 4 && newVersion >= 5) {
            db.execute("ALTER TABLE profile ADD COLUMN allowRemoval TEXT");
            db.execute("ALTER TABLE profile ADD COLUMN removalPassword TEXT");
            Logger.debug("Upgraded from db version 4 to 5. Added Column to profile group table.");
        }

        // Creates only the two base appinfo columns. The version 8, 10, 12, 13, 17 and 26 blocks
        // add the rest, so skipping this block would make all of those ALTER statements fail.
        if (oldVersion < 6 && newVersion >= 6) {
            db.execute("CREATE TABLE appinfo (apppkgname TEXT PRIMARY KEY, appdownloadpath TEXT );");
            Logger.debug(String.format(
                    "Upgraded DB from old version: %d to new version: %d - created new table: %s ",
                    oldVersion, newVersion, "appinfo"));
        }

        // Each of the four statements has its own try, so a failure in one still lets the others
        // run.
        if (oldVersion < 7 && newVersion >= 7) {
            try {
                db.execute("ALTER TABLE profile ADD COLUMN sttsId INT");
            }
            catch (Exception e) {

            }
            try {
                db.execute("ALTER TABLE profileGroup ADD COLUMN sttsId INT");
            }
            catch (Exception e) {

            }
            try {
                // Existing rows get sttsId 1 because the added column starts empty. createTables
                // has no such UPDATE.
                db.execute("UPDATE profile SET sttsId=1");
            }
            catch (Exception e) {

            }
            try {
                db.execute("UPDATE profileGroup SET sttsId=1");
            }
            catch (Exception e) {

            }
            Logger.debug(String
                    .format("Upgraded DB from old version: %d to new version: %d - created new tables: %s, %s",
                            oldVersion, newVersion, "profile",
                            "profileGroup"));
        }

        if (oldVersion < 8 && newVersion >= 8) {
            // Adds columns to the appinfo table created by the version 6 block. The appAlarms
            // table is created in the same step.
            AppInfoTable.addColumns(db);
            Logger.debug(String.format(
                    "Upgraded DB from old version: %d to new version: %d - added columns to table: %s ",
                    oldVersion, newVersion, "appinfo"));
            db.execute("CREATE TABLE appAlarms (_id INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT, Type INT, Interval LONG, Signature TEXT, Payload TEXT, ProfileGroupId INT, StartDate LONG, SttsId INT DEFAULT 0, UNIQUE (Name));");
        }

        if (oldVersion < 9 && newVersion >= 9) {
            Logger.debug(String
                    .format("Upgraded DB from old version: %d to new version: %d - Encryption of passwords to table: %s, %s",
                            oldVersion, newVersion, "profileGroupSetting",
                            "profile"));
            // Encrypts data already stored in the profile and profileGroupSetting tables through
            // the supplied ProfileAdapter. The removalPassword column it reads is added by the
            // version 5 block, which runs earlier in the same pass when both apply.
            profileAd.encryptRemovalPasswords();
            profileAd.encryptSettings();
            Logger.debug(String
                    .format("Upgraded DB from old version: %d to new version: %d - completed encryption of passwords to table: %s, %s ",
                            oldVersion, newVersion, "profileGroupSetting",
                            "profile"));

        }

        if (oldVersion < 10 && newVersion >= 10) {
            Logger.debug(String.format(
                    "Upgraded DB from old version: %d to new version: %d - Adding isSystemApp Column to Table: %s ",
                    oldVersion, newVersion, "appinfo"));
            db.execute("ALTER TABLE appinfo ADD COLUMN issystemapp INTEGER NOT NULL DEFAULT(0)");
            Logger.debug(String
                    .format("Upgraded DB from old version: %d to new version: %d - Completed adding isSystemApp Column to Table: %s ",
                            oldVersion, newVersion, "appinfo"));

        }

        if (oldVersion < 11 && newVersion >= 11) {
            db.execute("CREATE TABLE CompliancePolicies (_id INTEGER PRIMARY KEY, PolicyName TEXT, PolicyStatus INT DEFAULT 1, LastComplianceCheckOn TEXT);");
            Logger.debug(String
                    .format("Upgraded DB from old version: %d to new version: %d - created new table: %s ",
                            oldVersion, newVersion, "CompliancePolicies"));
        }

        if (oldVersion < 12 && newVersion >= 12) {
            db.execute("ALTER TABLE appinfo ADD COLUMN apppublickey TEXT");
            Logger.debug(String.format(
                    "Upgraded DB from old version: %d to new version: %d - altered table: %s ",
                    oldVersion, newVersion, "appinfo"));
        }
        if (oldVersion < 13 && newVersion >= 13) {
            db.execute("ALTER TABLE appinfo ADD COLUMN appversion TEXT");
            Logger.debug(String.format(
                    "Upgraded DB from old version: %d to new version: %d - altered table: %s ",
                    oldVersion, newVersion, "appinfo"));

            // Creates the job family of tables. The pauseresume and orphanresume columns are added
            // to job later, by the version 18 block.
            db.execute("CREATE TABLE job (sequence INTEGER PRIMARY KEY, state INT, result INT, conditionevaltime INT, conditiondefers INT, uploadstatus INT, uploadcount INT DEFAULT 0, updatetime INT, xml TEXT, subcode INT, name TEXT );");
            Logger.debug(String
                    .format("Upgraded DB from old version: %d to new version: %d - created new table: %s ",
                            oldVersion, newVersion, "job"));

            db.execute("CREATE TABLE jobStatus (rowNumber INTEGER PRIMARY KEY, sequence INTEGER, line TEXT, uploadstatus INT );");
            Logger.debug(String
                    .format("Upgraded DB from old version: %d to new version: %d - created new table: %s ",
                            oldVersion, newVersion, "jobStatus"));

            db.execute("CREATE TABLE jobProduct (_id INT PRIMARY KEY, name TEXT, version INT, xml TEXT, stts INT, allowPersist TEXT, pausedFile INT, pausedAction INT );");
            Logger.debug(String
                    .format("Upgraded DB from old version: %d to new version: %d - created new table: %s ",
                            oldVersion, newVersion, "jobProduct"));
        }
        if (oldVersion < 14 && newVersion >= 14) {
            // cert_table is created before hostname_cert_lookup, whose foreign key references it.
            // The version 20 block later adds installable and issuer to it.
            db.execute("CREATE TABLE cert_table (_id INTEGER PRIMARY KEY, thumbprint TEXT, uuid TEXT, data TEXT, type TEXT, pwd TEXT, name TEXT, crdpw TEXT, package_name TEXT );");
            Logger.debug(String
                    .format("Upgraded DB from old version: %d to new version: %d - created new table: %s ",
                            oldVersion, newVersion, "cert_table"));

            db.execute("CREATE TABLE hostname_cert_lookup (_id INTEGER PRIMARY KEY, hostname TEXT, cert_id INT , FOREIGN KEY(cert_id) REFERENCES cert_table (_id) );");
            Logger.debug(String
                    .format("Upgraded DB from old version: %d to new version: %d - created new table: %s ",
                            oldVersion, newVersion, "hostname_cert_lookup"));
        }

        if (oldVersion < 17 && newVersion >= 17) {
            db.execute("ALTER TABLE appinfo ADD COLUMN appSettings TEXT");
            Logger.debug(String.format(
                    "Upgraded DB from old version: %d to new version: %d - altered table: %s ",
                    oldVersion, newVersion, "appinfo"));
        }

        if (oldVersion < 18 && newVersion >= 18) {
            Logger.debug(String.format(
                    "Upgraded DB from old version: %d to new version: %d - altered table: %s ",
                    oldVersion, newVersion, "appinfo"));
            // downloadedapkInfo must be created first because the ALTER further down in this block
            // adds apk_app_download_id to it. The three helper calls each catch and log their own
            // exceptions, so a failure inside them does not stop this block.
            db.execute("CREATE TABLE  IF NOT EXISTS downloadedapkInfo (apk_package_name TEXT PRIMARY KEY, queued_timestamp LONG, apk_url TEXT, apk_app_name TEXT, download_status INT default 0);");
            addNotificationReadState(db);
            createComplianceTables(db);
            addAllowPersistColumns(db);
            db.execute("ALTER TABLE downloadedapkInfo ADD COLUMN apk_app_download_id INT default -1 ");
            db.execute("CREATE TABLE policyproduct (name TEXT PRIMARY KEY, sequence INT, installtime INT, xml TEXT );");
            // These alter the job table created in the version 13 block.
            db.execute("ALTER TABLE job ADD COLUMN pauseresume INT DEFAULT 0");
            db.execute("ALTER TABLE job ADD COLUMN orphanresume INT DEFAULT 0");
        }

        if (oldVersion < 19 && newVersion >= 19) {
            db.execute("CREATE TABLE geopost_table (uuid TEXT, name TEXT, latitude DOUBLE, longitude DOUBLE, radius DOUBLE, delta BOOLEAN, occupied BOOLEAN );");
            Logger.debug(String
                    .format("Upgraded DB from old version: %d to new version: %d - created new table: %s ",
                            oldVersion, newVersion, "geopost_table"));

            db.execute("CREATE TABLE geopost_profile_lookup (_id INTEGER PRIMARY KEY, geopost_id TEXT, profile_id TEXT, FOREIGN KEY(profile_id) REFERENCES profile (uniqueId), FOREIGN KEY(geopost_id) REFERENCES geopost_table (uuid) );");
            Logger.debug(String
                    .format("Upgraded DB from old version: %d to new version: %d - created new table: %s ",
                            oldVersion, newVersion,
                            "geopost_profile_lookup"));
        }

        if (oldVersion < 20 && newVersion >= 20) {
            Logger.debug(String.format(
                    "Upgraded DB from old version: %d to new version: %d - added new column %s in : %s ",
                    oldVersion, newVersion, "installable",
                    "cert_table"));
            // Existing certificate rows receive the column default of 1 for installable, while
            // issuer is left empty.
            db.execute("ALTER TABLE cert_table ADD COLUMN installable TEXT DEFAULT 1");
            db.execute("ALTER TABLE cert_table ADD COLUMN issuer TEXT");
        }
        
        /**
         * Change _id column to id
         */
        if (oldVersion < 21 && newVersion >= 21) {
            // Runs after every table from versions up to 20 exists, because it touches appAlarms,
            // cert_table, the job family, the geopost tables and the offline compliance tables.
            createTablesWithIdColumn(db);
        }

        if (oldVersion < 22 && newVersion >= 22) {
            Logger.debug("AbstractSQLDBHelper: Adding profile group setting type column oldVersion=" + oldVersion + ", newVersion=" + newVersion);
            db.execute("ALTER TABLE profileGroupSetting ADD COLUMN type TEXT");
        }
        if (oldVersion < 23 && newVersion >= 23) {
            db.execute("CREATE TABLE app_vpn_mapping (packagename TEXT NOT NULL, appvpnuuid TEXT NOT NULL , PRIMARY KEY (packagename, appvpnuuid) );");
        }
        if (oldVersion < 24 && newVersion >= 24) {
            Logger.debug("AbstractSQLDBHelper: Adding Force reprocess column in JobDB, oldVersion=" + oldVersion + ", newVersion=" + newVersion);
            db.execute("ALTER TABLE job ADD COLUMN forcereprocess INT DEFAULT 0");
        }

        if (oldVersion < 26 && newVersion >= 26) {
            Logger.debug("AbstractSQLDBHelper: Adding Force reprocess column in JobDB, oldVersion=" + oldVersion + ", newVersion=" + newVersion);
            db.execute("ALTER TABLE job ADD COLUMN skipDetachCondition INT DEFAULT 0");
            db.execute("ALTER TABLE appinfo ADD COLUMN isAppPersist INTEGER NOT NULL DEFAULT(0)");
            Logger.debug(String.format(
                    "Upgraded DB from old version: %d to new version: %d - altered table: %s ",
                    oldVersion, newVersion, "appinfo"));
            // Alters the downloadedapkInfo table created by the version 18 block.
            db.execute("ALTER TABLE downloadedapkInfo ADD COLUMN isApkPersist INTEGER NOT NULL DEFAULT(0)");
            Logger.debug(String.format(
                    "Upgraded DB from old version: %d to new version: %d - altered table: %s ",
                    oldVersion, newVersion, "downloadedapkInfo"));
        }

        if (oldVersion < 27 && newVersion >= 27) {
            db.execute("ALTER TABLE job ADD COLUMN paused_time NUMERIC DEFAULT 0");
            db.execute("ALTER TABLE job ADD COLUMN remove INTEGER DEFAULT 0");
            db.execute("CREATE TABLE product_step (_id INTEGER PRIMARY KEY AUTOINCREMENT, product INTEGER, step_number INTEGER, action INTEGER );");
            db.execute("CREATE TABLE condition (request_id STRING, condition_index INTEGER, defer_count INTEGER,  PRIMARY KEY ( request_id, condition_index));");
            db.execute("ALTER TABLE jobProduct ADD COLUMN pausedFile INT");
            db.execute("ALTER TABLE jobProduct ADD COLUMN pausedAction INT");
        }
        if (oldVersion < 28 && newVersion >= 28) {
            db.execute("CREATE TABLE app_control_table (package_id TEXT PRIMARY KEY, app_control_state INTEGER );");
        }

        if (oldVersion < 29 && newVersion >= 29) {
            Logger.debug("AbstractSQLDBHelper", "doUpgrade() REGISTERED_APP_TABLE_CREATE ");
            db.execute("CREATE TABLE registered_apps_table (_id INTEGER PRIMARY KEY, package_id TEXT, app_unique_id TEXT, app_hmac_key TEXT);");
            // The table must exist before migrateData2 runs, because that call is handed the same
            // db right after the CREATE. It also uses the Context kept by the constructor.
            RegisteredAppTable.migrateData2(context, db);
        }

        if (oldVersion < 30 && newVersion >= 30) {
            Logger.debug("AbstractSQLDBHelper", "doUpgrade() CUSTOM_ATTRIBUTE_TABLE_CREATE_V30 ");
            db.execute("CREATE TABLE customAttribute (_id INTEGER PRIMARY KEY AUTOINCREMENT, group_name TEXT, name TEXT, value TEXT );");
        }
        // Adding events and event Action
        if (oldVersion < 31 && newVersion >= 31) {
            db.execute("CREATE TABLE event_action (_id INT PRIMARY KEY, name TEXT, version INT, xml TEXT, state INT, actionInterval LONG, allowPersist INT DEFAULT 0, pausedFile INT, pausedAction INT, reEvalTime LONG);");
            db.execute("CREATE TABLE event_group (_id INTEGER PRIMARY KEY AUTOINCREMENT, eventActionId INT, eventId INT, FOREIGN KEY(eventActionId) REFERENCES event_action (_id), FOREIGN KEY(eventId) REFERENCES event (_id) );");
            db.execute("CREATE TABLE event (_id INT PRIMARY KEY, type INT, xml TEXT );");
            db.execute("CREATE TABLE event_log (_id INTEGER PRIMARY KEY AUTOINCREMENT, eventID INTEGER, eventType TEXT, eventMsgBody TEXT, eventTime TEXT );");
        }

        if (oldVersion < 32 && newVersion >= 32) {
            db.execute("CREATE TABLE suspicious_event (suspicious_event_timestamp LONG, suspicious_event_type TEXT, suspicious_event_data TEXT, suspicious_event_signed_data TEXT );");
            // Locale.ENGLISH keeps the number formatting of this log line fixed. The other
            // String.format calls in this method use the default locale.
            Logger.debug("AbstractSQLDBHelper",
                    String.format(Locale.ENGLISH,
                            "Upgraded DB from old version: %d to new version: %d - created new table: %s ",
                            oldVersion, newVersion, "suspicious_event"));

            db.execute("CREATE TABLE profileTarget (_id INTEGER PRIMARY KEY, profileId TEXT NOT NULL, statusId INT NOT NULL, target INT NOT NULL, operation INT NOT NULL );");
            db.execute("CREATE TABLE profilePayload (_id INTEGER PRIMARY KEY, payload TEXT NOT NULL, targetId INT NOT NULL, FOREIGN KEY(targetId) REFERENCES profileTarget (_id) );");

            // FileManager - Serializable data table creation for file sync
            db.execute("CREATE TABLE file_sync_file_entity (_id INTEGER PRIMARY KEY AUTOINCREMENT, entity_json_payload TEXT NOT NULL );");
            // Both file-sync tables point at file_sync_file_entity through f_entity_id, so the
            // entity table is created first.
            db.execute("CREATE TABLE file_sync_action_mapping (_id INTEGER PRIMARY KEY AUTOINCREMENT, action_id INT NOT NULL, file_server_id TEXT NOT NULL, f_entity_id INT NOT NULL, FOREIGN KEY(f_entity_id) REFERENCES file_sync_file_entity (_id) );");
            db.execute("CREATE TABLE file_sync_operation_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, status INT NOT NULL, type INT NOT NULL, f_entity_id TEXT NOT NULL, FOREIGN KEY(f_entity_id) REFERENCES file_sync_file_entity (_id) );");
        }
        if (oldVersion < 33 && newVersion >= 33) {
            Logger.info("AbstractSQLDBHelper", "handling upgrade to version 33 , PROFILE_GROUP_TABLE_ALTER_V8 ");
            db.execute("ALTER TABLE profileGroup ADD COLUMN target INT");
        }
        if (oldVersion < 34 && newVersion >= 34) {
            Logger.info("AbstractSQLDBHelper", "handling upgrade to version 33 , JOB_TABLE_ALTER_V28_ADD_UPLOAD_COUNT , CREATE_JOB_TRIGGER_UPDATE_COUNT_ON_UPLOAD ");
            // The column must be added before the trigger is created, because the trigger's body
            // updates uploadcount.
            db.execute("ALTER TABLE job ADD COLUMN uploadcount INTEGER DEFAULT 0");
            db.execute("CREATE TRIGGER job_increment_upload_count AFTER UPDATE ON job FOR EACH row  BEGIN  update job set uploadcount = uploadcount + 1  where sequence = old.sequence AND uploadstatus = 100; END");
        }


        // Runs after every version block, so any data copy writes into the final schema of this
        // upgrade.
        handleOpenDatabaseMigration(oldVersion, newVersion, db, profileAd);

    }

    private void handleOpenDatabaseMigration(final int oldVersion, final int newVersion, final FlaggedBase db, ProfileAdapter profileAd) {
        // Reads the client target from the application-wide AWApp client info on each call. A null
        // target skips the copy.
        final BizLibClientInfo.ClientTarget clientTarget = AWApp.getClientInfo().getTarget();

        Logger.debug("OpenDatabase handleOpenDatabaseMigration ");
        if (clientTarget != null && clientTarget.isOpen()) {

            Logger.debug("OpenDatabase handleOpenDatabaseMigration database info is not null and enabled ");
            final int minVersion = clientTarget.getMinVersion();
            // The copy is considered only when the target is open and its minimum version is above
            // 24. When it applies, it runs only on the upgrade that crosses that minimum. Example:
            // with minVersion 30, upgrading 28 to 34 copies, while 31 to 34 and 20 to 29 do not.
            if (minVersion > 24) {
                Logger.debug("OpenDatabase verison is greater than Minimum Supported version " + minVersion);
                if (oldVersion < minVersion && newVersion >= minVersion) {
                    copyInsecureProfileDbData(db, profileAd);
                }
            }
        }
    }

    /**
     * Hands db to the profile adapter's listener and then to a fresh ApplicationDbAdapter, in that
     * order. An exception from either is caught and logged without its details, so upgrade still
     * returns normally and the second step is skipped if the first throws.
     */
    private void copyInsecureProfileDbData(final FlaggedBase db, ProfileAdapter profileAd) {
        Logger.debug("OpenDatabase copyInsecureProfileDBDataToOpenDB ");

        try {
            profileAd.addListener(db);
            Logger.debug("OpenDatabase copyInsecureProfileDBDataToOpenDB submitted profile replica task");

            ApplicationDbAdapter adapter = new ApplicationDbAdapter(context);
            adapter.dispatchToAdapter(db);
            Logger.debug("OpenDatabase copyInsecureProfileDBDataToOpenDB submitted ApplicationDbAdapter replica task");
        }
        catch (Exception ex) {
            Logger.error("OpenDatabase copyInsecureProfileDBDataToOpenDB  exception ");
        }

    }

    /**
     * For each listed table, asks MigrationUtils.renameColumn to change "_id" to "id" and passes
     * that table's full CREATE statement. Several of these statements include columns that earlier
     * versions added, for example readState in notification and installable and issuer in
     * cert_table.
     */
    private void createTablesWithIdColumn(final FlaggedBase db) {
        MigrationUtils.renameColumn(db, "appAlarms",
                "_id", "id", "CREATE TABLE appAlarms (_id INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT, Type INT, Interval LONG, Signature TEXT, Payload TEXT, ProfileGroupId INT, StartDate LONG, SttsId INT DEFAULT 0, UNIQUE (Name));");

        MigrationUtils.renameColumn(db, "downloadedapkInfo",
                "_id", "id",
                "CREATE TABLE  IF NOT EXISTS downloadedapkInfo (apk_package_name TEXT PRIMARY KEY, queued_timestamp LONG, apk_url TEXT, apk_app_name TEXT, apk_app_download_id INT default -1, download_status INT default 0);");

        MigrationUtils.renameColumn(db, "appinfo", "_id",
                "id", "CREATE TABLE appinfo (apppkgname TEXT PRIMARY KEY, appdownloadpath TEXT appfriendlyname TEXT, appstate INTEGER, issystemapp INTEGER, apppublickey TEXT, appversion TEXT, appSettings TEXT, ismarketapp INTEGER );");

        MigrationUtils.renameColumn(db, "cert_table",
                "_id", "id",
                "CREATE TABLE cert_table (_id INTEGER PRIMARY KEY, thumbprint TEXT, uuid TEXT, data TEXT, type TEXT, pwd TEXT, name TEXT, crdpw TEXT, installable TEXT DEFAULT 1, issuer TEXT , package_name TEXT );");

        MigrationUtils.renameColumn(db, "CompliancePolicies",
                "_id", "id",
                "CREATE TABLE CompliancePolicies (_id INTEGER PRIMARY KEY, PolicyName TEXT, PolicyStatus INT DEFAULT 1, LastComplianceCheckOn TEXT);");

        MigrationUtils.renameColumn(db, "geopost_table", "_id",
                "id", "CREATE TABLE geopost_table (uuid TEXT, name TEXT, latitude DOUBLE, longitude DOUBLE, radius DOUBLE, delta BOOLEAN, occupied BOOLEAN );");

        MigrationUtils.renameColumn(db, "geopost_profile_lookup",
                "_id", "id",
                "CREATE TABLE geopost_profile_lookup (_id INTEGER PRIMARY KEY, geopost_id TEXT, profile_id TEXT, FOREIGN KEY(profile_id) REFERENCES profile (uniqueId), FOREIGN KEY(geopost_id) REFERENCES geopost_table (uuid) );");

        MigrationUtils.renameColumn(db, "hostname_cert_lookup",
                "_id", "id",
                "CREATE TABLE hostname_cert_lookup (_id INTEGER PRIMARY KEY, hostname TEXT, cert_id INT , FOREIGN KEY(cert_id) REFERENCES cert_table (_id) );");

        MigrationUtils.renameColumn(db, "job", "_id",
                "id", "CREATE TABLE job (sequence INTEGER PRIMARY KEY, state INT, result INT, conditionevaltime INT, conditiondefers INT, uploadstatus INT, updatetime INT, xml TEXT, subcode INT, pauseresume INT DEFAULT 0, orphanresume INT DEFAULT 0, name TEXT );");

        MigrationUtils.renameColumn(db, "jobProduct",
                "_id", "id",
                "CREATE TABLE jobProduct (_id INT PRIMARY KEY, name TEXT, version INT, xml TEXT, stts INT, allowPersist TEXT, pausedFile INT, pausedAction INT );");

        MigrationUtils.renameColumn(db, "jobStatus",
                "_id", "id",
                "CREATE TABLE jobStatus (rowNumber INTEGER PRIMARY KEY, sequence INTEGER, line TEXT, uploadstatus INT );");

        MigrationUtils.renameColumn(db, "notification",
                "_id", "id",
                "CREATE TABLE notification (_id INTEGER PRIMARY KEY, title TEXT, description TEXT, type INTEGER, uniqueId TEXT, receivedDate TEXT, readState INT DEFAULT 0, payload TEXT );");

        MigrationUtils.renameColumn(db, "policyproduct",
                "_id", "id",
                "CREATE TABLE policyproduct (name TEXT PRIMARY KEY, sequence INT, installtime INT, xml TEXT );");

        MigrationUtils.renameColumn(db, "profile",
                "_id", "id",
                "CREATE TABLE profile (_id INTEGER PRIMARY KEY, name TEXT, uniqueId TEXT, allowPersist TEXT,  sttsId INT DEFAULT 1, removalPassword TEXT, allowRemoval TEXT);");

        MigrationUtils.renameColumn(db, "profileGroup",
                "_id", "id",
                "CREATE TABLE profileGroup (_id INTEGER PRIMARY KEY, name TEXT, type TEXT, lastInstallDate INT, profileId INT, sttsId INT DEFAULT 1, groupUUID TEXT);");

        MigrationUtils.renameColumn(db, "profileGroupSetting",
                "_id", "id",
                "CREATE TABLE profileGroupSetting (_id INTEGER PRIMARY KEY, name TEXT, value TEXT, profileGroupId INT );");

        MigrationUtils.renameColumn(db, "offline_compliance",
                "_id", "id",
                "CREATE TABLE offline_compliance (_id INTEGER PRIMARY KEY, uniqueid TEXT, match TEXT, last_updated_on INTEGER, last_action_on INTEGER);");

        MigrationUtils.renameColumn(db, "offline_compliance_action",
                "_id", "id",
                "CREATE TABLE offline_compliance_action (_id INTEGER PRIMARY KEY, compliance_id INTEGER, name TEXT);");

        MigrationUtils.renameColumn(db, "offline_action_settings",
                "_id", "id",
                "CREATE TABLE offline_action_settings (_id INTEGER PRIMARY KEY, action_id INTEGER, name TEXT, value TEXT);");

        MigrationUtils.renameColumn(db, "offline_compliance_rule",
                "_id", "id",
                "CREATE TABLE offline_compliance_rule (_id INTEGER PRIMARY KEY, compliance_id INTEGER, name TEXT);");

        MigrationUtils.renameColumn(db, "offline_rule_settings",
                "_id", "id",
                "CREATE TABLE offline_rule_settings (_id INTEGER PRIMARY KEY, rule_id INTEGER, name TEXT, value TEXT);");
    }

    /**
     * Catches and logs any exception, so the version 18 block keeps going even when this ALTER
     * fails.
     */
    private void addNotificationReadState(final FlaggedBase db) {

        try {
            db.execute("ALTER TABLE notification ADD COLUMN readState INT DEFAULT 0");
        }
        catch (Exception e) {
            Logger.error("Alter Notification Table  exception : " + e);
        }
    }

    /**
     * All five CREATE statements share one try. If one fails, the statements after it are skipped,
     * while the tables already created remain.
     */
    private void createComplianceTables(final FlaggedBase db) {
        try {
            db.execute("CREATE TABLE offline_compliance (_id INTEGER PRIMARY KEY, uniqueid TEXT, match TEXT, last_updated_on INTEGER, last_action_on INTEGER);");
            db.execute("CREATE TABLE offline_compliance_action (_id INTEGER PRIMARY KEY, compliance_id INTEGER, name TEXT);");
            db.execute("CREATE TABLE offline_compliance_rule (_id INTEGER PRIMARY KEY, compliance_id INTEGER, name TEXT);");
            db.execute("CREATE TABLE offline_rule_settings (_id INTEGER PRIMARY KEY, rule_id INTEGER, name TEXT, value TEXT);");
            db.execute("CREATE TABLE offline_action_settings (_id INTEGER PRIMARY KEY, action_id INTEGER, name TEXT, value TEXT);");
        }
        catch (Exception e) {
            Logger.error("Create  Compliance  Table  exception : " + e);
        }
    }

    /**
     * The profile column and each jobProduct column are guarded separately, so one failing ALTER
     * does not block the others. The outer catch only sees exceptions that the inner handlers let
     * through.
     */
    private void addAllowPersistColumns(final FlaggedBase db) {
        try {
            db.execute("ALTER TABLE profile ADD COLUMN allowPersist TEXT");
            Logger.debug("Upgraded to db version 17. Added Column to profile group table.");
        }
        catch (Exception e) {
            Logger.error("Profile Table alter ADD_ALLOW_PERSIST exception : " + e);
        }
        try {
            try {
                db.execute("ALTER TABLE jobProduct ADD COLUMN stts INT");
                Logger.debug("Upgraded to db version 17. Added Column ADD_ALLOW_STTS to job product table.");
            }
            catch (Exception e) {
                Logger.error("Job Product Table alter ADD_ALLOW_STTS exception : " + e);
            }
            try {
                db.execute("ALTER TABLE jobProduct ADD COLUMN allowPersist TEXT");
                Logger.debug("Upgraded to db version 18. Added Column to job product group table.");
            }
            catch (Exception e) {
                Logger.error("Job Product Table alter ADD_ALLOW_PERSIST exception : " + e);
            }

        }
        catch (Exception e) {
            Logger.error("Alter JobProduct Table V18 exception : " + e);
        }

    }

    /**
     * This deletes the database named "LanriLorDB" through the Context and returns false when
     * nothing was deleted.
     */
    public boolean deleteDatabase() {
        // Context.deleteDatabase removes the named database file and returns true only if
        // something was deleted.
        return context.deleteDatabase("LanriLorDB");
    }

    public abstract int getVersion2();

    /**
     * Abstract, so each concrete subclass supplies the FlaggedBase. This class holds no database
     * reference of its own, only the Context.
     */
    public abstract FlaggedBase getDatabase();

}

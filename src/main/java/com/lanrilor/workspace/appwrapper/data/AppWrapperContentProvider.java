/*
 * Serves app-wrapper settings kept in a SQLCipher database through a ContentProvider: policy rows,
 * proxy, remote view, app profiles and profile groups. A static UriMatcher turns each URI into a
 * code that picks the table. Query, insert, update and delete first require isStateReady, then
 * isCallerAllowed, and open the database lazily through getDatabase. Deleting delete_db_files sets
 * dbReset and schedules a WorkspaceNotifier callback, and onChanged then deletes the database file
 * and clears the flag. Until that happens, queries return empty cursors. getDatabase and the
 * content methods are synchronized, and opening and deleting the database also hold
 * AppWrapperDatabase's lock.
 */
package com.lanrilor.workspace.appwrapper.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.text.TextUtils;

import com.lanrilor.bizlib.db.WorkspaceNotifier;
import com.lanrilor.bizlib.db.SqlCipherLoader;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.util.PackageAuthorizer;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.database.WorkspaceDatabaseUtils;
import com.lanrilor.workspace.state.ApplicationStateManager;

import java.util.Arrays;
import java.util.HashSet;

import net.sqlcipher.MatrixCursor;
import net.sqlcipher.database.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import net.sqlcipher.database.SQLiteQueryBuilder;

public class AppWrapperContentProvider extends ContentProvider implements WorkspaceNotifier.ChangeListener {
    /**
     * Each public URI path has one UriMatcher entry: appwrapper is code 10, appwrapper_proxy 100,
     * appwrapper_remoteView 101, the two profile paths 102 and 103, and delete_db_files 999.
     */
    public final static Uri appWrapperUri =
            Uri.parse("content://com.lanrilor.workspace.appwrapper.data.contentprovider/appwrapper");
    public final static Uri proxyUri =
            Uri.parse("content://com.lanrilor.workspace.appwrapper.data.contentprovider/appwrapper_proxy");

    public final static Uri CONTENT_URI = appWrapperUri;
    public final static Uri PROXY_SETTINGS_URI = proxyUri;

    public final static Uri remoteViewUri =
            Uri.parse("content://com.lanrilor.workspace.appwrapper.data.contentprovider/appwrapper_remoteView");

    public final static Uri appProfileUri = Uri.parse("content://com.lanrilor.workspace.appwrapper.data" +
            ".contentprovider/app_wrapper_app_profile");
    public final static Uri appProfileGroupUri = Uri.parse("content://com.lanrilor.workspace.appwrapper.data" +
            ".contentprovider/app_wrapper_app_profile_group");
    public final static Uri deleteDbFilesUri = Uri.parse("content://com.lanrilor.workspace.appwrapper.data" +
            ".contentprovider/delete_db_files");
        
    /**
     * Set to true by a delete on delete_db_files and cleared by deleteDatabaseFiles. It is
     * volatile so that the write made outside the synchronized methods is seen by them.
     */
    private volatile boolean dbReset = false;
    private static final UriMatcher uriMatcher;
    /**
     * Opened lazily by getDatabase and set to null once the file is deleted, so the next
     * getDatabase opens a fresh handle.
     */
    protected SQLiteDatabase database;
    private WorkspaceNotifier bizlibHelper;
    
    /**
     * Runs under AppWrapperDatabase's lock. It removes the appwrapper2.db file through the
     * context, closes and drops the open handle, and clears dbReset so that queries read the
     * database again. An exception is logged, and if it comes before the last step, dbReset stays
     * set.
     */
    private void deleteDatabaseFiles() {
    	try {
    		AppWrapperDatabase.lock();
    		boolean isDeleted = getContext().deleteDatabase("appwrapper2.db");
    		if(isDeleted) {
    			Logger.debug("Appwrapper: DB files deleted ");
    		}
    		if(database != null){
    			database.close();
    		}
    		database = null;
    		dbReset = false;
    	} catch(Exception e) {
    		Logger.error("Awdb: appwrapper db deletion error ");
    	} finally {
    		AppWrapperDatabase.unlock();
    	}
    }

    /**
     * Get the database instance lazily, reopening it when no database hash is set.
     */
    public synchronized SQLiteDatabase getDatabase() {
        try {
            AppWrapperDatabase.lock();
            // Reopens when there is no handle or when the stored hash is null; an existing handle
            // is closed first. WorkspaceDatabaseUtils.initialize runs before the hash is read
            // again and handed to openDatabase.
            if (database == null || WorkspacePreferences.getInstance().getDbHashcode() == null) {
                if (database != null) {
                    database.close();
                }
                WorkspaceDatabaseUtils.initialize(WorkspaceApp.getInstance());
                database = openDatabase(WorkspacePreferences.getInstance().getDbHashcode());
            }
            return database;
        } finally {
            AppWrapperDatabase.unlock();
        }


    }

    private SQLiteDatabase openDatabase(String dbHash) {
        SQLiteDatabase db;
        try {
            Logger.debug("AppwrapperContentProvider --> getDatabaseInstance ");
            // A null hash becomes an empty key array instead of failing.
            char[] dbHashCharArray = dbHash == null ? new char[] {} : dbHash.toCharArray();
            db = SqlCipherLoader.getWritableDatabase (getContext(), AppWrapperDatabase.getInstance(getContext()), dbHashCharArray);
        } catch (SQLiteException e) {
            // When the file cannot be read with the key, the file is deleted and opening is
            // retried once with the same key, so the old contents are discarded. Any other
            // SQLiteException is rethrown, and a failure during the retry also propagates.
            if (e.getMessage().contains("file is encrypted or is not a database")) {
                Logger.debug("AppwrapperContentProvider --> getDatabaseInstance file is encrypted  Exception. removing db file "+getContext().deleteDatabase("appwrapper2.db"));
                db = SqlCipherLoader.getWritableDatabase (getContext(), AppWrapperDatabase.getInstance(getContext()),
                        dbHash == null ? new char[] {} : dbHash.toCharArray());
            } else {
                throw e;
            }
        }
        return db;
    }
    @Override
    public boolean onCreate() {
        // Registers this provider as a WorkspaceNotifier listener, which is how the scheduleNotify
        // call in delete's reset case reaches onChanged.
        bizlibHelper = WorkspaceNotifier.getInstance();
        bizlibHelper.addListener(this);

        return false;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        // Before the state is ready, the database is not touched. The caller gets an empty cursor
        // with the requested columns, or with packageid alone when the projection is null. A
        // caller that fails isCallerAllowed gets null.
        if (!isStateReady()) {
            Logger.debug("AppWrapperContentProvider","query DB not ready , returning Empty Cursor !!");
            if (projection == null){
                cursor =  new MatrixCursor(new String[] {"packageid"});
            } else {
                cursor =  new MatrixCursor(projection);
            }
        } else if (isCallerAllowed()) {
            // Unknown columns throw IllegalArgumentException before any query runs.
            checkProjection(projection);
            // While a reset is pending, the same kind of empty cursor is returned, so callers see
            // no rows.
            if (dbReset) {
                if (projection == null){
                    cursor =  new MatrixCursor(new String[] {"packageid"});
                } else {
                    cursor =  new MatrixCursor(projection);
                }
            } else {
                SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

                int uriType = uriMatcher.match(uri);
                switch (uriType)
                {
                    case 100:
                        queryBuilder.setTables("table_appwrapper_proxy");
                        break;
                    case 101:
                        queryBuilder.setTables("table_appwrapper_remoteView");
                        break;
                    case 102:
                        queryBuilder.setTables("appprofile");
                        break;
                    case 103:
                        queryBuilder.setTables("appprofilegroup");
                        break;
                    default:
                        // Codes without their own table read appwrapperdata; these are 10, 20, 999
                        // and -1 (no match). Only code 20 adds a filter, on the id in the last
                        // path segment, which the # pattern limits to digits: appwrapper/7 appends
                        // _ID =7.
                        queryBuilder.setTables("appwrapperdata");

                        switch (uriType) {
                            case 20:
                                queryBuilder.appendWhere("_ID =" + uri.getLastPathSegment());
                                break;
                        }
                        break;
                }

                cursor = queryBuilder.query(getDatabase(), projection, selection,
                        selectionArgs, null, null, sortOrder);

                // Ties the cursor to this URI, so its observers hear about the notifyChange calls
                // the write methods make.
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
            }
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id;
        // Stays null when the state is not ready or the caller is not allowed, and null is then
        // returned.
        Uri insertedId = null;
        if (!isStateReady()) {
            Logger.debug("AppWrapperContentProvider","insert --> returning null !!");
        } else if (isCallerAllowed()) {
            int uriType = uriMatcher.match(uri);
            SQLiteDatabase sqlDB = getDatabase();

            // Codes 20 and 999, like unmatched URIs, are not insertable and throw. Each handled
            // case returns a relative Uri built from a path prefix and the new row id; for
            // example, row 5 in appprofile gives app_wrapper_app_profile/5.
            switch (uriType) {
                case 10:
                    id = sqlDB.insert("appwrapperdata", null, values);
                    getContext().getContentResolver().notifyChange(uri, null);
                    insertedId = Uri.parse("appwrapper/" + id);
                    break;
                case 100:
                    id = sqlDB.insert("table_appwrapper_proxy", null, values);
                    getContext().getContentResolver().notifyChange(uri, null);
                    insertedId = Uri.parse("appwrapper/" + id);
                    break;
                case 101:
                    id = sqlDB.insert("table_appwrapper_remoteView", null, values);
                    getContext().getContentResolver().notifyChange(uri, null);
                    insertedId = Uri.parse("appwrapper_remoteView/" + id);
                    break;
                case 102:
                    id = sqlDB.insert("appprofile", null, values);
                    getContext().getContentResolver().notifyChange(uri, null);
                    insertedId = Uri.parse("app_wrapper_app_profile/" + id);
                    break;
                case 103:
                    id = sqlDB.insert("appprofilegroup", null, values);
                    getContext().getContentResolver().notifyChange(uri, null);
                    insertedId = Uri.parse("app_wrapper_app_profile_group/" + id);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }
        }

        return insertedId;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int rowsDeleted;
        // When the state is not ready, delete returns -1. A caller that is not allowed gets 0 and
        // nothing is deleted.
        if (!isStateReady()) {
            Logger.debug("AppWrapperContentProvider","delete --> returning null !!");
            return -1;
        }
        if (isCallerAllowed()) {
            switch (uriMatcher.match(uri)) {
                case 10:
                    // Delete all rows that match the selection criteria
                    rowsDeleted = getDatabase().delete("appwrapperdata", selection, selectionArgs);
                    break;
                case 20:
                    // Delete a single row given by the ID in the URI
                    String id = uri.getLastPathSegment();
                    SQLiteDatabase sqlDB = getDatabase();

                    // A caller selection is ANDed after the id filter. Id 7 with "packageId = ?"
                    // becomes "_ID =7 and packageId = ?", with selectionArgs bound to the
                    // placeholders.
                    if (TextUtils.isEmpty(selection)) {
                        rowsDeleted =
                                sqlDB.delete(
                                    "appwrapperdata", "_ID =" + id, null);
                    } else {
                        rowsDeleted =
                                sqlDB.delete(
                                    "appwrapperdata", "_ID =" + id + " and " + selection,
                                    selectionArgs);
                    }

                    break;
                case 100:
                    rowsDeleted = getDatabase().delete("table_appwrapper_proxy", selection, selectionArgs);
                    break;
                case 101:
                    rowsDeleted = getDatabase().delete("table_appwrapper_remoteView", selection, selectionArgs);
                    break;
                case 102:
                    rowsDeleted = getDatabase().delete("appprofile", selection, selectionArgs);
                    break;
                case 103:
                    rowsDeleted = getDatabase().delete("appprofilegroup", selection, selectionArgs);
                    break;
                // Deletes no rows here. It marks the reset pending and schedules the notifier, and
                // onChanged, reached through the listener registered in onCreate, removes the
                // database file. The count returned is 0.
                case 999:
                	dbReset = true;
                	bizlibHelper.scheduleNotify();
                	rowsDeleted = 0;
                	break;
                default:
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }

            // Every handled code notifies observers of the URI it was given, including the reset
            // code.
            getContext().getContentResolver().notifyChange(uri, null);

            return rowsDeleted;
        }

        return 0;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        int rowsUpdated;
        // Follows the same rules as delete: -1 when the state is not ready, 0 when the caller is
        // not allowed, and a throw for code 999 or an unmatched URI.
        if (!isStateReady()) {
            Logger.debug("AppWrapperContentProvider","update --> returning null !!");
            return -1;
        }
        if (isCallerAllowed()) {
            int uriType = uriMatcher.match(uri);
            SQLiteDatabase sqlDB = getDatabase();

            switch (uriType) {
                case 10:
                    rowsUpdated =
                        sqlDB.update("appwrapperdata", values, selection, selectionArgs);
                    break;
                case 20:
                    String id = uri.getLastPathSegment();

                    // Code 20 combines the id filter with any selection in the same way as delete.
                    if (TextUtils.isEmpty(selection)) {
                        rowsUpdated =
                            sqlDB.update("appwrapperdata", values, "_ID =" + id,
                                null);
                    } else {
                        rowsUpdated =
                            sqlDB.update("appwrapperdata", values, "_ID =" + id
                                + " and " + selection, selectionArgs);
                    }

                    break;
                case 100:
                    rowsUpdated = sqlDB.update("table_appwrapper_proxy", values, selection, selectionArgs);
                    break;
                case 101:
                    rowsUpdated = sqlDB.update("table_appwrapper_remoteView", values, selection, selectionArgs);
                    break;
                case 102:
                    rowsUpdated = sqlDB.update("appprofile", values, selection, selectionArgs);
                    break;
                case 103:
                    rowsUpdated = sqlDB.update("appprofilegroup", values, selection, selectionArgs);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }

            getContext().getContentResolver().notifyChange(uri, null);

            return rowsUpdated;
        }

        return 0;
    }

    /**
     * Checks every requested name against one combined list that spans all five tables, compared
     * case-sensitively. Because sets are used, duplicate entries in the list do not matter. A null
     * projection, meaning all columns, passes. For example, {packageId, profileString} passes,
     * while {packageId, foo} throws IllegalArgumentException.
     */
    private void checkProjection(String[] requestedColumns) {
        String[] actualColumns =
                { "_ID ", "packageId", "rooted",
                        "rootrestriction", "rootRestrictionAction",
                        "wifirestriction",
                        "authentication", "auth_passcode_history",
                        "auth_max_passcode_age", "column_authentication_done",
                        "column_authentication_passcode_required",
                        "column_authentication_passcode",
                        "column_authentication_passcode_type",
                        "column_authentication_passcode_length",
                        "column_auth_pcode_min_clex",
                        "auth_passcode_old_passcodes",
                        "auth_passcode_set_time",
                        "camerarestriction",
                        "bluetoothrestriction",
                        "clipboard_restriction",
                        "column_root_wipe_done",
                        "profile_id",
                        "profile_id",
                        "packageId",
                        "proxytype",
                        "proxyserver",
                        "proxyport",
                        "proxyusernamepassword",
                        "proxyidentitycertificate",
                        "proxyusername",
                        "proxypassword",
                        "proxyredirecttrafficviaproxyserver",
                        "proxycertificatedata",
                        "proxycertificatepassword",
                        "attachmentRestriction",
                        "whitelistedapps",
                        "remoteViewScreenCount",
                        "remoteViewStartTime",
                        "remoteViewTimeInterval",
                        "enableVpn_OnDemand",
                        "remoteViewRequested",
                        "proxyhttpsport",
                        "allow_offlinemode",
                        "enableSingleSignOn",
                        "allowSimpleValue",
                        "timeoutPeriod",
                        "maxTimeoutPeriod",
                        "maxFailedAttempts",
                        "actionOnFailedAttempts",
                        "enableOfflineAccess",
                        "maximumPeriodAllowedOffline",
                        "printingRestriction",
                        "enableIntegratedAuthentication",
                        "allowedSitesForIntegratedAuthentication",
                        "enableDataLossPrevention",
                        "policyId",
                        "sessiontoken",
                        "enableNetworkAccess",
                        "allowCellularConnection",
                        "allowedSSIDs",
                        "policyIdCompromised",
                        "currentFailedAttempts",
                        "lastAuthTime",
                        "column_authentication_passcode_hash",
                        "enablemail",
                        "enableLocation",
                        "screenCaptureRestriction",
                        "id",
                        "packageid",
                        "uniqueId",
                        "profileString",
                        "profileStatus",
                        "id",
                        "groupUuid",
                        "groupType",
                        "groupString",
                        "groupStatus"};

        if (requestedColumns != null) {
            HashSet<String> requestedColumnSet = new HashSet<String>(Arrays.asList(requestedColumns));
            HashSet<String> actualColumnSet = new HashSet<String>(Arrays.asList(actualColumns));
            if (!actualColumnSet.containsAll(requestedColumnSet)) {
               throw new IllegalArgumentException("Unknown columns in projection");
            }
        }
    }


    private boolean isCallerAllowed() {
        boolean isCallerAllowed = false;
        // Only the first package registered for the Binder calling UID is judged. Within this
        // process the call reports this app's own UID, which passes the package-name check.
        int callingUid = Binder.getCallingUid();
        Context context = getContext();
        PackageManager packageManager = context.getPackageManager();
        String[] callingPackages = packageManager.getPackagesForUid(callingUid);

        if (callingPackages != null) {
            PackageAuthorizer authorizer = new PackageAuthorizer();
            // This app's own package, compared ignoring case, is always allowed. Any other package
            // is allowed only when PackageAuthorizer.isEligible says so.
            if (callingPackages[0].equalsIgnoreCase(context.getPackageName())) {
                isCallerAllowed = true;
            } else {
                isCallerAllowed = authorizer.isEligible(callingPackages[0], context.getPackageManager());
                Logger.debug(callingPackages[0] + "" + (isCallerAllowed ? "is eligible" : "not Eligible"));
            }
        } else {
            // A UID with no packages is refused.
            Logger.error("unauthorized access");
        }
        return isCallerAllowed;
    }

	@Override
	public void onChanged() {
        deleteDatabaseFiles();
	}

    private boolean isStateReady() {
        // Readiness is whatever ApplicationStateManager's isLocked reports. When it is false,
        // every content method returns early without opening the database.
        return ApplicationStateManager.getInstance().isLocked();
    }

	static {
        // -1 is UriMatcher.NO_MATCH, so an unregistered path yields -1, which query treats as
        // appwrapperdata and the write methods reject. # matches one numeric path segment.
        uriMatcher = new UriMatcher(-1);
        uriMatcher.addURI("com.lanrilor.workspace.appwrapper.data.contentprovider", "appwrapper", 10);
        uriMatcher.addURI("com.lanrilor.workspace.appwrapper.data.contentprovider", "appwrapper/#", 20);
        uriMatcher.addURI("com.lanrilor.workspace.appwrapper.data.contentprovider", "appwrapper_proxy", 100);
        uriMatcher.addURI("com.lanrilor.workspace.appwrapper.data.contentprovider", "appwrapper_remoteView", 101);
        uriMatcher.addURI("com.lanrilor.workspace.appwrapper.data.contentprovider", "app_wrapper_app_profile", 102);
        uriMatcher.addURI("com.lanrilor.workspace.appwrapper.data.contentprovider", "app_wrapper_app_profile_group", 103);
        uriMatcher.addURI("com.lanrilor.workspace.appwrapper.data.contentprovider", "delete_db_files", 999);
    }
}

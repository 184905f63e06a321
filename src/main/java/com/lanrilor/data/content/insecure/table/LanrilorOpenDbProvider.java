/*
 * Exposes four SQLite tables through a ContentProvider by mapping each content URI to an integer
 * code: the bits above the low eight (code >> 8) index tableNames, and the low bits tell a
 * whole-table path (1) from a single-row "/#" path (2). Subclasses supply the database through
 * getDatabase and prepareDatabase, and query, insert and update call prepareDatabase first and may
 * pause briefly while a reset is pending. A delete on delete_db_files sets a flag and asks the
 * shared WorkspaceNotifier to notify; onChanged then runs resetDatabase, which removes the
 * database file, drops the helper, clears the flag and wakes waiting threads. onCreate must run
 * first so the matcher is filled and the listener registered.
 */
package com.lanrilor.data.content.insecure.table;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.lanrilor.bizlib.db.AbstractSQLDBHelper;
import com.lanrilor.bizlib.db.DatabaseAccess;
import com.lanrilor.bizlib.db.FlaggedBase;
import com.lanrilor.bizlib.db.WorkspaceNotifier;
import com.lanrilor.data.content.BaseTable;
import com.lanrilor.util.Logger;

/**
 * Normal Local Content Provider Implementation.
 */
public abstract class LanrilorOpenDbProvider extends ContentProvider implements WorkspaceNotifier.ChangeListener {

    /**
     * Built with NO_MATCH, so an unregistered URI matches as -1, which matchUriCode turns into an
     * IllegalArgumentException.
     */
    private UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * resetDatabase sets this to null; nothing else in this class reads it.
     */
    protected FlaggedBase dbHelper;

    /**
     * Filled in onCreate; delete uses it to schedule the notification that comes back through
     * onChanged.
     */
    private WorkspaceNotifier dbManager;

    /**
     * Set true by delete on code 999 and back to false by resetDatabase; while it is true,
     * prepareAndWait pauses up to 500 ms.
     */
    private volatile boolean dbDeleting = false; //marked volatile as multiple threads using it
    /**
     * Monitor that prepareAndWait waits on and resetDatabase notifies once the reset is done.
     */
    private final Object dbLock = new Object();

    /**
     * Passing this URI to delete triggers the reset; it matches code 999.
     */
    public static final Uri deleteDbFilesUri = BaseTable.SECONDARY_BASE_URI.buildUpon().appendPath("delete_db_files").build();

    /**
     * Each code is table index * 256 + 1 for the table path and + 2 for the row path, e.g. appinfo
     * is 2 * 256 + 1 = 513 and appinfo/# is 514, both giving 513 >> 8 = 2, "AppInsecureInfo". With
     * a null authority nothing is registered and every later URI fails to match.
     */
    private void initUriMatcher() {

        if (BaseTable.SECONDARY_AUTHORITY == null) {
            Logger.debug("LanrilorOpenDbProvider", "Opendatabase initUriMatcher OPEN_DB_AUTHORITY is null");
        } else {
            // profile group insecure data table
            uriMatcher.addURI(BaseTable.SECONDARY_AUTHORITY, "profileGroup", 1);
            uriMatcher.addURI(BaseTable.SECONDARY_AUTHORITY, "profileGroup/#", 2);

            // profile group insecure Settings data table
            uriMatcher.addURI(BaseTable.SECONDARY_AUTHORITY, "profileGroupSettings", 257);
            uriMatcher.addURI(BaseTable.SECONDARY_AUTHORITY, "profileGroupSettings/#", 258);

            // app info table
            uriMatcher.addURI(BaseTable.SECONDARY_AUTHORITY, "appinfo", 513);
            uriMatcher.addURI(BaseTable.SECONDARY_AUTHORITY, "appinfo/#", 514);

            //intent data table
            uriMatcher.addURI(BaseTable.SECONDARY_AUTHORITY, "intent_data",769);
            uriMatcher.addURI(BaseTable.SECONDARY_AUTHORITY, "intent_data/#", 770);

            //delete db files
            uriMatcher.addURI(BaseTable.SECONDARY_AUTHORITY, "delete_db_files", 999);
        }
    }

    /**
     * methodName is used only in the verbose log line.
     */
    private int matchUriCode(Uri uri, String methodName) {
        int uriCode = uriMatcher.match(uri);
        if (uriCode < 0) {
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        Logger.verbose(methodName + ": uri=" + uri + ", match is " + uriCode);
        return uriCode;
    }

    // indexed by the uri code shifted right by 8
    public static final String[] tableNames = new String[] {
            "ProfileGroupInsecureData",
            "ProfileGroupInsecureSettingData",
            "AppInsecureInfo",
            "PersistableIntentData",
    };

    /**
     * Runs under AbstractSQLDBHelper's lock, which the finally block releases even when deletion
     * throws; cached state is cleared only when the file was actually removed.
     */
    protected void resetDatabase(){
        AbstractSQLDBHelper.lock();
        try {
            final boolean isDeleted = getContext().deleteDatabase("LanriLorDB");
            if(isDeleted) {
                getDatabase().clearAll();
                Logger.debug("LanriLorDb: files deleted ");
            }
            dbHelper = null;
            dbDeleting = false; //All is success and reset
            // notifyAll under dbLock wakes every thread waiting in prepareAndWait before its 500
            // ms timeout; if an earlier step throws, this is skipped and dbDeleting stays true.
            synchronized (dbLock) {
                dbLock.notifyAll();
            }
        }catch(Exception e){
            Logger.error("Awdb: AirWatchdb deletion error ");
        } finally {
            AbstractSQLDBHelper.unlock();
        }
    }

    @Override
    public String getType(Uri uri) {
        // The same MIME type is returned for every URI, since no matching is done here.
        return "vnd.android.cursor.dir/open-airwatchdb";
    }

    /**
     * Returns the rows removed, or -1 for delete_db_files, where no rows are touched and the reset
     * happens later through onChanged. Unlike the other operations it does not call
     * prepareAndWait.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {

        Logger.debug("LanrilorOpenDbProvider", "delete -- > " + uri);

        int uriCode = matchUriCode(uri, "getType");

        // Computed before the switch for every code; 999 >> 8 is 3, so even the reset code yields
        // a table name, which that case does not use.
        String tableName = tableNames[uriCode >> 8];

        int delCount = -1;

        switch (uriCode) {
            case 1:
            case 257:
            case 513:
            case 769:
                delCount = getDatabase().delete(tableName, where, whereArgs);
                break;
            case 2:
            case 258:
            case 514:
            case 770:
                // Path segment 1 is the row id, e.g. "42" for .../appinfo/42.
                String id = uri.getPathSegments().get(1);
                delCount = getDatabase().delete(tableName, "_id", new String[]{id});
                break;
            case 999:
                // The flag is set before scheduling so that readers arriving before onChanged runs
                // already wait.
                dbDeleting = true;
                dbManager.scheduleNotify();
                break;
            default:
                throw new UnsupportedOperationException("Not yet implemented");
        }

        // Observers of the exact request URI are notified for every matched code, the reset URI
        // included.
        getContext().getContentResolver().notifyChange(uri, null);
        return delCount;

    }

    /**
     * Only whole-table URIs are accepted; a row URI such as profileGroup/5 matches but reaches
     * default and throws. The result is the table URI with the new row id appended.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {

        Logger.debug("LanrilorOpenDbProvider", "insert -- > " + uri + "  values " + values);
        //Making sure database gets prepared
        prepareAndWait();

        // Matching comes after prepareAndWait here, so the database is prepared even when the URI
        // then turns out to be unknown.
        int uriCode = matchUriCode(uri, "getType");

        Uri resultUri = uri;
        DatabaseAccess db = getDatabase();

        String nullColHack = "foo";
        long rowID;

        int tableNameIndex = uriCode >> 8;
        switch (uriCode) {
            case 1:
            case 257:
            case 513:
            case 769:
                rowID = db.insert(tableNames[tableNameIndex], nullColHack, values);
                // E.g. row id 7 on .../appinfo gives .../appinfo/7.
                resultUri = ContentUris.withAppendedId(uri, rowID);
                getContext().getContentResolver().notifyChange(uri, null);
                break;

            default:
                throw new UnsupportedOperationException("Not yet implemented");
        }
        return resultUri;
    }

    /**
     * If this method returns false, the system will gracefully fail when
     * trying to add this content provider and it will not be added.
     */
    @Override
    public boolean onCreate() {

        // register ourselves for update notifictions
        initUriMatcher();
        // Registers with the shared WorkspaceNotifier so that scheduleNotify from delete reaches
        // onChanged.
        this.dbManager = WorkspaceNotifier.getInstance();
        this.dbManager.addListener(this);

        // Returns true even when the authority was null and no URIs were registered, so the
        // provider is still added.
        return true;
    }

    /**
     * Only whole-table codes are queried; row URIs throw. Setting the notification URI to the
     * request URI lets the notifyChange calls in insert, update and delete refresh open cursors.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // Here the URI is matched before prepareAndWait, unlike insert and update.
        int uriCode = matchUriCode(uri, "getType");

        Logger.debug("LanrilorOpenDbProvider", "query -- > " + uri);

        prepareAndWait();
        Cursor cursor;
        DatabaseAccess db = getDatabase();

        int tableNameIndex = uriCode >> 8;
        String tableName = tableNames[tableNameIndex];


        Logger.verbose(uri + tableName);

        switch (uriCode) {
            case 1:
            case 257:
            case 513:
            case 769:
                cursor = db.queryFull(tableName, projection, selection, selectionArgs, null, null, sortOrder);
                if(cursor != null) {
                    cursor.setNotificationUri(getContext().getContentResolver(), uri);
                }
                break;
            default:
                throw new UnsupportedOperationException("Not yet implemented");
        }
        return cursor;
    }

    /**
     * Make sure database is prepared and if its blocked for deletion
     * then there is need to block for significant time.
     */
    private void prepareAndWait(){
        prepareDatabase();
        // Waits once for at most 500 ms; on timeout or interrupt the call goes on whether or not
        // the reset has finished.
        if(dbDeleting){
            synchronized (dbLock) {
                try {
                    dbLock.wait(500);
                } catch (InterruptedException e) {
                    Logger.error("Interrupted exception thrown while waiting for db delete!!" , e);
                }
            }
        }
    }

    /**
     * Called by query, insert and update before they touch the database.
     */
    public abstract void prepareDatabase();

    /**
     * Returns the number of rows changed; row URIs take the id from path segment 1, as delete
     * does.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {

        Logger.debug("LanrilorOpenDbProvider", "Update -- > " + uri + "  values " + values);

        prepareAndWait();


        int uriCode = matchUriCode(uri, "getType");
        DatabaseAccess db = getDatabase();

        int tableNameIndex = uriCode >> 8;
        String tableName = tableNames[tableNameIndex];
        int count = 0;
        switch (uriCode) {

            case 1:
            case 257:
            case 513:
            case 769:
                count = db.update(tableName, values, where, whereArgs);
                break;

            case 2:
            case 258:
            case 514:
            case 770:
                String id = uri.getPathSegments().get(1);
                count = db.update(tableName, values, "_id", new String[]{id});
                break;
            default:
                throw new UnsupportedOperationException("Not yet implemented");
        }

        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    /**
     * Called when the database gets changed meaning DB needs to be reset.
     */
    @Override
    public void onChanged() {
        // Any onChanged call from the notifier runs a full reset, not only the one scheduled by
        // delete.
        resetDatabase();
    }
    public abstract DatabaseAccess getDatabase();

}

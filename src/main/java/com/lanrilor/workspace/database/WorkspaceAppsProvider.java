/*
 * Exposes three tables of an encrypted SQLCipher database (app catalog, registered apps,
 * notification id sequence) through content URIs, plus one URI that requests deletion of the
 * database files. Each query, insert, update and delete first checks
 * ApplicationStateManager.isLocked(), then the calling package, and otherwise maps the URI's match
 * code to a table on the lazily opened handle from getDatabase. A delete on delete_db_files sets
 * dbDeletePending and asks WorkspaceNotifier to notify. Its onChanged callback then removes the
 * files, closes the handle and clears the flag, while queries meanwhile return empty cursors.
 */
package com.lanrilor.workspace.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;

import com.lanrilor.bizlib.db.WorkspaceNotifier;
import com.lanrilor.bizlib.db.SqlCipherLoader;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.util.PackageAuthorizer;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.state.ApplicationStateManager;

import net.sqlcipher.MatrixCursor;
import net.sqlcipher.database.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class WorkspaceAppsProvider extends ContentProvider implements WorkspaceNotifier.ChangeListener
{

    /**
     * Set by a delete on delete_db_files and cleared in deleteDatabaseFiles; volatile so that a
     * write from onChanged is seen by query even when the two run on different threads.
     */
    private volatile boolean                dbDeletePending = false;
    public static final Uri                 baseUri         = Uri.parse("content://com.lanrilor.workspace.database.WorkspaceAppsProvider");
    public static final Uri                 appCatalogUri   = Uri
            .parse("content://com.lanrilor.workspace.database.WorkspaceAppsProvider/appcatalog");
    public static final Uri                 registeredAppsUri    = Uri.parse("content://com.lanrilor.workspace.database.WorkspaceAppsProvider/registeredApps");
    /**
     * Alias of registeredAppsUri; both fields hold the same Uri object.
     */
    public static final Uri                 registeredAppsContentUri = registeredAppsUri;

    public static final Uri                  notificationIdUri    = Uri.parse("content://com.lanrilor.workspace.database.WorkspaceAppsProvider/notification_id_sequence");
    /**
     * Once the readiness and caller checks pass, insert, update and a query with no deletion
     * pending all reach their default case for its code 999 and throw
     * UnsupportedOperationException; only delete handles it.
     */
    public static final Uri                  deleteDbFilesUri = Uri.parse("content://com.lanrilor.workspace.database.WorkspaceAppsProvider/delete_db_files");
    
    private static final UriMatcher         uriMatcher;
    /**
     * Opened lazily by getDatabase and closed and reset to null by deleteDatabaseFiles, both while
     * holding WorkspaceSqlOpenHelper's lock.
     */
    protected SQLiteDatabase                database;
    private WorkspaceNotifier databaseManager;
    /**
     * Ordered by the match codes' upper bits: codes 1, 4097 and 8193 select indices 0, 1 and 2.
     */
    public static final String              tableNames[];

    public WorkspaceAppsProvider()
    {
    }

    @Override
    public boolean onCreate()
    {
        // Registers this provider with the shared notifier so that scheduleNotify, called from
        // delete, leads to onChanged.
        databaseManager = WorkspaceNotifier.getInstance();
        databaseManager.addListener(this);
        return false;
    }

    @Override
    public Cursor query(Uri paramUri, String[] paramArrayOfString1,
                        String paramString1, String[] paramArrayOfString2,
                        String paramString2) {
        Cursor cursor = null;
        // When isLocked() returns false, any caller gets an empty cursor with the requested
        // columns; a caller failing isCallerAllowed falls through both branches and gets null.
        if(!isWorkspaceReady()){
            Logger.debug("WorkspaceAppsProvider", "query DB not ready , returning Empty Cursor !!");
            cursor = new MatrixCursor(paramArrayOfString1);
        }else if(isCallerAllowed()){
            if(dbDeletePending){
               // With no projection, the empty cursor takes the table's column list from the
               // matching create method; an unmatched URI, including delete_db_files, leaves
               // cursor null.
               if(paramArrayOfString1 ==null){
                   switch(uriMatcher.match(paramUri)){
                   case 1:
                       cursor = createAppCatalogCursor();
                       break;
                   case 4097:
                       cursor = createRegisteredAppsCursor();
                       break;
                    case 8193:
                           cursor = createNotificationsCursor();
                           break;
                    }
               }else{
                   cursor = new MatrixCursor(paramArrayOfString1);
               }
            }else{
                int i = uriMatcher.match(paramUri);
                SQLiteDatabase localSQLiteDatabase = getDatabase();
                // Example: registeredApps matches 4097, and 4097 >> 12 = 1 selects RegisteredApp;
                // delete_db_files (999) maps to index 0 but then throws in the default case.
                String str = tableNames[(i >> 12)];
                Logger.debug(paramUri + str);
                switch (i) {
                    case 1:
                    case 4097:
                    case 8193:
                        // Projection, selection, its arguments and sort order pass straight
                        // through; group-by and having are always null.
                        cursor = localSQLiteDatabase.query(str, paramArrayOfString1, paramString1, paramArrayOfString2, null, null, paramString2);
                        break;
                    default:
                        throw new UnsupportedOperationException("Not yet implemented");
                }
            }
        }
        return cursor;
    }
    /**
     * Empty cursor carrying the AppCatalog column names, used only while a database deletion is
     * pending.
     */
    private Cursor createAppCatalogCursor(){

      return  new MatrixCursor(new String[] {"ID", "AppLabel", "AppIconURL", "AppIcon", "AppPushMode", "AppVersion", "AppType", "DownloadId", "WebClipUrl", "AddToHomeScreen", "AppUpdateAvailable" });
    }
    
    /**
     * Column list for the registeredApps URI while deletion is pending; its first column name
     * repeats the table name.
     */
    private Cursor createRegisteredAppsCursor(){

        return  new MatrixCursor(new String[] {"RegisteredApp","RegId","PackageId","AppUniqueId","Key" });
      }
   
    private Cursor createNotificationsCursor() {
        return  new MatrixCursor(new String[] {"NotificationsIdTable","NotificationId","PackageName" });
    }
    @Override
    public String getType(Uri paramUri) { return null; }

    @Override
  public Uri insert(Uri paramUri, ContentValues paramContentValues)
    
    
    {
       Uri finalUri = null;
        // Returns null without writing when isLocked() is false or the caller is not allowed.
        if(!isWorkspaceReady()){
            Logger.debug("WorkspaceAppsProvider", "insert- > DB is not ready to access returning !!");
        }else if(isCallerAllowed()){
            SQLiteDatabase localSQLiteDatabase = getDatabase();
            int i = uriMatcher.match(paramUri);
            long l = 0;
            int j = i >> 12;
            switch (i) {
                
            case 1:
            case 4097:
            case 8193:
                    l = localSQLiteDatabase.insert(tableNames[j], null, paramContentValues);
                    // The row id returned by insert is appended to the request URI, e.g.
                    // .../registeredApps/5, and observers of the request URI are notified.
                    finalUri = ContentUris.withAppendedId(paramUri, l);
                    getContext().getContentResolver().notifyChange(paramUri, null);

                    break;
            default:
                    throw new UnsupportedOperationException("Not yet implemented");
            }
        }
        return finalUri;
    }

    @Override
    public int delete(Uri paramUri, String paramString,
                      String[] paramArrayOfString)
    {
        
        // -1 is returned when isLocked() is false and also for a delete_db_files request, whose
        // case never assigns a count; a disallowed caller gets 0.
        int resultValue = -1;
        if(!isWorkspaceReady()){
            Logger.debug("WorkspaceAppsProvider", "delete- > DB is not ready to access returning !!");
            return resultValue;
        }
            if(!isCallerAllowed()) return 0;
            int i = uriMatcher.match(paramUri);
            String tableName = tableNames[(i >> 12)];
            switch (i) {
                case 1:
                case 4097:
                case 8193:
                    SQLiteDatabase localSQLiteDatabase = getDatabase();
                    resultValue = localSQLiteDatabase.delete(tableName, paramString, paramArrayOfString);
                    break;
                // No files are removed here. The flag makes queries return empty cursors until
                // WorkspaceNotifier calls onChanged, which deletes the files and clears the flag.
                case 999:
                    dbDeletePending = true;
                    databaseManager.scheduleNotify();
                    break;
                default:
                    throw new UnsupportedOperationException("Not yet implemented");
            }
            // Observers are notified for every handled URI, including delete_db_files, even though
            // no rows change there.
            getContext().getContentResolver().notifyChange(paramUri, null);
            return resultValue;
        }

    @Override
    public int update(Uri paramUri, ContentValues paramContentValues,
                      String paramString, String[] paramArrayOfString) {
        int resultValue;
        // Same result codes as delete: -1 when isLocked() is false, 0 for a disallowed caller,
        // else the number of rows updated.
        if(!isWorkspaceReady()){
            resultValue = -1;
            Logger.debug("WorkspaceAppsProvider", "DB is not ready to access returning !!");
        }else if(!isCallerAllowed()){
            resultValue = 0;
        }else{
            int i = uriMatcher.match(paramUri);
            SQLiteDatabase localSQLiteDatabase = getDatabase();

            String str = tableNames[(i >> 12)];
            switch (i) {
                case 1:
                case 4097:
                case 8193:
                    resultValue = localSQLiteDatabase.update(str, paramContentValues, paramString, paramArrayOfString);
                    getContext().getContentResolver().notifyChange(paramUri, null);
                    break;

                default:
                    throw new UnsupportedOperationException("Not yet implemented");
            }
        }
        return resultValue;
    }

    /**
     * Reopens when no handle exists or the stored key from getDbHashcode is null; synchronized and
     * guarded by WorkspaceSqlOpenHelper's lock so it cannot interleave with deleteDatabaseFiles.
     * While the key stays null, every call closes the handle and reopens it with an empty
     * password.
     */
    public synchronized SQLiteDatabase getDatabase() {
        try{
            WorkspaceSqlOpenHelper.lockDatabase();
            if(database == null || WorkspacePreferences.getInstance().getDbHashcode() == null){
                if(database != null){
                    database.close();
                }
                // Runs before each reopen, ahead of reading the key that is used as the password.
                WorkspaceDatabaseUtils.initialize(WorkspaceApp.getAppContext());
                database = openDatabase(WorkspacePreferences.getInstance().getDbHashcode());
            }
            return database;
        }finally {
            WorkspaceSqlOpenHelper.unlockDatabase();
        }
    }

    /**
     * Opens the writable SQLCipher database with the key as a char array. On the "file is
     * encrypted or is not a database" error the file is deleted and opened once more, and any
     * error from that second try propagates; other SQLiteExceptions are rethrown at once.
     */
    private SQLiteDatabase openDatabase(String dbPassword){
        SQLiteDatabase db = null;
        try {
            Logger.debug("AppwrapperContentProvider --> getDatabaseInstance ");
            char[] cArray = dbPassword == null ? new char[0] : dbPassword.toCharArray();
            db = SqlCipherLoader.getWritableDatabase(getContext(), WorkspaceSqlOpenHelper.getInstance(getContext()), cArray);
        } catch(SQLiteException ex) {
            if(!ex.getMessage().contains("file is encrypted or is not a database")) {
                throw ex;
            } else {
                Logger.debug("AppwrapperContentProvider --> getDatabaseInstance file is encrypted  Exception. removing db file "  + getContext().deleteDatabase("LanriLorWorkspace2.db"));
                db = SqlCipherLoader.getWritableDatabase(getContext(), WorkspaceSqlOpenHelper.getInstance(getContext()),
                        dbPassword == null ? new char[0] : dbPassword.toCharArray());
            }
        }
        return db;
    }
    
    static 
    {
      // A match code shifted right by 12 bits is the index into tableNames.
      uriMatcher = new UriMatcher(-1);
      // 999 stays below 4096 and shifts to index 0, so its table lookup yields AppCatalog, which
      // only delete's handling ignores.
      uriMatcher.addURI("com.lanrilor.workspace.database.WorkspaceAppsProvider", "appcatalog", 1);
      uriMatcher.addURI("com.lanrilor.workspace.database.WorkspaceAppsProvider", "registeredApps", 4097);
      uriMatcher.addURI("com.lanrilor.workspace.database.WorkspaceAppsProvider", "notification_id_sequence", 8193);
      uriMatcher.addURI("com.lanrilor.workspace.database.WorkspaceAppsProvider", "delete_db_files", 999);
      String[] arrayOfString = new String[3];
      arrayOfString[0] = "AppCatalog";
      arrayOfString[1] = "RegisteredApp";
      arrayOfString[2] = "NotificationsIdTable";
      tableNames = arrayOfString;
        
    }
    
    @Override
    public void onChanged() 
    {
        // Runs when WorkspaceNotifier calls back after delete's scheduleNotify, deleting the files
        // right away.
        deleteDatabaseFiles();
    }
    /**
     * Holds the same lock as getDatabase so no handle is reopened midway. The flag is cleared only
     * after the file is deleted and the handle closed and nulled; if any of those steps throws,
     * the error is logged and dbDeletePending stays set, so queries keep returning empty cursors.
     */
    private void deleteDatabaseFiles(){
        try{
            WorkspaceSqlOpenHelper.lockDatabase();
            if(getContext().deleteDatabase("LanriLorWorkspace2.db")){
                Logger.debug("workspace DB files deleted ");
            }
            if(database != null){
                database.close();
            }
            database=null;
            dbDeletePending = false;
        }catch(Exception ex){
            Logger.error("workspace DB deletion error ");
        }
        finally {
            WorkspaceSqlOpenHelper.unlockDatabase();
        }
    }

    /**
     * Looks up the packages of the binder caller's uid and judges only the first one: the
     * provider's own package is accepted outright, and any other is passed to
     * PackageAuthorizer.isEligible. A uid with no packages is refused.
     */
    private boolean  isCallerAllowed(){
        int i = Binder.getCallingUid();
        boolean result = false;
        Context localObject = getContext();
        String[] arrayOfString = ((Context) localObject).getPackageManager()
                .getPackagesForUid(i);
        if (arrayOfString != null) {
            PackageAuthorizer localPackageAuthenticationLogic = new PackageAuthorizer();

            if (arrayOfString[0]
                    .equalsIgnoreCase(((Context) localObject)
                            .getPackageName()))
                result = true;
            else {
                result = localPackageAuthenticationLogic
                        .isEligible(arrayOfString[0],
                                ((Context) localObject).getPackageManager());
                Logger.debug(
                        arrayOfString[0]
                        + "" + (result ? "is eligible" : "not Eligible"));
            }
        }else
            Logger.error("unauthorized access");
        return result;
    }

    /**
     * Ready means ApplicationStateManager reports locked; all four data operations check this
     * before the caller check.
     */
    private boolean isWorkspaceReady(){
        return ApplicationStateManager.getInstance().isLocked();
    }
}

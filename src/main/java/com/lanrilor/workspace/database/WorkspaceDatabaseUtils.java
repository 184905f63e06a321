/*
 * Sets up, resets and migrates the workspace's local databases. initialize creates the SQLCipher
 * password once, after resetWorkspace has deleted older database files and, on enrolled devices,
 * wiped preferences, keys and app state and told managed apps to clear their data. migrateDatabase
 * copies a plain SQLite database into an SQLCipher one inside a single transaction: tables, then
 * indexes, then rows, then triggers. The remaining helpers derive legacy file names, check that
 * they exist, open them read-only, copy cursor rows into ContentValues and generate random
 * passwords.
 */
package com.lanrilor.workspace.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.AbstractWindowedCursor;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import com.lanrilor.bizlib.db.SqlCipherLoader;
import com.lanrilor.data.content.LanrilorProvider;
import com.lanrilor.keymanagement.KeyUtils;
import com.lanrilor.launcher.LauncherProvider;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.sdk.ExpiryTimer;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.appcatalog.ApplicationManager;
import com.lanrilor.workspace.appwrapper.data.AppWrapperContentProvider;
import com.lanrilor.workspace.command.handlers.WipeAppDataHandler;
import com.lanrilor.workspace.crypto.WorkspaceKeyManager;
import com.lanrilor.workspace.notification.NotificationHelper2;
import com.lanrilor.workspace.data.access.AppStatePreferences;
import com.lanrilor.workspace.sso.SSOPreferences;
import com.lanrilor.workspace.state.ApplicationStateManager;
import com.lanrilor.workspace.ui.wizard.WelcomeEnrollmentWizard;

import java.security.SecureRandom;

import net.sqlcipher.database.SQLiteDatabase;

public class WorkspaceDatabaseUtils
{

    /**
     * Synchronized so that two callers cannot both see a missing hashcode and create two
     * passwords. The reset runs before the new password is stored, so it happens only while no
     * hashcode exists; later calls do nothing.
     */
    public static synchronized void initialize(Context context)
    {
        if (WorkspacePreferences.getInstance().getDbHashcode() == null)
        {
            SqlCipherLoader.loadLibs(context);
            resetWorkspace(context);
            String hashcode = generateRandomId();
            WorkspacePreferences.getInstance().setDbHashcode(hashcode);
        }
    }

    public static void resetWorkspace(Context context)
    {
        // Deletion happens only when the upgrade manager version is above 1; at 0 or 1 this method
        // does nothing. Enrolled devices delete the database files directly, while other devices
        // ask each owning content provider to delete its files.
        if (WorkspacePreferences.getInstance().getUpgradeManagerVersion() > 1)
        {
            Logger.debug("deleting all db's");
            if (WorkspacePreferences.getInstance().isDeviceEnrolled())
            {
                deleteDatabaseFiles(context);
            }
            else
            {
                deleteDatabasesViaProvider(context);
            }

            // This branch resets an enrolled container. The enrollment wizard is started in a
            // fresh task, notifications are replaced with a re-enrollment one, and default
            // activity choices are cleared. Managed apps are told to wipe, and then preferences,
            // app state, SDK context, tokens, controller and PIN settings are reset.
            if (WorkspacePreferences.getInstance().isDeviceEnrolled())
            {
                Intent intent = new Intent(WorkspaceApp.getInstance(), WelcomeEnrollmentWizard.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);

                NotificationHelper2.clearAllNotifications(context, false);
                NotificationHelper2.showContainerReenrollment();

                PackageManager packageManager = context.getPackageManager();
                packageManager.clearPackagePreferredActivities(context.getPackageName());
                WipeAppDataHandler.sendEnterpriseWipeBroadcast(0);
                // Runs before clearPreferences, because each broadcast encrypts its token with the
                // store from WorkspaceKeyManager.acquireLock, while clearPreferences calls
                // WorkspaceKeyManager.clearKeys.
                broadcastClearAppData();

                clearPreferences(context);

                final AppStatePreferences appStatePreferences = new AppStatePreferences(WorkspaceApp.getInstance());
                appStatePreferences.clearAll();

                SDKContextHolder.reset();
                ApplicationStateManager.getInstance().unlock((Context) WorkspaceApp.getInstance());
                KeyUtils.clearTokenStorage(WorkspaceApp.getInstance());
                WorkspaceApp.getInstance().getController().reset();
                WorkspaceApp.getInstance().getPinState().getSettings().reset();
            }
        }

    }

    /**
     * Each of the four databases is deleted only if its file exists, through the delete URI of the
     * provider that owns it.
     */
    private static void deleteDatabasesViaProvider(Context context)
    {
        if (legacyDatabaseExists(context, "LanriLorDB"))
        {
            context.getContentResolver().delete(LanrilorProvider.deleteDbFilesUri, null, null);
        }

        if (legacyDatabaseExists(context, "LanriLorWorkspace2.db"))
        {
            context.getContentResolver().delete(WorkspaceAppsProvider.deleteDbFilesUri, null, null);
        }

        if (legacyDatabaseExists(context, "launcher2.db"))
        {
            context.getContentResolver().delete(LauncherProvider.deleteDbFilesUri, null, null);
        }

        if (legacyDatabaseExists(context, "appwrapper2.db"))
        {
            context.getContentResolver().delete(AppWrapperContentProvider.deleteDbFilesUri, null, null);
        }
    }

    /**
     * Removes the same four files as deleteDatabasesViaProvider, but directly through the
     * application context.
     */
    private static void deleteDatabaseFiles(Context context)
    {
        if (legacyDatabaseExists(context, "LanriLorDB"))
        {
            WorkspaceApp.getInstance().deleteDatabase("LanriLorDB");
        }

        if (legacyDatabaseExists(context, "LanriLorWorkspace2.db"))
        {
            WorkspaceApp.getInstance().deleteDatabase("LanriLorWorkspace2.db");
        }

        if (legacyDatabaseExists(context, "launcher2.db"))
        {
            WorkspaceApp.getInstance().deleteDatabase("launcher2.db");
        }

        if (legacyDatabaseExists(context, "appwrapper2.db"))
        {
            WorkspaceApp.getInstance().deleteDatabase("appwrapper2.db");
        }
    }

    /**
     * Keys are cleared first. The personal favourite home app id is read before the preferences
     * are wiped and written back afterwards, so it survives the reset along with whatever
     * clearPreservingIdentity keeps.
     */
    public static void clearPreferences(Context context)
    {
        Logger.debug("clearing all prefrences");
        WorkspaceKeyManager.clearKeys(context);
        WorkspacePreferences wsPreferences = WorkspacePreferences.getInstance();
        String defaultHomeApp = wsPreferences.getPersonalFavouriteHomeAppId();
        wsPreferences.clearPreservingIdentity();
        wsPreferences.setPersonalFavouriteHomeAppId(defaultHomeApp);
        SSOPreferences.getInstance().clear();
    }

    /**
     * Sends one broadcast per package from ApplicationManager, with an action formed from the
     * package name plus a fixed suffix, asking that app to clear its data. The message token is an
     * ExpiryTimer's text encrypted with the workspace crypto store.
     */
    private static void broadcastClearAppData()
    {
        for (String packageName : ApplicationManager.getPackageNames())
        {
            String action = packageName + ".airwatchsdk.BROADCAST";
            Intent notifyBundleIntent = new Intent(action);
            notifyBundleIntent.putExtra("message_type", "clear_app_data");
            notifyBundleIntent.putExtra("need_clear_appdata", true);
            ExpiryTimer expiryTimer = new ExpiryTimer();
            notifyBundleIntent.putExtra("message_token", WorkspaceKeyManager.acquireLock().encryptString2(expiryTimer.toString()));

            // From API 12 on, FLAG_INCLUDE_STOPPED_PACKAGES lets apps that were never started or
            // were force-stopped receive the broadcast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
            {
                notifyBundleIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            }
            WorkspaceApp.getInstance().sendBroadcast(notifyBundleIntent);
            Log.i("AwWorkspace", "handleClearAppData(). Sent ClearAppData broadcast to package " + packageName);
        }
    }

    /**
     * "LanriLorWorkspace2.db" becomes "LanriLorWorkspace.db". Null, blank, or names not ending in
     * "2.db" give null. replace changes every occurrence, so "a2.db2.db" becomes "a.db.db".
     */
    public static String toLegacyDbName(String dbName)
    {
        if (dbName == null || dbName.trim().length() == 0 || !dbName.endsWith("2.db"))
        {
            return null;
        }
        return dbName.replace("2.db", ".db");

    }

    /**
     * The old database is opened read-only with the platform SQLite classes, while newDb is
     * SQLCipher. Tables of the same name already in newDb are dropped and recreated from the old
     * CREATE statements. The transaction is marked successful only after every step, and the old
     * database is closed just before that.
     */
    public static void migrateDatabase(Context context, SQLiteDatabase newDb, String oldDbPath)
    {

        android.database.sqlite.SQLiteDatabase oldDb = openLegacyDatabase(context, oldDbPath);

        newDb.beginTransaction();

        //Copy table scheme
        Cursor schemes = oldDb.query(
                "sqlite_master",
                new String[]{"tbl_name", "sql"},
                "type='table' AND tbl_name!='sqlite_sequence' AND rootpage>0",
                null, null, null, null
        );

        // rootpage>0 leaves out virtual tables, and sqlite_sequence is left out because
        // AUTOINCREMENT tables recreate it themselves.
        while (schemes.moveToNext())
        {
            String sql = schemes.getString(schemes.getColumnIndex("sql"));
            String dropSql = String.format("DROP TABLE IF EXISTS %s;", schemes.getString(schemes.getColumnIndex("tbl_name")));

            newDb.execSQL(dropSql);
            newDb.execSQL(sql);
        }
        schemes.close();

        //Copy indexes
        Cursor indexes = oldDb.query(
                "sqlite_master",
                new String[]{"sql"},
                "sql LIKE 'CREATE INDEX %%'",
                null, null, null, null);

        // The pattern is passed as is, so %% stays as two LIKE wildcards and matches any statement
        // starting with CREATE INDEX; automatic indexes have a null sql and are not matched.
        while (indexes.moveToNext())
        {
            newDb.execSQL(indexes.getString(0));
        }
        indexes.close();

        //Copy tables
        Cursor tables = oldDb.query(
                "sqlite_master",
                new String[]{"tbl_name"},
                "type='table' AND tbl_name!='sqlite_sequence' AND rootpage>0",
                null, null, null, null
        );
        while (tables.moveToNext())
        {
            copyTable(oldDb, newDb, tables.getString(0), 0);
        }
        tables.close();

        //Copy triggers
        Cursor triggers = oldDb.query(
                "sqlite_master",
                new String[]{"sql"},
                "type='trigger'",
                null, null, null, null
        );
        // Triggers are created last, after all rows are copied, so copying the rows cannot fire
        // them.
        while (triggers.moveToNext())
        {
            newDb.execSQL(triggers.getString(0));
        }
        triggers.close();

        if (oldDb != null)
        {
            oldDb.close();
        }
        newDb.setTransactionSuccessful();
        newDb.endTransaction();
    }

    /**
     * LIMIT -1 means no limit in SQLite, so with offset 0 every row is copied, while offset 5
     * would skip the first five. Rows are inserted one at a time through ContentValues.
     */
    private static void copyTable(android.database.sqlite.SQLiteDatabase oldReadableDatabase, SQLiteDatabase newWritableDatabase, String tableName, int offset)
    {
        String sql = String.format("SELECT * FROM %s LIMIT -1 OFFSET %s;", tableName, String.valueOf(offset));
        Cursor data = oldReadableDatabase.rawQuery(sql, null);
        while (data.moveToNext())
        {
            ContentValues cv = new ContentValues();
            copyCursorToValues(data, cv);
            newWritableDatabase.insert(tableName, null, cv);
        }

        if (data != null)
        {
            data.close();
        }
    }

    /**
     * Blob columns are detected only on windowed cursors and copied as byte arrays. Every other
     * value, numbers included, is copied as a string or null, and relies on the target column's
     * affinity to convert it back.
     */
    public static void copyCursorToValues(Cursor oldCursor, ContentValues cv)
    {
        AbstractWindowedCursor data = null;
        if (oldCursor instanceof AbstractWindowedCursor)
        {
            data = (AbstractWindowedCursor) oldCursor;
        }
        String[] columns = oldCursor.getColumnNames();
        int length = columns.length;
        for (int i = 0; i < length; i++)
        {
            if (data != null && data.isBlob(i))
            {
                cv.put(columns[i], oldCursor.getBlob(i));
            }
            else
            {
                cv.put(columns[i], oldCursor.getString(i));
            }
        }
    }

    /**
     * Returns a 10-character string drawn with SecureRandom from the 62 digits and ASCII letters,
     * giving 62^10, about 8.4e17, possible values.
     */
    public static String generateRandomId()
    {
        final char[] charset = new char[10 + 26 + 26];
        int index = 0;
        for (char c = '0'; c <= '9'; c++)
        {
            charset[index++] = c;
        }
        for (char c = 'a'; c <= 'z'; c++)
        {
            charset[index++] = c;
        }
        for (char c = 'A'; c <= 'Z'; c++)
        {
            charset[index++] = c;
        }
        SecureRandom randomGenerator = new SecureRandom();

        // Pick from the set of allowed characters
        char[] result = new char[10];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = charset[randomGenerator.nextInt(charset.length)];
        }
        String newDbPassword = new String(result);
        return newDbPassword;
    }

    /**
     * The name is resolved inside the app's database directory, and the file is opened with the
     * platform SQLite, read-only, with no cursor factory.
     */
    public static android.database.sqlite.SQLiteDatabase openLegacyDatabase(Context context, String oldDbPath)
    {
        return android.database.sqlite.SQLiteDatabase.openDatabase(context.getDatabasePath(oldDbPath).getAbsolutePath(), null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
    }

    /**
     * False for a null context, a null or blank name, or a file that does not exist.
     */
    public static boolean legacyDatabaseExists(Context context, String oldDbPath)
    {
        if (context != null && oldDbPath != null && oldDbPath.trim().length() != 0)
        {
            return context.getDatabasePath(oldDbPath).exists();
        }
        return false;
    }
}

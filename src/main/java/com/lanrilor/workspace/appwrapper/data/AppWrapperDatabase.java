package com.lanrilor.workspace.appwrapper.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanrilor.bizlib.db.SqlCipherLoader;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.database.WorkspaceDatabaseUtils;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

public class AppWrapperDatabase extends SQLiteOpenHelper
{

    /**
     * Static, so every caller shares one lock whatever the instance; nothing in this class takes
     * it itself, so it guards only code that calls lock and unlock around its own work.
     */
    private static final Lock dbLock = new ReentrantLock();

    private Context context;

    private static AppWrapperDatabase instance;

    /**
     * Synchronized so two threads cannot both see a null instance and build two helpers. The
     * SQLCipher native libraries are loaded before the first helper is constructed. Later calls
     * return the first instance even if given a different context.
     */
    static synchronized AppWrapperDatabase getInstance(final Context context) {
        if (instance == null) {
            SqlCipherLoader.loadLibs(context);
            final String migrationKey = "AppWrapperMigrationKey";
            instance = new AppWrapperDatabase(context, migrationKey);
        }
        return instance;
    }

    private AppWrapperDatabase(final Context context, final String migrationKey) {
        super(context, "appwrapper2.db", null, 5, new SQLiteDatabaseHook() {
            @Override
            public void preKey(SQLiteDatabase arg0) {
            }

            @Override
            public void postKey(final SQLiteDatabase arg0) {
                SharedPreferences sharedPreferences = context.getSharedPreferences("sqlcipher_preferences", Context.MODE_PRIVATE);
                boolean migrationPref = sharedPreferences.getBoolean(migrationKey, false);
                if (!migrationPref) {
                    final Cursor c = arg0.rawQuery("PRAGMA cipher_migrate;", new String[0]);
                    // SQLCipher reports 0 for a successful migration; an empty result or any other
                    // value is logged and leaves the flag unset.
                    if (!(c.moveToFirst() && c.getInt(0) == 0))
                        Logger.error("SQLCipher migration failed.");
                    else
                        sharedPreferences.edit().putBoolean(migrationKey, true).commit();
                    c.close();
                }
            }
        });
        this.context = context;
    }

    public String getDatabaseName() {
        return "appwrapper2.db";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String dbName = getDatabaseName();
        Logger.info("DB Acessed wrapper");
        // onCreate runs only when appwrapper2.db does not yet exist; the legacy name is derived
        // from it to look for older data to carry over.
        String legacyName = WorkspaceDatabaseUtils.toLegacyDbName(dbName);
        if (WorkspaceDatabaseUtils.legacyDatabaseExists(context, legacyName)) {
            Logger.info("Migrating appwrapper db to appwrapper2.db");
            WorkspaceDatabaseUtils.migrateDatabase(context, db, legacyName);
            // The legacy database is opened only to read its schema version. For example, a legacy
            // version of 2 replays the version 3, 4 and 5 steps on db. It is closed before its
            // file is deleted.
            android.database.sqlite.SQLiteDatabase legacyDb = WorkspaceDatabaseUtils.openLegacyDatabase(context, legacyName);
            onUpgrade(db, legacyDb.getVersion(), 5);
            legacyDb.close();
            context.deleteDatabase(legacyName);
        }
        else {
            // With no legacy data, the schema is built directly at version 5.
            AppWrapperSchema.createTables(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int current, int latest) {
        AppWrapperSchema.upgradeDatabase(db, current, latest);
    }

    /**
     * Reentrant: a thread may lock repeatedly but must unlock as many times, and unlock from a
     * thread that does not hold the lock throws IllegalMonitorStateException.
     */
    public static void lock() {
        dbLock.lock();
    }

    public static void unlock() {
        dbLock.unlock();
    }
}

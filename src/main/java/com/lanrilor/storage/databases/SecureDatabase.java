/*
 * Opens the SDK's SQLCipher-encrypted database and passes it to the SqlCipherDatabase base class
 * through getDatabase, creating its tables the first time the file is made. The constructor loads
 * the native SQLCipher libraries before it builds the open helper. Each getDatabase call then
 * reads the current crypto key from the SDK context and opens the writable database with that key.
 */
package com.lanrilor.storage.databases;

import android.content.Context;

import com.lanrilor.bizlib.db.SqlCipherLoader;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.storage.SettingsDbSchema;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * The SDK's encrypted store, awsdk.db: the settings, credential and key store tables, keyed with
 * the SDK's crypto key.
 */
public class SecureDatabase extends SqlCipherDatabase {

    private final Context context;
    private final SQLiteOpenHelper openHelper;

    public SecureDatabase(Context context) {
        this.context = context;
        // Loaded before the helper is built and before any open, since net.sqlcipher calls need
        // their native libraries in place first.
        SqlCipherLoader.loadLibs(context);
        openHelper = new SQLiteOpenHelper(context, "awsdk.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // onCreate runs only when the database file does not yet exist, so table changes
                // here reach only fresh databases.
                db.execSQL(SettingsDbSchema.sdkSettingsTableSql);
                db.execSQL(SettingsDbSchema.appSettingsTableSql);
                for (String sql : SettingsDbSchema.appSettingsIndexSql) {
                    db.execSQL(sql);
                }
                db.execSQL(SettingsDbSchema.credentialTableSql);
                db.execSQL("create table AWKeyStoreTable(_id INTEGER PRIMARY KEY AUTOINCREMENT, alias TEXT NOT NULL UNIQUE, "
                        + "entry_type INTEGER NOT NULL, private_or_secret_key BLOB, key_algorithm TEXT, "
                        + "leaf_certificate BLOB, ca_certificates BLOB);");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    @Override
    protected SQLiteDatabase getDatabase() {
        // The key is read again on every call and never cached, so each open uses whatever key the
        // SDK context holds at that moment.
        String key = SDKContextHolder.getInstance().getCryptoKey().getEncodedKey();
        return SqlCipherLoader.getWritableDatabase(context, openHelper, (key == null ? "" : key).toCharArray());
    }
}

/*
 * Supplies the plain SQLite accessor that DatabaseManager creates for key 2, backed by awsdk2.db
 * at schema version 4. The constructor builds an SQLiteOpenHelper. Its onCreate writes the whole
 * current schema, and its onUpgrade applies each version step the stored file is missing.
 * getDatabase then gives every PlainDatabase operation the helper's writable database.
 */
package com.lanrilor.storage.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanrilor.mutualtls.AuthStorageSchema;
import com.lanrilor.storage.schema.CertificatePinningHostSchema;
import com.lanrilor.storage.schema.CertificatePinningKeysMigration;
import com.lanrilor.storage.schema.RevocationStatusSchema;
import com.lanrilor.util.Logger;

public class UnsecureDatabase extends PlainDatabase {
    /**
     * Set through createOpenHelper, which is protected and so can be overridden to supply a
     * different helper.
     */
    SQLiteOpenHelper openHelper;

    public UnsecureDatabase(Context context) {
        createOpenHelper(context);
    }

    @Override
    protected android.database.sqlite.SQLiteDatabase getDatabase() {
        // getWritableDatabase opens the file on first use, creating or upgrading it as needed. It
        // returns the same open instance afterwards until that instance is closed.
        return openHelper.getWritableDatabase();
    }

    protected void createOpenHelper(Context context) {
        openHelper = createSQLiteOpenHelperUnsecure(context);
    }

    private SQLiteOpenHelper createSQLiteOpenHelperUnsecure(Context context) {
        // Version 4 must equal the highest step handled in onUpgrade. Raising it without adding a
        // step leaves existing files without the new schema.
        return new SQLiteOpenHelper(context, "awsdk2.db", null, 4) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {

                db.execSQL(CertificatePinningHostSchema.createTableSql);
                // New files get the cert column directly. Files at version 1 gain the same column
                // through CertificatePinningKeysMigration in the version 2 step.
                db.execSQL("create table CertificatePinningKeys(_id INTEGER PRIMARY KEY AUTOINCREMENT, host_id INTEGER NOT NULL,key TEXT NOT NULL,cert BLOB);");

                // Creates the same two tables that the version 3 upgrade adds.
                createTrustStoreTable(db);

                db.execSQL(AuthStorageSchema.CREATE_TABLE_SQL);
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {

                // The steps are separate if statements rather than an else chain. Going from
                // version 1 to 4 therefore runs all three in order: add the cert column, create
                // the trust store tables, then create the auth table.
                if (newVersion >= 2 && oldVersion <= 1) {
                    applyAlterStatements(db);
                }

                if (newVersion >= 3 && oldVersion <= 2) {
                    createTrustStoreTable(db);
                }

                if (newVersion >= 4 && oldVersion <= 3) {
                    db.execSQL(AuthStorageSchema.CREATE_TABLE_SQL);
                }

            }
        };
    }

    /**
     * Runs each statement in order, logs the first failure and rethrows it, which aborts
     * onUpgrade. SQLiteOpenHelper runs upgrades inside a transaction, so the stored version stays
     * at its old value.
     */
    private void applyAlterStatements(SQLiteDatabase db) {
        for (String sql : CertificatePinningKeysMigration.alterStatements) {
            try {
                db.execSQL(sql);
                Logger.debug("UnSecureDB", "alterAppSettings: sql success \"" + sql + "\"");
            } catch (SQLiteException e) {
                Logger.error("UnSecureDB", "alterAppSettings: sql failure \"" + sql + "\"", e);
                throw e;
            }
        }
    }

    /**
     * Shared by onCreate and the version 3 step, so both paths build identical SDKTrustStoreCerts
     * and RevocationStatus tables. The plain create statements fail if either table already
     * exists.
     */
    private void createTrustStoreTable(android.database.sqlite.SQLiteDatabase db) {
        String TRUST_STORE_CERTS_TABLE = "create table SDKTrustStoreCerts(_id INTEGER PRIMARY KEY AUTOINCREMENT, cert_alias TEXT NOT NULL, cert BLOB NOT NULL );";

        db.execSQL(TRUST_STORE_CERTS_TABLE);
        db.execSQL(RevocationStatusSchema.createTableSql);
    }
}

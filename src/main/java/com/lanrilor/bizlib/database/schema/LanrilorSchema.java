/*
 * Describes a plain SQLite database named LanrilorOpenDb at version 1 and creates its four tables
 * when the database file is first made.
 */
package com.lanrilor.bizlib.database.schema;

import android.database.sqlite.SQLiteDatabase;

import com.lanrilor.bizlib.schema.DatabaseSchema;

public class LanrilorSchema implements DatabaseSchema {

    @Override
    public void onCreate(SQLiteDatabase db) {
        String commandProfileGroupInsecureData = "CREATE TABLE ProfileGroupInsecureData (_id INTEGER PRIMARY KEY, type TEXT, groupUUID TEXT);";
        // profileGroupId is a plain INT column with no foreign-key constraint, so the link to a
        // ProfileGroupInsecureData _id exists only in the values written.
        String commandProfileGroupInsecureSettingData = "CREATE TABLE ProfileGroupInsecureSettingData (_id INTEGER PRIMARY KEY, name TEXT, value TEXT, type TEXT, profileGroupId INT );";
        // apppkgname is the primary key, so each package name can appear in at most one row.
        String commandAppInsecureInfoTbl = "CREATE TABLE AppInsecureInfo (apppkgname TEXT PRIMARY KEY, apppublickey TEXT );";
        // No key is declared here, so identical rows may be stored repeatedly.
        String persistableIntentDataInfoTbl = "CREATE TABLE PersistableIntentData (intent_action TEXT, intent_time INTEGER, intent_data TEXT );";
        db.execSQL(commandProfileGroupInsecureData);
        db.execSQL(commandProfileGroupInsecureSettingData);
        db.execSQL(commandAppInsecureInfoTbl);
        db.execSQL(persistableIntentDataInfoTbl);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public String getName() {
        return "LanrilorOpenDb";
    }

    @Override
    public int getVersion() {
        return 1;
    }
}

/*
 * Contract for a SQLite schema giving its name, version, and create and upgrade steps.
 */
package com.lanrilor.bizlib.schema;

import android.database.sqlite.SQLiteDatabase;

public interface DatabaseSchema {
	String getName();
    void onCreate(SQLiteDatabase db);
    void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
	int getVersion();
}

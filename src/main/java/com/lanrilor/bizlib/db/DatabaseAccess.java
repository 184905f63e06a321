/*
 * Declares table-level database operations named by table and selection strings: a simple and a
 * full query returning a Cursor, update, insert and delete, and clearing of one table or of every
 * table.
 */
package com.lanrilor.bizlib.db;

import android.content.ContentValues;
import android.database.Cursor;

public interface DatabaseAccess {
	Cursor query(String table, String[] columns);
	Cursor queryFull(String table, String[] columns, String where, 
			String[] whereArgs, String groupBy, String having, String order);
	int update(String table, ContentValues values, String where, String[] whereArgs);
	long insert(String table, String nullColumnHack, ContentValues values);
	int delete(String table, String where, String[] whereArgs);
	void clearAll();
	void clearTable(String tableName);
}

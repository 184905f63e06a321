/*
 * Adapts an Android SQLiteDatabase to the FlaggedBase interface by forwarding each operation
 * straight to the wrapped database, with no checks or transformation of arguments.
 */
package com.lanrilor.bizlib.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SqlDatabaseWrapper extends FlaggedBase {

    public static boolean enabled;
    private SQLiteDatabase database;

    public SqlDatabaseWrapper(SQLiteDatabase database) {
        this.database = database;
    }

    @Override
    public void clearAll() {
        // Closes the wrapped database; later calls through this wrapper then operate on a closed
        // database.
        database.close();
    }

    @Override
    public Cursor queryFull(String table, String[] projection, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder) {
        return database.query(table, projection, selection, selectionArgs, groupBy, having, sortOrder);
    }

    @Override
    public void clearTable(final String tableName) {
        // The argument is executed as a whole SQL statement, not used as a table name, so callers
        // must pass complete SQL.
        this.database.execSQL(tableName);
    }

    @Override
    public int update(String tableName, ContentValues values, String selection, String[] selectionArgs) {
        return database.update(tableName, values, selection, selectionArgs);
    }

    @Override
    public int delete(String table, String selection, String[] selectionArgs) {
        return database.delete(table, selection, selectionArgs);
    }

    @Override
    public long insert(String table, String nullColumnHack, ContentValues values) {
        return database.insert(table, nullColumnHack, values);
    }

    @Override
    public Cursor query(String table, String[] columns) {
        // The first argument is run as raw SQL and the second supplies the values bound to its ?
        // placeholders.
        return database.rawQuery(table, columns);
    }
}

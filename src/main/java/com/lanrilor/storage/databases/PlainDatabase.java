/*
 * Implements DatabaseAccessor over Android's SQLiteDatabase by passing each call unchanged to the
 * database that getDatabase returns. Subclasses supply only getDatabase. Because every operation
 * calls it again, the subclass decides whether a connection is opened, reused or reopened.
 */
package com.lanrilor.storage.databases;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;

public abstract class PlainDatabase implements DatabaseAccessor {

    /**
     * Called on every operation, including close2, so it must return a usable database each time.
     * UnsecureDatabase returns its helper's writable database.
     */
    protected abstract SQLiteDatabase getDatabase();

    @Override
    public long insertOrReplace(String table, String nullColumnHack, ContentValues values) {
        // replace deletes any row that clashes on a unique or primary key and then inserts the new
        // row. On error Android returns -1 instead of throwing.
        return getDatabase().replace(table, nullColumnHack, values);
    }

    @Override
    public int update2(String table, @Nullable ContentValues values, @Nullable String whereClause, @Nullable String[] whereArgs) {
        return getDatabase().update(table, values, whereClause, whereArgs);
    }

    @Override
    public int delete2(String table, @Nullable String whereClause, @Nullable String[] whereArgs) {
        return getDatabase().delete(table, whereClause, whereArgs);
    }

    @Override
    public long insert3(String table, @Nullable String nullColumnHack, ContentValues values) {
        return getDatabase().insert(table, nullColumnHack, values);
    }

    @Override
    public Cursor query3(String table, String[] columns, @Nullable String selection, @Nullable String[] selectionArgs,
                         @Nullable String groupBy, @Nullable String having, @Nullable String orderBy) {

        return getDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    @Override
    public void close2() {
        // Goes through getDatabase like the other operations. With UnsecureDatabase,
        // getWritableDatabase reopens an already closed helper just so it can be closed.
        getDatabase().close();
    }
}

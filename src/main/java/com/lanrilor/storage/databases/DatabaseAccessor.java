/*
 * Declares the table operations that DatabaseManager hands out: insert, insert-or-replace, update,
 * delete and query, taking the same arguments as Android's SQLiteDatabase methods. It also
 * declares close2, which DatabaseManager calls on every cached accessor before dropping it.
 */
package com.lanrilor.storage.databases;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.Nullable;

public interface DatabaseAccessor {

    public int update2(String table, @Nullable ContentValues values, @Nullable String whereClause, @Nullable String[] whereArgs);

    public int delete2(String table, @Nullable String whereClause, @Nullable String[] whereArgs);

    public long insert3(String table, @Nullable String nullColumnHack, ContentValues values);

    public long insertOrReplace(String table, String nullColumnHack, ContentValues values);

    public Cursor query3(String table, String[] columns, @Nullable String selection, @Nullable String[] selectionArgs,
                         @Nullable String groupBy, @Nullable String having, @Nullable String orderBy);

    public void close2();


}

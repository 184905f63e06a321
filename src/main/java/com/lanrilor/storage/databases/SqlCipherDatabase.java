/*
 * Implements DatabaseAccessor over the SQLCipher SQLiteDatabase that a subclass's getDatabase
 * supplies. Most operations forward directly and let SQLCipher exceptions propagate.
 * insertOrReplace is the exception: it catches failures, reports them through ReportAdapterUtil
 * when an SDK context exists, and returns -1. query3 delegates to querySecure and returns the
 * SQLCipher cursor as an Android Cursor.
 */
package com.lanrilor.storage.databases;

import android.content.ContentValues;
import android.support.annotation.Nullable;

import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.storage.PreferenceErrorListener;
import com.lanrilor.util.ReportAdapterUtil;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public abstract class SqlCipherDatabase implements DatabaseAccessor {

    protected abstract SQLiteDatabase getDatabase();

    @Override
    public long insertOrReplace(String table, String nullColumnHack, ContentValues values) {
        // Stays -1 if the insert throws, which matches the convention that -1 means no row was
        // written.
        long rowId = -1;
        try {
            // Passes Android's CONFLICT_REPLACE constant to SQLCipher's insertWithOnConflict, so a
            // row clashing on a unique or primary key is replaced instead of rejected.
            rowId = getDatabase().insertWithOnConflict(
                    table, nullColumnHack, values,
                    android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            // With no SDK context set, the report is skipped and the only sign of failure is the
            // -1 return value.
            if (SDKContextHolder.getInstance().getContext() != null) {
                // The message carries only the table name and the exception text, not the inserted
                // values.
                ReportAdapterUtil.reportErrors(SDKContextHolder.getInstance().getContext().getApplicationContext(),
                        PreferenceErrorListener.PreferenceErrorCode.COMMIT_FAIL,
                        "Error inserting <redacted values> into " + table + " : " + e.getMessage());
            }
        }

        return rowId;
    }

    // region sqlcipher db calls

    @Override
    public int update2(String table, @Nullable ContentValues values, @Nullable String whereClause, @Nullable String[] whereArgs) {
        return getDatabase().update(table, values, whereClause, whereArgs);
    }

    @Override
    public int delete2(String table, @Nullable String whereClause, String[] whereArgs) {
        return getDatabase().delete(table, whereClause, whereArgs);
    }

    @Override
    public long insert3(String table, @Nullable String nullColumnHack, ContentValues values) {
        return getDatabase().insert(table, nullColumnHack, values);
    }

    @Override
    public android.database.Cursor query3(String table, String[] columns, @Nullable String selection, @Nullable String[] selectionArgs,
                        @Nullable String groupBy, @Nullable String having, @Nullable String orderBy) {

        // Callers of the interface get SQLCipher results as an Android Cursor without referring to
        // SQLCipher types.
        return querySecure(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    /**
     * Gives callers the SQLCipher cursor type directly. query3 returns the same cursor.
     */
    public Cursor querySecure(String table, String[] columns, @Nullable String selection, @Nullable String[] selectionArgs,
                              @Nullable String groupBy, @Nullable String having, @Nullable String orderBy) {
        return getDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    @Override
    public void close2() {
        getDatabase().close();
    }
}

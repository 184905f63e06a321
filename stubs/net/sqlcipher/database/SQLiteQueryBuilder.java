package net.sqlcipher.database;

import net.sqlcipher.Cursor;

/**
 * Stand-in for the SQLCipher native library's query builder: the platform builder over the
 * platform SQLite, where the data is kept unencrypted.
 */
public class SQLiteQueryBuilder {

    private final android.database.sqlite.SQLiteQueryBuilder builder = new android.database.sqlite.SQLiteQueryBuilder();

    public void setTables(String inTables) {
        builder.setTables(inTables);
    }

    public void appendWhere(CharSequence inWhere) {
        builder.appendWhere(inWhere);
    }

    public Cursor query(SQLiteDatabase db, String[] projectionIn, String selection, String[] selectionArgs,
                        String groupBy, String having, String sortOrder) {
        return SQLiteDatabase.wrap(builder.query(db.db, projectionIn, selection, selectionArgs, groupBy, having, sortOrder));
    }
}

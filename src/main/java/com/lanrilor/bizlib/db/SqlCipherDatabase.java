/*
 * Adapts a SQLCipher SQLiteDatabase to the FlaggedBase interface, so code written against
 * FlaggedBase can run on the encrypted database. Each method forwards its arguments unchanged to a
 * single database call.
 */
package com.lanrilor.bizlib.db;

import android.content.ContentValues;
import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;

public class SqlCipherDatabase extends FlaggedBase
{
  private SQLiteDatabase database;

  public SqlCipherDatabase(SQLiteDatabase paramSQLiteDatabase)
  {
    this.database = paramSQLiteDatabase;
  }

  @Override
  public void clearAll()
  {
    // Closes the wrapped database; no rows are removed.
    this.database.close();
  }

  @Override
  public Cursor queryFull(String paramString1, String[] paramArrayOfString1, String paramString2, String[] paramArrayOfString2, String paramString3, String paramString4, String paramString5)
  {
    // Arguments follow SQLiteDatabase.query order: table, columns, selection, selection args,
    // group by, having, order by.
    return this.database.query(paramString1, paramArrayOfString1, paramString2, paramArrayOfString2, paramString3, paramString4, paramString5);
  }

  @Override
  public long insert(String paramString1, String paramString2, ContentValues paramContentValues)
  {
    return this.database.insert(paramString1, paramString2, paramContentValues);
  }

  @Override
  public int update(String paramString1, ContentValues paramContentValues, String paramString2, String[] paramArrayOfString)
  {
    return this.database.update(paramString1, paramContentValues, paramString2, paramArrayOfString);
  }

  @Override
  public int delete(String paramString1, String paramString2, String[] paramArrayOfString)
  {
    return this.database.delete(paramString1, paramString2, paramArrayOfString);
  }

  @Override
  public void clearTable(String paramString)
  {
    // Executes the string as a complete SQL statement, so callers pass the whole statement, not a
    // table name.
    this.database.execSQL(paramString);
  }

  @Override
  public Cursor query(String paramString, String[] paramArrayOfString)
  {
    // Raw SQL whose ? placeholders are bound from the array.
    return this.database.rawQuery(paramString, paramArrayOfString);
  }
}

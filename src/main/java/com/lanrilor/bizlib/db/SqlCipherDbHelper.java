/*
 * Opens the application database through SQLCipher, with the key taken from the subclass's
 * getPassword and savePassword. When no password is stored, the database file is deleted and a new
 * random password is saved before the open. The inner open helper runs SQLCipher's format
 * migration after keying. On creation it builds the schema either by copying the legacy database
 * or through createTables, and it routes upgrades to the shared upgrade routine with the
 * subclass's upgrade handler.
 */
package com.lanrilor.bizlib.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import com.lanrilor.util.Logger;
import com.lanrilor.util.RandomGenerator;

import java.io.File;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Opens the "LanriLorDB" database encrypted with SQLCipher at schema version 34. On creation it
 * migrates any unencrypted "LanriLor" database.
 */
public abstract class SqlCipherDbHelper extends AbstractSQLDBHelper
{
  protected Context context;
  private CipherOpenHelper openHelper;

  public SqlCipherDbHelper(Context paramContext)
  {
    super(paramContext);
    this.context = paramContext;
    // The SQLCipher native libraries are loaded before the open helper is built. Building the
    // helper already calls prepareNewDb2, so the password store must work during construction.
    SqlCipherLoader.loadLibs(this.context);
    // This string is the SharedPreferences key that marks the format migration as done.
    this.openHelper = new CipherOpenHelper(this.context, "AWAgentMigrationKey");
  }

  public abstract void savePassword(String paramString);

  public abstract String getPassword();

  @Override
  public synchronized FlaggedBase getDatabase()
  {
    Logger.info("SQLCipherDbHelper", "getWritableDatabase() preparing DB");
    prepareDb2();
    String str = getPassword();
    // A null password becomes the empty string so toCharArray cannot fail. Each call returns a new
    // wrapper around the database that SqlCipherLoader provides.
    if (str == null)
      str = "";
    SQLiteDatabase localSQLiteDatabase = SqlCipherLoader.getWritableDatabase(this.context, this.openHelper, str.toCharArray());
    return new SqlCipherDatabase(localSQLiteDatabase);
  }

  @Override
  public int getVersion2()
  {
    // Opens with the stored password directly, unlike getDatabase, which first runs prepareDb2.
    SQLiteDatabase localSQLiteDatabase = this.openHelper.getReadableDatabase(getPassword());
    return localSQLiteDatabase.getVersion();
  }

  protected void prepareNewDb2()
  {
    // Same steps as prepareDb2; it is called from the open helper's constructor.
    if (getPassword() == null)
    {
      Logger.info("SQLCipherDbHelper", "prepareNewDb() DB password is null, removing db file.");
      deleteDatabase();
      savePassword(new String(RandomGenerator.generateRandomBytesInit(this.context, (byte)10)));
    }
    else
    {
      Logger.info("SQLCipherDbHelper", "prepareNewDb() password is not null.");
    }
  }

  protected void prepareDb2()
  {
    // The file is deleted before a new key is saved, so the next open creates a new database under
    // that key instead of opening an existing file with it.
    if (getPassword() == null)
    {
      Logger.info("SQLCipherDbHelper", "prepareDb() DB password is null, removing db file");
      deleteDatabase();
      String str = new String(RandomGenerator.generateRandomBytesInit(this.context, (byte)10));
      Logger.info("SQLCipherDbHelper", "prepareDb() saving key");
      savePassword(str);
    }
    else
    {
      Logger.info("SQLCipherDbHelper", "prepareDb() password is not null");
    }
  }

  protected String getDatabaseName()
  {
    return "LanriLorDB";
  }

  public abstract ProfileAdapter getUpgradeHandler();

  private class CipherOpenHelper extends SQLiteOpenHelper
  {
    public CipherOpenHelper(final Context paramContext, final String migrationKey)
    {
      super(paramContext, SqlCipherDbHelper.this.getDatabaseName(), null, 34, new SQLiteDatabaseHook()
      {
        @Override
        public void preKey(SQLiteDatabase paramSQLiteDatabase)
        {
        }

        // Runs the SQLCipher format migration once per migration key.
        @Override
        public void postKey(SQLiteDatabase paramSQLiteDatabase)
        {
          SharedPreferences localSharedPreferences = paramContext.getSharedPreferences("sqlcipher_preferences", 0);
          // The flag is stored only when cipher_migrate reports 0, so a failed migration is tried
          // again on the next open. commit writes the flag synchronously.
          if (!localSharedPreferences.getBoolean(migrationKey, false))
          {
            Cursor localCursor = null;
            try
            {
              Logger.info("SQLCipherDbHelper", "Migrating to SQL Cipher DB ");
              localCursor = paramSQLiteDatabase.rawQuery("PRAGMA cipher_migrate;", new String[0]);
              if ((localCursor.moveToFirst()) && (localCursor.getInt(0) == 0))
                localSharedPreferences.edit().putBoolean(migrationKey, true).commit();
              else
                Logger.error("SQLCipherDbHelper", "SQLCipher migration failed.");
            }
            finally
            {
              if (localCursor != null)
                localCursor.close();
            }
          }
        }
      });
      SqlCipherDbHelper.this.prepareNewDb2();
    }

    // An existing unencrypted "LanriLor" database is copied into the new one and then removed.
    @Override
    public void onCreate(SQLiteDatabase paramSQLiteDatabase) {
      // The legacy tables are copied first and then upgraded from the legacy file's own version to
      // 34, so its rows reach the current schema. Only after that is the legacy file closed and
      // deleted.
      if (hasLegacyDatabase())
      {
        migrateTables(paramSQLiteDatabase);
        android.database.sqlite.SQLiteDatabase localSQLiteDatabase = openLegacyDatabase();
        onUpgrade(paramSQLiteDatabase, localSQLiteDatabase.getVersion(), 34);
        localSQLiteDatabase.close();
        SqlCipherDbHelper.this.context.deleteDatabase("LanriLor");
      }
      else {
        SqlCipherDbHelper.this.createTables(new SqlCipherDatabase(paramSQLiteDatabase));
      }
    }

    @Override
    public void onUpgrade(SQLiteDatabase paramSQLiteDatabase, int paramInt1, int paramInt2) {
      SqlCipherDbHelper.this.upgrade(new SqlCipherDatabase(paramSQLiteDatabase), paramInt1, paramInt2, SqlCipherDbHelper.this.getUpgradeHandler());
    }

    private boolean hasLegacyDatabase()
    {
      File localFile = SqlCipherDbHelper.this.context.getDatabasePath("LanriLor");
      return localFile.exists();
    }

    private void migrateTables(SQLiteDatabase paramSQLiteDatabase) {
      android.database.sqlite.SQLiteDatabase localSQLiteDatabase = openLegacyDatabase();
      // Reads sqlite_master of the legacy file. Only table entries are copied, so indexes, views
      // and triggers are not recreated, and sqlite_sequence is left to SQLite.
      android.database.Cursor localCursor = localSQLiteDatabase.query("sqlite_master", null, null, null, null, null, null);
      // All drops, creates and inserts run in one transaction, committed by
      // setTransactionSuccessful before endTransaction.
      paramSQLiteDatabase.beginTransaction();
      while (localCursor.moveToNext())
      {
        String str1 = localCursor.getString(localCursor.getColumnIndex("type"));
        String str2 = localCursor.getString(localCursor.getColumnIndex("tbl_name"));
        if ((!str1.equals("table")) || (str2.equals("sqlite_sequence")))
          continue;
        // Any same-named table in the new database is dropped first, so the legacy CREATE
        // statement from the sql column can run without a conflict.
        paramSQLiteDatabase.execSQL(String.format("DROP TABLE IF EXISTS %s;", new Object[] { str2 }));
        paramSQLiteDatabase.execSQL(localCursor.getString(localCursor.getColumnIndex("sql")));
        android.database.Cursor localCursor1 = localSQLiteDatabase.query(str2, null, null, null, null, null, null);
        copyRows(str2, paramSQLiteDatabase, localCursor1);
        localCursor1.close();
      }

      paramSQLiteDatabase.setTransactionSuccessful();
      paramSQLiteDatabase.endTransaction();
      localCursor.close();
      if (localSQLiteDatabase != null)
        localSQLiteDatabase.close();
    }

    private android.database.sqlite.SQLiteDatabase openLegacyDatabase()
    {
      File localFile = SqlCipherDbHelper.this.context.getDatabasePath("LanriLor");
      // Flag 1 is OPEN_READONLY, so the legacy file is not written.
      return android.database.sqlite.SQLiteDatabase.openDatabase(localFile.getAbsolutePath(), null, 1);
    }

    private void copyRows(String paramString, SQLiteDatabase paramSQLiteDatabase, android.database.Cursor paramCursor)
    {
      // Every value is read with getString and inserted as text. A cursor with no columns copies
      // nothing.
      while ((paramCursor.getColumnCount() > 0) && (paramCursor.moveToNext()))
      {
        ContentValues localContentValues = new ContentValues();
        for (int i = 0; i < paramCursor.getColumnCount(); i++)
        {
          String str = paramCursor.getString(paramCursor.getColumnIndex(paramCursor.getColumnName(i)));
          localContentValues.put(paramCursor.getColumnName(i), str);
        }
        paramSQLiteDatabase.insert(paramString, null, localContentValues);
      }
    }
  }
}

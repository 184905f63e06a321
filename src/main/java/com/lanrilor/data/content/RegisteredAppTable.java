/*
 * Moves registered-app rows from a separate SQLite file into registered_apps_table of a
 * FlaggedBase, then deletes that file. migrateData2 finds the file and opens it through a helper
 * with no-op callbacks; copyRows reads it and inserts each row, returning false on any exception
 * so that the file is kept.
 */
package com.lanrilor.data.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.lanrilor.bizlib.db.FlaggedBase;
import com.lanrilor.util.Logger;

import java.io.File;

public class RegisteredAppTable extends BaseTable implements RegisteredAppColumns
{

    @Override
    public ContentValues toContentValues()
    {
        return null;
    }

    public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("registered_app").build();


	/**
	 * Returns false when the file is missing, when copying throws or when deletion fails, and true
	 * only once the rows were copied and the file removed; rows inserted before a failure stay in
	 * encdb.
	 */
	public static boolean migrateData2(Context context, FlaggedBase encdb)
	{
		// The legacy database
		String registeredApplicationDBPath = "RegisteredApplications.db";
		File registeredDBFile = context.getDatabasePath(registeredApplicationDBPath);

		if(registeredDBFile == null || !registeredDBFile.exists())
		{
			Logger.debug("RegisteredApplicationTable", "migrateData() file doesn't exist!, so returning");

			return false;
		}

		Logger.debug("RegisteredApplicationTable", "migrateData() preparing legacy RegisteredApplications DB");

		// Legacy (unencrypted) DB
		SQLiteOpenHelper legacyDbHelper  = new SQLiteOpenHelper(context, registeredApplicationDBPath, null, 1) {
			// Both callbacks do nothing, so opening the file applies no schema of its own.
			@Override public void onCreate(SQLiteDatabase db) { } @Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
		};
		
		// the legacy file is only deleted once all rows were copied
		boolean rval = copyRows(encdb, legacyDbHelper) && registeredDBFile.delete();
		return rval;
	}

	/**
	 * Reads PackageId, AppUniqueId and Key by position and maps them to package_id, app_unique_id
	 * and app_hmac_key; the finally block closes the cursor and the file on every path.
	 */
	static boolean copyRows(FlaggedBase encdb, SQLiteOpenHelper legacyDbHelper)
	{
		SQLiteDatabase legacyDatabase = null;
		Cursor cursor = null;
		Logger.debug("RegisteredApplicationTable", "migrateData() retrieved distinct pacakge Name entries from database ");
		try
		{
			legacyDatabase = legacyDbHelper.getWritableDatabase();
			// Grouping by PackageId gives one row per package, so duplicate package entries
			// collapse into a single insert.
			cursor = legacyDatabase.rawQuery("select PackageId, AppUniqueId, Key from RegisteredApp group by PackageId", null);
			while (cursor.moveToNext())
			{
				Logger.debug("RegisteredApplicationTable", "migrateData() cursor Holds data");
				ContentValues cv = new ContentValues();
				cv.put(RegisteredAppColumns.PACKAGE_ID,  cursor.getString(0));
				cv.put(RegisteredAppColumns.APP_UNIQUE_ID,  cursor.getString(1));
				cv.put(RegisteredAppColumns.APP_HMAC_KEY,  cursor.getString(2));

				Logger.debug("RegisteredApplicationTable", "migrateData() inserting to New DB : " + cv.toString());
				// The insert result is not checked, so a rejected row still lets copyRows return
				// true.
				encdb.insert(RegisteredAppColumns.TABLE_NAME, null, cv);
			}
		} catch (Exception e)
		{
			Logger.error("RegisteredApplicationTable", "migrateData() fails!!", e);
			return false;
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
			if (legacyDatabase != null)
			{
				legacyDatabase.close();
			}
		}
		return true;
	}

    protected RegisteredAppTable()
    {
        super(null);
    }
}

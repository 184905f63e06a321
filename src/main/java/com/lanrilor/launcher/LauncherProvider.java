/*
 * A content provider over one SQLite table of launcher items, reached by three URI forms: the
 * whole table, one row by id, and a special URI whose delete closes, removes and reopens the
 * database file. query, insert, update and delete are synchronized on the provider, so those calls
 * do not overlap. Item URIs become an extra _id condition through where and whereArgs. Successful
 * writes notify observers of the request URI unless its notify query parameter is false.
 */
package com.lanrilor.launcher;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Holds the launcher favorites (table favorites of launcher2.db) under the authority of
 * LauncherSettings.Favorites. A change is announced unless the URI says notify=false.
 */
public class LauncherProvider extends ContentProvider
{
    private static final String AUTHORITY = "com.lanrilor.workspace.settings";
    private static final String DATABASE_NAME = "launcher2.db";
    private static final String TABLE_FAVORITES = "favorites";
    private static final int FAVORITES = 1;
    private static final int FAVORITE_ID = 2;
    private static final int DELETE_DB_FILES = 999;

    /** Parent of every URI this provider serves. */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    /** Deleting this URI closes and deletes the database. */
    public static final Uri deleteDbFilesUri = Uri.parse("content://" + AUTHORITY + "/delete_db_files");

    /**
     * match returns NO_MATCH for any URI not registered below, and where and checkFavorites reject
     * that case.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static
    {
        uriMatcher.addURI(AUTHORITY, TABLE_FAVORITES, FAVORITES);
        // The # pattern matches only a numeric segment, so favorites/12 is an item URI but
        // favorites/abc matches nothing.
        uriMatcher.addURI(AUTHORITY, TABLE_FAVORITES + "/#", FAVORITE_ID);
        uriMatcher.addURI(AUTHORITY, "delete_db_files", DELETE_DB_FILES);
    }

    /**
     * Not final because delete replaces it when the database files are removed.
     */
    private DatabaseHelper openHelper;

    @Override
    public boolean onCreate()
    {
        openHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri)
    {
        switch (uriMatcher.match(uri))
        {
            case FAVORITES:
                return "vnd.android.cursor.dir/" + TABLE_FAVORITES;
            case FAVORITE_ID:
                return "vnd.android.cursor.item/" + TABLE_FAVORITES;
            default:
                return null;
        }
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        String[] where = where(uri, selection, selectionArgs);
        // Only table and item URIs get past where; any other URI, including delete_db_files,
        // throws before the database is opened.
        Cursor cursor = openHelper.getWritableDatabase().query(TABLE_FAVORITES, projection, where[0],
                whereArgs(uri, selectionArgs), null, null, sortOrder);
        // The cursor watches the request URI, so a notifyChange on that URI tells cursor holders
        // to re-query.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values)
    {
        // Inserts accept only the table URI; an item URI throws here.
        checkFavorites(uri);
        long id = openHelper.getWritableDatabase().insert(TABLE_FAVORITES, null, values);
        if (id < 0)
        {
            // SQLiteDatabase.insert returns -1 on failure, so no URI is returned and no change is
            // announced.
            return null;
        }
        // The query is stripped before the id is appended: favorites?notify=false with new id 7
        // gives favorites/7.
        Uri itemUri = ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
        // Notification uses the URI as passed, so its notify parameter still applies.
        notify(uri);
        return itemUri;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        String[] where = where(uri, selection, selectionArgs);
        int count = openHelper.getWritableDatabase().update(TABLE_FAVORITES, values, where[0], whereArgs(uri, selectionArgs));
        // Observers hear only of updates that changed at least one row.
        if (count > 0)
        {
            notify(uri);
        }
        return count;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs)
    {
        if (uriMatcher.match(uri) == DELETE_DB_FILES)
        {
            // The helper is closed before the file is deleted and a fresh helper is made, so the
            // next call opens a new database and creates an empty table through onCreate.
            openHelper.close();
            getContext().deleteDatabase(DATABASE_NAME);
            openHelper = new DatabaseHelper(getContext());
            // Reports zero rows and sends no notification.
            return 0;
        }
        String[] where = where(uri, selection, selectionArgs);
        int count = openHelper.getWritableDatabase().delete(TABLE_FAVORITES, where[0], whereArgs(uri, selectionArgs));
        if (count > 0)
        {
            notify(uri);
        }
        return count;
    }

    private static void checkFavorites(Uri uri)
    {
        if (uriMatcher.match(uri) != FAVORITES)
        {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * The selection, narrowed to the row id for an item URI.
     */
    private static String[] where(Uri uri, String selection, String[] selectionArgs)
    {
        switch (uriMatcher.match(uri))
        {
            case FAVORITES:
                return new String[]{selection};
            case FAVORITE_ID:
                // For favorites/42 with selection "container = ?" this gives "_id = ? AND
                // (container = ?)"; the parentheses keep an OR in the caller's selection from
                // bypassing the id check.
                return new String[]{TextUtils.isEmpty(selection) ? "_id = ?" : "_id = ? AND (" + selection + ")"};
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs)
    {
        if (uriMatcher.match(uri) != FAVORITE_ID)
        {
            return selectionArgs;
        }
        int extra = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[extra + 1];
        // The id goes first to match the leading "_id = ?": args {"-100"} on favorites/42 become
        // {"42", "-100"}.
        args[0] = uri.getLastPathSegment();
        if (extra > 0)
        {
            System.arraycopy(selectionArgs, 0, args, 1, extra);
        }
        return args;
    }

    private void notify(Uri uri)
    {
        // A missing parameter, or any value other than the exact string false, still notifies.
        if (!"false".equals(uri.getQueryParameter("notify")))
        {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context)
        {
            // Schema version 1; onCreate below builds the table on first open.
            super(context, DATABASE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            db.execSQL("CREATE TABLE favorites (_id INTEGER PRIMARY KEY, title TEXT, intent TEXT, container INTEGER, "
                    + "screen INTEGER, cellX INTEGER, cellY INTEGER, spanX INTEGER, spanY INTEGER, itemType INTEGER, "
                    + "appWidgetId INTEGER NOT NULL DEFAULT -1, iconType INTEGER, iconPackage TEXT, iconResource TEXT, "
                    + "icon BLOB);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
        }
    }
}

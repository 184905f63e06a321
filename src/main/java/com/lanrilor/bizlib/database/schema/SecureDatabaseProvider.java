/*
 * Opens a plain SQLite database whose name, version, creation and upgrade steps all come from a
 * DatabaseSchema, using LanrilorSchema when none is given. An inner SQLiteOpenHelper forwards its
 * create and upgrade callbacks to that schema, and openDatabase hands callers a writable database
 * wrapped as a FlaggedBase.
 */
package com.lanrilor.bizlib.database.schema;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanrilor.bizlib.db.FlaggedBase;
import com.lanrilor.bizlib.db.SqlDatabaseWrapper;
import com.lanrilor.bizlib.schema.DatabaseSchema;

public abstract class SecureDatabaseProvider {

    private final OpenHelper openHelper;
    private final Context context;
    private final DatabaseSchema schema;

    public SecureDatabaseProvider(final Context context) {
        this(context, new LanrilorSchema());
    }

    public SecureDatabaseProvider(final Context context, final DatabaseSchema schema) {
        // schema must be set before the helper is built, since the helper's constructor reads its
        // name and version.
        this.schema = schema;
        this.openHelper = new OpenHelper(context);
        this.context = context;
    }

    public synchronized FlaggedBase openDatabase() {
        // Each call makes a new wrapper, but the helper hands back its cached open database, so
        // clearAll on any wrapper closes the database they share.
        SqlDatabaseWrapper wrapper = new SqlDatabaseWrapper(openHelper.getWritableDatabase());
        return wrapper;
    }

    private class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context) {
            super(context, schema.getName(), null, schema.getVersion());
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            schema.onCreate(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int prevVersion, int newVersion) {
            schema.onUpgrade(db, prevVersion, newVersion);
        }
    }
}

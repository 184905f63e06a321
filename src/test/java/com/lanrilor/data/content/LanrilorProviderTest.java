/*
 * Checks the content provider registered for BaseTable.AUTHORITY and the encrypted database behind
 * it. While the database is locked, queries through the ContentResolver return an empty cursor and
 * writes are refused. An unknown table name raises IllegalArgumentException. The last test opens
 * the database directly, with a password supplied by an override, and runs insert, query, update
 * and delete on one profile row.
 */
package com.lanrilor.data.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import com.lanrilor.bizlib.db.FlaggedBase;
import com.lanrilor.bizlib.db.ProfileAdapter;
import com.lanrilor.bizlib.db.SqlCipherDbHelper;
import com.lanrilor.workspace.database.WorkspaceProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LanrilorProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * The path segment after BASE_URI names the table, here "profile".
     */
    private final Uri profiles = Uri.withAppendedPath(BaseTable.BASE_URI, "profile");

    @Test
    public void manifestAuthorityIsTheCodesAndAnswersAnEmptyCursorWhileTheDbIsLocked() {
        // resolveContentProvider reads the manifest entry for the authority. Asserting its class
        // name ties the authority to WorkspaceProvider.
        ProviderInfo info = app.getPackageManager().resolveContentProvider(BaseTable.AUTHORITY, 0);
        assertEquals(WorkspaceProvider.class.getName(), info.name);
        Cursor c = resolver.query(profiles, new String[]{"_id", "name"}, null, null, null);
        assertEquals(0, c.getCount());
        // The empty cursor still carries the two requested columns, matching the projection
        // length.
        assertEquals(2, c.getColumnCount());
    }

    @Test
    public void writesAreRefusedWhileTheDbIsLocked() {
        ContentValues values = new ContentValues();
        values.put("name", "p1");
        // While locked, insert answers null, and update and delete answer -1 instead of a row
        // count.
        assertNull(resolver.insert(profiles, values));
        assertEquals(-1, resolver.update(profiles, values, null, null));
        assertEquals(-1, resolver.delete(profiles, null, null));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownTableIsRejected() {
        resolver.query(Uri.withAppendedPath(BaseTable.BASE_URI, "nosuchtable"), null, null, null, null);
    }

    @Test
    public void providersDbBehindTheKeyStoreInsertsQueriesUpdatesAndDeletesAProfileRow() {
        // The resolver path stops at the key store's hidden method lookup (decoder stand-in), so the db is opened with a set password.
        FlaggedBase db = new SqlCipherDbHelper(app) {
            // The overrides make the helper store nothing and always open with the fixed password
            // "pw", and they return no upgrade handler.
            public void savePassword(String password) {
            }

            public String getPassword() {
                return "pw";
            }

            public ProfileAdapter getUpgradeHandler() {
                return null;
            }
        }.getDatabase();
        ContentValues values = new ContentValues();
        values.put("name", "p1");
        values.put("uniqueId", "u1");
        // insert returns the new row id, so a value above zero means the row was written. "foo" is
        // passed as the second argument as it stands.
        long id = db.insert("profile", "foo", values);
        assertTrue(id > 0);
        String[] idArg = {String.valueOf(id)};
        Cursor c = db.queryFull("profile", new String[]{"name"}, "_id = ?", idArg, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("p1", c.getString(0));
        values.put("name", "p2");
        assertEquals(1, db.update("profile", values, "_id = ?", idArg));
        // Querying by uniqueId rather than _id confirms the update changed the same row.
        c = db.queryFull("profile", new String[]{"name"}, "uniqueId = ?", new String[]{"u1"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("p2", c.getString(0));
        assertEquals(1, db.delete("profile", "_id = ?", idArg));
        // A null projection and null selection count every row, so 0 shows the delete emptied the
        // table.
        assertEquals(0, db.queryFull("profile", null, null, null, null, null, null).getCount());
    }
}

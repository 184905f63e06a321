/*
 * Reads and writes host and pinned-key records through the app's own content provider, using two
 * table URIs that share one authority. Inserts turn a record into ContentValues and return the row
 * id parsed from the URI the provider hands back. Queries walk a cursor into a list and close the
 * cursor in a finally block. When nothing matches, the cursor is null, or the query throws, the
 * result is an empty list. queryHosts and queryAllHosts share one private helper, and clear
 * deletes every host row before every key row.
 */
package com.lanrilor.certpinning.repository;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.RestrictTo;

import com.lanrilor.util.Logger;
import com.lanrilor.util.StreamUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ContentResolver implementation of {@link PinDao}. Use this DAO to query
 * pinned keys via a content provider.
 *
 * @exclude
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class ContentPinDao implements PinDao {
    private final Uri hostUri;
    private final Uri keyUri;
    private final ContentResolver resolver;

    public ContentPinDao(final Context context) {
        // The authority is the package name plus a fixed suffix, so each app reaches its own
        // provider; the two URIs differ only in their last path segment.
        String authority = context.getPackageName() + ".securepreferences";
        hostUri = Uri.parse("content://" + authority).buildUpon()
                .appendPath("CertificatePinningHost").build();
        keyUri = Uri.parse("content://" + authority).buildUpon()
                .appendPath("CertificatePinningKeys").build();
        resolver = context.getContentResolver();
    }

    @Override
    public long insertKey(final KeyRecord key) {
        ContentValues contentValues = key.toContentValues();
        Uri uri = resolver.insert(keyUri, contentValues);
        // parseId reads the trailing path segment of the returned URI as the new row id.
        return ContentUris.parseId(uri);
    }

    @Override
    public long insertHost(final HostRecord host) {
        ContentValues contentValues = host.toContentValues();
        Uri uri = resolver.insert(hostUri, contentValues);
        return ContentUris.parseId(uri);
    }

    @Override
    public List<KeyRecord> queryKeys(Selection2 selection) {
        Cursor cursor = null;
        String selectionClause = selection.whereClause();
        // This immutable empty list is what callers get when the cursor is null, has no rows, or
        // the query throws.
        List<KeyRecord> keys = Collections.emptyList();

        try {
            cursor = resolver.query(keyUri, null, selectionClause, selection.whereArgs(), null);

            if (cursor != null && cursor.moveToFirst()) {
                keys = new ArrayList<>(cursor.getCount());
                // Column indexes are looked up once here, not for every row.
                KeyRecord.KeyColumns columns = KeyRecord.readColumnIndexes(cursor);

                // A do-while is used because moveToFirst has already placed the cursor on the
                // first row.
                do {
                    KeyRecord key = KeyRecord.fromCursor(cursor, columns);
                    keys.add(key);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // The exception is logged and swallowed; if it happens mid-loop, the rows already read
            // are still returned.
            Logger.error("CertPinRepository", "could not query host records", e);
        } finally {
            StreamUtils.closeCursor(cursor);
        }
        return keys;
    }

    @Override
    public List<HostRecord> queryHosts(HostSelection selection) {
        return queryHostRecords(selection);
    }

    @Override
    public void clear() {
        // A null selection deletes all rows in each table.
        resolver.delete(hostUri, null, null);
        resolver.delete(keyUri, null, null);
    }

    @Override
    public int updateKey(KeyRecord key) {
        ContentValues values = key.toContentValues();
        // The row is matched by the record's id; a record built without an id carries -1, which
        // matches no row, so the update returns 0.
        return resolver.update(keyUri, values, "_id=?", new String[]{""+key.id});
    }

    @Override
    public List<HostRecord> queryAllHosts() {
        return queryHostRecords(null);
    }

    /**
     * A null selection queries the whole host table; queryAllHosts relies on this.
     */
    private List<HostRecord> queryHostRecords(HostSelection selection) {
        Cursor cursor = null;
        String selectionClause = null;
        String[] args = null;
        List<HostRecord> hosts = Collections.emptyList();

        try {
            if (selection != null) {
                selectionClause = selection.whereClause();
                args = selection.whereArgs();
                cursor = resolver.query(hostUri, null, selectionClause, args, null);
            } else {
                cursor = resolver.query(hostUri, null, null, null, null);
            }

            if (cursor != null && cursor.moveToFirst()) {
                hosts = new ArrayList<>(cursor.getCount());
                HostRecord.HostColumns columns = HostRecord.readColumnIndexes(cursor);

                do {
                    HostRecord host = HostRecord.fromCursor(cursor, columns);
                    hosts.add(host);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.error("CertPinRepository", "could not query host records", e);
        } finally {
            StreamUtils.closeCursor(cursor);
        }
        return hosts;
    }
}

/*
 * Holds one pinned-key row: its id, owning host id, key string and optional certificate bytes. It
 * converts between this record and the provider's columns in both directions. An id of -1 marks a
 * record that has not been stored yet. Keys are uppercased on write, which matches the form
 * KeySelection uses for lookups.
 */
package com.lanrilor.certpinning.repository;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.RestrictTo;

/**
 * @exclude
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class KeyRecord {
    public final long id;
    public final String key;
    public final long hostId;
    public byte[] cert;

    KeyRecord(long id, long hostId, String key, byte[] cert) {
        this.id = id;
        this.hostId = hostId;
        this.key = key;
        this.cert = cert;
    }

    public KeyRecord(long hostId, String key, byte[] cert) {
        this(-1, hostId, key, cert);
    }

    /**
     * getColumnIndex returns -1 for any column the cursor lacks.
     */
    static KeyColumns readColumnIndexes(Cursor cursor) {
        int id = cursor.getColumnIndex("_id");
        int key = cursor.getColumnIndex("key");
        int cert = cursor.getColumnIndex("cert");
        int hostId = cursor.getColumnIndex("host_id");
        return new KeyColumns(id, key, cert, hostId);
    }

    /**
     * Reads only the current row; the caller moves the cursor.
     */
    static KeyRecord fromCursor(Cursor cursor, KeyColumns columns) {
        long id = cursor.getLong(columns.idIndex);
        long hostId = cursor.getLong(columns.hostIdIndex);
        String key = cursor.getString(columns.keyIndex);
        byte[] cert = cursor.getBlob(columns.certIndex);
        return new KeyRecord(id, hostId, key, cert);
    }

    static class KeyColumns {
        private final int idIndex;
        private final int keyIndex;
        private final int certIndex;
        private final int hostIdIndex;

        private KeyColumns(int idIndex, int keyIndex, int certIndex, int hostIdIndex) {
            this.idIndex = idIndex;
            this.keyIndex = keyIndex;
            this.certIndex = certIndex;
            this.hostIdIndex = hostIdIndex;
        }
    }

    ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        // An unsaved record (id -1) leaves _id out, so the provider assigns one.
        if (id >= 0)
            contentValues.put("_id", id);
        contentValues.put("host_id", hostId);
        // Uppercasing here lets KeySelection, which uppercases its argument, match the stored key.
        contentValues.put("key", key.toUpperCase());
        // A null certificate is left out of the values instead of being written as a column.
        if (cert != null)
            contentValues.put("cert", cert);
        return contentValues;
    }
}

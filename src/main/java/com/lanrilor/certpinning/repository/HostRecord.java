package com.lanrilor.certpinning.repository;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.RestrictTo;

import com.lanrilor.storage.schema.CertificatePinningHostSchema;

/**
 * @exclude
 * Record of a known host.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class HostRecord {
    /**
     * -1 means the host is not stored yet. toContentValues then omits the id so the store assigns
     * one.
     */
    public final long id;
    public final String host;

    // not for use outside of this package.
    HostRecord(long id, String host) {
        this.id = id;
        this.host = host;
    }

    /**
     * Construct a host record.
     * @param name the name of the host.
     */
    public HostRecord(String name) {
        this(-1, name);
    }

    // read the column indexes of the host table from the cursor.
    public static HostColumns readColumnIndexes(Cursor cursor) {
        // Column names come from CertificatePinningHostSchema. The positions are read once and
        // reused for every row of the cursor.
        int id = cursor.getColumnIndex(CertificatePinningHostSchema.idColumn);
        int host = cursor.getColumnIndex(CertificatePinningHostSchema.hostColumn);
        return new HostColumns(id, host);
    }

    // convert a cursor into a pinned host object. does not move the cursor.
    static HostRecord fromCursor(Cursor cursor, HostColumns indexes) {
        long id = cursor.getLong(indexes.idIndex);
        String host = cursor.getString(indexes.hostIndex);
        return new HostRecord(id, host);
    }

    /**
     * The host name is written exactly as given. HostSelection lower-cases the name it looks up,
     * so host names should be stored lower-case to be found.
     */
    ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put(CertificatePinningHostSchema.hostColumn, host);
        if (id >= 0)
            contentValues.put(CertificatePinningHostSchema.idColumn, id);
        return contentValues;
    }

    public static class HostColumns {
        private final int idIndex;
        private final int hostIndex;

        private HostColumns(int id, int host) {
            this.idIndex = id;
            this.hostIndex = host;
        }
    }
}

package com.lanrilor.data.content.insecure.table;

import android.content.ContentValues;
import android.net.Uri;

import com.lanrilor.data.content.BaseTable;
import com.lanrilor.data.content.ProfileGroupColumns;

/**
 * Table class constructs content table for the public profile group
 * table.
 */
public class ProfileGroupTable extends BaseTable implements ProfileGroupColumns {

    /**
     * The content:// style URL for this table
     */
    public static final Uri CONTENT_URI = SECONDARY_BASE_URI.buildUpon()
            .appendPath("profileGroup").build();

    /**
     * Column set for reading rows under CONTENT_URI: _id, type and groupUUID.
     */
    public static final String[] PROJECTION = new String[]{"_id", "type", "groupUUID"};


    /**
     * Returns null. The class supplies CONTENT_URI and PROJECTION for the profileGroup path.
     */
    @Override
    public ContentValues toContentValues() {
        return null;
    }

    /**
     * BaseTable is given null.
     */
    protected ProfileGroupTable() {
        super(null);
    }

}

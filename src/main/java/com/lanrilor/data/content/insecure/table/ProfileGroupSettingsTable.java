package com.lanrilor.data.content.insecure.table;

import android.content.ContentValues;
import android.net.Uri;

import com.lanrilor.data.content.BaseTable;
import com.lanrilor.data.content.ContentColumnsU;

/**
 * Table class constructs content table for the profile group settings
 * table.
 */
public class ProfileGroupSettingsTable extends BaseTable implements ContentColumnsU {

    /**
     * The content:// style URL for this table
     */
    public static final Uri CONTENT_URI = SECONDARY_BASE_URI.buildUpon()
            .appendPath("profileGroupSettings").build();

    /**
     * Returns null. The class supplies CONTENT_URI for the profileGroupSettings path that
     * LanrilorOpenDbProvider matches.
     */
    @Override
    public ContentValues toContentValues() {
        return null;
    }

    @SuppressWarnings("unused")
    protected ProfileGroupSettingsTable() {
        // BaseTable is given null.
        super(null);
    }

}

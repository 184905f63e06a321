package com.lanrilor.data.content.insecure.table;

import android.content.ContentValues;
import android.net.Uri;

import com.lanrilor.data.content.AppInfoColumns;
import com.lanrilor.data.content.BaseTable;

/**
 * Table class constructs content table for the app info
 * table.
 */
public class AppInfoTable extends BaseTable implements AppInfoColumns {

    /**
     * The content:// style URL for this table
     */
    public static final Uri CONTENT_URI = SECONDARY_BASE_URI.buildUpon()
            .appendPath("appinfo").build();

    /**
     * Returns null. The class supplies CONTENT_URI for the appinfo path that
     * LanrilorOpenDbProvider matches.
     */
    @Override
    public ContentValues toContentValues() {
        return null;
    }

    /**
     * BaseTable is given null.
     */
    protected AppInfoTable() {
        super(null);
    }
}

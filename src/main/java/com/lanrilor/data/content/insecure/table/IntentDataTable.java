package com.lanrilor.data.content.insecure.table;

import android.content.ContentValues;
import android.net.Uri;

import com.lanrilor.data.content.BaseTable;
import com.lanrilor.data.content.ContentColumnsT;

/**
 * Table class constructs content table for the intent data
 * table.
 */
public class IntentDataTable extends BaseTable implements ContentColumnsT{

    /**
     * The content:// style URL for this table
     */
    public static final Uri CONTENT_URI = SECONDARY_BASE_URI.buildUpon()
            .appendPath("intent_data").build();

    /**
     * Returns null. The class supplies CONTENT_URI for the intent_data path that
     * LanrilorOpenDbProvider matches.
     */
    @Override
    public ContentValues toContentValues() {
        return null;
    }

    /**
     * BaseTable is given null.
     */
    protected IntentDataTable() {
        super(null);
    }

}

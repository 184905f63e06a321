package com.lanrilor.bizlib.model;

import android.content.ContentValues;

/**
* Simple interface for db records
*/
public interface DbRecord {
    /**
     * One database row; keys must match the table's column names.
     */
    public ContentValues toContentValues();
    /**
     * String identifying this record.
     */
    public String getKey();
}

/*
 * Publishes the appinfo content URI and a schema step that adds three columns to the appinfo table
 * through a FlaggedBase, one ALTER TABLE statement per column definition.
 */
package com.lanrilor.data.content;

import android.content.ContentValues;
import android.net.Uri;

import com.lanrilor.bizlib.db.FlaggedBase;

public class AppInfoTable extends BaseTable implements AppInfoColumns
{

    @Override
    public ContentValues toContentValues()
    {
        return null;
    }

    public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("appinfo").build();
    private static final String COLUMNS[] = {
        "appfriendlyname TEXT ", "appstate INTEGER ", "ismarketapp INTEGER "
    };

    public static final void addColumns(FlaggedBase database)
    {
        String columns[];
        int count;
        columns = COLUMNS;
        count = columns.length;
        for(int j = 0; j < count; j++)
        {
            String column = columns[j];
            // For "appstate INTEGER " this runs "ALTER TABLE appinfo ADD COLUMN appstate INTEGER
            // ", so each COLUMNS entry must hold a column name followed by its SQL type.
            database.execute((new StringBuilder()).append("ALTER TABLE appinfo ADD COLUMN ").append(column).toString());
        }
    }

    protected AppInfoTable()
    {
        super(null);
    }
}

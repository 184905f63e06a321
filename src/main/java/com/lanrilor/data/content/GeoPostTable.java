/*
 * Gives the geopost content URI, BASE_URI with "geopost" appended; instances get a null contentUri
 * from the constructor.
 */
package com.lanrilor.data.content;

import android.content.ContentValues;
import android.net.Uri;

public class GeoPostTable extends BaseTable implements GeoPostColumns
{

    protected GeoPostTable()
    {
        super(null);
    }

	@Override
	public ContentValues toContentValues() {
		return null;
	}
	

    public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("geopost").build();
	
}

/*
 * Publishes the content URI for geopostprofile rows, built by appending that path segment to
 * BASE_URI; the constructor passes a null contentUri.
 */
package com.lanrilor.data.content;

import android.content.ContentValues;
import android.net.Uri;

public class GeoPostProfileTable extends BaseTable implements GeoPostProfileColumns
{

    protected GeoPostProfileTable()
    {
        super(null);
    }

	@Override
	public ContentValues toContentValues() {
		return null;
	}
	

    public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("geopostprofile").build();
	
}

/*
 * Exposes the profile content URI, BASE_URI with "profile" appended; the constructor leaves
 * contentUri null.
 */
package com.lanrilor.data.content;

import android.content.ContentValues;
import android.net.Uri;

public class ProfileTable extends BaseTable implements ProfileColumns {

    protected ProfileTable() {
        super(null);
    }

	@Override
	public ContentValues toContentValues() {
		return null;
	}

    public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("profile").build();

}

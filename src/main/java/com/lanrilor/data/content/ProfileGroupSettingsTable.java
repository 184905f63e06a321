/*
 * Provides the profileGroupSettings content URI, BASE_URI plus that segment; it reuses
 * ProfileGroupColumns and gives instances a null contentUri.
 */
package com.lanrilor.data.content;

import android.content.ContentValues;
import android.net.Uri;

public class ProfileGroupSettingsTable extends BaseTable implements ProfileGroupColumns {
	protected ProfileGroupSettingsTable() { super(null); }

	@Override
	public ContentValues toContentValues() { return null; }

	public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("profileGroupSettings").build();

}

package com.lanrilor.data.content;

import android.content.ContentValues;
import android.net.Uri;

/**
 * Apk Info (Android Applications Information) table management.
 */
public class ApkInfoTable extends BaseTable implements ContentColumnsX
{
	/** The content uri for this class. */
	public static final Uri apkInfoUri = BASE_URI.buildUpon()
			.appendPath("apkinfo").build();

	protected ApkInfoTable()
	{
		super(null);
	};

    @Override
    public ContentValues toContentValues() {
        return null;
    }
}

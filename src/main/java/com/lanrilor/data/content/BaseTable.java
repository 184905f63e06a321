/*
 * Base for table row objects: it builds the provider base URIs from the app's authority and target
 * package, and keeps each subclass's content URI. insert() writes toContentValues() through the
 * ContentResolver only while rowId is still -1, and stores the new row's id so that a second call
 * throws.
 */
package com.lanrilor.data.content;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.lanrilor.bizlib.AWApp;

public abstract class BaseTable
{

	public BaseTable(Uri uri)
	{
		contentUri = uri;
	}

	public Uri insert(Context context)
	{
		if (isInserted())
		{
			throw new UnsupportedOperationException();
		} else
		{
			Uri uri = context.getContentResolver().insert(contentUri, toContentValues());
			rowId = Long.parseLong((String)uri.getPathSegments().get(1));
			return uri;
		}
	}

	public boolean isInserted()
	{
		return rowId != -1;
	}

	public abstract ContentValues toContentValues();

	public static final String AUTHORITY = AWApp.getAuthority();
	public static final String COUNT_PROJECTION[] = {
		"count(*)"
	};
	public static final Uri BASE_URI = Uri.parse((new StringBuilder()).append("content://").append(AUTHORITY).toString());
	private Uri uri = null;
	public long rowId = -1L;
	public final Uri contentUri;
	public static final String SECONDARY_AUTHORITY = AWApp.getTargetPackage();
	public static final Uri SECONDARY_BASE_URI = Uri.parse((new StringBuilder()).append("content://").append(SECONDARY_AUTHORITY).toString());
}

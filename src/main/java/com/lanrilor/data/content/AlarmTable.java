/*
 * Builds the "alarm" content uri under BASE_URI; the table passes null to BaseTable and produces
 * no ContentValues, returning null.
 */
package com.lanrilor.data.content;

import android.content.ContentValues;
import android.net.Uri;

/**
 * Alarm table.
 */
public class AlarmTable extends BaseTable implements ContentColumnsM
{
	/** The content uri for this class. */
	public static final Uri alarmUri = BASE_URI.buildUpon()
			.appendPath("alarm").build();

	protected AlarmTable()
	{
		super(null);
	};

	@Override
	public ContentValues toContentValues()
	{
		return null;
	}

};

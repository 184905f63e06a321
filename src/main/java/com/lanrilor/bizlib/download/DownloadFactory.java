/*
 * Lazily created, synchronized singleton whose getDownloader always returns the one
 * SystemDownloader instance, built from the first context passed in.
 */
package com.lanrilor.bizlib.download;

import android.content.Context;

public class DownloadFactory
{
	private static DownloadFactory instance;

	public static synchronized DownloadFactory getInstance()
	{
		if (instance == null)
		{
			instance = new DownloadFactory();
		}
		return instance;
	}

	public DownloadBase getDownloader(final Context context)
	{
		return SystemDownloader.getInstance(context);
	}
}

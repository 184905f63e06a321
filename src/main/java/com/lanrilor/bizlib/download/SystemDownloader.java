/*
 * Singleton downloader built on the Android DownloadManager system service.
 */
package com.lanrilor.bizlib.download;

import android.app.DownloadManager;
import android.content.Context;

public class SystemDownloader extends DownloadBase
{
	private DownloadManager downloadManager;
	private static SystemDownloader instance;

	private SystemDownloader(final Context context)
	{
		super(context);
		this.downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
	}
	
	/**
	 * The first call fixes the context and the manager, and the contexts of later calls are
	 * ignored.
	 */
	public static synchronized DownloadBase getInstance(final Context context)
	{
		if (instance == null)
		{
			instance = new SystemDownloader(context);
		}
		return instance;
	}
}

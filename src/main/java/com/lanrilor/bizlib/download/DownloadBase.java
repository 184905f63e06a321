/*
 * Base class for downloaders. It keeps a context and public flags that start as network allowed,
 * Wi-Fi allowed and not paused.
 */
package com.lanrilor.bizlib.download;

import android.content.Context;

public abstract class DownloadBase
{
	protected Context context;
	public boolean networkAllowed = true;
	public boolean wifiAllowed = true;
	public boolean paused = false;

	protected DownloadBase(final Context context)
	{
		this.context = context;
	}
}

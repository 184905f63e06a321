/*
 * Asks the system GCM service to register this app under the sender ID from GcmSettings. The
 * result comes back later as a REGISTRATION intent, which GCMReceiverService handles.
 */
package com.lanrilor.bizlib.gcm;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.lanrilor.core.NetworkUtils;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKStatusCode;

/**
 * Helper class to perform GCM registration asynchronously.
 */
public final class GcmRegistrar
{
	public static void requestRegistration(final Context context) throws LanriLorSDKException
	{
		if (!NetworkUtils.isNetworkAvailable(context))
		{
			// GCMReceiverService catches this exception and schedules another retry.
			throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NO_NETWORK);
		}
		// We are now online, trigger registration
		final Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		final ResolveInfo info = context.getPackageManager().resolveService(intent, PackageManager.GET_SERVICES);
		// Only the passed context itself is checked for GcmSettings. If no service matches or
		// there is no sender ID, the call returns without doing anything.
		final String senderID = (context instanceof GcmSettings) ? ((GcmSettings) context).getSenderId() : null;
		if ((info != null) && !TextUtils.isEmpty(senderID))
		{
			final ComponentName name = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
			context.startService(new Intent(intent).setComponent(name)
					.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT))
					.putExtra("sender", senderID));
		}
	}
}

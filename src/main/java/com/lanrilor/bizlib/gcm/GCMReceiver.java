package com.lanrilor.bizlib.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanrilor.util.Logger;

/**
 * Dispatcher for push notifications received from GCM. Notifications are
 * enqueued for processing in the GCMReceiverService.
 */
public class GCMReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		Logger.info("GCMReceiver", "GCM push notification received");
		if (intent != null) {
			Logger.debug("GCMReceiver", "GCM message: " + intent.getStringExtra("message"));
		}

		GCMReceiverService.enqueue(context, intent, (context.getApplicationContext() instanceof GcmSettings) ? ((GcmSettings) context.getApplicationContext()).getListener() : null);

		// We need to set the result code to indicate to the sender we're done
		// with the broadcast.
		this.setResult(Activity.RESULT_OK, null, null);
	}
}

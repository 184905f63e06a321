package com.lanrilor.bizlib.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.lanrilor.sdk.AWJobIntentService;
import com.lanrilor.sdk.LanriLorSDKBaseIntentService;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.util.Logger;

import java.security.SecureRandom;

/**
 * The service that handles received GCM intents (i.e. notifications). A
 * {@link PowerManager.WakeLock} is held while the intents are being processed.
 */
public class GCMReceiverService extends AWJobIntentService
{
	/**
	 * Delay for the next retry, starting at one minute.
	 */
	private static long retryDelayMs = 60000;

	/**
	 * Number of retries that have been attempted. Maximum retries is 4, after
	 * which no more retries are scheduled.
	 */
	private static int retryCount = 0;

	/**
	 * The current retry token. Retry intents that do not match are ignored.
	 */
	private static String retryToken;

	private static PowerManager.WakeLock wakeLock;

	private static GcmListener listener;

	/**
	 * Schedules another retry with the same delay, without counting it as a
	 * new attempt.
	 */
	private void backOff()
	{
		retryDelayMs /= 2;
		--retryCount;
		scheduleRetry("SERVICE_NOT_AVAILABLE");
	}

	/**
	 * Enqueues the intent for processing in the intent service thread.
	 * 
	 * @param context
	 *            The current context
	 * @param intent
	 *            The intent to be processed
	 * @param listener
	 *            The {@link GcmListener} that should be notified of results
	 */
	synchronized static void enqueue(final Context context, final Intent intent, final GcmListener listener)
	{
		if (GCMReceiverService.wakeLock == null)
		{
			final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			GCMReceiverService.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "aw_gcm_wakelock");
		}
		GCMReceiverService.wakeLock.acquire();
		GCMReceiverService.listener = listener;
		intent.setClassName(context, GCMReceiverService.class.getName());
		LanriLorSDKBaseIntentService.startService(context, intent, GCMReceiverService.class);
	}

	/**
	 * In case Google Play is not available, schedule a retry. The retry delay
	 * doubles with every attempt.
	 * 
	 * @param error
	 *            Error message from Google Play service GCM registration.
	 */
	private void scheduleRetry(final String error)
	{
		if ("SERVICE_NOT_AVAILABLE".equals(error))
		{
			// Scheduled alarms use the elapsed realtime clock
			final long nextTime = SystemClock.elapsedRealtime() + GCMReceiverService.retryDelayMs;
			GCMReceiverService.retryToken = Long.toBinaryString(new SecureRandom().nextLong());
			final Intent retryIntent = new Intent("com.lanrilor.gcm.intent.RETRY");
			retryIntent.putExtra("token", GCMReceiverService.retryToken);
			final PendingIntent intent = PendingIntent.getBroadcast(this, 0, retryIntent, 0);
			((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME, nextTime,
					intent);
			Logger.info("GCMReceiverService",
					"Retrying gcm registration in " + (GCMReceiverService.retryDelayMs / 1000));
			GCMReceiverService.retryDelayMs *= 2;
			++GCMReceiverService.retryCount;
		}
	}

	/**
	 * Handles the {@code com.google.android.c2dm.intent.REGISTRATION} intent.
	 * 
	 * @param intent
	 *            The GCM intent
	 */
	private void handleRegistration(final Intent intent)
	{
		final String registration = intent.getStringExtra("registration_id");
		final String error = intent.getStringExtra("error");
		if (!TextUtils.isEmpty(registration))
		{
			// Registration was successful - reset retries
			GCMReceiverService.retryToken = "";
			GCMReceiverService.retryCount = 0;
			GCMReceiverService.retryDelayMs = 60000;
			Logger.info("GCMReceiverService", "GCM Registration successful");
			notifyListener(intent);
		}
		else if (TextUtils.isEmpty(error) || GCMReceiverService.retryCount >= 4)
		{
			// Registration failed, no retries are scheduled
			Logger.error("GCMReceiverService", "GCM Registration failed. Reason: " + error);
			notifyListener(intent);
		}
		else
		{
			scheduleRetry(error);
		}
	}

	/**
	 * Handles a retry intent. Check the token before starting the request to
	 * filter out legacy intents that may still be processed.
	 * 
	 * @param intent
	 *            The retry intent
	 */
	private void handleRetry(final Intent intent)
	{
		final String token = intent.getStringExtra("token");
		if (!TextUtils.isEmpty(GCMReceiverService.retryToken) && GCMReceiverService.retryToken.equals(token))
		{
			try
			{
				GcmRegistrar.requestRegistration(getApplicationContext());
			}
			catch (final LanriLorSDKException e)
			{
				// We have no network
				Logger.error("GCMReceiverService", "No network available, re-scheduling retry", e);
				backOff();
			}
		}
	}

	/**
	 * Notifies the listener of a received GCM message or a registration result.
	 * 
	 * @param intent
	 *            The original GCM intent.
	 */
	private void notifyListener(final Intent intent)
	{
		if (GCMReceiverService.listener != null)
		{
			if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()))
			{
				GCMReceiverService.listener.onPush(getApplicationContext(), intent);
			}
			else if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction()))
			{
				GCMReceiverService.listener.onRegistrationResult(intent.getStringExtra("registration_id"),
						intent.getStringExtra("error"));
			}
		}
		else
		{
			Logger.error("GCMReceiverService", "No receiver available to notify");
		}
	}

	@Override
	protected void onHandleWork(final Intent intent)
	{
		try
		{
			if (intent != null)
			{
				final String action = intent.getAction();
				if ("com.google.android.c2dm.intent.RECEIVE".equals(action))
				{
					// Received a push notification
					Logger.debug("GCMReceiverService", "Push notification received");
					notifyListener(intent);
				}
				else if ("com.google.android.c2dm.intent.REGISTRATION".equals(action))
				{
					Logger.info("GCMReceiverService", "Push notification register intent received");
					Logger.debug("GCMReceiverService", "Reg id: " + intent.getStringExtra("registration_id"));
					handleRegistration(intent);
				}
				else if ("com.lanrilor.gcm.intent.RETRY".equals(action))
				{
					Logger.info("GCMReceiverService", "Retry intent received");
					handleRetry(intent);
				}
			}
		}
		finally
		{
			// Release the wake lock once processing is done
			if ((GCMReceiverService.wakeLock != null) && GCMReceiverService.wakeLock.isHeld())
			{
				GCMReceiverService.wakeLock.release();
			}
		}
	}
}

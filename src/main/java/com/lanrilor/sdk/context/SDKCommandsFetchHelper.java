/*
 * Schedules command sending through an InactivityTimer that is created lazily and reset by
 * startFetch. On each timeout, a background task runs the send thread from the application
 * context, provided that context implements CommandThreadProvider. Otherwise the timeout does
 * nothing.
 */
package com.lanrilor.sdk.context;

import android.content.Context;

import com.lanrilor.bizlib.command.CommandThreadProvider;
import com.lanrilor.login.scheduler.InactivityTimer;
import com.lanrilor.task.BackgroundTaskSubmitter;
import com.lanrilor.util.Logger;

public class SDKCommandsFetchHelper {

	private InactivityTimer fetchTimer;
	private Context context;

	public SDKCommandsFetchHelper(Context context) {
		// Keeping the application context means the CommandThreadProvider check below applies to
		// the Application object.
		this.context = context.getApplicationContext();
	}

	private final InactivityTimer.TimeoutListener fetchListener = new InactivityTimer.TimeoutListener() {
		@Override
		public void onTimeout() {
							BackgroundTaskSubmitter.submit(new Runnable() {
								@Override
								public void run() {
									// run is called directly, so the send work executes on the
									// background task's thread and no new thread is started.
									if (context instanceof CommandThreadProvider) {
										((CommandThreadProvider) context).getSendThread().run();
									}
								}
							});
		}
	};

	public void startFetch(final int fetchInterval) {
		if (fetchTimer == null) {
			fetchTimer = new InactivityTimer(fetchListener);
		}
		Logger.debug("SDKCommandsFetchHelperCommands fetch will be triggered every " + fetchInterval + " milliseconds");
		// Repeated calls reuse the same timer and only reset it with the new interval.
		fetchTimer.reset(fetchInterval);
	}
}

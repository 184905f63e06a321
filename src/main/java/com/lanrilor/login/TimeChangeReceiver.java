package com.lanrilor.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.lanrilor.login.session.SDKSessionManager;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.task.DefaultTaskSubmitter;
import com.lanrilor.util.Logger;

/**
 * Locks the session when the wall clock is changed by more than the threshold relative to time
 * since boot.
 */
public class TimeChangeReceiver extends BroadcastReceiver
{
    //Consider the difference greater than 10 seconds
    private final long thresholdMillis = 10000;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String intentAction = intent != null ? intent.getAction() : "";
        if (Intent.ACTION_TIME_CHANGED.equals(intentAction))
        {
            Logger.warn("TimeChangeReceiver", "Time has been changed manually by user, lock the authentication.");

            final long realTime = System.currentTimeMillis();
            // Wall-clock time at boot. For example, clock 1,000,000 ms and uptime 400,000 give
            // 600,000. Moving the clock 15 minutes ahead gives 1,500,000, a change of 900,000,
            // which is over 10,000, so the session locks.
            final long elapsePlusRealTimeDiff = realTime - SystemClock.elapsedRealtime();
            SDKContext sdkContext = SDKContextHolder.getInstance();

            // The receiver may run before the SDK context is set up, so it is reset from the
            // application context.
            if(sdkContext.getContext() == null)
                sdkContext.reset(context.getApplicationContext());

            long savedDelta = sdkContext.getSecurePreferences().getLong("delta_between_realtime_elapsedtime", 0);

            //For First time, we won't have stored delta
            if(savedDelta == 0)
                return;

            //If time properties are changed back and forth (say Time change to 15 mins ahead,
            // then back to minute-wise accuracy).
            // Time elapsed since boot does NOT reset, so this will always give us the correct
            // seconds.
            final long deltaChange = Math.abs(elapsePlusRealTimeDiff - savedDelta);
            if (deltaChange > thresholdMillis)
            {
                Logger.info("Time change detected. Locking user session");
                // goAsync keeps the broadcast alive while the task runs. finish is called after
                // the try/catch, so it runs even when locking fails.
                final BroadcastReceiver.PendingResult pendingResult = goAsync();
                DefaultTaskSubmitter.submit(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            SDKSessionManager.getInstance(context.getApplicationContext()).resumeSession();
                        }
                        catch(Exception e)
                        {
                            Logger.error("TimeChangeReceiver", "Lock Session failed.", e);
                        }
                        pendingResult.finish();
                    }
                });
            }
        }
    }
}

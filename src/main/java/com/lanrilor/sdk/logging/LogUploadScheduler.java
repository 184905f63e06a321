package com.lanrilor.sdk.logging;

import android.content.Context;
import android.util.Log;

import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Defines a scheduler to upload logs upon expiration of a timer
 */
public class LogUploadScheduler {
    private static Context appContext = null;
    private static Timer timer = null;
    private static boolean scheduled = false;
    private static LogUploadScheduler instance;
    private static TimerTask uploadTask;
    private static long periodSeconds;
    private LogUploadScheduler() {
    }

    /**
     * Returns an instance of the Log upload scheduler
     *
     * @param context         Context
     * @param periodInSeconds The timer interval in seconds
     * @param logLevel        LogLevel
     * @return LogUploadScheduler
     */
    public static LogUploadScheduler start(Context context, int periodInSeconds, int logLevel) {
        // Stored as given, not as the application context; run() converts it before use.
        appContext = context;
        if (instance == null) {
            instance = new LogUploadScheduler();
        }
        scheduleUpload(context, periodInSeconds, logLevel);
        return instance;
    }

    /**
     * Schedules a Timed Log upload on timer expiration
     *
     * @param context         Context
     * @param periodInSeconds The timer interval in seconds
     * @param logLevel        LogLevel
     * @return void
     */
    public static void scheduleUpload(Context context, int periodInSeconds, int logLevel) {
        appContext = context;
        periodSeconds = periodInSeconds;
        LogWriter.getInstance(appContext);
        // The timer is one-shot, so each call cancels any pending upload and starts a new
        // countdown.
        if (scheduled && timer != null) {
            timer.cancel();
            if (!uploadTask.cancel()) {
                // instance must already exist, so start() has to run before any direct call.
                uploadTask = instance.new UploadTask();
                LogWriter.openTimedLogFile(logLevel);
            }
        }
        timer = new Timer();
        uploadTask = instance.new UploadTask();
        // Reopening the timed log empties awlog_timed.txt, so each period collects a fresh timed
        // log.
        LogWriter.openTimedLogFile(logLevel);
        // Delay in milliseconds; 300 s becomes 300,000 ms. periodSeconds is a long, so the product
        // does not overflow int.
        timer.schedule(uploadTask, (periodSeconds * 1000));

        scheduled = true;
    }

    /**
     * Defines a timerTask to upload logs on timer expiration
     *
     * @class UploadTask
     */
    private class UploadTask extends TimerTask {
        /**
         * Contains the logic to upload the logs
         *
         * @return: void
         */
        @Override
        public void run() {
            Log.i("LanriLorSDK", "LogPeriod timeout has expired. Uploading the captured logs now");
            try {
                // Runs on the Timer thread. A failed upload is logged and not retried.
                SDKManager.init(appContext.getApplicationContext()).uploadApplicationLogs();
            } catch (LanriLorSDKException e) {
                Log.e("LanriLorSDK", "Error:", e);
            }

        }
    }
}

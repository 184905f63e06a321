/*
 * Collects log lines in memory while rolling logging is on, writes them to file in batches and
 * uploads the files when the logging window ends. A single instance owns a concurrent queue and
 * one HandlerThread. enqueue schedules a PersistLogTask a minute later, and triggerSend schedules
 * a SendLogTask at once; both run on the same thread, one after another. log decides on each call
 * whether to queue the line or turn rolling off, save and send.
 */
package com.lanrilor.log.rolling;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.lanrilor.bizlib.settings.DeviceConfig;
import com.lanrilor.log.BaseAppender;
import com.lanrilor.log.LogFilter;
import com.lanrilor.task.TaskFuture;

import java.util.concurrent.ConcurrentLinkedQueue;

public class RollingLogs {
    private RollingLogConfig config = null;
    private static final String TAG = "RollingLogs";

    private HandlerThread workerThread;
    private Handler workerHandler;

    private DeviceConfig deviceConfig;
    protected final ConcurrentLinkedQueue<LogEntry> pendingEntries;
    protected Context context;

    protected TaskFuture<Boolean> persistTask;
    protected TaskFuture<Boolean> sendTask;
    protected static RollingLogs instance = null;

    protected RollingLogs(Context context) {
        this.context = context;
        pendingEntries = new ConcurrentLinkedQueue<LogEntry>();
        config = RollingLogConfig.ConfigFactory.create(this.context);
        startWorker();
    }

    /**
     * Creates the instance on the first call only; later calls keep the first context but replace
     * the device config used for uploads.
     */
    public static RollingLogs getInstance(Context context, DeviceConfig deviceConfig) {
        if (instance == null) {
            instance = new RollingLogs(context);
        }
        instance.initSettings(instance.config);
        instance.deviceConfig = deviceConfig;
        return instance;
    }

    public static synchronized void log(String msg, int lvl, Throwable tr) {
        if (instance == null) {
            Log.w(TAG, "Rolling logs instance is uninitialized ");
        } else {
            boolean isTimedOut = instance.isTimedOut();
            if (instance.config.isRolling() && !isTimedOut)
                instance.enqueue(msg, lvl, tr);
            else {
                // Runs on every call while rolling is off or timed out, so each such call saves
                // the config and asks for an upload; triggerSend schedules one only if none is
                // pending.
                Log.d(TAG, "Send persisted Rolling logs to server and reset config: logging timeout state " + isTimedOut);
                instance.config.setRollingStarted(false);
                instance.config.save();
                sendLogs();
            }
        }
    }

    /**
     * Compares against the configured minimum level; with the default of 3, Android's DEBUG, debug
     * and higher levels pass.
     */
    static public boolean isLoggable(int level) {
        return instance.config.getLogLevel() <= level;
    }

    static public boolean isEnabled() {
        return (instance != null) && (instance.config != null) && (instance.config.isRolling());
    }

    public static void sendLogs() {
        instance.triggerSend();
        // When reached from log, rolling is already off; when rolling is still on, a fresh start
        // time opens a new logging window.
        if (instance.config.isRolling()) {
            instance.config.setStartTime(System.currentTimeMillis());
            instance.config.save();
            Log.d(TAG, "After sending logs to sever, resetting start time for Rolling logs");
        } else {
            instance.initSettings(instance.config);
            Log.d(TAG, "After sending logs to sever, re-initLoggerSettings for Rolling logs");
        }
    }

    protected synchronized TaskFuture<Boolean> schedule(Runnable runnable, long delayMillis) {
        final boolean hasDelay = delayMillis > 0;

        TaskFuture<Boolean> task = new TaskFuture<Boolean>(runnable, Boolean.TRUE) {
            @Override
            protected void done() {
                super.done();
            }
        };
        // post returns false when the looper is quitting, and the null result then lets the next
        // caller schedule again.
        boolean ok = hasDelay ? workerHandler.postDelayed(task, delayMillis) : workerHandler.post(task);
        return ok ? task : null;
    }

    public void startWorker() {
        if (workerThread == null && workerHandler == null) {
            // getLooper below waits until the started thread has prepared its looper, so the
            // handler is bound to this thread.
            workerThread = new HandlerThread("rolling_logs_queue", android.os.Process.THREAD_PRIORITY_BACKGROUND);

            if (!workerThread.isAlive()) {
                workerThread.start();
            }
            //This call can lead to a fatal error if HandlerThread is not alive.
            workerHandler = new Handler(workerThread.getLooper());
        }
    }

    public void initSettings(RollingLogConfig config) {
        if (config==null){
            Log.w(TAG, "Rolling logs config is uninitialized ");
            return;
        }

        // Keeps an existing config; only a null one is replaced by the argument.
        if (instance.config == null) {
            instance.config = config;
        }
        Log.d(TAG, "Rolling logs initLoggerSettings ");
    }

    protected void enqueue(String msg, int lvl, Throwable tr) {
        pendingEntries.add(new LogEntry(msg, lvl, tr));

        // Schedule a persist task if none is pending
        if (sendTask == null || sendTask.isDone()) {
            instance.startWorker();
            // The sendTask field holds this persist job; while it is pending, new entries only
            // join the queue, so up to a minute of lines is written in one pass.
            sendTask = schedule(new PersistLogTask(pendingEntries, context, config), 60 * 1000);
        }
    }

    public boolean isTimedOut() {
        long startTimeMillis = instance.config.getStartTime();
        // A start time of 0 counts as timed out. Otherwise whole elapsed minutes are compared with
        // the duration: with 240, 239.9 minutes truncate to 239 and logging goes on, while 240
        // ends it.
        if (startTimeMillis == 0)
            return true;
        else
            return (System.currentTimeMillis() - startTimeMillis) / (60 * 1000) >= instance.config.getDuration();
    }

    public synchronized boolean triggerSend() {
        boolean submitted = true;
        if (persistTask == null || persistTask.isDone()) {
            instance.startWorker();
            // The persistTask field holds this send job; when one is still pending, nothing new is
            // scheduled and false is returned.
            persistTask = schedule(new SendLogTask(context, deviceConfig), 0);
        } else {
            submitted = false;
        }
        return submitted;
    }

    public static class RollingLogAdapter extends BaseAppender<String, Object> {
        public RollingLogAdapter() {
            super(new LogFilter() {
                @Override
                public boolean accept(int level, String logTag, String message, Throwable thr) {
                    return isLoggable(level);
                }
            });
        }

        @Override
        public void append(int level, String logTag, String message, Throwable thr) {
            // The filter applies isLoggable; tag and message are joined with no separator.
            if (getFilter().accept(level, logTag, message, thr))
                RollingLogs.log(logTag + message, level, thr);
        }

        @Override
        public boolean isEnabled() {
            return RollingLogs.isEnabled();
        }
    }
}

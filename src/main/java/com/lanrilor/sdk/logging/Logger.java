package com.lanrilor.sdk.logging;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Helper logger that logs to logcat and caches the entries for the log file.
 */
public class Logger {

    private static String TAG = "LanriLor";
    /**
     * Starts at Log.ASSERT (7), so debug (3), info (4) and error (6) messages are all dropped
     * until setLevel lowers the threshold.
     */
    private static int level = Log.ASSERT;
    private static boolean timedLogging = false;
    private static Logger instance = null;
    private static LogWriter logWriter = null;
    private static Context appContext = null;

    /**
     * Initialize a logger
     *
     * @param context Context
     */
    protected Logger(Context context) {
        // A null context leaves appContext and logWriter as they were, so later calls log to
        // logcat only.
        if (context != null) {
            appContext = context.getApplicationContext();
            logWriter = LogWriter.getInstance(context);
        }
    }

    /**
     * Returns an instance of a logger initialized with the given context
     *
     * @param context Context
     * @return Logger
     */
    public static synchronized Logger getInstance(Context context) {
        // A null context clears the singleton, so isInitialized returns false afterwards, while
        // the static appContext and logWriter keep their values.
        if (context == null) {
            instance = null;
        } else if (instance == null) {
            instance = new Logger(context);
        }
        return instance;
    }

    /**
     * Checks if a logger instance is initialized
     *
     * @return true or false
     */
    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * Sets the log level for Output
     *
     * @param level - VERBOSE 2, debug 3, info 4, warn 5, error 6, assert 7
     * @return void
     */
    public static void setLevel(int level) {
        Logger.level = level;
    }

    /**
     * Checks if timed logging is enabled
     *
     * @return true or false
     */
    public static boolean isTimedLogging() {
        return timedLogging;
    }

    /**
     * Enable/Disable timed logging
     *
     * @param enableTimedLogging true to enable timed logging
     * @return void
     */
    public static void setTimedLogging(boolean enableTimedLogging) {
        timedLogging = enableTimedLogging;
    }

    /**
     * Write a log message with a debug level.
     *
     * @param tag     Tag associated with the log
     * @param message The message to be written
     * @return int   The flag if the write was successful or not
     */
    public static int debug(final String tag, final String message) {
        return debug(tag, message, null);
    }


    /**
     * Write a log message with a debug level.
     *
     * @param tag     Tag associated with the log
     * @param message The message to be written
     * @param tr      Throwable to log, may be null
     * @return int   The flag if the write was successful or not
     */
    public static int debug(final String tag, final String message, final Throwable tr) {
        int result = 0;
        // A null message is logged as the text "null", so logcat and the cached entry always get a
        // non-null string.
        String mess = message == null ? "null" : message;
        if (isLoggable(Log.DEBUG)) {
            if (tr == null) {
                result = Log.d(tag, mess);
            } else {
                result = Log.d(tag, mess, tr);
            }
            // Entries are cached for the file only after a Logger has been built with a non-null
            // context.
            if (logWriter != null) {
                LogEntry entry = new LogEntry(Log.DEBUG, tag, mess, tr);
                logWriter.add(entry);
            }
        }
        return result;
    }

    /**
     * Write a log message with the default tag at information level.
     *
     * @param message The message to be written
     * @param tr      Throwable to log, may be null
     * @return int   The flag if the write was successful or not
     */
    public static int debug(final String message, final Throwable tr) {
        return info(TAG, message, tr);
    }

    /**
     * Write a log message with a information level.
     *
     * @param tag     Tag associated with the log
     * @param message The message to be written
     * @return int   The flag if the write was successful or not
     */
    public static int info(final String tag, final String message) {
        return info(tag, message, null);
    }

    /**
     * Write a log message with a information level.
     *
     * @param tag     Tag associated with the log
     * @param message The message to be written
     * @param tr      Throwable to log, may be null
     * @return int   The flag if the write was successful or not
     */
    public static int info(final String tag, final String message, final Throwable tr) {
        int result = 0;
        String mess = message == null ? "null" : message;
        if (isLoggable(Log.INFO)) {

            if (tr == null) {
                result = Log.i(tag, mess);
            } else {
                result = Log.i(tag, mess, tr);
            }
            if (logWriter != null) {
                LogEntry entry = new LogEntry(Log.INFO, tag, mess, tr);
                logWriter.add(entry);
            }
        }

        return result;
    }

    /**
     * Write a log message with a error level.
     *
     * @param tag     Tag associated with the log
     * @param message The message to be written
     * @return int   The flag if the write was successful or not
     */
    public static int error(final String tag, final String message) {
        return error(tag, message, null);
    }

    /**
     * Write a log message with a error level, always under the default tag.
     *
     * @param tag     Tag associated with the log
     * @param message The message to be written
     * @param tr      Throwable to log, may be null
     * @return int   The flag if the write was successful or not
     */
    public static int error(final String tag, final String message, final Throwable tr) {
        int result = 0;
        String mess = message == null ? "null" : message;
        if (isLoggable(Log.ERROR)) {

            if (tr == null) {
                result = Log.e(TAG, mess);
            } else {
                result = Log.e(TAG, mess, tr);
            }
            if (logWriter != null) {
                LogEntry entry = new LogEntry(Log.ERROR, TAG, mess, tr);
                logWriter.add(entry);
            }
        }
        return result;
    }

    /**
     * Checks if the log is loggable.
     *
     * @param level level of the message
     * @return True or False
     */
    private static boolean isLoggable(final int level) {
        // A message passes when its level is at or above the threshold; with threshold 4, info (4)
        // and error (6) pass and debug (3) is dropped.
        return level >= Logger.level;
    }

    /**
     * Gets the log file descriptor for the log file if exists or NULL.
     *
     * @return The ParcelFileDescriptor or NULL
     */
    public static ParcelFileDescriptor getLogFileDescriptor() {
        ParcelFileDescriptor pfd = null;
        File currentLogFile = null;
        // appContext must already be set by a Logger built with a non-null context, because it is
        // read here before the isInitialized check.
        if (!isTimedLogging()) {
            currentLogFile = new File(appContext.getFilesDir() + File.separator + "awlog.txt");
        } else {
            currentLogFile = new File(appContext.getFilesDir() + File.separator + "awlog_timed.txt");
        }
        Log.i("LanriLorSDK", "Path to the Log file is : " + currentLogFile.getAbsolutePath());
        if (isInitialized()) {
            try {
                // Pending entries are written synchronously first, so the file that is opened
                // holds everything logged up to this call.
                logWriter.writeCachedLogs();
                if (currentLogFile.exists()) {
                    // The descriptor is read-only, and it stays null when the file does not exist
                    // or when any step above throws.
                    pfd = ParcelFileDescriptor.open(currentLogFile, ParcelFileDescriptor.MODE_READ_ONLY);
                }
                Log.i("LanriLorSDK", "PFD is : " + (pfd == null ? "NULL" : "NOT NULL"));
            } catch (FileNotFoundException e) {
                Log.e("LanriLorSDK", "Error in finding the Log file!", e);
            } catch (Exception e) {
                Log.e("LanriLorSDK", "Error in writing to the Log file!", e);
            }
        }
        return pfd;
    }
}

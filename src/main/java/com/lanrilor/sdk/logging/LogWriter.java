package com.lanrilor.sdk.logging;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.util.Vector;

/**
 * Logger helper to write logs to file
 */
public class LogWriter {
    private static LogWriter instance = null;
    private static Context appContext = null;
    private static boolean flushing = false;
    /**
     * Holds at most 50 entries before a flush. Vector makes each add, clear and toArray call
     * synchronized.
     */
    private static Vector<LogEntry> pendingEntries = new Vector<LogEntry>(50);
    private static LogEntry[] entriesToFlush = null;
    /**
     * Threshold for the timed file only; every entry still goes to awlog.txt whatever its level.
     */
    private static int level = Log.DEBUG;
    public static OutputStreamWriter writer = null;
    public static OutputStreamWriter timedWriter = null;

    /**
     * Log writer initialization with context
     *
     * @param context Context
     */
    protected LogWriter(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Returns the log writer instance, creating it if needed
     *
     * @param context Context
     * @return LogWriter
     */
    public static synchronized LogWriter getInstance(Context context) {

        if (instance == null) {
            instance = new LogWriter(context);
        }

        return instance;
    }

    /**
     * Checks if a log writer instance is initialized
     *
     * @return True or False
     */
    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * Sets the log level for Output
     *
     * @param level debug 3, info 4, warn 5, error 6, assert 7
     * @return void
     */
    public static void setLevel(int level) {
        LogWriter.level = level;
    }

    /**
     * Adds a log entry as an item in the pendingEntries structure
     *
     * @param entry the entry to add
     * @return true if the entry was added
     */
    public boolean add(LogEntry entry) {
        boolean result = false;
        // When 50 entries are already waiting, they go to a background flush and the new entry
        // starts the next batch.
        if (pendingEntries.size() < 50) {
            result = pendingEntries.add(entry);
        } else {
            flush();
            result = pendingEntries.add(entry);
        }

        return result;
    }

    /**
     * Schedules a log flush on a separate thread
     *
     * @return void
     */
    public void flush() {
        // The instance is needed to create the inner task, and an empty buffer schedules no task.
        if (isInitialized() && !pendingEntries.isEmpty()) {
            // Takes a snapshot and then clears, so entries added while the task runs land in the
            // next batch.
            entriesToFlush = new LogEntry[0];
            entriesToFlush = pendingEntries.toArray(entriesToFlush);
            pendingEntries.clear();
            flushing = true;
            instance.new LogFlushTask().execute(entriesToFlush);
        }
    }

    /**
     * Opens the log file for appending, and the timed log file if timed logging is enabled.
     */
    private static void openLogFile() {
        if (appContext != null) {
            try {
                // MODE_APPEND keeps earlier content. Both write paths reopen the file for each
                // batch.
                FileOutputStream fos = appContext.openFileOutput("awlog.txt", Context.MODE_APPEND);
                OutputStreamWriter osw = new OutputStreamWriter(fos);
                writer = osw;

                if (Logger.isTimedLogging()) {
                    // Passes the current threshold, so the setLevel call inside leaves the level
                    // unchanged.
                    LogWriter.openTimedLogFile(LogWriter.level);
                }
            } catch (FileNotFoundException e) {
                Log.e("LanriLorSDK", "Error in creating the Log file!", e);
            }
        }
    }


    /**
     * Truncates the log file to max no of specified bytes.
     *
     * @param maxLength The upper limit of the file size in bytes
     * @return void
     */
    public static void truncateLogFile(long maxLength) {
        if (appContext != null) {
            File currentLogFile = new File(appContext.getFilesDir() + File.separator + "awlog.txt");
            long length = currentLogFile.length();
            // Number of bytes to drop from the front; 1,200,000 bytes with a 1,048,576 limit gives
            // 151,424.
            long offset = Math.max(length - maxLength, 0);
            if (offset > 0) {
                try {
                    // "rwd" writes content changes synchronously to storage.
                    RandomAccessFile rand = new RandomAccessFile(currentLogFile, "rwd");
                    // maxLength must fit in an int. The buffer is 10 bytes longer than the read,
                    // and those extra bytes are cut by setLength below.
                    int bufferSize = (int) (10 + maxLength);
                    byte[] buffer = new byte[bufferSize];
                    // Keeps the newest maxLength bytes, moves them to offset 0, then cuts the file
                    // to maxLength.
                    rand.seek(offset);
                    rand.read(buffer, 0, (int) maxLength);
                    rand.seek(0);
                    rand.write(buffer);
                    rand.setLength(maxLength);
                    rand.close();
                } catch (FileNotFoundException e) {
                    Log.e("LanriLorSDK", "Error in finding to log file!", e);
                } catch (IOException e) {
                    Log.e("LanriLorSDK", "Error in writing to log file!", e);
                } catch (IndexOutOfBoundsException e) {
                    Log.e("LanriLorSDK", "Error in reading the log file for truncating!", e);
                }
            }
        }
    }

    /**
     * Writes the cached log entries to the log file
     *
     * @return void
     */
    public void writeCachedLogs() {
        // Synchronous counterpart of flush(), used so the file is current before a descriptor is
        // handed out.
        if (isInitialized() && !pendingEntries.isEmpty()) {
            LogEntry[] logs = new LogEntry[0];
            logs = pendingEntries.toArray(logs);
            pendingEntries.clear();
            flushing = true;
            try {
                openLogFile();
                for (LogEntry entry : logs) {
                    writer.write(entry.toString());
                    writer.flush();
                    //timed logging start
                    if (Logger.isTimedLogging() && level <= entry.getLevel()) {
                        timedWriter.write(entry.toString());
                        timedWriter.flush();
                    }
                    //timed logging end
                }

                writer.close();
                writer = null;

                //timedLogging start
                if (Logger.isTimedLogging()) {
                    timedWriter.close();
                    timedWriter = null;
                }
                //timedLogging end

                truncateLogFile(1048576);
            } catch (IOException e) {
                Log.e("LanriLorSDK", "writeCachedLogsToFile : Error in writing to log file!", e);
            }
            flushing = false;
        }

    }

    /**
     * Sets the level and creates the timed Log file with its OutputStreamWriter
     *
     * @param logLevel minimum level written to the timed log file
     * @return: void
     */
    public static void openTimedLogFile(int logLevel) {
        if (appContext != null) {
            try {
                // Changes the shared threshold used by both write paths, not just this open.
                setLevel(logLevel);
                // MODE_PRIVATE replaces the file, so each open starts awlog_timed.txt empty.
                FileOutputStream tfos = appContext.openFileOutput("awlog_timed.txt", Context.MODE_PRIVATE);
                OutputStreamWriter tosw = new OutputStreamWriter(tfos);
                timedWriter = tosw;
            } catch (FileNotFoundException e) {
                Log.e("LanriLorSDK", "Error in creating the Log file!", e);
            }

        }
    }

    /**
     * Implements a Log flusher task to execute in a separate thread
     */
    private class LogFlushTask extends AsyncTask<LogEntry, Void, String> {

        @Override
        protected String doInBackground(LogEntry... logs) {
            // Runs on a background thread; the writers opened here are closed in onPostExecute.
            return writeEntries(logs);
        }

        @Override
        protected void onPostExecute(String resultCode) {
            onFlushComplete(resultCode);
        }

        /**
         * Writes the cached log entries to files
         *
         * @return: "SUCCESS", or null if writing failed
         */
        protected String writeEntries(LogEntry... logEntries) {
            String result = null;
            try {
                flushing = true;
                openLogFile();
                for (LogEntry entry : logEntries) {
                    writer.write(entry.toString());
                    writer.flush();
                    //timed logging start
                    if (Logger.isTimedLogging() && level <= entry.getLevel()) {
                        timedWriter.write(entry.toString());
                        timedWriter.flush();
                    }
                    //timed logging end
                }
                // Set only when every entry was written; a null result tells onFlushComplete that
                // the write failed.
                result = "SUCCESS";

            } catch (IOException e) {
                Log.e("LanriLorSDK", "Error in writing to log file!", e);
            }
            return result;
        }

        /**
         * Callback executed once the log flusher task finishes the log write
         *
         * @param resultCode result of the write, null on failure
         */
        protected void onFlushComplete(String resultCode) {
            // Runs on the main thread after doInBackground, closes the writers, then caps the file
            // at 1 MiB.
            try {
                writer.flush();
                writer.close();

                //timed logging start
                if (Logger.isTimedLogging()) {
                    timedWriter.flush();
                    timedWriter.close();
                }
                //timed logging end
                truncateLogFile(1048576);
            } catch (IOException e) {
                Log.e("LanriLorSDK", "Error in writing to log file!", e);
            }
            flushing = false;
            if (resultCode == null) {
                Log.e("LanriLorSDK", "Error in writing to log file!");
            }
        }
    }
}

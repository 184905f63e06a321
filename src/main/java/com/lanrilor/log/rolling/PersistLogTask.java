/*
 * Appends queued log entries to the rolling log file on a worker thread, then rotates the file
 * into numbered backups once it reaches the configured size. run drains the queue that RollingLogs
 * fills and writes in append mode. Afterwards it checks the size, and rotation moves
 * RollingLogs.txt.1 through .N up by one, discarding the oldest, before the live file becomes .1.
 */
package com.lanrilor.log.rolling;

import android.content.Context;
import android.util.Log;

import com.lanrilor.util.StreamUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Queue;

public class PersistLogTask extends LogTask {
    protected static final String TAG = "PersistLogTask";
    private final Queue<LogEntry> entries;
    protected RollingLogConfig config = null;

    public PersistLogTask(Queue<LogEntry> entries, Context context, RollingLogConfig config) {
        super(context);
        this.entries = entries;
        this.config = config;
    }

    /**
     * mkdir creates only the last folder, so the files directory above it must already exist; any
     * failure shows up as a caught exception when the file is opened.
     */
    private void ensureDir(File dir) {
        if (!dir.exists()) {
            dir.mkdir();
        }
    }

    private void persistQueue() {
        Log.d(TAG, "Persist rolling log started ");
        if (entries.isEmpty()) {
            Log.d(TAG, "Skip persist rolling log. Queue is empty!");
            return;
        }

        FileWriter fileWriter = null;
        BufferedWriter writer = null;

        ensureDir(getLogDir());

        try {
            File logFile = new File(getLogFilePath());
            if (!logFile.exists()) {
                logFile.createNewFile();
            }

            Log.d(TAG, "Persist rolling log in file " + logFile.getName());
            fileWriter = new FileWriter(logFile, true);
            writer = new BufferedWriter(fileWriter);

            LogEntry entry;
            // poll removes each entry before it is written, so lines added by other threads during
            // the loop are written too, and an entry whose write fails is already gone from the
            // queue.
            while ((entry = entries.poll()) != null) {
                writer.write(entry.getText());
            }
            Log.d(TAG, "Persist rolling log successful, file: " + logFile.getName() + " size: " + logFile.length());

        } catch (Exception e) {
            Log.e(TAG, "Exception while persisting rolling log " + e);
        } finally {
            StreamUtils.closeQuietly(writer);
            StreamUtils.closeQuietly(fileWriter);
        }
        // Runs even after a failed write, so a file already over the limit still rotates.
        rolloverIfNeeded();
    }

    private void rolloverIfNeeded() {
        try {
            File logFile = new File(getLogFilePath());
            if (logFile.length() >= config.getMaxFileSize()) {
                Log.d(TAG, "Rollover started while persisting rolling log ");
                rollOver();
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception while Rolling rollOver log " + e);
        }
    }

    private boolean shiftBackups() {
        boolean success = true;
        // Example with 10 backups: .10 is deleted, then .9 becomes .10 and so on down to .1
        // becoming .2, leaving .1 free. The loop stops at the first failed delete or rename and
        // returns false. With 0 backups nothing shifts and true is returned.
        int numBackups = config.getMaxBackupFiles();
        if (numBackups > 0) {
            File backupLast = new File(getLogFilePath() + "." + numBackups);
            if (backupLast.exists()) {
                success = backupLast.delete();
            }
            for (int i = numBackups - 1; i >= 1 && success; i--) {
                File backupNext, backup = new File(getLogFilePath() + "." + i);
                if (backup.exists()) {
                    backupNext = new File(getLogFilePath() + "." + (i + 1));
                    Log.d(TAG, "Renaming rolling logfile " + backup.getName() + " to " + backupNext.getName());
                    success = backup.renameTo(backupNext);
                }
            }
        }
        return success;
    }

    protected void rollOver() {
        // If shifting fails, the live file keeps growing and rotation is tried again after the
        // next persist.
        if (shiftBackups()) {
            File file = new File(getLogFilePath());
            File save = new File(getLogFilePath() + ".1");
            boolean isCopied = file.renameTo(save);
            Log.d(TAG, "Renaming rolling log file " + file.getName() + " to " + save.getName() + " success ? " + isCopied);
        }
    }

    @Override
    public void run() {
        persistQueue();
    }
}

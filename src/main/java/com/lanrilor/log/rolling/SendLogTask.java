/*
 * Uploads every non-empty file in the Logs folder, the live rolling file and its numbered backups
 * alike, and deletes each one the server accepts. run reads a file line by line into memory, hands
 * the text to postLogs and moves on. Files are handled one at a time in the order listFiles
 * returns, which has no guaranteed order.
 */
package com.lanrilor.log.rolling;

import android.content.Context;
import android.util.Log;

import com.lanrilor.bizlib.settings.DeviceConfig;
import com.lanrilor.log.LogPostMessage;
import com.lanrilor.util.NetworkUtility;
import com.lanrilor.util.StreamUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class SendLogTask extends LogTask {
    private static final String TAG = "SendRollingLogTask";
    private DeviceConfig endpoint;
    private Context context;

    public SendLogTask(Context context, DeviceConfig deviceConfig) {
        super(context);
        this.endpoint = deviceConfig;
        this.context = context;
    }

    public boolean postLogs(StringBuilder logContents) {
        boolean success = false;
        // Without a network connection nothing is sent and false is returned, so the file stays
        // for a later upload.
        if (NetworkUtility.isNetworkConnected(context)) {
            LogPostMessage logMessage = new LogPostMessage(context, endpoint, context.getPackageName(), (byte) 1, (byte) 1, logContents.toString());
            try {
                Log.d(TAG, "Attaching Rolling logs to logging endpoint endpoint");
                logMessage.send();
                // Only status 200 counts as success; any other status or an exception keeps the
                // file.
                if (logMessage.getResponseStatusCode() == 200)
                    success = true;
            } catch (Exception e) {
                Log.e(TAG, "exception while Attaching Rolling logs to endpoint" + e);
            }
        }
        return success;
    }

    void dispatchLogs() {
        FileInputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;

        String line;
        try {
            Log.d(TAG, "Sending Rolling log to server started ");
            File logDir = getLogDir();
            // A missing Logs folder means nothing has been persisted yet, so there is nothing to
            // send.
            if (logDir.isDirectory() == false) {
                return;
            }

            File[] files = logDir.listFiles();
            Log.d(TAG, " Number of Rolling log files need to be send to server " + files.length);

            if (files != null && files.length >= 0) {
                for (int i = 0, n = files.length; i < n; i++) {
                    File file = files[i];
                    // Empty files are skipped and left on disk.
                    if (file.length() == 0) {
                        continue;
                    }

                    Log.d(TAG, "Sending Rolling logs to server " + file.getName() + ", bytes = " + file.length());
                    // capacity matches the default rolling file size
                    StringBuilder log = new StringBuilder(350000);

                    inputStream = new FileInputStream(file);
                    inputStreamReader = new InputStreamReader(inputStream);
                    bufferedReader = new BufferedReader(inputStreamReader);
                    // readLine strips line endings, so CRLF is appended to each line; the reader
                    // uses the platform default charset.
                    while ((line = bufferedReader.readLine()) != null) {
                        log.append(line).append("\r\n");
                    }
                    // Closed per file so that only the current file's streams are open; the
                    // finally block closes them again after an exception.
                    StreamUtils.closeQuietly(bufferedReader);
                    StreamUtils.closeQuietly(inputStreamReader);
                    StreamUtils.closeQuietly(inputStream);

                    // A file is removed only after a successful upload; an exception anywhere
                    // stops the remaining files for this run.
                    if (postLogs(log) && file.exists()) {
                        Log.d(TAG, " Rolling logs to server has been sent " + file.getName());
                        file.delete();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "dispatchCollectedLogs() exception " + e);
        } finally {
            // Close the streams
            StreamUtils.closeQuietly(bufferedReader);
            StreamUtils.closeQuietly(inputStreamReader);
            StreamUtils.closeQuietly(inputStream);
        }
    }

    @Override
    public void run() {
        dispatchLogs();
    }
}

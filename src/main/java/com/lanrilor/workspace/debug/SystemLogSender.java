/*
 * Collects recent logcat output and sends it to the server. collectSystemLog runs logcat as a
 * child process, reads all of its output into a builder, and keeps only the newest MAX_LOG_SIZE
 * characters. sendAsync runs on a low-priority thread. It logs the app version, collects the log,
 * then sends it with SystemLogMessage, and send only logs any exception. Nothing is returned to
 * the caller, and the thread reports no result.
 */
package com.lanrilor.workspace.debug;

import android.content.pm.PackageManager;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Sends the system logs to the endpoint.
 */

public final class SystemLogSender {

    /**
     * logcat filter specs: the AwWorkspace tag at every level, and every other tag only at warning
     * level and above.
     */
    private static final String[] logFilters = {
            "AwWorkspace:V", "*:W"
    };
    /**
     * Limit on the returned log, counted in characters, and also the builder's starting capacity.
     */
    private static final int MAX_LOG_SIZE = 50000;

    /**
     * Builds a system log.
     *
     * @return The collected system log as text.
     */
    public static StringBuilder collectSystemLog() {
        StringBuilder logSb = new StringBuilder(MAX_LOG_SIZE);
        Process process = null;

        try {
            ArrayList<String> cmdList = new ArrayList<String>();
            cmdList.add("logcat");
            // -d makes logcat dump the current buffer and exit instead of streaming, so the read
            // loop below reaches end of stream; -v time puts a timestamp on each line.
            cmdList.add("-d");
            cmdList.add("-v");
            cmdList.add("time");
            ArrayList<String> filterList = new ArrayList<String>();
            if (logFilters != null) {
                for (String f : logFilters) {
                    filterList.add(f);
                }
            }
            if (filterList.size() > 0) {
                cmdList.addAll(filterList);
            }
            process = Runtime.getRuntime().exec(cmdList.toArray(new String[0]));
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            String line = null;
            // Each line is stored with CRLF endings, so the two extra characters count toward the
            // size limit.
            while ((line = bufferedReader.readLine()) != null) {
                logSb.append(line);
                logSb.append("\r\n");
            }
        } catch (Exception e) {
            // On failure, whatever was read so far is still trimmed and returned.
            Logger.error("getSystemLog failed: ", e);
        } finally {
            if (process != null) {
                // Destroys the child process whether reading finished or failed.
                process.destroy();
            }
        }
        // Reduce log to required length
        int numBytes = Math.max(0, logSb.length() - MAX_LOG_SIZE);
        // Trims from the front so the newest lines are kept; for example, 62,000 characters gives
        // numBytes 12,000, and the returned log holds the last 50,000.
        if (numBytes > 0) {
            logSb.delete(0, numBytes);
        }

        return logSb;
    }

    /**
     * Any send exception is logged at debug level and swallowed, so it never reaches the
     * background thread.
     */
    private static void send(StringBuilder systemLog) {
        SystemLogMessage message = new SystemLogMessage(systemLog);
        try {
            Logger.debug("SystemLog.send before send");
            message.send();
        } catch (Exception e) {
            Logger.debug("SystemLog.send exception: " + e);
        }
        Logger.debug("SystemLog.send exit");
    }

    /**
     * Collects a system log and sends it to the endpoint on a background thread.
     */
    public static void sendAsync() {
        Thread commandThread = new Thread() {
            @Override
            public void run() {
                try {
                    // The version is looked up only for the debug line; a lookup failure prints a
                    // stack trace and collection still goes on.
                    String appVersion = WorkspaceApp.getAppContext().getPackageManager()
                            .getPackageInfo(WorkspaceApp.getAppContext().getPackageName(),
                                    PackageManager.GET_META_DATA).versionName;
                    Logger.debug("SystemLog.sendSystemLog: start; appVersion: "
                            + appVersion);
                } catch (PackageManager.NameNotFoundException exc) {
                    exc.printStackTrace();
                }

                StringBuilder systemLogStrBuilder = collectSystemLog();
                Logger.debug("SystemLog.sendSystemLog: before send to endpoint");
                send(systemLogStrBuilder);
                Logger.debug("SystemLog.sendSystemLog: after send to endpoint");

            }
        };
        // Minimum priority keeps the logcat read and network send from competing with other work.
        commandThread.setPriority(Thread.MIN_PRIORITY);
        commandThread.start();

    }

}

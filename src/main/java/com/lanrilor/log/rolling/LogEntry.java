/*
 * Builds one formatted log line when constructed: a bracketed timestamp, a one-letter level code
 * and the message with any stack trace appended, ending in CRLF. The text is fixed once built and
 * read back through getText.
 */
package com.lanrilor.log.rolling;

import android.util.Log;
import android.util.SparseArray;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogEntry {
    private long lastSecond;
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "[MM/dd/yy HH:mm:ss]");

    private String cachedTimestamp;
    private SparseArray levelNames = new SparseArray();
    String text = "";

    /**
     * Formats only when the wall-clock second changes; lastSecond starts at 0, so the first call
     * on an instance always formats.
     */
    private String currentTimestamp() {
        long currentTimeSec = System.currentTimeMillis() / 1000;
        if (currentTimeSec != lastSecond) {
            cachedTimestamp = dateFormat.format(new Date());
            lastSecond = currentTimeSec;
        }
        return cachedTimestamp;
    }

    public String getText() {
        return text;
    }

    public LogEntry(String msg, int lvl, Throwable tr) {
        levelNames.put(Log.DEBUG, "D");
        levelNames.put(Log.INFO, "I");
        levelNames.put(Log.ERROR, "E");
        levelNames.put(Log.WARN, "W");
        levelNames.put(Log.VERBOSE, "V");

        text = format(msg, lvl, tr);
    }

    public String format(String msg, int lvl, Throwable tr) {
        String msgToWriteInLogFile = msg;
        if (tr != null) {
            String trace = Log.getStackTraceString(tr);
            msgToWriteInLogFile = msg + "\n" + trace;
        }

        // A level missing from levelNames makes get return null, which %s prints as the word null.
        return String.format("%s-%s-%s\r\n", currentTimestamp(), levelNames.get(lvl), msgToWriteInLogFile);
    }
}

/*
 * Captures one log message with its level, tag, optional throwable and creation time, and renders
 * it as a text line for the log file, plus a stack-trace line when a throwable is present.
 */
package com.lanrilor.sdk.logging;

import android.util.Log;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Holds a log entry.
 */
public class LogEntry {
    private String tag = "LanriLor";
    private long timestamp = 0;
    private int level = Log.DEBUG;
    private String message = null;
    private Throwable throwable = null;

    public LogEntry(int level, String tag, String message, Throwable throwable) {
        // The time is taken at construction, so the printed time is when the entry was created,
        // not when it reached the file.
        this.timestamp = System.currentTimeMillis();
        this.tag = tag;
        this.level = level;
        this.message = message;
        this.throwable = throwable;
    }

    /**
     * Returns the string formatted version of the Log entry
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        String levelStr = "D";
        // Maps the android.util.Log level to one letter, for example Log.WARN to W; an unknown
        // level prints as D.
        switch (level) {
            case Log.ASSERT:
                levelStr = "A";
                break;
            case Log.DEBUG:
                levelStr = "D";
                break;
            case Log.INFO:
                levelStr = "I";
                break;
            case Log.WARN:
                levelStr = "W";
                break;
            case Log.ERROR:
                levelStr = "E";
                break;
            case Log.VERBOSE:
                levelStr = "V";
                break;
        }
        // The date and the time patterns both read the same Date argument, index 0.
        sb.append(MessageFormat.format("{0,date,MM-dd} {0,time,HH:mm:ss.sss}: ", new Date(this.timestamp)));
        sb.append(levelStr).append("/");
        sb.append(this.tag).append("(");
        sb.append(android.os.Process.myPid()).append("): ");
        sb.append(this.message).append("\n");
        if (this.throwable != null) {
            // Only the stack frames are printed, as one bracketed, comma-separated line; the
            // throwable's own message is not.
            sb.append(Arrays.toString(this.throwable.getStackTrace())).append("\n");
        }
        return sb.toString();
    }

    /**
     * Returns the log level
     *
     * @return int
     */
    public int getLevel() {
        return this.level;
    }
}

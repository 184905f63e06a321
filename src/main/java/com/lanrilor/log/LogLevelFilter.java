package com.lanrilor.log;

/**
 * Lets through the logs at or above a minimum level (the android.util.Log levels).
 */
public class LogLevelFilter implements LogFilter {

    private volatile int level;

    public LogLevelFilter(int level) {
        this.level = level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public boolean accept(int level, String tag, String msg, Throwable th) {
        return level >= this.level;
    }
}

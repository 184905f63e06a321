package com.lanrilor.log;

/**
 * Receives the log lines that pass through the Logger.
 */
public interface LogAppender {

    void append(int level, String tag, String msg, Throwable th);

    /**
     * Whether this appender is switched on; on by default.
     */
    default boolean isEnabled() {
        return true;
    }

    /**
     * Asked before each line; an appender takes lines while it is enabled.
     */
    default boolean shouldAppend() {
        return isEnabled();
    }
}

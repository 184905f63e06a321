package com.lanrilor.log;

/**
 * Basic interface for all LogFilter implementations.
 *
 */
public interface LogFilter {
    /**
     * Decides whether the log should be allowed to reach the sinks based on the log parameters.
     * @param level the log level.
     * @param tag the log tag.
     * @param msg the log msg.
     * @param th the log exception.
     * @return true if allowed.
     */
    boolean accept(final int level, final String tag, final String msg, final Throwable th);
}

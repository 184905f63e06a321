package com.lanrilor.log;

/**
 * Turns one log line into the entry that a {@link LogSink} writes.
 *
 * @param <T> entry type.
 */
public interface Template<T> {

    T aggregate(int level, String tag, String msg, Throwable th);
}

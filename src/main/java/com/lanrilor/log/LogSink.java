package com.lanrilor.log;

/**
 * Basic interface for all log sink implementation.
 *
 * @param <T> entry type.
 */
public interface LogSink<T, X> {

	/**
	 * Writes a log entry.
	 * 
	 * @param entry the entry to write
	 */
	void write(T entry);
}

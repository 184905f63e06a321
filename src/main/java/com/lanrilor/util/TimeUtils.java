/*
 * Converts days or minutes to milliseconds through TimeUnit, which saturates at Long.MAX_VALUE
 * instead of overflowing.
 */
package com.lanrilor.util;

import java.util.concurrent.TimeUnit;

/**
 * Time unit conversions.
 */
public final class TimeUtils {

    private TimeUtils() {
    }

    /** Days to milliseconds. */
    public static long toMillis(long days) {
        return TimeUnit.DAYS.toMillis(days);
    }

    public static long minutesToMillis(long minutes) {
        return TimeUnit.MINUTES.toMillis(minutes);
    }
}

package com.lanrilor.core;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A point in time in the two forms the server reads: the HTTP date text and the 14-byte sample
 * record date.
 */
public class LanriLorDate {

    private final Date date;

    /** The current time. */
    public LanriLorDate() {
        this(new Date());
    }

    public LanriLorDate(Date date) {
        this.date = date;
    }

    /** The date as HTTP writes it (RFC 1123, GMT), e.g. "Sun, 06 Nov 1994 08:49:37 GMT". */
    public String getFormattedDate() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    /**
     * Seven little-endian 16-bit values in UTC: year, month (1-12), day, hour, minute, second,
     * millisecond.
     */
    public byte[] toBytes() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        calendar.setTime(date);
        int[] fields = {calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), calendar.get(Calendar.MILLISECOND)};
        byte[] bytes = new byte[fields.length * 2];
        for (int i = 0; i < fields.length; i++) {
            bytes[2 * i] = (byte) fields[i];
            bytes[2 * i + 1] = (byte) (fields[i] >> 8);
        }
        return bytes;
    }
}

/*
 * Parses a date with the given pattern under Locale.US, so month names don't depend on the device
 * locale. Unparseable text throws an unchecked RuntimeException.
 */
package com.lanrilor.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateParser {

    public static Date parseDate(String value, String format){
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        try {
            return sdf.parse(value);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }
}

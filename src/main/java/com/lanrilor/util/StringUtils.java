package com.lanrilor.util;

import android.util.Base64;

/**
 * Checks on text values.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /** Whether every character is printable ASCII (space to '~'). */
    public static boolean isPrintableAscii(String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < ' ' || c > '~') {
                return false;
            }
        }
        return true;
    }

    /** Whether the text decodes as Base64 (standard alphabet, line breaks allowed). */
    public static boolean isBase64(String value) {
        if (isEmpty(value)) {
            return false;
        }
        try {
            Base64.decode(value, Base64.DEFAULT);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}

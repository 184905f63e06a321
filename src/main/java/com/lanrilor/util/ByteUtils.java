package com.lanrilor.util;

/**
 * Emptiness checks on arrays.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    /** Whether the array is null or has no elements. */
    public static boolean isEmpty(byte[] bytes) {
        return bytes == null || bytes.length == 0;
    }

    /** Whether the array is null or has no elements. */
    public static boolean isEmpty(char[] chars) {
        return chars == null || chars.length == 0;
    }

    /** Whether the array is null or has no elements. */
    public static <T> boolean isEmpty(T[] array) {
        return array == null || array.length == 0;
    }
}

package com.lanrilor.crypto.derivation;

/**
 * Marks key material and secrets that the original build kept masked in memory, with a mask id
 * (100 for keys, 101 for pass codes). Like the string decoder stand-in, it hands the value back
 * as it is, so that every call site sees the plain value it reads.
 */
public final class AesCipher {

    private AesCipher() {
    }

    public static <T> T transform(T value, int maskId) {
        return value;
    }

    public static <T> T derive(T value, int maskId) {
        return value;
    }

    public static <T> T deriveKey(T value, int maskId) {
        return value;
    }

    public static <T> T decrypt(T value, int maskId) {
        return value;
    }

    public static <T> T decodeKey(T value, int maskId) {
        return value;
    }

    public static <T> T process(T value, int maskId) {
        return value;
    }

    public static <T> T crypt(T value, int maskId) {
        return value;
    }

    public static <T> T derivePassword(T value, int maskId) {
        return value;
    }

    public static char[] transformChars(char[] value, int maskId) {
        return value;
    }

    public static byte[] transformBytes(byte[] value, int maskId) {
        return value;
    }

    /** The characters of a text field, without going through a String. */
    public static char[] toCharArray(CharSequence text) {
        if (text == null) {
            return new char[0];
        }
        char[] chars = new char[text.length()];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = text.charAt(i);
        }
        return chars;
    }
}

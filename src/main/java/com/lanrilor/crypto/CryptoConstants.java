/*
 * Supplies one shared zero-length byte array and a log tag taken from AWCipher's simple class
 * name.
 */
package com.lanrilor.crypto;

public final class CryptoConstants {
    private static final byte[] EMPTY_BYTES = new byte[0];
    private static final String TAG = AWCipher.class.getSimpleName();

    /**
     * Returns the same instance on every call; being zero-length, it has no contents to alter.
     */
    public static final byte[] getEmptyBytes() {
        return EMPTY_BYTES;
    }

    public static final String getTag() {
        return TAG;
    }
}

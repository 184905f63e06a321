package com.lanrilor.sdk;

/**
 * Expiry time of a clear-app-data broadcast token: the token stays valid until this time, which
 * the anchor checks against the current time.
 */
public class ExpiryTimer {

    private static final long VALIDITY_MILLIS = 5 * 60 * 1000L;

    private final long expiryTime;

    public ExpiryTimer() {
        expiryTime = System.currentTimeMillis() + VALIDITY_MILLIS;
    }

    /** The expiry time in epoch milliseconds, as a decimal string. */
    @Override
    public String toString() {
        return Long.toString(expiryTime);
    }
}

/*
 * Holds a retry count and a timeout in milliseconds, both fixed at construction.
 */
package com.lanrilor.sdk.certificate;

public class RetryPolicy {

    private int retryCount;
    private long timeoutMillis;

    public RetryPolicy(int retryCount, long timeout) {
        this.retryCount = retryCount;
        this.timeoutMillis = timeout;
    }
}

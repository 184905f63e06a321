/*
 * Supplies each channel's wait time, its unit, a retry count and an activity flag.
 */
package com.lanrilor.sdk.p2p;

import java.util.concurrent.TimeUnit;

public interface TimeoutPolicy {
    public int getTimeout(String channelKey);
    public void setActive(boolean active);
    public TimeUnit getTimeUnit(String channelKey);
    public int getRetries(String channelKey);
}

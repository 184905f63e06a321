package com.lanrilor.sdk.profile;

/**
 * One analytics event of an SDK app: a key, a value and the time in epoch milliseconds.
 */
public class AnalyticsEvent {

    private String analyticsKey;
    private String analyticsValue;
    private long date;

    public String getAnalyticsKey() {
        return analyticsKey;
    }

    public String getAnalyticsValue() {
        return analyticsValue;
    }

    public long getDate() {
        return date;
    }

    @Override
    public String toString() {
        return analyticsKey + "=" + analyticsValue + " @" + date;
    }
}

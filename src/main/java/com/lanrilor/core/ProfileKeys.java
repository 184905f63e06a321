package com.lanrilor.core;

/**
 * Names under which profile data is persisted.
 */
public final class ProfileKeys {

    /** File that maps Wi-Fi profile identifiers to their pending notifications. */
    public static final String WIFI_NOTIFICATION_KEY = "wifi_notification_map";

    private ProfileKeys() {
    }
}

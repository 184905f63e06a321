package com.lanrilor.sdk.profile;

/**
 * Application profile that the anchor app hands to an SDK app, as it was stored (JSON).
 */
public class ApplicationProfile {

    private String profileString;

    public String getProfileString() {
        return profileString;
    }
}

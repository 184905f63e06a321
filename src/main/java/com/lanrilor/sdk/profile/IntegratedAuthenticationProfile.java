package com.lanrilor.sdk.profile;

/**
 * Integrated authentication settings of an SDK app, sent by the anchor app as JSON.
 */
public class IntegratedAuthenticationProfile {

    /** Raw column value: 1 enabled, 0 disabled, -1 no settings. */
    private int enabled;
    private String allowedSites;

    public int getEnabled() {
        return enabled;
    }

    public void setEnabled(int enabled) {
        this.enabled = enabled;
    }

    public String getAllowedSites() {
        return allowedSites;
    }

    public void setAllowedSites(String allowedSites) {
        this.allowedSites = allowedSites;
    }
}

/*
 * Gson fills the fields by name from JSON; only the bundle fields have setters, so the receiver
 * can overwrite them after parsing.
 */
package com.lanrilor.sdk.profile;

import com.google.gson.Gson;

import java.util.List;

/**
 * Analytics events that an SDK app reports in one go, with its session and bundle.
 */
public class AnalyticsEventQueue {

    /**
     * Stays null when the JSON has no "list" key; callers must check it before iterating.
     */
    private List<AnalyticsEvent> list;
    private String sessionUUID;
    private String bundleId;
    private String bundleVersion;
    private String bundleName;

    /** Reads a queue that SDKManager.reportAnalytics serialised. */
    public static AnalyticsEventQueue formEventQueuefromJson(String json) {
        // Malformed JSON makes Gson throw JsonSyntaxException; keys that match no field are
        // ignored.
        return new Gson().fromJson(json, AnalyticsEventQueue.class);
    }

    public List<AnalyticsEvent> getList() {
        return list;
    }

    public String getSessionUUID() {
        return sessionUUID;
    }

    public String getBundleId() {
        return bundleId;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public String getBundleVersion() {
        return bundleVersion;
    }

    public void setBundleVersion(String bundleVersion) {
        this.bundleVersion = bundleVersion;
    }

    public String getBundleName() {
        return bundleName;
    }

    public void setBundleName(String bundleName) {
        this.bundleName = bundleName;
    }
}

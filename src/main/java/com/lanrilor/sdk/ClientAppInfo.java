/*
 * Immutable holder of six values the anchor reports for one client app. Each getter returns its
 * constructor argument unchanged, and nothing here checks or interprets the int codes or the
 * strings.
 */
package com.lanrilor.sdk;

/**
 * State of a client app as the anchor app reports it.
 */
public class ClientAppInfo {

    private final int state;
    private final String appPath;
    private final String packageName;
    private final String version;
    /**
     * requestedAction and eligibleAction are kept exactly as given, so callers do any comparing of
     * the two.
     */
    private final int requestedAction;
    private final int eligibleAction;

    public ClientAppInfo(int state, String appPath, String packageName, String version,
                         int requestedAction, int eligibleAction) {
        this.state = state;
        this.appPath = appPath;
        this.packageName = packageName;
        this.version = version;
        this.requestedAction = requestedAction;
        this.eligibleAction = eligibleAction;
    }

    public int getState() {
        return state;
    }

    public String getAppPath() {
        return appPath;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getVersion() {
        return version;
    }

    public int getRequestedAction() {
        return requestedAction;
    }

    public int getEligibleAction() {
        return eligibleAction;
    }
}

package com.lanrilor.sdk.profile;

/**
 * Status of the anchor app, sent to SDK apps as JSON.
 */
public class AnchorAppStatus {

    private boolean enrolled;

    public AnchorAppStatus(boolean enrolled) {
        this.enrolled = enrolled;
    }

    public boolean isEnrolled() {
        return enrolled;
    }
}

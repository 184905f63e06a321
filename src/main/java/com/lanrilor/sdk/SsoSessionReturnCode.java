package com.lanrilor.sdk;

/**
 * Outcome of an SSO session check against the anchor app.
 */
public enum SsoSessionReturnCode {
    SUCCESS,
    FAIL,
    SSO_MODE_DISABLED,
    AUTH_IN_PROGRESS,
    BROKER_APP_NOT_AVAILABLE,
    BROKER_APP_NOT_ENROLLED
}

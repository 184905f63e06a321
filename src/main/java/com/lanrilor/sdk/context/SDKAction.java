package com.lanrilor.sdk.context;

/**
 * Actions published through SDKStateManager.
 */
public enum SDKAction {
    APP_START,
    AUTHENTICATION_SUCCESS,
    SDK_RESET
}

package com.lanrilor.sdk.context.state;

/**
 * Running state of the SDK, published by SDKStateManager.
 */
public enum SDKRunningState {
    NORMAL,
    USER_LOGIN,
    REFRESH_HMAC,
    INVALID_SYSTEM_TIME;

    public interface RunningStateListener {
        void onRunningStateChanged(SDKRunningState oldState, SDKRunningState newState);
    }
}

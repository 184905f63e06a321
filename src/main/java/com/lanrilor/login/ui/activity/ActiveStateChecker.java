package com.lanrilor.login.ui.activity;

/**
 * Lets callers ask whether the SDK context is active.
 */
public interface ActiveStateChecker {
    /**
     * @return whether the SDK context is active
     */
    boolean isSdkActive();
}

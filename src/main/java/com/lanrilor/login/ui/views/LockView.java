/*
 * Contract for a screen that can show and hide a lockout state.
 */
package com.lanrilor.login.ui.views;

public interface LockView {
    void showLockout();
    void hideLockout();
}

/*
 * Receives the accept or reject outcome of a PIN check.
 */
package com.lanrilor.workspace.ui.activity.securepin;

public interface SecurePinFragmentCallback {
    void onPinValidated();

    void onPinRejected();
}

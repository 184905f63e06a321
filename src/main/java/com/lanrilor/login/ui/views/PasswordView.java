/*
 * Adds a hint setter, length calls and field clearing to the PasscodeView contract.
 */
package com.lanrilor.login.ui.views;

public interface PasswordView extends PasscodeView {
    void setHint(String hint);
    void getMinLength();
    void getMaxLength();
    boolean clearFields();
}

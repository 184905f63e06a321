/*
 * Declares dismiss, which PasscodeInputView and PasscodeView, and through it PasswordView,
 * inherit.
 */
package com.lanrilor.login.ui.views;

public interface BaseView {
    void dismiss();
}

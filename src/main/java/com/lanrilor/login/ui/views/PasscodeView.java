/*
 * Contract for a screen that shows a message, clears its input and can be dismissed.
 */
package com.lanrilor.login.ui.views;

public interface PasscodeView extends BaseView {
    void showMessage(String errorMessage);
    void clearInput();
}

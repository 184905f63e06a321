/*
 * Implemented by an SSO screen so shared logic can switch fragments by SSOFragmentID and show
 * messages, titles, errors and validation results.
 */
package com.lanrilor.workspace.sso;

import android.widget.EditText;

public interface SSOScreenCallback {
    void showFragment(SSOConstants.SSOFragmentID fragmentId);
    void clearInput();
    void showMessage(String message);
    void setTitle2(String title2);
    void showError(String error);
    void showErrorCount(int errorCount);
    void validateInput(String errorMessage, int validation, EditText[] passwordFields);
}

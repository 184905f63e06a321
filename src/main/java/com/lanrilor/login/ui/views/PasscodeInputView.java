/*
 * Contract for a passcode entry screen that checks, compares and rates passcodes, maps codes to
 * error text and reports length limits.
 */
package com.lanrilor.login.ui.views;

import com.lanrilor.simplifiedenrollment.views.AWInputField;

public interface PasscodeInputView extends BaseView {
    int checkPasscode(char[] passcode);
    int comparePasscodes(char[] passcodeOne, char[] passcodeTwo);
    void bindField(AWInputField test);
    int checkStrength(char[] passcode);
    String getErrorText(int errorCode);
    int getMinLength();
    int getMaxLength();
    void clearFields();
}

package com.lanrilor.workspace.ui.activity.securepin;

import android.os.Bundle;
import android.widget.EditText;

import com.lanrilor.workspace.sso.SSOScreenCallback;

public interface SecurePinInterface extends SSOScreenCallback{

    /**
     * provides an enum for the fragments that are used in the Secure Pin Activity.
     * Those fragments can be accessed using their integers that are defined in this enum mapped to their fragment types.
     */
    enum SecurePinFragmentID {
        FRAGMENT_CREATE_PASSWORD(0), FRAGMENT_ENTER_PASSCODE(1), FRAGMENT_FORGOT_PASSCODE(2),
        FRAGMENT_SHOW_MESSAGE(3), FRAGMENT_CREATE_SSO_PASSCODE(4), FRAGMENT_PRE_PROCESSING_PASSCODE(5),
        /**
         * Each code becomes a fragment tag through String.valueOf. UNKNOWN's -1 matches the
         * default used when reading "fragment_type".
         */
        FRAGMENT_ENTER_PASSWORD(6), FRAGMENT_ENTER_SSO_PASSCODE_AND_CREATE_TOKEN(7), UNKNOWN(-1);

        public final int code;

        private SecurePinFragmentID(int code) {
            this.code = code;
        }
    }

    @Override
    void clearInput();
    void replaceFragment(SecurePinFragmentID fragmentID, Bundle arguments);
    @Override
    void showMessage(String message);
    void maskPasswordFields(EditText[] fieldArray);
    @Override
    void showErrorCount(int errorCount);
    void setPendingPasscode(String passcode);
    void showError2(String message);
    void showPasscodeGuidelineLayout();
}

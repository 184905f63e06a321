/*
 * Connects a passcode screen to the SDK. Checks, unlocks and passcode changes go to a
 * PasscodeHandler built over a LoginSession. getErrorMessage turns the integer result codes into
 * localized text, using limits read from that session. The session gets the application context,
 * but the given context itself is cast to PasscodeInputView, so the presenter must be created from
 * a component that implements that interface. The tablet flag is fixed at construction and only
 * chooses between two abort messages.
 */
package com.lanrilor.login.ui.presenters;

import android.content.Context;

import com.lanrilor.core.AppResources;
import com.lanrilor.login.ui.models.LoginSession;
import com.lanrilor.login.ui.views.PasscodeInputView;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.PasscodeConfigProvider;
import com.lanrilor.sdk.context.awsdkcontext.PasscodeHandler;
import com.lanrilor.util.DeviceUtil;

public class LoginPresenter extends SDKAuthBasePresenter {

    private PasscodeHandler sdkManager;
    private PasscodeConfigProvider session;
    private boolean tablet = true;
    private PasscodeInputView view;

    public LoginPresenter(Context context) {
        super(context.getApplicationContext());
        this.session = new LoginSession(context.getApplicationContext());
        this.sdkManager = new PasscodeHandler(session);
        this.view = (PasscodeInputView) context;
        // Device types are compared by their string form, ignoring case, and any type other than
        // phone leaves tablet true.
        if (DeviceUtil.getDeviceType(context).toString().equalsIgnoreCase(DeviceUtil.DeviceType.PHONE.toString())) {
            tablet = false;
        }
    }

    public int checkPasscode(char[] passcode, Context context) {
        return sdkManager.validatePasscode(passcode, context);
    }


    public int submitPasscode(char[] passcode, AWSdkContextOps.ResultCallback resultCallback, int  passcodeMode, Context context, boolean isWipeRequired) {
        return sdkManager.unlock(passcode, resultCallback, passcodeMode,context, isWipeRequired);
    }

    public int submitNewPasscode(char[] oldPasscode, char[] newPasscode, AWSdkContextOps.ResultCallback resultCallback, int passcodeMode, Context context) {
        return sdkManager.changePasscode(oldPasscode, newPasscode, resultCallback, passcodeMode, context);
    }

    // Maps a passcode result code to its message; codes without a message give null
    public String getErrorMessage(int errorCode, Context context) {
        String errorMessage = null;
        switch (errorCode) {
            case 0:
                errorMessage = context.getString(AppResources.ComplianceErrorCodes.passcode_empty);
                break;
            // Codes 4 and 6 share the remaining-attempts message, which is worked out from the
            // session's live failed count and the cached policy's maximum.
            case 4:
            case 6:
                // Remaining equals maximum minus failed, for example 5 minus 2 gives 3. That
                // number is passed both as the plural quantity and as the format argument.
                int attempts = session.getFailedAttempts();
                int remaining = session.getMaxFailedAttempts() - attempts;
                errorMessage = context.getResources().getQuantityString(AppResources.Plurals.remaining_attempts, remaining, remaining);
                break;
            case 8:
                errorMessage = context.getString(AppResources.ComplianceErrorCodes.passcode_simple);
                break;
            case 2:
                // The minimum length is read from the session's cached policy, so the message
                // shows the policy as it was when first fetched.
                errorMessage = context.getString(AppResources.ComplianceErrorCodes.passcode_too_short, session.getPasscodePolicy().getMinPasscodeLength());
                break;
            case 1:
                errorMessage = context.getString(AppResources.ComplianceErrorCodes.passcode_non_numeric);
                break;
            case 3:
                // The only case that depends on device type; the tablet flag set in the
                // constructor selects the text.
                if (tablet) {
                    errorMessage = context.getString(AppResources.ComplianceErrorCodes.passcode_aborted_tablet);
                }else {
                    errorMessage = context.getString(AppResources.ComplianceErrorCodes.passcode_aborted_phone);
                }
                break;
            case 7:
                errorMessage = context.getString(AppResources.ComplianceErrorCodes.passcode_not_compliant);
                break;
            case 11:
                errorMessage = context.getString(AppResources.ComplianceErrorCodes.passcode_too_old);
                break;
            case 12:
                // Unlike the other cases, the limit is applied with String.format after lookup
                // instead of being passed to getString.
                errorMessage = String.format(context.getString(AppResources.ComplianceErrorCodes.passcode_max_length), 512);
                break;
            case 9:
                errorMessage = context.getString(AppResources.ComplianceErrorCodes.passcode_min_complex_chars, session.getPasscodePolicy().getMinComplexChars());
                break;
            default:
                break;
        }
        return errorMessage;
    }

    public void setCheckEnabled(boolean enabled) {
        sdkManager.setUnlocked(enabled);
    }

    public boolean markAuthenticated() {
        return sdkManager.requiresPasscodeChange();
    }

    /**
     * Returns whether a passcode is set, read through the session from the current settings
     * helper.
     */
    public boolean isAuthenticated() {
        return session.isPasscodeRequired();
    }

    public int getRemainingAttempts() {
        return sdkManager.getAttemptCount();
    }

    public int getMinLength() {
        return sdkManager.getFailedAttempts();
    }

    public int getComplexCount() {
        return sdkManager.getMaxAttempts();
    }

    public int getPasscodeMode() {
        return sdkManager.handleFailedAttempt();
    }

    public void startEnrollment() {
        sdkManager.reset();
    }

    public void finishSession() {
        sdkManager.resetAttempts();
    }
}

/*
 * Hosts the passcode fragments in fragmentContainer and passes every check, new-passcode
 * submission and length rule to a LoginPresenter. onCreate picks the first fragment:
 * SetPasscodeFragment when the SDK is not idle and the presenter is not authenticated, otherwise
 * EnterPasscodeFragment in recovery or normal mode. Synchronous result codes from the presenter go
 * through handleControllerResult, while asynchronous outcomes come back through onSuccess and
 * onFailure. awaitingPasscodeResult, set by comparePasscodes, tells onFailure which of the two
 * flows failed. currentFragment must track the visible fragment, because error messages and
 * progress are routed to it.
 */
package com.lanrilor.login.ui.activity;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanrilor.core.AppResources;
import com.lanrilor.login.ui.enrollment.EnterPasscodeFragment;
import com.lanrilor.login.ui.enrollment.FingerPrintHelper;
import com.lanrilor.login.ui.enrollment.SetPasscodeFragment;
import com.lanrilor.login.ui.enrollment.StatusListener;
import com.lanrilor.login.ui.presenters.LoginPresenter;
import com.lanrilor.login.ui.views.PasscodeInputView;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.p2p.ChannelRegistry;
import com.lanrilor.simplifiedenrollment.views.AWInputField;
import com.lanrilor.task.SuccessCallback;
import com.lanrilor.util.Logger;

public class SDKPasscodeActivity extends SDKAuthBaseActivity implements StatusListener, PasscodeInputView, AWSdkContextOps.ResultCallback {

    /**
     * The fragment most recently shown; refreshed after back-stack pops so errors and progress
     * reach the visible one.
     */
    private Fragment currentFragment;
    /**
     * True from comparePasscodes until the new-passcode result arrives in onSuccess or onFailure.
     */
    private boolean awaitingPasscodeResult;

    private LoginPresenter passcodeController;

    /**
     * Only set to true in onCreate, from ChannelRegistry, and passed unchanged to every fragment
     * factory.
     */
    private boolean sessionId;
    private boolean isRecoveryMode;

    /**
     * Null is ignored. Each fragment replaces the previous one and goes onto the back stack, so
     * back returns to the earlier fragment.
     */
    private void showFragment(Fragment fragment) {
        if (fragment != null) {
            currentFragment = fragment;
            getFragmentManager().beginTransaction().replace(AppResources.IdResources.fragmentContainer, fragment).addToBackStack(null).commit();
        }
    }

    /**
     * Maps presenter codes to UI actions, and any code not listed is ignored. Code 10 shows
     * SetPasscodeFragment when in recovery mode or when registerRunningStateListener returns true,
     * and otherwise dismisses. Codes 4, 6 and 11 show the presenter's message on the current
     * fragment, and code 6 also unregisters the running-state listener.
     */
    private void handleControllerResult(int resultCode) {
        if (resultCode == 10) {
            if (isRecoveryMode || registerRunningStateListener()) {
                showFragment(SetPasscodeFragment.newInstance(isRecoveryMode, sessionId));
            } else {
                dismiss();
            }
        } else if (resultCode == 5) {
            showInvalidTimeDialog();
        } else if (resultCode == 6) {
            forwardLoginResult(passcodeController.getErrorMessage(resultCode, getApplicationContext()));
            unregisterRunningStateListener();
        } else if (resultCode == 4) {
            forwardLoginResult(passcodeController.getErrorMessage(resultCode, getApplicationContext()));
        } else if (resultCode == 101) {
            showProgressDialog(AppResources.ComplianceErrorCodes.passcodeProgressMessage);
        } else if (resultCode == 11) {
            forwardLoginResult(passcodeController.getErrorMessage(resultCode, getApplicationContext()));
        }
    }

    /**
     * True only while the SDK context is not IDLE and the presenter is not authenticated.
     * onCreate, bindField and onBackPressed all branch on this same test.
     */
    private boolean dismissAttemptDialog() {
        return SDKContextHolder.getInstance().getState() != SDKContext.State.IDLE && !passcodeController.isAuthenticated();
    }

    private Fragment findCurrentFragment() {
        return getFragmentManager().findFragmentById(AppResources.IdResources.fragmentContainer);
    }

    @Override
    public int checkPasscode(char[] passcode) {
        return passcodeController.checkPasscode(passcode, getApplicationContext());
    }

    @Override
    public int comparePasscodes(final char[] passcode, final char[] confirmPasscode) {
        awaitingPasscodeResult = true;
        // Mode 2 matches the status 2 that onSuccess treats as a completed new passcode.
        int resultCode = passcodeController.submitNewPasscode(passcode, confirmPasscode, this, 2, getApplicationContext());
        handleControllerResult(resultCode);
        return resultCode;
    }

    @Override
    public void onDialogResult(int resultCode, final SuccessCallback<Boolean> callback) {
        Logger.debug("fingerprint dialog resultCode =" + resultCode);

        // Only result -1 is handled; for any other code the callback is never invoked. On -1 the
        // callback gets the initSdk result after the activity dismisses on true.
        if (resultCode == -1) {
            passcodeController.initSdk(new SuccessCallback<Boolean>() {
                @Override
                public void onSuccess(final Boolean data) {
                    if (data) {
                        SDKPasscodeActivity.this.dismiss();
                    }
                    callback.onSuccess(data);
                }
            });
        }
    }

    @Override
    public void onSuccess(int status, Object payload) {
        clearInput();
        // Example: comparePasscodes submits with mode 2, which leads here to startEnrollment and
        // then dismiss. checkStrength submits with mode 3, which ends the session and, in recovery
        // mode, moves on to setting a new passcode instead of dismissing.
        if (status == 2) {
            // new password success
            awaitingPasscodeResult = false;
            passcodeController.startEnrollment();
        } else {
            // enter password success
            passcodeController.finishSession();
            if (status == 3 && isRecoveryMode) {
                showFragment(SetPasscodeFragment.newInstance(false, sessionId));
                // Returning skips dismiss so the user stays on the new SetPasscodeFragment.
                return;
            }
        }
        dismiss();
    }

    @Override
    public void onFailure(LanriLorSDKException e) {
        clearInput();
        if (awaitingPasscodeResult) {
            // new password failure
            awaitingPasscodeResult = false;
            forwardLoginResult(getString(AppResources.ComplianceErrorCodes.newPasscodeError));
        } else {
            // enter password failure
            handleControllerResult(passcodeController.getPasscodeMode());
        }
    }

    @Override
    public void bindField(final AWInputField field) {
        // No fingerprint option is attached in the state where onCreate shows SetPasscodeFragment.
        if (dismissAttemptDialog()) {
            return;
        }
        field.setOnFingerprintClickListener(new AWInputField.FingerprintClickListener() {
            @Override
            public void onFingerprintClick() {
                FingerPrintHelper.showFingerPrintDialog(getFragmentManager(), field);
            }
        });
        // The presenter's remaining attempt count is passed so the helper can set the field's
        // fingerprint state.
        FingerPrintHelper.handleFingerPrintState(this, field, passcodeController.getRemainingAttempts());
    }

    /**
     * Messages are dropped when currentFragment is null or is not one of the two passcode
     * fragments.
     */
    public void forwardLoginResult(String errorMessage) {
        if (currentFragment instanceof EnterPasscodeFragment) {
            ((EnterPasscodeFragment) currentFragment).showError(errorMessage);
        } else if (currentFragment instanceof SetPasscodeFragment) {
            ((SetPasscodeFragment) currentFragment).showError(errorMessage);
        }
    }

    @Override
    public int checkStrength(char[] passcode) {
        // Mode 3 matches the status 3 branch in onSuccess; the flag says whether the start intent
        // came from another app.
        final int result = passcodeController.submitPasscode(
                passcode, this, 3, getApplicationContext(),
                FingerPrintHelper.isInitResultFromOtherApp(getIntent()));
        handleControllerResult(result);
        return result;
    }

    @Override
    public void showProgressDialog(int msgResId) {
        // Falls back to the activity dialog unless an added EnterPasscodeFragment is showing and
        // the message is not the full-screen one. In that case the fragment's own next action is
        // used instead.
        if (currentFragment == null
                || !(currentFragment instanceof EnterPasscodeFragment)
                || !currentFragment.isAdded()
                || msgResId == AppResources.ComplianceErrorCodes.fullScreenProgressMessage) {
            super.showProgressDialog(msgResId);
        } else {
            ((EnterPasscodeFragment) currentFragment).enableNextAction();
        }
    }

    @Override
    public void onStatusChanged(int statusCode) {
        //SDK context status changed.
    }

    @Override
    public String getErrorText(int resultCode) {
        return passcodeController.getErrorMessage(resultCode, getApplicationContext());
    }

    @Override
    public int getMinLength() {
        return passcodeController.getMinLength();
    }

    @Override
    public int getMaxLength() {
        // The maximum length comes from the presenter's complex count.
        return passcodeController.getComplexCount();
    }

    /**
     * Turns off presenter checks and opens SDKAuthenticationActivity in login mode. Request code
     * 10 is answered in onActivityResult.
     */
    @Override
    public void clearFields() {
        Logger.verbose("SDKPasscodeActivity", "SITHForgot passcode button clicked");
        passcodeController.setCheckEnabled(false);
        Intent intent = new Intent(this, SDKAuthenticationActivity.class);
        intent.putExtra("isLoginMode", true);
        startActivityForResult(intent, 10);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 10) {
                // A successful re-authentication leads straight to choosing a new passcode,
                // outside recovery mode.
                showFragment(SetPasscodeFragment.newInstance(false, sessionId));
            }
        } else if (resultCode == 100 && requestCode == 10) {
            if (data != null) {
                forwardLoginResult(data.getStringExtra("loginResult"));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes the whole activity instead of popping fragments when the SDK is idle, or in the
        // state where SetPasscodeFragment is forced.
        if (dismissAttemptDialog()
                || SDKContextHolder.getInstance().getState() == SDKContext.State.IDLE
                || registerRunningStateListener()) {
            finish();
        } else {
            super.onBackPressed();
            // The back-stack pop changes the visible fragment, so currentFragment is re-read from
            // the container.
            currentFragment = findCurrentFragment();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutResources.passcodeActivity);

        // Created before any fragment is chosen, because dismissAttemptDialog and
        // markAuthenticated both query it.
        passcodeController = new LoginPresenter(this);

        // sessionId stays false when the SDK is idle or the application context is not a
        // ChannelRegistry.
        if (SDKContextHolder.getInstance().getState() != SDKContext.State.IDLE) {
            Context context = getApplicationContext();
            if (context instanceof ChannelRegistry) {
                sessionId = ((ChannelRegistry) context).isAvailable2();
            }
        }

        if (dismissAttemptDialog()) {
            isRecoveryMode = false;
            // make sure the fingerprint dialog is dismissed
            FingerPrintHelper.dismissFingerPrintDialog(getFragmentManager());
            showFragment(SetPasscodeFragment.newInstance(isRecoveryMode, sessionId));
        } else if (passcodeController.markAuthenticated() || registerRunningStateListener()) {
            isRecoveryMode = true;
            showFragment(EnterPasscodeFragment.newInstance(isRecoveryMode, sessionId));
        } else {
            isRecoveryMode = false;
            showFragment(EnterPasscodeFragment.newInstance(isRecoveryMode, sessionId));
        }
    }
}

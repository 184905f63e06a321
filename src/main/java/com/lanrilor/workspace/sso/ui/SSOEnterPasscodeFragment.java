/*
 * Lets the user unlock SSO by entering the existing passcode, and counts wrong entries toward a
 * limit. Setup in onCreateView and onActivityCreated reads the offline flag, the
 * force_token_creation argument, the user name and both attempt limits. The hosting activity must
 * implement SSOScreenCallback, because every navigation and error call goes through it. A submit,
 * from the button or the keyboard, runs submitPasscode: a correct passcode goes on to
 * handlePasscode, and a wrong one is recorded as a failure that may end in unenrollment.
 * handlePasscode resets the counters directly or, when key rotation is pending, first runs a
 * UserPinTask whose listener finishes the login.
 */
package com.lanrilor.workspace.sso.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.login.ui.jsonmodel.AuthMetaData;
import com.lanrilor.util.Logger;
import com.lanrilor.util.NetworkUtility;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.state.ApplicationStateManager;
import com.lanrilor.workspace.state.key.KeyUtils;
import com.lanrilor.workspace.state.launch.StateListener;
import com.lanrilor.workspace.sso.SSOConstants;
import com.lanrilor.workspace.sso.SSOScreenCallback;
import com.lanrilor.workspace.sso.SsoUtility;
import com.lanrilor.workspace.ui.activity.helpers.SecurePinUtils;
import com.lanrilor.workspace.ui.activity.helpers.UserPinTask;
import com.lanrilor.workspace.utility.UiUtils;

/**
 * Fragment for master Passcode Entry.
 */
public class SSOEnterPasscodeFragment extends Fragment {
    /**
     * Holds the value from PasscodeHelper.getPackageName() and is the key for every SsoUtility
     * lookup here; it stays null until onActivityCreated.
     */
    private String userName = null;
    private EditText passcodeField;
    /**
     * failedAttempts is compared with maxAttempts in submitPasscode, and every change to it is
     * also pushed to SsoUtility and SecurePinUtils.
     */
    private int failedAttempts;
    private int maxAttempts;
    /**
     * True when PasscodeHelper reports a user PIN is set. It skips the passcode rule check after a
     * correct entry and changes how the error count is shown.
     */
    private boolean offlineEnabled = false;
    /**
     * Read from the force_token_creation argument. When rotation is pending and the device is
     * offline, it turns the direct finish into a connectivity error.
     */
    private boolean forceTokenCreation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Retains the fragment instance across configuration changes, so the counters and flags
        // above survive a rotation.
        setRetainInstance(true);
        View view = inflater.inflate(R.layout.fragment_enter_sso_passcode, container, false);
        offlineEnabled = PasscodeHelper.getInstance().isUserPinSet();

        Bundle bundle = getArguments();

        if (null != bundle) {
            forceTokenCreation = bundle.getBoolean("force_token_creation");
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up through the activity, which works because the fragment's inflated
        // layout is in the activity's hierarchy by the time onActivityCreated runs.
        passcodeField = (EditText) getActivity().findViewById(R.id.entered_passcode);
        passcodeField.setOnFocusChangeListener(PasscodeHelper.focusChangeListener);
        passcodeField.setOnEditorActionListener(passcodeEditorActionListener);


        TextView tv = (TextView) getActivity().findViewById(R.id.forgot_passcode_link);
        tv.setOnClickListener(forgotPasscodeClickListener);
        SpannableString s = new SpannableString(getResources().getString(R.string.forgot_pin));
        s.setSpan(new UnderlineSpan(), 0, s.length(), 0);
        tv.setText(s);


        Button submit = (Button) getActivity().findViewById(R.id.submit);
        // The submit button shares its click listener with the forgot link, and the listener tells
        // them apart by view id.
        submit.setOnClickListener(forgotPasscodeClickListener);

        // userName must be set before getFailedAttemptCount runs, because its fallback path reads
        // it.
        userName = PasscodeHelper.getInstance().getPackageName();
        failedAttempts = getFailedAttemptCount();
        maxAttempts = SsoUtility.getInstance().getMaxFailedAttempts(userName);
        // An exhausted limit on entry, e.g. 5 failures of 5, skips passcode entry: a passcode
        // change is flagged and the user is sent to authentication.
        if (maxAttempts <= failedAttempts) {
            PasscodeHelper.getInstance().setPasscodeChangeRequired(true);
            ((SSOScreenCallback) getActivity()).showFragment(SSOConstants.SSOFragmentID.FRAGMENT_USER_AUTHENTICATION);
        }
        EditText[] fields = {passcodeField};
        ((SSOScreenCallback) getActivity()).validateInput(userName, 2, fields);
    }

    /**
     * In secure user PIN mode, the offline attempt count from the stored auth metadata is used.
     * Without metadata, or outside that mode, the per-user count kept by SsoUtility is used.
     */
    private int getFailedAttemptCount() {
        if (KeyUtils.isSecureUserPinMode()) {
            AuthMetaData authMetaData = ApplicationStateManager.getInstance().getAuthMetaData();
            if (authMetaData != null) {
                return authMetaData.currentOfflineAttempts;
            }
        }

        return SsoUtility.getInstance().getCurrentFailedAttempts(userName);
    }

    private void submitPasscode() {
        String submittedPasscode = passcodeField.getText().toString();
        String errorMsg = null;
        EditText erroneousField = passcodeField;
        // Empty input only sets the required-field error and does not count as a failed attempt.
        if (PasscodeHelper.isNullOrEmpty(submittedPasscode)) {
            errorMsg = getResources().getString(R.string.sso_field_required);
        } else {
            if (PasscodeHelper.validateLoginPasscodeHash(userName, submittedPasscode)) {
                // When an offline PIN is set, the rule check is skipped. Otherwise a passcode that
                // matches but no longer meets the current rules forces the set-passcode screen.
                if (offlineEnabled) {
                    handlePasscode(submittedPasscode);
                } else {
                    if (PasscodeHelper.checkPasscodeRules(userName, submittedPasscode)) {
                        handlePasscode(submittedPasscode);
                    } else {
                        ((SSOScreenCallback) getActivity()).showFragment(SSOConstants.SSOFragmentID.FRAGMENT_SET_PASSCODE);
                        ((SSOScreenCallback) getActivity()).showError(getResources().getString(R.string.set_passcode_after_policy_change));
                    }
                }
            } else {
                if (offlineEnabled) {
                    ((SSOScreenCallback) getActivity()).showErrorCount(0);
                }
                // The new count is stored in both SsoUtility and SecurePinUtils, so the next
                // getFailedAttemptCount sees it from either source.
                failedAttempts = failedAttempts + 1;
                SsoUtility.getInstance().setCurrentFailedAttempts(userName, failedAttempts);
                SecurePinUtils.pushFailedAttempts(failedAttempts);
                // The remaining tries choose the message. With a max of 5, the first two failures
                // get the plain message, and the 3rd leaves 2 and shows the alert naming 2. The
                // 4th leaves 1 and warns of unenrollment, and the 5th leaves 0 and calls breakMdm.
                // A count already past the maximum matches no branch and sets no message.
                if (maxAttempts - failedAttempts > 2) {
                    errorMsg = getResources().getString(R.string.toast_msg_invalid_credentials);
                } else if (maxAttempts - failedAttempts == 2) {
                    errorMsg = getResources().getString(R.string.toast_msg_invalid_credentials_alert, Integer.toString(2));
                } else if (maxAttempts - failedAttempts == 1) {
                    errorMsg = getResources().getString(R.string.toast_msg_invalid_credentials_alert_unenroll);
                } else if (maxAttempts - failedAttempts == 0) {
                    Logger.debug("Device is unenrolled as it reached the max. allowed attempts for logging in.");
                    errorMsg = WorkspaceApp.getInstance().getResources().getString(R.string.unenroll_after_reaching_max_failed_attempts);
                    ((SSOScreenCallback) getActivity()).showMessage(getResources().getString(R.string.unenroll_after_reaching_max_failed_attempts));
                    PasscodeHelper.getInstance().setPasscodeChangeRequired(true);
                    SsoUtility.breakMdm();
                }
                // Clears the wrong entry so the next try starts empty.
                passcodeField.setText("");
            }
        }
        // Only the empty and wrong-passcode cases can set a message; the success paths leave
        // errorMsg null.
        if (errorMsg != null) {
            erroneousField.setError(errorMsg);
            erroneousField.requestFocus();
        }
    }


    private View.OnClickListener forgotPasscodeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String errorMsg = null;
            switch (v.getId()) {

                case R.id.submit:
                    submitPasscode();
                    break;

                case R.id.forgot_passcode_link:
                    // Resetting a forgotten passcode needs the network, so offline only an error
                    // is shown. Online, the passcode change is flagged and authentication is
                    // shown.
                    if (!NetworkUtility.isNetworkConnected(WorkspaceApp.getInstance())) {
                        errorMsg = getResources().getString(R.string.connectivity_required);
                        ((SSOScreenCallback) getActivity()).showError(errorMsg);

                    } else {
                        PasscodeHelper.getInstance().setPasscodeChangeRequired(true);
                        ((SSOScreenCallback) getActivity()).showFragment(SSOConstants.SSOFragmentID.FRAGMENT_USER_AUTHENTICATION);
                    }
                    break;

                default:
                    break;
            }
        }

    };


    private TextView.OnEditorActionListener passcodeEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Done and Go both submit and consume the event; other actions return false so the
            // default editor handling continues.
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_GO) {
                submitPasscode();
                return true;
            }
            return false;
        }
    };


    /**
     * Records the authentication time and zeroes the failure count in the field, SsoUtility and
     * SecurePinUtils. It casts getActivity(), so it needs an attached activity.
     */
    private void resetPasscodeState() {
        SsoUtility.getInstanceWithContext(WorkspaceApp.getInstance()).updateAuthenticatedTimestamp(userName);
        SsoUtility.getInstance().setCurrentFailedAttempts(userName, 0);
        failedAttempts = 0;
        SecurePinUtils.pushFailedAttempts(0);
        ((SSOScreenCallback) getActivity()).showErrorCount(-1);
    }


    @Override
    public void onResume() {
        super.onResume();
        // When no offline PIN is set and the SSO session is still valid, the error count display
        // is reset the same way resetPasscodeState does.
        if (!offlineEnabled && SsoUtility.getInstance().isSessionValid(userName)) {
            ((SSOScreenCallback) getActivity()).showErrorCount(-1);

        }
    }

    private void handlePasscode(final String submittedPasscode) {
        // Without pending key rotation, a correct passcode only needs the counters reset.
        if (!ApplicationStateManager.getInstance().isRotationPending(getContext())) {
            resetPasscodeState();
        } else {
            UserPinTask task = new UserPinTask(getContext().getApplicationContext(), new StateListener() {
                @Override
                public void onStateChanged(int state) {
                    // The listener may fire after the fragment is detached, so the activity is
                    // checked before any UI work. When detached, state 0 falls back to
                    // SecurePinUtils.handleUnlockSuccess instead of resetPasscodeState.
                    switch (state) {
                        case 0: {
                            PasscodeHelper.completeSsoLogin(userName, submittedPasscode);
                            SsoUtility.getInstance().clear();
                            PasscodeHelper.getInstance().setPasscodeChangeRequired(false);

                            if (getActivity() != null) {
                                resetPasscodeState();
                            } else {
                                SecurePinUtils.handleUnlockSuccess();
                            }
                            break;
                        }
                        case 1:
                            if (getActivity() != null) {
                                String errorMsg = getResources().getString(R.string.toast_msg_passcode_set_failed);
                                ((SSOScreenCallback) getActivity()).showError(errorMsg);
                            }
                            break;

                    }
                }
            });

            // This branch runs offline, when the task is eligible for the unified operation.
            // Unless a token must be created, the activity finishes at once with RESULT_OK; if one
            // must be created, a connectivity error is shown instead.
            if (!NetworkUtility.isNetworkConnected(getContext()) && task.isEligibleForUnifiedOperation(true)) {
                if (!forceTokenCreation) {
                    resetPasscodeState();
                    getActivity().setResult(Activity.RESULT_OK, new Intent());
                    getActivity().finish();
                } else {
                    String errorMsg = getResources().getString(R.string.connectivity_required);
                    ((SSOScreenCallback) getActivity()).showError(errorMsg);
                }

            } else {
                task.setSecureEncoding(true);
                // When submitUserPin returns false, the counters are reset here; when it returns
                // true, the listener above handles the outcome.
                if (!task.submitUserPin(submittedPasscode, true)) {
                    resetPasscodeState();
                }
            }

        }
    }

}

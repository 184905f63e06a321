/*
 * Collects a new passcode twice, checks it as the user types, and stores it when submitted. The
 * text watchers on both fields call SsoUtility.validatePasscode and
 * PasscodeHelper.isPasscodeCheckedFor. They keep the compliance verdict in the PasscodeHelper
 * singleton, draw a tick or cross on each field, and enable submit only while isPasscodeCheckedFor
 * accepts the pair. Submitting by button or keyboard action repeats the checks. savePasscode then
 * either sends the passcode through a UserPinTask, when the identity is the app's own package id,
 * or completes the SSO login with it directly. The host activity must implement SSOScreenCallback,
 * since every outcome is reported through it.
 */
package com.lanrilor.workspace.sso.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrilor.util.NetworkUtility;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspaceConstants;
import com.lanrilor.workspace.sso.SSOPreferences;
import com.lanrilor.workspace.sso.SSOScreenCallback;
import com.lanrilor.workspace.sso.SsoUtility;
import com.lanrilor.workspace.state.launch.StateListener;
import com.lanrilor.workspace.ui.activity.helpers.SecurePinUtils;
import com.lanrilor.workspace.ui.activity.helpers.UserPinTask;
import com.lanrilor.workspace.utility.UiUtils;

public class SSOSetPasscodeFragment extends Fragment {

    /**
     * These views are looked up in onActivityCreated, so they stay null until that callback has
     * run.
     */
    private EditText newPasscodeField;
    private EditText confirmPasscodeField;
    private Button submitButton;
    /**
     * Package name taken from PasscodeHelper. It keys validation, the passcode-mode lookup and the
     * login calls below.
     */
    private String userIdentity = null;
    /**
     * Stays DISABLED until onActivityCreated reads the mode for userIdentity. savePasscode stores
     * this mode's value as the passcode type.
     */
    private WorkspaceConstants.SSOPasscodeMode passcodeMode = WorkspaceConstants.SSOPasscodeMode.DISABLED;

    /**
     * Only the submit button's id is handled; clicks from any other view id fall through the
     * switch and do nothing.
     */
    private View.OnClickListener submitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.submit:
                    submit();
                    break;
            }
        }
    };

    private TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
            // Lets the keyboard's Done or Go action on the confirm field submit like the button.
            // Returning true consumes the action; any other action returns false so the default
            // handling still runs.
            if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_ACTION_GO) {
                submit();
                return true;
            }
            return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Keeps this fragment instance, and with it userIdentity and passcodeMode, across activity
        // recreation. The views are still looked up again in onActivityCreated each time.
        setRetainInstance(true);
        return inflater.inflate(R.layout.fragment_set_passcode, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        userIdentity = PasscodeHelper.getInstance().getPackageName();
        // Views are found through the activity rather than the fragment's own root, so the
        // inflated layout must already be attached to the activity, which holds by
        // onActivityCreated.
        submitButton = (Button) getActivity().findViewById(R.id.submit);
        submitButton.setOnClickListener(submitListener);
        newPasscodeField = (EditText) getActivity().findViewById(R.id.set_new_passcode);
        confirmPasscodeField = (EditText) getActivity().findViewById(R.id.set_confirm_passcode);
        confirmPasscodeField.setOnEditorActionListener(editorListener);

        newPasscodeField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // A positive result from validatePasscode counts as compliant, and zero or
                // negative counts as not. The verdict goes into the PasscodeHelper singleton so
                // that the confirm-field watcher can read the latest result for the new passcode.
                if (SsoUtility.getInstance().validatePasscode(s.toString(),
                        false, userIdentity) > 0) {
                    PasscodeHelper.getInstance().setPasscodeChecked(true);

                } else {
                    PasscodeHelper.getInstance().setPasscodeChecked(false);
                }

                // Runs on every keystroke in either field, so editing one field after the pair
                // matched disables submit again.
                updateSubmitButton();


                    // Icon states: both fields get ticks when the pair is accepted. When the new
                    // passcode is compliant but the pair isn't accepted, the new field keeps a
                    // tick and confirm shows none. When the new passcode isn't compliant, it gets
                    // a red cross and confirm shows nothing.
                    if (PasscodeHelper.getInstance().isPasscodeChecked()) {
                        if (PasscodeHelper.isPasscodeCheckedFor(
                                newPasscodeField.getText().toString(),
                                confirmPasscodeField.getText()
                                .toString())) {
                            Logger.info("Passcodes entered are compliant and matched");
                            newPasscodeField
                                    .setCompoundDrawablesWithIntrinsicBounds(
                                            R.drawable.awenroll_password,
                                            0,
                                            R.drawable.green_tick,
                                            0);
                            confirmPasscodeField
                                    .setCompoundDrawablesWithIntrinsicBounds(
                                            R.drawable.awenroll_password,
                                            0,
                                            R.drawable.green_tick,
                                            0);
                        } else {
                            newPasscodeField
                                    .setCompoundDrawablesWithIntrinsicBounds(
                                            R.drawable.awenroll_password,
                                            0,
                                            R.drawable.green_tick,
                                            0);
                            confirmPasscodeField
                                    .setCompoundDrawablesWithIntrinsicBounds(
                                            R.drawable.awenroll_password,
                                            0, 0, 0); // clear green tick
                        }
                    } else {
                        newPasscodeField
                                .setCompoundDrawablesWithIntrinsicBounds(
                                        R.drawable.awenroll_password,
                                        0,
                                        R.drawable.red_x,
                                        0
                                );
                        confirmPasscodeField
                                .setCompoundDrawablesWithIntrinsicBounds(
                                        R.drawable.awenroll_password,
                                        0, 0, 0); // clear red x

                    }
                }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after onTextChanged, so when the field is emptied it removes whatever tick
                // or cross was just drawn, leaving only the leading icon.
                if (newPasscodeField.getText().toString().equals("")) {
                    newPasscodeField
                            .setCompoundDrawablesWithIntrinsicBounds(
                                    R.drawable.awenroll_password, 0, 0, 0);
                }
            }
        });

        confirmPasscodeField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                PasscodeHelper.isPasscodeCheckedFor(
                        newPasscodeField.getText().toString(),
                        confirmPasscodeField.getText().toString());
                updateSubmitButton();

                    // Uses the compliance flag last written by the new-field watcher instead of
                    // revalidating, so it reflects the new passcode as of its latest edit.
                    if (PasscodeHelper.getInstance().isPasscodeChecked()) {
                        if (PasscodeHelper.isPasscodeCheckedFor(
                                newPasscodeField.getText().toString(),
                                confirmPasscodeField.getText().toString())) {
                            Logger.info("Passcodes entered are compliant and matched");
                            newPasscodeField
                                    .setCompoundDrawablesWithIntrinsicBounds(R.drawable.awenroll_password, 0,
                                            R.drawable.green_tick, 0);
                            confirmPasscodeField
                                    .setCompoundDrawablesWithIntrinsicBounds(R.drawable.awenroll_password, 0,
                                            R.drawable.green_tick, 0);
                        } else {
                            // Compliant new passcode but pair not accepted: only the confirm field
                            // gets a cross, and the new field's icon is left untouched.
                            confirmPasscodeField
                                    .setCompoundDrawablesWithIntrinsicBounds(
                                            R.drawable.awenroll_password, 0,
                                            R.drawable.red_x, 0);
                        }
                    } else {
                        // While the new passcode isn't compliant, every edit of the confirm field
                        // shows a cross, whatever is typed there.
                        confirmPasscodeField
                                .setCompoundDrawablesWithIntrinsicBounds(R.drawable.awenroll_password, 0,
                                        R.drawable.red_x, 0);
                    }
                }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (confirmPasscodeField.getText().toString().equals("")) {
                    confirmPasscodeField
                            .setCompoundDrawablesWithIntrinsicBounds(
                                    R.drawable.awenroll_password, 0, 0, 0);
                }
            }
        });

        ((SSOScreenCallback) getActivity()).setTitle2(userIdentity);

        // Must be read before submit can reach savePasscode, which writes this mode as the
        // passcode type.
        passcodeMode = SsoUtility.getInstance().getPasscodeMode(userIdentity);

        EditText[] editTextList = {newPasscodeField, confirmPasscodeField};
        ((SSOScreenCallback) getActivity()).validateInput(userIdentity, 0, editTextList);
    }

    /**
     * Checks run in a fixed order: new field non-empty, confirm non-empty, both equal, then
     * validatePasscode positive. The first failing check puts an error on one field and focuses
     * it. Only when all checks pass is the passcode saved, and no error is shown.
     */
    private void submit() {
        String errorMsg;
        TextView ctrlWithError = null;
        String newPasscode = newPasscodeField.getText().toString();
        String confirmPasscode = confirmPasscodeField.getText().toString();
        if (PasscodeHelper.isNullOrEmpty(newPasscode)) {
            errorMsg = getResources().getString(R.string.sso_field_required);
            ctrlWithError = newPasscodeField;
        } else if (PasscodeHelper.isNullOrEmpty(confirmPasscode)) {
            errorMsg = getResources().getString(R.string.sso_field_required);
            ctrlWithError = confirmPasscodeField;
        } else if (!newPasscode.equals(confirmPasscode)) {
            // Clearing both fields fires their watchers, which reset the icons and disable submit,
            // so the user starts over.
            newPasscodeField.setText("");
            confirmPasscodeField.setText("");
            errorMsg = getResources().getString(R.string.toast_msg_passcode_no_match);
            ctrlWithError = newPasscodeField;
        } else if (SsoUtility.getInstance().validatePasscode(newPasscode, false, userIdentity) > 0) {
            savePasscode(newPasscode);
            return;
           } else { // has error
               newPasscodeField.setText("");
               confirmPasscodeField.setText("");
               // The message text comes from SsoUtility rather than a string resource. This is the
               // only branch whose errorMsg can be null.
               errorMsg = SsoUtility.getInstance().getValidationMessage();
               ctrlWithError = newPasscodeField;
           }
           // ctrlWithError is set on every path that reaches this point, so it is non-null
           // whenever errorMsg is.
           if (errorMsg != null) {
               ctrlWithError.setError(errorMsg);
               ctrlWithError.requestFocus();
           }
       }

    /**
     * For the app's own package id, the passcode type is stored and uploadPasscode continues
     * asynchronously. For any other identity, PasscodeHelper.completeSsoLogin is called at once,
     * and its boolean picks the success or failure message.
     */
    private void savePasscode(final String passcode) {
        String resMsg;
        if (this.userIdentity.equals(WorkspaceApp.getPackageId())) {
            new SSOPreferences().setPasscodeType(passcodeMode.value);
            uploadPasscode(passcode);
        } else {
            if (PasscodeHelper.completeSsoLogin(userIdentity, passcode)) {
                // After success the policy version is fetched and the change-required flag is
                // cleared. showErrorCount(-1) is the same call made after every successful path in
                // this file.
                SsoUtility.getInstance().getPolicyVersion();
                PasscodeHelper.getInstance().setPasscodeChangeRequired(false);
                resMsg = getResources().getString(R.string.toast_msg_passcode_set_success);
                ((SSOScreenCallback) getActivity()).showError(resMsg);
                ((SSOScreenCallback) getActivity()).showErrorCount(-1);
            } else {
                resMsg = getResources().getString(R.string.toast_msg_passcode_set_failed);
                ((SSOScreenCallback) getActivity()).showError(resMsg);
            }
        }
    }

    private void uploadPasscode(final String passcode) {
        String resMsg;
        // Receives the task outcome: 0 success, 1 failure, anything else ignored. It can run after
        // the fragment has been detached, so each branch checks getActivity() before using
        // resources or the host.
        StateListener listener = new StateListener() {
            @Override
            public void onStateChanged(int state) {
                switch (state) {
                    case 0: // succeeded
                        PasscodeHelper.completeSsoLogin(userIdentity, passcode);
                        SsoUtility.getInstance().getPolicyVersion();
                        PasscodeHelper.getInstance().setPasscodeChangeRequired(false);
                        // With no activity, the unlock is finished through SecurePinUtils instead
                        // of the UI. A failure with no activity attached shows nothing.
                        if (getActivity() == null) {
                            SecurePinUtils.handleUnlockSuccess();
                        } else {
                            String resMsg = getResources().getString(R.string.toast_msg_passcode_set_success);
                            ((SSOScreenCallback) getActivity()).showError(resMsg);
                            ((SSOScreenCallback) getActivity()).showErrorCount(-1);
                        }
                        break;
                    case 1: // failed
                        if (getActivity() != null) {
                            String resMsg = getResources().getString(R.string.toast_msg_passcode_set_failed);
                            ((SSOScreenCallback) getActivity()).showError(resMsg);
                        }
                        break;
                    default:
                        break;
                }

            }
        };
        // The task is given the application context, not the activity.
        UserPinTask pinTask = new UserPinTask(getContext().getApplicationContext(), listener);

        // The upload is skipped with a connectivity message only when offline and the task reports
        // eligibility for unified operation. Offline but not eligible still goes on to
        // submitUserPin.
        if (!NetworkUtility.isNetworkConnected(getContext()) &&
                pinTask.isEligibleForUnifiedOperation(true)) {
            String message = getResources().getString(R.string.connectivity_required);
            ((SSOScreenCallback) getActivity()).showError(message);
        } else {
            pinTask.setSecureEncoding(true);
            // If submitUserPin returns false, the same passcode completes the SSO login locally,
            // and its result is reported just as on savePasscode's non-package path.
            if (!pinTask.submitUserPin(passcode, true)) {

                if (PasscodeHelper.completeSsoLogin(userIdentity, passcode)) {
                    SsoUtility.getInstance().getPolicyVersion();
                    PasscodeHelper.getInstance().setPasscodeChangeRequired(false);
                    resMsg = getResources().getString(R.string.toast_msg_passcode_set_success);
                    ((SSOScreenCallback) getActivity()).showError(resMsg);
                    ((SSOScreenCallback) getActivity()).showErrorCount(-1);
                } else {
                    resMsg = getResources().getString(R.string.toast_msg_passcode_set_failed);
                    ((SSOScreenCallback) getActivity()).showError(resMsg);
                }
            }

        }

    }

    /**
     * Submit is enabled exactly when isPasscodeCheckedFor accepts the current text of both fields.
     * This is called from both watchers and from onResume.
     */
    private void updateSubmitButton() {
        Boolean passcodesMatch = Boolean
                .valueOf(PasscodeHelper.isPasscodeCheckedFor(
                        newPasscodeField.getText().toString(),
                        confirmPasscodeField.getText().toString()));
        if (passcodesMatch) {
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-syncs the button when the fragment returns, because the fields may still hold text
        // while no watcher has fired.
        updateSubmitButton();
    }
}

/*
 * Collects a user name and password, checks them against the device services server, and on
 * success turns them into a passcode. Input comes from the form, through the submit button or
 * keyboard Done/Go, or, for silent rotation, from credentials stored in WorkspacePreferences,
 * which skip the server check. A ValidateCredentialsTask result stores the returned HMAC token,
 * saves or forgets the user name, then calls createPasscode. createPasscode either hands off to
 * the SSO passcode-creation screen in authorize mode, or submits through UserPinTask. The userName
 * and password fields are written at submission and read again when the asynchronous result
 * arrives.
 */
package com.lanrilor.workspace.ui.fragment.securepin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrilor.util.NetworkUtility;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.login.Credentials;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.data.access.AppStatePreferences;
import com.lanrilor.workspace.sso.SSOScreenCallback;
import com.lanrilor.workspace.sso.SsoUtility;
import com.lanrilor.workspace.sso.ui.PasscodeHelper;
import com.lanrilor.workspace.state.launch.StateListener;
import com.lanrilor.keymanagement.unifiedpin.tasks.ValidateCredentialsTask;
import com.lanrilor.workspace.ui.activity.helpers.SecurePinAttemptTracker;
import com.lanrilor.workspace.ui.activity.helpers.SecurePinUtils;
import com.lanrilor.workspace.ui.activity.helpers.UserPinTask;
import com.lanrilor.workspace.ui.activity.securepin.SecurePinInterface;
import org.apache.commons.lang3.StringUtils;
import com.lanrilor.workspace.utility.UiUtils;

import java.util.Locale;

/**
 * Fragment class responsible for allowing user to create a new password.
 */
public class SecurePinCreatePasswordFragment extends Fragment {

    /**
     * Attribute to control if the user should be authorized to create a passcode.
     */
    private boolean authorizeToCreatePasscode;
    /**
     * Read from the "perform_silent_rotation" argument; when true, onActivityCreated fills in and
     * submits the stored credentials without user input.
     */
    private boolean performSilentRotation;
    /**
     * Reset after a successful server check or passcode set, and consulted for the failure message
     * and the max-attempts cutoff.
     */
    private SecurePinAttemptTracker passcodeAttemptTracker;
    /**
     * Set by validateAndSubmit or fillSavedCredentials and read later by handleValidationResult
     * and saveUserNameForSso, so whatever was last submitted is what the asynchronous result uses.
     */
    private String userName;
    private String password;
    private Button submitButton;
    private EditText userNameField;
    private EditText passwordField;
    private CheckBox rememberCheckBox;
    private WorkspacePreferences workspaceConfig = WorkspacePreferences.getInstance();

    private View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.submit:
                    validateAndSubmit();
                    break;
            }
        }
    };

    /**
     * Lets the keyboard's Done or Go action submit the form like the button; other actions return
     * false so the default handling still runs.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            boolean handledEvent = false;
            if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                validateAndSubmit();
                handledEvent = true;
            }
            return handledEvent;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The instance is retained across configuration changes, so fields keep their values while
        // onActivityCreated fetches the views again.
        setRetainInstance(true);
        return inflater.inflate(R.layout.fragment_secure_pin_create_passcode, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are found through the activity rather than this fragment's own view, so the
        // inflated layout must already be attached to the activity when this runs.
        userNameField = (EditText)getActivity().findViewById(R.id.enter_userName);
        passwordField = (EditText)getActivity().findViewById(R.id.enter_enrollment_user_password);
        passwordField.setOnEditorActionListener(editorActionListener);
        rememberCheckBox = (CheckBox)getActivity().findViewById(R.id.remember_user_checkbox);
        rememberCheckBox.setVisibility(View.VISIBLE);

        submitButton = (Button)getActivity().findViewById(R.id.submit);
        submitButton.setOnClickListener(submitClickListener);

        Bundle bundle = getArguments();
        // Without arguments both flags keep their current values, which are false on a fresh
        // instance.
        if (bundle != null) {
            authorizeToCreatePasscode = bundle.getBoolean("authorize_to_create_passcode");
            performSilentRotation = bundle.getBoolean("perform_silent_rotation");
        }
        // Authorize mode hides the remember option; saveUserNameForSso also ignores the checkbox
        // in this mode.
        if(authorizeToCreatePasscode) {
            rememberCheckBox.setVisibility(View.GONE);
        }
        passcodeAttemptTracker = new SecurePinAttemptTracker(getContext().getApplicationContext());

        // Silent rotation runs after the tracker is created because the UserPinTask listener
        // reached through createPasscode uses it.
        if (performSilentRotation) {
            fillSavedCredentials();
        }
    }

    /**
     * Silent Rotation: takes the credentials directly from workspace config
     * and submits them automatically.
     */
    private void fillSavedCredentials() {
        userName = workspaceConfig.getEncryptedUserName();
        password = workspaceConfig.getEncryptedPassword();

        // Nothing happens if either stored value is null, empty or whitespace, and the form is
        // left for manual entry.
        if (!StringUtils.isAnyBlank(new String[]{userName, password})) {
            userNameField.setText(userName.trim());
            passwordField.setText(password.trim());

            // When offline, the input is cleared and the connectivity error is shown; nothing is
            // submitted.
            if (!NetworkUtility.isNetworkConnected(getContext().getApplicationContext())) {
                ((SSOScreenCallback) getActivity()).clearInput();
                String errorMessage = getResources().getString(R.string.connectivity_required);
                SecurePinUtils.notifyPinEntered(getActivity(), errorMessage);
                return;
            }
            // Checking the box makes saveUserNameForSso keep the lower-cased user name, unless
            // authorizeToCreatePasscode is set.
            rememberCheckBox.setChecked(true);
            ((SSOScreenCallback) getActivity()).showMessage(getString(R.string.please_wait));
            saveUserNameForSso();
            // The passcode is built from the stored values as read, not from the trimmed copies in
            // the fields, and the server check used by manual entry is skipped: a name "JDoe" with
            // password "pw1" gives "jdoepw1".
            createPasscode(userName.toLowerCase(Locale.ENGLISH) + password);
        }
    }

    /**
     * Checks the trimmed fields in order, so at most one field gets an error. An empty user name
     * is reported before an empty password, and server validation starts only when both are
     * filled.
     */
    private void validateAndSubmit() {
        EditText fieldinError = null;
        String error = null;
        userName = userNameField.getText().toString().trim();
        password = passwordField.getText().toString().trim();
        final boolean remember = rememberCheckBox.isChecked();

        if (PasscodeHelper.isNullOrEmpty(userName)) {
            error = getResources().getString(R.string.sso_field_required);
            fieldinError = userNameField;
        } else if (PasscodeHelper.isNullOrEmpty(password)) {
            error = getResources().getString(R.string.sso_field_required);
            fieldinError = passwordField;
        } else {
            validateCredentials(getContext(), userName, password, remember);
        }

        // Focus on exactly one field
        if (error != null) {
            fieldinError.setError(error);
            fieldinError.requestFocus();
        }
    }

    /**
     * Method create a new passcode.
     *
     * @param passcode The passcode the user has entered
     */
    private void createPasscode(String passcode) {
        // Returns early when the fragment is detached, since the asynchronous validation can
        // finish after the screen is gone.
        final SSOScreenCallback activity = (SSOScreenCallback) getActivity();
        if (activity == null) {
            Logger.debug("SecurePinCreatePasswordFragment", "user left screen avoid processing !!");
            return;
        }

        // In authorize mode the passcode argument is not used; the host swaps in the SSO
        // passcode-creation fragment and the authorization flag is carried forward.
        if (authorizeToCreatePasscode) {
            ((SSOScreenCallback) getActivity()).clearInput();
            final Bundle arguments = new Bundle();
            arguments.putBoolean("authorize_to_create_passcode", true);
            ((SecurePinInterface) getActivity())
                    .replaceFragment(SecurePinInterface.SecurePinFragmentID.FRAGMENT_CREATE_SSO_PASSCODE, arguments);
        } else {
            // State 0 resets the attempt count, then shows the success message, or calls
            // handleUnlockSuccess when detached. State 1 clears the form and shows the failure
            // message, but only while attached. Other states are ignored.
            UserPinTask userPinTask = new UserPinTask(getContext().getApplicationContext(), new StateListener() {
                @Override
                public void onStateChanged(int state) {
                    switch (state) {
                        case 0:
                            passcodeAttemptTracker.resetAttempts();
                            if (getActivity() == null) {
                                SecurePinUtils.handleUnlockSuccess();
                                return;
                            }
                            ((SSOScreenCallback) getActivity()).clearInput();
                            SsoUtility.getInstance().updateAuthenticatedTimestamp(getActivity().getPackageName());
                            final String successMessage = getResources().getString(R.string.toast_msg_passcode_set_success);
                            ((SSOScreenCallback) getActivity()).showError(successMessage);
                            ((SSOScreenCallback) getActivity()).showErrorCount(-1);
                            break;
                        case 1:
                            if (getActivity() != null) {
                                ((SSOScreenCallback) getActivity()).clearInput();
                                clearFields();
                                String errorMessage = getResources().getString(R.string.toast_msg_passcode_set_failed);
                                SecurePinUtils.notifyPinEntered(getActivity(), errorMessage);
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
            userPinTask.setValidated(true);
            // When submitUserPin returns false, the success message is shown at once without
            // waiting for a listener state, using the activity reference captured at the top.
            if(!userPinTask.submitUserPin(passcode, true)) {
                activity.clearInput();
                String successMessage = getResources().getString(R.string.toast_msg_passcode_set_success);
                activity.showError(successMessage);
                activity.showErrorCount(-1);
            }
        }
    }

    /**
     * Clears both fields and unchecks remember, so the next attempt starts from an empty form.
     */
    private void clearFields() {
        userNameField.setText("");
        passwordField.setText("");
        rememberCheckBox.setChecked(false);
    }

    /**
     * Validate the user name and pass word against the server.
     *
     * @param context   current context
     * @param username  user name
     * @param pass      password
     * @param isChecked whether the remember-user option is checked
     */
    public void validateCredentials(final Context context, final String username, final String pass,
                                    boolean isChecked) {

        // The same offline check as fillSavedCredentials, made before any network task starts.
        if (!NetworkUtility.isNetworkConnected(getContext().getApplicationContext())) {
            ((SSOScreenCallback) getActivity()).clearInput();
            final String errorMessage = getResources().getString(R.string.connectivity_required);
            SecurePinUtils.notifyPinEntered(getActivity(), errorMessage);
            return;
        }

        ((SSOScreenCallback) getActivity()).showMessage(getString(R.string.please_wait));
        // A null password becomes an empty char array, so Credentials always receives an array.
        final char[] passToCharArray = (pass == null) ? new char[0] : pass
                .toCharArray();
        final Credentials credentials = new Credentials(username, passToCharArray);
        // The params combine the application context, the configured device services host and
        // group id, the app's user agent and the credentials.
        ValidateCredentialsTask.ValidateCredentialsParams params = new ValidateCredentialsTask.ValidateCredentialsParams
                (context.getApplicationContext(), workspaceConfig.getDeviceServicesHost(),
                        workspaceConfig.getGroupId(), WorkspaceApp.getUserAgent(), credentials, 2);
        runValidationTask(params);
    }

    public void runValidationTask(ValidateCredentialsTask.ValidateCredentialsParams params) {
        // Each call creates and executes a new task; its onResult hands the result bundle back to
        // handleValidationResult.
        new ValidateCredentialsTask("ValidateUserNamePasswordTask") {

            @Override
            protected void onResult(Bundle bundle) {
                handleValidationResult(bundle);
            }
        }.execute(new ValidateCredentialsTask.ValidateCredentialsParams[]{params});
    }

    private void handleValidationResult(Bundle bundle) {
        // A non-blank "hmacToken" means success regardless of status. Otherwise, status 58 gets
        // the network-communication message, and every other outcome, including an empty bundle,
        // goes to handleValidationFailure.
        if (!bundle.isEmpty()) {
            String token = bundle.getString("hmacToken", null);
            int statusCode = bundle.getInt("response_status");
            if (!StringUtils.isBlank(token)) {
                // set token
                workspaceConfig.setAuthorizationToken(token);
                SecurePinUtils.updateHmacToken(token);
                SharedPreferences sharedPreference = SDKContextHolder.getInstance().getSharedPreferences();
                if(sharedPreference != null) {
                    Logger.debug("SecurePinCreatePasswordFragment", "Setting HMAC ");
                    sharedPreference.edit().putString("hmacToken", token).commit();
                }
                // The user name is saved before the passcode is created, and attempts are reset
                // only after createPasscode returns.
                saveUserNameForSso();
                createPasscode(userName.toLowerCase(Locale.ENGLISH) + password);
                passcodeAttemptTracker.resetAttempts();
            } else if (statusCode == 58) {
                if(getActivity() != null) {
                    ((SSOScreenCallback) getActivity()).clearInput();
                    final String errorMessage = getString(R.string.awsdk_message_invalid_network_communication);
                    SecurePinUtils.notifyPinEntered(getActivity(), errorMessage);
                }
            } else {
                handleValidationFailure();
            }
        } else {
            handleValidationFailure();
        }
    }

    /**
     * Acts only while attached. It clears the input and the form, takes the failure message from
     * the tracker, and at the maximum also shows the unenrollment message and clears the SSO
     * session before notifying.
     */
    private void handleValidationFailure() {
        if (getActivity() != null) {
            ((SSOScreenCallback) getActivity()).clearInput();
            clearFields();
            String errorMessage = passcodeAttemptTracker.getFailureMessage(getActivity());
            if(passcodeAttemptTracker.isMaxAttemptsReached()) {
                String unenrollmentMessage = getResources().getString(R.string.unenroll_after_reaching_max_failed_attempts);
                ((SecurePinInterface)getActivity()).showMessage(unenrollmentMessage);
                passcodeAttemptTracker.clearSsoSession();
            }
            SecurePinUtils.notifyPinEntered(getActivity(), errorMessage);
        }
    }

    /**
     * Does nothing in authorize mode. Otherwise it stores the lower-cased name when remember is
     * checked, or removes the "USER_NAME" entry.
     */
    private void saveUserNameForSso() {
        if (!authorizeToCreatePasscode) {
            if (rememberCheckBox.isChecked()) {
                new AppStatePreferences(WorkspaceApp.getInstance()).setUserName(userName.toLowerCase(Locale.ENGLISH));
            } else {
                new AppStatePreferences(WorkspaceApp.getInstance()).remove2("USER_NAME");
            }
        }
    }
}

/*
 * Runs the username and password sign-in screen and decides what follows success or failure.
 * attemptLogin checks connectivity and empty fields, then verifies the credentials. Online, an
 * AuthenticateTask requests an HMAC token in the background; offline, the typed values are
 * compared with those stored in WorkspacePreferences. Both paths end in onLoginSucceeded or
 * onLoginFailed. Failures are counted, and reaching the limit calls SsoUtility.breakMdm; success
 * resets the stored counts and saves the credentials. It then hands back to the host, opens the
 * set-passcode screen, or completes the login through a UserPinTask, and the host must implement
 * SSOScreenCallback.
 */
package com.lanrilor.workspace.sso.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.login.ui.jsonmodel.AuthMetaData;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.util.Logger;
import com.lanrilor.util.NetworkUtility;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspaceConstants;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.crypto.WorkspaceKeyManager;
import com.lanrilor.workspace.enterprise.EnterpriseManagerFactory;
import com.lanrilor.workspace.sso.SSOConstants;
import com.lanrilor.workspace.sso.SSOScreenCallback;
import com.lanrilor.workspace.sso.SsoUtility;
import com.lanrilor.workspace.state.ApplicationStateManager;
import com.lanrilor.workspace.state.key.KeyUtils;
import com.lanrilor.workspace.state.launch.StateListener;
import com.lanrilor.workspace.ui.activity.helpers.SecurePinUtils;
import com.lanrilor.workspace.ui.activity.helpers.UserPinTask;
import com.lanrilor.workspace.utility.UiUtils;

public class SSOUserAuthenticationFragment extends Fragment {

    /**
     * Trimmed values captured by attemptLogin. AuthenticateTask reads them on its background
     * thread, so they are set before execute is called.
     */
    private String userName = null;
    private String password = null;
    /**
     * Starts from getOfflineAttempts in onActivityCreated. onLoginFailed increments it before
     * comparing with the limits.
     */
    private int failedAttempts = 0;
    /**
     * Per-identity limit from SsoUtility. It is consulted only when the authentication type is
     * USERNAME_PASSWORD.
     */
    private int maxAttempts = 0;
    private String userIdentity = null;
    private EditText userNameField;
    private EditText passwordField;
    /**
     * Obtained with the application context. It receives the auth token in AuthenticateTask and
     * the authenticated timestamp in skipPasscodeSetup.
     */
    private SsoUtility credentialStore;
    private CheckBox rememberCheckBox;

    private View.OnClickListener submitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.submit:
                    attemptLogin();
                    break;
            }
        }
    };

    private TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
            if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_ACTION_GO) {
                attemptLogin();
                return true;
            }
            return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setRetainInstance(true);
        return inflater.inflate(R.layout.fragment_sso_authentication_container, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        credentialStore = SsoUtility.getInstanceWithContext(WorkspaceApp.getAppContext());

        userNameField = (EditText) getActivity().findViewById(R.id.user_name);
        passwordField = (EditText) getActivity().findViewById(R.id.password);
        rememberCheckBox = (CheckBox) getActivity().findViewById(R.id.remember_user_details);

        rememberCheckBox
                .setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // The remember choice is saved as soon as the box changes, not when login
                        // succeeds.
                        WorkspacePreferences.getInstance().setSsoRememberUser(isChecked);
                    }
                });

        WorkspacePreferences sharedPrefs = WorkspacePreferences.getInstance();

        String userName = sharedPrefs.getEncryptedUserName();
        // Pre-fills the username and checks the box when a user PIN is set, or when remember is on
        // and a stored name exists. Otherwise the field is blanked and the box unchecked.
        if (PasscodeHelper.getInstance().isUserPinSet() || (sharedPrefs.isSsoRememberUser() && !TextUtils.isEmpty(userName))) {
                userNameField.setText(userName);
                passwordField.requestFocus();
                rememberCheckBox.setChecked(true);
        } else {
            userNameField.setText("");
            userNameField.requestFocus();
            rememberCheckBox.setChecked(false);
        }

        userNameField.setText("");
        userNameField.requestFocus();

        if (PasscodeHelper.getInstance().isEnrollmentRequired()) {
            userNameField.setHint(R.string.domain_username_hint);
            ((SSOScreenCallback) getActivity()).showError(getActivity().getResources().getString(R.string.domain_username_required_toast));
        }

        // With authentication pending, the change-required flag is cleared and the message screen
        // is shown at once.
        if (SsoUtility.getInstanceWithContext(WorkspaceApp.getAppContext()).isAuthenticationPending()) {
            PasscodeHelper.getInstance().setPasscodeChangeRequired(false);
            ((SSOScreenCallback) getActivity()).showFragment(SSOConstants.SSOFragmentID.FRAGMENT_SHOW_MESSAGE);
        }

        passwordField.setOnEditorActionListener(editorListener);

        userIdentity = PasscodeHelper.getInstance().getPackageName();
        // Both the limit and the starting count need userIdentity, so they are read only after it
        // is set.
        maxAttempts = SsoUtility.getInstance().getMaxFailedAttempts(userIdentity);
        failedAttempts = getOfflineAttempts();

        Button submit = (Button) getActivity().findViewById(R.id.submit);
        submit.setOnClickListener(submitListener);
    }

    /**
     * In secure user PIN mode, the offline attempt count from AuthMetaData is preferred. Outside
     * that mode, or when no metadata exists, it falls back to SsoUtility's stored failed count for
     * this identity.
     */
    private int getOfflineAttempts() {

        if (KeyUtils.isSecureUserPinMode()) {
            AuthMetaData data = ApplicationStateManager.getInstance().getAuthMetaData();

            if (data != null) {
                return data.currentOfflineAttempts;
            }
        }
        return SsoUtility.getInstance().getCurrentFailedAttempts(userIdentity);
    }

    private void attemptLogin() {
        TextView ctrlWithError = null;
        String errorMsg = null;

        userName = userNameField.getText().toString().trim();
        password = passwordField.getText().toString().trim();

        // Offline with offline access disallowed switches to the message screen without checking
        // the fields. errorMsg stays null, so no field error appears.
        if (!NetworkUtility.isNetworkConnected(WorkspaceApp.getAppContext()) &&
                !SsoUtility.getInstance().isOfflineAccessAllowed(userIdentity)) {
            ((SSOScreenCallback) getActivity()).showFragment(SSOConstants.SSOFragmentID.FRAGMENT_SHOW_MESSAGE);
        } else if (PasscodeHelper.isNullOrEmpty(userName)) {
            errorMsg = getResources().getString(R.string.sso_field_required);
            ctrlWithError = userNameField;
        } else if (PasscodeHelper.isNullOrEmpty(password)) {
            errorMsg = getResources().getString(R.string.sso_field_required);
            ctrlWithError = passwordField;
        } else {
            ((SSOScreenCallback) getActivity()).showMessage(getResources().getString(R.string.please_wait));
            // Online goes to the background task. Offline requires an exact, case-sensitive match
            // of the trimmed inputs against the stored username and password.
            if (NetworkUtility.isNetworkConnected(WorkspaceApp.getAppContext())) {
                // 12 is the only id runTask acts on; any other id returns false and is handled as
                // a failed login.
                new AuthenticateTask().execute(12);
            } else if (userName.equals(WorkspacePreferences.getInstance().getEncryptedUserName()) &&
                    password.equals(WorkspacePreferences.getInstance().getEncryptedPassword())) {
                onLoginSucceeded();
            } else {
                onLoginFailed();
            }
        }
        if (errorMsg != null) {
            ctrlWithError.setError(errorMsg);
            ctrlWithError.requestFocus();
        }
    }

       /**
        * The password is always cleared, and the username only when remember is unchecked. The
        * final error is always placed on the username field.
        */
       private void onLoginFailed() {

        EnterpriseManagerFactory.create();
        if (!rememberCheckBox.isChecked()) {
            userNameField.setText("");
        }
        passwordField.setText("");
        ((SSOScreenCallback) getActivity()).clearInput();

        if (PasscodeHelper.getInstance().isUserPinSet()) {
            ((SSOScreenCallback) getActivity()).showErrorCount(0);
        }

        String errorMsg = WorkspaceApp.getAppContext().getResources().getString(R.string.toast_msg_invalid_credentials);
        // Example with maxAttempts 5: the 4th failure leaves 5 - 4 = 1 and shows the final
        // warning, and the 5th makes them equal and calls breakMdm. A count already above the
        // limit, or a limit of 0, matches neither branch.
        failedAttempts++;
        if (WorkspaceConstants.SSOAuthenticationType.USERNAME_PASSWORD.value == SsoUtility
                .getInstance().getAuthenticationType(userIdentity)) {

            SsoUtility.getInstance().setCurrentFailedAttempts(userIdentity, failedAttempts);

            SecurePinUtils.pushFailedAttempts(failedAttempts);

            if ((maxAttempts - failedAttempts) == 1) {
                errorMsg = WorkspaceApp.getAppContext().getResources().getString(R.string.toast_msg_invalid_credentials_alert_unenroll);
                ((SSOScreenCallback) getActivity()).showError(getResources().getString(R.string.toast_msg_invalid_credentials_alert_unenroll));
            } else if (maxAttempts == failedAttempts) {
                Logger.debug("Device is unenrolled as it reached the max. allowed attempts for logging in.");
                errorMsg = WorkspaceApp.getAppContext().getResources().getString(R.string.unenroll_after_reaching_max_failed_attempts);
                ((SSOScreenCallback) getActivity()).showMessage(getResources().getString(R.string.unenroll_after_reaching_max_failed_attempts));

                SsoUtility.breakMdm();
            }
        } else if (failedAttempts == 3) {
            Logger.debug("Device is unenrolled as it reached the max. allowed attempts for logging in.");
            errorMsg = WorkspaceApp.getAppContext().getResources().getString(R.string.unenroll_after_reaching_max_failed_attempts);
            ((SSOScreenCallback) getActivity()).showMessage(getResources().getString(R.string.unenroll_after_reaching_max_failed_attempts));

            SsoUtility.breakMdm();
        }

           userNameField.setError(errorMsg);
           userNameField.requestFocus();
       }

       private void onLoginSucceeded() {

           ((SSOScreenCallback) getActivity()).clearInput();
           // The stored counts are reset here, but the in-memory failedAttempts field is left as
           // it is.
           SsoUtility.getInstance().setCurrentFailedAttempts(userIdentity, 0);
           // Reset the failed attempts in SecurePin as well.
           SecurePinUtils.pushFailedAttempts(0);
           if (!PasscodeHelper.getInstance().isEnrollmentRequired()) {
               // Skipped while enrollment is required. FLAG_INCLUDE_STOPPED_PACKAGES lets
               // receivers in apps that are in the stopped state get the broadcast too.
               Intent username = new Intent("com.lanrilor.sdk.INTENT_CREDENTIALS_UPDATED");
               username.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
               WorkspaceApp.getAppContext().sendBroadcast(username);
           }
           
           // Saves the accepted credentials, whether they were verified online or offline.
           WorkspacePreferences.getInstance().setUserIdentifier(userName);

           WorkspacePreferences.getInstance().setEncryptedPassword(password);

           // Routing order: a user PIN or required enrollment hands straight back to the host.
           // Otherwise a required passcode change opens the set-passcode screen, and only then
           // does completeLogin run.
           if (PasscodeHelper.getInstance().isUserPinSet() || PasscodeHelper.getInstance().isEnrollmentRequired()) {
               ((SSOScreenCallback) getActivity()).showErrorCount(-1);
           } else if (PasscodeHelper.getInstance().isPasscodeChangeRequired()) {
               ((SSOScreenCallback) getActivity()).showFragment(SSOConstants.SSOFragmentID.FRAGMENT_SET_PASSCODE);
           } else {
               // The token is plain concatenation: username "u1" and password "pw" give "u1pw".
               // The app's package id serves as the identity.
               completeLogin(userName + password, WorkspaceApp.getPackageId());
               ((SSOScreenCallback) getActivity()).showErrorCount(-1);
           }
       }

    /**
     * A UserPinTask is used only when a key rotation is pending or ensureSsoSession(2) returns
     * true. In every other case skipPasscodeSetup just refreshes the policy and timestamp.
     */
    private void completeLogin(final String token, final String packageId) {

        if (ApplicationStateManager.getInstance().isRotationPending(getContext())
                || SecurePinUtils.ensureSsoSession(2)) {
            StateListener listener = new StateListener() {
                @Override
                public void onStateChanged(int state) {
                    switch (state) {
                        case 0: // succeeded
                            PasscodeHelper.completeSsoLogin(packageId, token);
                            SsoUtility.getInstance().getPolicyVersion();
                            SsoUtility.getInstance().updateAuthenticatedTimestamp(PasscodeHelper.getInstance().getPackageName());
                            PasscodeHelper.getInstance().setPasscodeChangeRequired(false);

                            // On success the stored passcode for packageId is cleared after the
                            // SSO login is completed.
                            SsoUtility.getInstance().clearPasscode(packageId);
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
            UserPinTask pinTask = new UserPinTask(getContext().getApplicationContext(), listener);

            // Offline and eligible for unified operation means the token isn't submitted, and a
            // connectivity message is shown instead.
            if (!NetworkUtility.isNetworkConnected(getContext()) &&
                    pinTask.isEligibleForUnifiedOperation(true)) {
                String message = getResources().getString(R.string.connectivity_required);
                ((SSOScreenCallback) getActivity()).showError(message);
            } else {
                // setSecureEncoding isn't called here, unlike in the set-passcode flow. If
                // submitUserPin returns false, the login is completed locally with the same token.
                if (!pinTask.submitUserPin(token, true)) {

                    if (PasscodeHelper.completeSsoLogin(packageId, token)) {
                        SsoUtility.getInstance().getPolicyVersion();
                        PasscodeHelper.getInstance().setPasscodeChangeRequired(false);

                        SsoUtility.getInstance().clearPasscode(packageId);
                        String printMsg = getResources().getString(R.string.toast_msg_passcode_set_success);
                        ((SSOScreenCallback) getActivity()).showError(printMsg);
                        ((SSOScreenCallback) getActivity()).showErrorCount(-1);
                    } else {
                        String printMsg = getResources().getString(R.string.toast_msg_passcode_set_failed);
                        ((SSOScreenCallback) getActivity()).showError(printMsg);
                    }
                }

            }
        } else {
            skipPasscodeSetup();
        }
    }

       /**
        * Fallback when no PIN task is needed: it fetches the policy version, records the
        * authentication time for the current package, and hands back to the host.
        */
       private void skipPasscodeSetup() {
            SsoUtility.getInstance().getPolicyVersion();
            credentialStore.updateAuthenticatedTimestamp(PasscodeHelper
                    .getInstance().getPackageName());
            ((SSOScreenCallback) getActivity()).showErrorCount(-1);
        }
       
       @Override
    public void onResume() {
           super.onResume();
           
           // Leave the login screen if the user is already authenticated and no passcode change is pending
           if(!PasscodeHelper.getInstance().isUserPinSet())
           {
               if (!PasscodeHelper.getInstance().isEnrollmentRequired()) {
                   if (SsoUtility.getInstance().isSsoAuthenticated(userIdentity)) {
                       if (NetworkUtility.isNetworkConnected(WorkspaceApp.getAppContext()) || SsoUtility.getInstance().isOfflineAccessAllowed(userIdentity)) {
                           if (!PasscodeHelper.getInstance().isPasscodeChangeRequired()) {
                               ((SSOScreenCallback) getActivity()).showErrorCount(-1);
                           }
                       }
                   }
               }
           }
    }

    /**
     * doInBackground delegates to runTask off the main thread. onPostExecute runs on the main
     * thread and maps the result to onLoginSucceeded or onLoginFailed, so all UI work stays on the
     * main thread.
     */
    private class AuthenticateTask  extends AsyncTask<Integer, Void, Boolean> {

        int taskId;

        protected Boolean runTask(Integer... params) {
            taskId = params[0];
            // 12 requests computing the credential token
            if (12 == taskId) {
                try {
                    String token = WorkspaceKeyManager.requestNewHmac(userName, password);
                    if (!PasscodeHelper.isNullOrEmpty(token)) {
                        // With a user PIN set, a non-empty token counts as success but is not
                        // stored anywhere.
                        if (PasscodeHelper.getInstance().isUserPinSet()) {
                            return true;
                        }

                        // The token is kept in four places: the credential store,
                        // WorkspacePreferences, SecurePin and the SDK shared preferences under
                        // "hmacToken".
                        credentialStore.setAuthToken(token);
                        WorkspacePreferences.getInstance().setAuthorizationToken(token);

                        SecurePinUtils.updateHmacToken(token);

                        SharedPreferences preference = SDKContextHolder.getInstance().getSharedPreferences();
                        if (preference != null) {
                            Logger.debug("SSO USER Auth ", "Setting HMAC ");
                            // commit() writes synchronously, which blocks only this background
                            // thread.
                            preference.edit().putString("hmacToken", token).commit();
                        }
                        return true;
                    }
                } catch (Exception e) {
                    // An exception here, like a null or empty token, makes runTask return false,
                    // so the attempt counts as a failed login.
                    Logger.error("Error in authenticating user: " + e.getMessage());
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onAuthenticated(result);
        }

        protected void onAuthenticated(Boolean passedAuth) {
            // A null result is treated as failure, which also avoids unboxing null.
            if (passedAuth != null && passedAuth) {
                onLoginSucceeded();
            } else {
                onLoginFailed();
            }
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            return runTask(params);
        }
    }
}

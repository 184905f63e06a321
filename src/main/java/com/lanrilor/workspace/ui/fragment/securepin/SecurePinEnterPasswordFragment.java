/*
 * Signs a user in with a user name and password instead of a passcode. It reuses the
 * create-passcode layout, relabels the button and hides the forgot link, and prefills the saved
 * SSO user name when present. On submit, empty fields are flagged one at a time; otherwise the
 * name and password are joined into a passcode and checked with the app's pin state. If
 * encryptBytes returns bytes, or the device is offline, the passcode is escrowed through the app
 * controller. Otherwise the user is sent to the forgot-passcode screen with the credentials. The
 * SecurePinFragmentCallback methods handle success and rejection.
 */
package com.lanrilor.workspace.ui.fragment.securepin;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.util.NetworkUtility;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.data.access.AppStatePreferences;
import com.lanrilor.workspace.sso.SSOScreenCallback;
import com.lanrilor.workspace.sso.SsoUtility;
import com.lanrilor.workspace.sso.ui.PasscodeHelper;
import com.lanrilor.workspace.ui.activity.helpers.SecurePinAttemptTracker;
import com.lanrilor.workspace.ui.activity.helpers.SecurePinUtils;
import com.lanrilor.workspace.ui.activity.securepin.SecurePinFragmentCallback;
import com.lanrilor.workspace.ui.activity.securepin.SecurePinInterface;

import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;

public class SecurePinEnterPasswordFragment extends Fragment implements SecurePinFragmentCallback {

    private Button loginButton;
    private TextView forgotPasscodeLink;
    private String userName;
    private String password;
    private SecurePinAttemptTracker passcodeAttemptTracker;
    private WorkspacePreferences workspaceConfig = WorkspacePreferences.getInstance();
    private EditText userNameField;
    private EditText passwordField;

    private View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.submit:
                    submitCredentials();
                    break;
            }
        }
    };

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            boolean handledEvent = false;
            if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                submitCredentials();
                handledEvent = true;
            }
            return handledEvent;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRetainInstance(true);
        // Inflates the create-passcode layout; onActivityCreated adapts it for login.
        return inflater.inflate(R.layout.fragment_secure_pin_create_passcode, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up through the activity, so the inflated layout must already be
        // attached when this runs.
        userNameField = (EditText)getActivity().findViewById(R.id.enter_userName);
        passwordField = (EditText)getActivity().findViewById(R.id.enter_enrollment_user_password);
        passwordField.setOnEditorActionListener(editorActionListener);

        loginButton = (Button)getActivity().findViewById(R.id.submit);
        loginButton.setOnClickListener(submitClickListener);
        loginButton.setText(R.string.login_action);

        forgotPasscodeLink = (TextView)getActivity().findViewById(R.id.secure_pin_forgot_passcode_link);
        forgotPasscodeLink.setVisibility(View.GONE);

        loadSavedUserName();
        passcodeAttemptTracker = new SecurePinAttemptTracker(getContext().getApplicationContext());
    }

    /**
     * Load the saved SSO User Name
     */
    private void loadSavedUserName() {
        // A null result means no saved name, and the field is cleared; with a saved name, focus
        // moves to the password.
        final String savedUserName = new AppStatePreferences(getContext()).getUserName();
        if (savedUserName != null) {
            userNameField.setText(savedUserName);
            passwordField.requestFocus();
        } else {
            userNameField.setText("");
        }
    }


    private void submitCredentials() {
        userName = userNameField.getText().toString().trim();
        password = passwordField.getText().toString().trim();
        EditText fieldinError = null;
        String error = null;

        // An empty user name is reported before an empty password, so only one field gets an
        // error.
        if (PasscodeHelper.isNullOrEmpty(userName)) {
            error = getResources().getString(R.string.sso_field_required);
            fieldinError = userNameField;
        } else if (PasscodeHelper.isNullOrEmpty(password)) {
            error = getResources().getString(R.string.sso_field_required);
            fieldinError = passwordField;
        } else {
            // This passcode keeps the name's case. authenticateCached tries the lower-cased form
            // first, and authenticate(passcode) runs only when that returns false. Example: "JDoe"
            // with "pw1" tests "jdoepw1" first, then "JDoepw1".
            final String passcode = userName + password;
            if (!authenticateCached(userName, password)) {
                authenticate(passcode);
            }
        }

        // Focus on exactly one field
        if (error != null) {
            fieldinError.setError(error);
            fieldinError.requestFocus();
        }
    }

    /**
     * Returns true once it has handed the lower-cased passcode to authenticate. Returns false when
     * encryptBytes gives a null or empty array for that form, which leaves the fallback to the
     * caller.
     */
    private boolean authenticateCached(String username, String password) {
        boolean authenticated = true;
        final String passcode = username.toLowerCase(Locale.ENGLISH) + password;
        if (!ArrayUtils.isEmpty(WorkspaceApp.getInstance().getPinState().encryptBytes(passcode.getBytes()))) {
            authenticate(username.toLowerCase(Locale.ENGLISH) + password);
        } else {
            authenticated = false;
        }
        return authenticated;
    }


    private void authenticate(String passcode) {
        // Escrow happens when the pin state yields bytes for the passcode or when the device is
        // offline; only an online device with no bytes reaches the forgot-passcode branch.
        if (!ArrayUtils.isEmpty(WorkspaceApp.getInstance().getPinState().encryptBytes(passcode.getBytes())) ||
                !NetworkUtility.isNetworkConnected(getContext().getApplicationContext())) {
            sendLogin(passcode);
        } else {
            // The arguments carry the lower-cased user name, the password and the
            // "auto_valication" flag; the SDK context is reset before the host replaces this
            // fragment.
            Bundle arguments = new Bundle();
            arguments.putString("user", userName.toLowerCase(Locale.ENGLISH));
            arguments.putString("password", password);
            arguments.putBoolean("auto_valication", true);
            SDKContextHolder.reset();
            ((SecurePinInterface)getActivity()).replaceFragment(SecurePinInterface.SecurePinFragmentID.FRAGMENT_FORGOT_PASSCODE, arguments);
        }
    }

    /**
     * Shows the wait message, clears the password, resets the SDK context, then escrows the
     * passcode's plain bytes, unlike the enter-passcode screen, which escrows a Base64-encrypted
     * form.
     */
    private void sendLogin(String passcode) {
        ((SSOScreenCallback) getActivity()).showMessage(getString(R.string.please_wait));
        clearPasswordField();
        SDKContextHolder.reset();
        WorkspaceApp.getInstance().getController().escrowPinWithFlag(null, passcode.getBytes(), SsoUtility.getInstance()
                .buildAuthMetaData(passcode), true);
    }

    private void clearPasswordField() {
        // Reloading the saved name also replaces whatever name was typed with the saved one, or
        // with an empty field.
        loadSavedUserName();
        passwordField.setText("");
    }

    @Override
    public void onPinValidated() {
        passcodeAttemptTracker.resetAttempts();
    }

    @Override
    public void onPinRejected() {
        // At the maximum, the unenrollment message is shown and the SSO session cleared; the
        // failure message goes through SecurePinUtils.notifyPinEntered rather than as a field
        // error.
        clearPasswordField();
        String errorMessage = passcodeAttemptTracker.getFailureMessage(getActivity());

        if(passcodeAttemptTracker.isMaxAttemptsReached()) {
            String unenrollmentMessage = getResources().getString(R.string.unenroll_after_reaching_max_failed_attempts);
            ((SecurePinInterface)getActivity()).showMessage(unenrollmentMessage);
            passcodeAttemptTracker.clearSsoSession();
        }

        if(errorMessage != null) {
            SecurePinUtils.notifyPinEntered(getActivity(), errorMessage);
        }
    }
}

/*
 * Runs a username and password sign-in screen that sends the entered credentials through a
 * ServerInfoFetcher and reports results to the host activity as PasswordView. bindViews configures
 * the fetcher's cached, dirty and locked flags and wires both fields to one AWEmptyTextWatcher
 * that drives the next-action view. It may also attach a fingerprint option to the password field.
 * Submitting disables the inputs, then starts a request only while the next-action view is
 * visible. A failure clears the password and shows an attempt-based or status-based message.
 * restoreUsername refills the username from the fetcher and picks focus, and it runs at several
 * lifecycle points.
 */
package com.lanrilor.login.ui.enrollment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import com.lanrilor.analytics.Analytics;
import com.lanrilor.analytics.Properties;
import com.lanrilor.core.AppResources;
import com.lanrilor.crypto.derivation.AesCipher;
import com.lanrilor.login.Credentials;
import com.lanrilor.login.ui.views.PasswordView;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKStatusCode;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModelImpl;
import com.lanrilor.sdk.context.awsdkcontext.chains.ServerInfoFetcher;
import com.lanrilor.simplifiedenrollment.views.AWEmptyTextWatcher;
import com.lanrilor.simplifiedenrollment.views.AWInputField;
import com.lanrilor.simplifiedenrollment.views.AWNextActionView;
import com.lanrilor.util.Logger;

public class UserPasswordFragment extends SdkStatusFragment implements AWSdkContextOps.ResultCallback {

    /**
     * The flag is stored in arguments and read back by hasChangeFlag.
     */
    public static Fragment newInstance(boolean isChangingToUserAndPassword) {
        Fragment userNamePasswordFragment = new UserPasswordFragment();
        Bundle arguments = new Bundle(1);
        arguments.putBoolean("isChangeToUserPass", isChangingToUserAndPassword);
        userNamePasswordFragment.setArguments(arguments);
        return userNamePasswordFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Framework fragments call onActivityCreated after onViewCreated, so the fields bound
        // there already exist when restoreUsername runs.
        super.onActivityCreated(savedInstanceState);
        restoreUsername();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The activity must implement StatusListener, and it is also cast to PasswordView, so it
        // needs both.
        if (!(activity instanceof StatusListener)) {
            throw new IllegalArgumentException();
        }
        host = (PasswordView) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(AppResources.layout.username_password_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // This runs after the saved view state is applied, so the username set by restoreUsername
        // replaces the restored text and the password is cleared again.
        super.onViewStateRestored(savedInstanceState);
        restoreUsername();
    }

    @Override
    public void onSuccess(int status, Object context) {
        // The dismissal and the analytics property happen only while isFragmentReady() is true.
        if (isFragmentReady()) {
            host.dismiss();
            Analytics.getInstance().setSuperProperty("Login Auth Type",Properties.EENROLL_AUTH_TYPE.UNPW);
        }
    }

    @Override
    public void onFailure(LanriLorSDKException e) {
        super.onFailure(e);
        if (isFragmentReady()) {
            SDKStatusCode errorCode = e.getStatus();
            String error = getErrorMessage(errorCode);
            Logger.verbose(LOGTAG, "SITHAuthentication failed. Reason: " + error);
            nextActionView.setProgressVisible(false);
            // The host input and the password are cleared; the username field keeps its text.
            host.clearInput();
            passwordField.getEditText().setText("");

            // Only invalid credentials use the attempt pair. With a total of 3: a pair of (3,3)
            // calls getMinLength on the host, (2,3) calls getMaxLength, and (0,3) shows the
            // credential-attempts message with 3. A total of 0 or less shows the status message.
            if (errorCode == SDKStatusCode.SDK_AUTH_ENDPOINT_INVALID_CREDS) {
                int currentRemainingLoginAttempt = authTaskRunner.getScreenSize().first;
                int totalNumberOfAttemptsAllowed = authTaskRunner.getScreenSize().second;

                if (totalNumberOfAttemptsAllowed > 0) {
                    if (currentRemainingLoginAttempt >= totalNumberOfAttemptsAllowed) {
                        host.getMinLength();
                    } else if ((totalNumberOfAttemptsAllowed - currentRemainingLoginAttempt) == 1) {
                        host.getMaxLength();
                    } else {
                        host.showMessage(getString(AppResources.ComplianceErrorCodes.credential_attempts_remaining,
                                (totalNumberOfAttemptsAllowed - currentRemainingLoginAttempt)));
                    }
                } else {
                    host.showMessage(error);
                }
            } else {
                host.showMessage(error);
            }
        }

    }

    @Override
    protected void completeSdkAction() {
        Logger.debug(LOGTAG, "Login: enter validateAndInitiateLogin");
        // The username is trimmed, while the password is taken as a char array without trimming.
        String username = usernameField.getEditText().getText().toString().trim();
        final char[] password = AesCipher.toCharArray(passwordField.getEditText().getText());

        // The visibility of the next-action view decides whether a request is sent.
        if(nextActionView.getVisibility() == View.VISIBLE) {
            nextActionView.setProgressVisible(true);
            Logger.debug(LOGTAG, "Login: Adding credential validation task to queue");
            // The request carries the credentials and passes 2; the token screen passes 3 in the
            // same position.
            AWSdkContextOps.AuthRequest userPassAuthRequest = new AWSdkContextOps.AuthRequest(new Credentials(username, password), 2);
            authTaskRunner.start(userPassAuthRequest);
        }
    }

    @Override
    protected void prepareSdkAction() {
        nextActionView.requestFocus();
        ((View) usernameField.getParent()).requestFocus();
        usernameField.setEnabled(false);
        passwordField.setEnabled(false);
        switchButton.setEnabled(false);
    }

    @Override
    protected void onSdkFailure() {
        usernameField.setEnabled(true);
        passwordField.setEnabled(true);
        switchButton.setEnabled(true);
        usernameField.getEditText().requestFocus();
    }

    private void bindViews(View view) {
        scrollView = (ScrollView) view.findViewById(AppResources.id.scroll_view);

        // A new fetcher is made on each bind. Its dirty flag comes from canUseSdkAuth, and its
        // locked flag comes from the FingerPrintHelper check of the activity's launch intent.
        authTaskRunner = new ServerInfoFetcher(this);
        authTaskRunner.setCached(true);
        authTaskRunner.setDirty(canUseSdkAuth());

        authTaskRunner.setLocked(FingerPrintHelper.isInitResultFromOtherApp(getActivity().getIntent()));
        nextActionView = (AWNextActionView) view.findViewById(AppResources.id.next_action_view);
        nextActionView.setAction(getString(AppResources.ComplianceErrorCodes.next_action));
        nextActionView.setOnClickListener(submitListener);

        usernameField = (AWInputField) view.findViewById(AppResources.id.first_input_field);
        usernameField.setHint(getString(AppResources.ComplianceErrorCodes.username_hint));
        usernameField.setContentDescription(getString(AppResources.ComplianceErrorCodes.username_hint));

        passwordField = (AWInputField) view.findViewById(AppResources.id.second_input_field);
        passwordField.setHint(getString(AppResources.ComplianceErrorCodes.password_hint));
        passwordField.setContentDescription(getString(AppResources.ComplianceErrorCodes.password_hint));

        // One watcher instance is shared by both fields, together with the scroll view and the
        // next-action view.
        emptyTextWatcher = new AWEmptyTextWatcher(scrollView, nextActionView, usernameField, passwordField);
        usernameField.addTextWatcher(emptyTextWatcher);
        passwordField.addTextWatcher(emptyTextWatcher);
        passwordField.setMaxLength(513);
        usernameField.setMaxLength(513);
        passwordField.setInputMode(AWInputField.INPUT_MODE.PASSWORD_TEXT);
        passwordField.setOnEditorActionListener(new AWInputField.NextActionEditorListener(this, nextActionView));
        switchButton = (Button)view.findViewById(AppResources.id.switch_auth_button);
        // The switch button is shown and wired only when clearFields() returns true; INVISIBLE
        // still keeps its space in the layout.
        if(host.clearFields()) {
            switchButton.setVisibility(View.VISIBLE);
            switchButton.setOnClickListener(switchListener);
        }else {
            switchButton.setVisibility(View.INVISIBLE);
        }

        // The fingerprint option is attached only when the fetcher is ready, clearFields() is
        // false, the change flag is unset, and FingerPrintHelper allows starting from the intent.
        if(authTaskRunner.isReady() && !host.clearFields() && !hasChangeFlag() &&
                FingerPrintHelper.shouldInitFromOtherApp(getActivity(), getActivity().getIntent())) {
            passwordField.setOnFingerprintClickListener(new AWInputField.FingerprintClickListener() {
                @Override
                public void onFingerprintClick() {
                    FingerPrintHelper.showFingerPrintDialog(getFragmentManager(), passwordField);
                }
            });
            FingerPrintHelper.handleFingerPrintState(getActivity(), passwordField, authTaskRunner.getServerVersion());
        }
        restoreUsername();

    }

    /**
     * Missing arguments count as false.
     */
    private boolean hasChangeFlag() {
        Bundle bundle = getArguments();
        return null != bundle &&
                bundle.getBoolean("isChangeToUserPass", false);
    }

    /**
     * Both the host check and isDebuggable() must be true.
     */
    private boolean canUseSdkAuth() {
        SDKDataModel sdkDataModel = new SDKDataModelImpl();
        return host.clearFields()
                && sdkDataModel.isDebuggable();
    }

    /**
     * Fills the username from getSessionToken and always clears the password. A null or empty
     * value puts focus on the username field; otherwise focus goes to the password field.
     */
    private void restoreUsername() {
        String username = authTaskRunner.getSessionToken();
        usernameField.getEditText().setText(username);
        passwordField.getEditText().setText("");
        if (TextUtils.isEmpty(username)) {
            usernameField.requestFocus();
        } else {
            passwordField.requestFocus();
        }
    }

    private final String LOGTAG = "SDKUserNamePasswordFragment";
    private PasswordView host;
    private ScrollView scrollView;
    private AWInputField passwordField;
    private AWInputField usernameField;
    private Button switchButton;
    private ServerInfoFetcher authTaskRunner;
    private TextWatcher emptyTextWatcher;

    private View.OnClickListener submitListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            prepareSdkAction();
            completeSdkAction();
        }
    };

    /**
     * Reports status 3 to the activity as StatusListener.
     */
    private View.OnClickListener switchListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ( (StatusListener)getActivity()).onStatusChanged(3);
        }
    };

}

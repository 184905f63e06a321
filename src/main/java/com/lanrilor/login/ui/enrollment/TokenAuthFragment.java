/*
 * Runs a token sign-in screen with a single masked field. The token is sent through a
 * ServerInfoFetcher as the secret of a Credentials that has an empty username. Submitting first
 * disables the controls in prepareSdkAction, then starts the request in completeSdkAction. The
 * result arrives in onSuccess or onFailure, where the host activity, used as PasswordView, is
 * dismissed or shows a message. The fetcher and views are created in onViewCreated, so the
 * callbacks depend on the view already existing.
 */
package com.lanrilor.login.ui.enrollment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lanrilor.analytics.Analytics;
import com.lanrilor.analytics.Properties;
import com.lanrilor.core.AppResources;
import com.lanrilor.login.Credentials;
import com.lanrilor.login.ui.views.PasswordView;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKStatusCode;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.chains.ServerInfoFetcher;
import com.lanrilor.simplifiedenrollment.views.AWEmptyTextWatcher;
import com.lanrilor.simplifiedenrollment.views.AWInputField;
import com.lanrilor.simplifiedenrollment.views.AWNextActionView;
import com.lanrilor.crypto.derivation.AesCipher;
import com.lanrilor.util.ByteUtils;
import com.lanrilor.util.Logger;

public class TokenAuthFragment extends SdkStatusFragment implements AWSdkContextOps.ResultCallback {

    /**
     * The token-only flag is kept in the arguments bundle, and onViewCreated reads it to hide the
     * back button.
     */
    public static TokenAuthFragment newInstance(boolean isTokenEnabled) {
        TokenAuthFragment tokenAuthFragment = new TokenAuthFragment();
        Bundle arguments = new Bundle(1);
        arguments.putBoolean("token_only", isTokenEnabled);
        tokenAuthFragment.setArguments(arguments);
        return tokenAuthFragment;
    }

    @Override
    public void onSuccess(int status, Object context) {
        // Dismisses through the host and then records the token auth type as an analytics super
        // property.
        host.dismiss();
        Analytics.getInstance().setSuperProperty("Login Auth Type", Properties.EENROLL_AUTH_TYPE.TOKEN);
    }

    @Override
    public void onFailure(LanriLorSDKException e) {
        // The superclass handles the failure first; the UI work below runs only while
        // isFragmentReady() is true.
        super.onFailure(e);
        if (isFragmentReady()) {
            nextActionView.setProgressVisible(false);
            // The token field is cleared after every failure, whatever the status.
            tokenField.getEditText().setText("");

            Logger.verbose(logTag, "SITHToken authentication failed");

            // Only an invalid-token status uses the attempt pair from getScreenSize(). With a
            // total of 5: a pair of (5,5) calls getMinLength on the host, (4,5) gives a difference
            // of 1 and calls getMaxLength, and (2,5) shows the remaining-attempts message with 3.
            // A total of 0 or less falls back to the status message.
            if (e.getStatus() == SDKStatusCode.SDK_AUTH_ENDPOINT_INVALID_TOKEN) {
                int currentRemainingLoginAttempt = authTaskRunner.getScreenSize().first;
                int totalNumberOfAttemptsAllowed = authTaskRunner.getScreenSize().second;

                if (totalNumberOfAttemptsAllowed > 0) {
                    if (currentRemainingLoginAttempt >= totalNumberOfAttemptsAllowed) {
                        host.getMinLength();
                    } else if ((totalNumberOfAttemptsAllowed - currentRemainingLoginAttempt) == 1) {
                        host.getMaxLength();
                    } else {
                        host.showMessage(getString(AppResources.ComplianceErrorCodes.token_attempts_remaining,
                                (totalNumberOfAttemptsAllowed - currentRemainingLoginAttempt)));
                    }
                } else {
                    host.showMessage(getErrorMessage(e.getStatus()));
                }
            } else {
                host.showMessage(getErrorMessage(e.getStatus()));
            }
        }
    }

    @Override
    protected void completeSdkAction() {
        final char[] token = AesCipher.toCharArray(tokenField.getEditText().getText());

        // An empty token sets a required hint through the host and sends no request.
        if (ByteUtils.isEmpty(token)) {
            host.setHint(getActivity().getString(AppResources.ComplianceErrorCodes.token_required));
        } else {
            //then go validate it
            Logger.debug(logTag, "Adding token validation task to queue");
            nextActionView.setProgressVisible(true);
            // The request pairs an empty username with the token characters and passes 3; the
            // username/password screen passes 2 in the same position.
            AWSdkContextOps.AuthRequest tokenAuthRequest = new AWSdkContextOps.AuthRequest(new Credentials("", token), 3);
            authTaskRunner.start(tokenAuthRequest);

        }
    }

    @Override
    protected void prepareSdkAction() {
        // Focus is moved off the token field before it is disabled.
        nextActionView.requestFocus();
        ((View) tokenField.getParent()).requestFocus();
        tokenField.setEnabled(false);
        backButton.setEnabled(false);
    }

    /**
     * Re-enables the field and back button that prepareSdkAction disabled, and puts focus back on
     * the token field.
     */
    @Override
    protected void onSdkFailure() {
        tokenField.setEnabled(true);
        backButton.setEnabled(true);
        tokenField.getEditText().requestFocus();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        host = (PasswordView) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(AppResources.layout.token_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        boolean tokenAuthOnly = false;
        if (args != null) {
            tokenAuthOnly = args.getBoolean("token_only");
        }
        nextActionView = (AWNextActionView) view.findViewById(AppResources.id.next_action_view);
        nextActionView.setOnClickListener(submitListener);

        tokenField = (AWInputField) view.findViewById(AppResources.id.first_input_field);
        tokenField.setHint(getString(AppResources.ComplianceErrorCodes.token_hint));
        tokenField.setContentDescription(getString(AppResources.ComplianceErrorCodes.token_hint));
        tokenField.setMaxLength(513);
        tokenField.setInputMode(AWInputField.INPUT_MODE.PASSWORD_TEXT);
        tokenField.addTextWatcher(new AWEmptyTextWatcher(nextActionView, tokenField));
        tokenField.setOnEditorActionListener(new AWInputField.NextActionEditorListener(this, nextActionView));

        backButton = (Button) view.findViewById(AppResources.id.back_button);
        backButton.setOnClickListener(backListener);

        // A new fetcher is created on each view creation, with this fragment as its result
        // callback.
        authTaskRunner = new ServerInfoFetcher(this);

        // In token-only mode the back button is removed from the layout.
        if (tokenAuthOnly) {
            backButton.setVisibility(View.GONE);
        }

        tokenField.requestFocus();
    }

    private Button backButton;
    private PasswordView host;
    private AWInputField tokenField;
    private ServerInfoFetcher authTaskRunner;
    private final String logTag = TokenAuthFragment.class.getSimpleName();

    private View.OnClickListener submitListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Controls are disabled before the request is started.
            prepareSdkAction();
            completeSdkAction();
        }
    };

    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Back is delegated to the activity's own back handling.
            getActivity().onBackPressed();
        }
    };
}

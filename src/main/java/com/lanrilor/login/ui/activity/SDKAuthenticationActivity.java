/*
 * Drives the SDK login flow. onCreate reads an auth type from the intent, and onStep either swaps
 * the matching username/password, token or SAML fragment into the authentication container or
 * finishes when authentication is disabled. The presenter and session manager are created in
 * onCreate and used by onStep, the fingerprint callback and back handling, so none of those may
 * run before onCreate. Errors end the activity with result code 100 and a message in
 * "loginResult". Success goes through the base class's dismiss, and step changes from fragments
 * reach onStep only while the activity is resumed.
 */
package com.lanrilor.login.ui.activity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lanrilor.analytics.Analytics;
import com.lanrilor.auth.saml.SamlFragment;
import com.lanrilor.core.R;
import com.lanrilor.login.AppAuthenticator;
import com.lanrilor.login.ErrorDialogs;
import com.lanrilor.login.session.SDKSessionManager;
import com.lanrilor.login.ui.enrollment.StatusListener;
import com.lanrilor.login.ui.enrollment.TokenAuthFragment;
import com.lanrilor.login.ui.enrollment.UserPasswordFragment;
import com.lanrilor.login.ui.presenters.SdkLoginPresenter;
import com.lanrilor.login.ui.views.PasswordView;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKStatusCode;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.task.SuccessCallback;
import com.lanrilor.util.Logger;

public class SDKAuthenticationActivity extends SDKAuthBaseActivity implements StatusListener, SplashCallback, PasswordView
{

    /**
     * Set in onCreate and stays null if the layout has no progress_bar, which onComplete checks
     * for.
     */
    private ProgressBar progressBar;
    private SdkLoginPresenter loginHelper;
    private SDKSessionManager authManager;
    /**
     * Read from the intent only on a fresh start, so it stays false after the activity is
     * recreated from saved state.
     */
    private boolean changeToUserPass;

    @Override
    public void onStep(int currentStep)
    {
        Fragment fragment = null;
        // Cancels the pending session timeout on every step, including steps that return without a
        // fragment.
        authManager.cancelTimeout();

        switch (currentStep)
        {
            // Auth disabled: the app authenticator logs in first when the session is already
            // authenticated, and the disabled type is recorded in analytics either way.
            case 0:
                if (authManager.isAuthenticated())
                {
                    AppAuthenticator.getInstance(getApplicationContext()).login(this);
                }
                Analytics.getInstance().setSuperProperty("Login Auth Type", "Disabled");
                Logger.verbose("SDKAuthenticationActivi", "SITHAuthentication type disabled!");
                finish();
                return;
            // Steps 2, 3 and 4 choose the fragment, and 2 is the default that getAuthType returns.
            case 2:
                fragment = UserPasswordFragment.newInstance(changeToUserPass);
                Logger.verbose("SDKAuthenticationActivi", "SITHStarting username password authentication");
                break;
            case 3:
                fragment = TokenAuthFragment.newInstance(loginHelper.isFinished());
                Logger.verbose("SDKAuthenticationActivi", "SITHStarting token authentication");
                break;
            case 4:
                fragment = SamlFragment.newInstance(loginHelper.getToken());
                Logger.verbose("SDKAuthenticationActivi", "SITHStarting saml authentication");
                break;
            // Reports -1 as a server communication failure, which ends the activity through
            // onError.
            case -1:
                onError(new LanriLorSDKException(SDKStatusCode.SDK_SERVER_COMMUNICATION_FAILED));
                return;
            // Unknown steps are ignored and the current fragment stays in place.
            default:
                return;
        }

        if (fragment != null && !isFinishing())
        {
            // Every fragment goes on the back stack, so the first one gives a count of 1, which
            // both back handlers treat as the root. commitAllowingStateLoss lets this run from
            // callbacks after the state is saved.
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.authentication_container, fragment)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }

    }

    @Override
    public void onDialogResult(int resultCode, final SuccessCallback<Boolean> callback)
    {
        Logger.debug("fingerprint dialog resultCode =" + resultCode);
        // Any other result code does nothing, and the callback is never called.
        if (resultCode == RESULT_OK)
        {
            loginHelper.initSdk(new SuccessCallback<Boolean>()
            {
                @Override
                public void onSuccess(Boolean data)
                {
                    // Only a true result dismisses with success, but the callback gets the result
                    // either way.
                    if (data)
                    {
                        dismiss();
                    }
                    callback.onSuccess(data);
                }
            });
        }
    }

    @Override
    public void onError(LanriLorSDKException e)
    {
        String leadMessage;
        SDKStatusCode errorCode = e.getStatus();

        // Two codes get their own messages, and every other status gets the generic login failure
        // text.
        switch (errorCode)
        {
            case SDK_CONTEXT_NO_NETWORK:
                leadMessage = getString(R.string.no_network);
                break;
            case SDK_SERVER_COMMUNICATION_FAILED:
                leadMessage = getString(R.string.server_communication_failed);
                break;
            default:
                leadMessage = getString(R.string.login_failed);
        }
        Intent resultIntent = new Intent();
        resultIntent.putExtra("loginResult", leadMessage);
        // 100 differs from both RESULT_OK (-1) and RESULT_CANCELED (0), so callers can tell a
        // failed login apart.
        setResult(100, resultIntent);
        finish();

    }

    @Override
    public void showMessage(String message)
    {
        // Messages that arrive while the activity is not resumed are dropped.
        if (resumed)
        {
            ErrorDialogs.showErrorInfoDialog(getString(R.string.error), message, this);
        }
    }

    @Override
    public void onComplete(boolean showLoading)
    {
        if (progressBar != null)
        {
            progressBar.setVisibility(showLoading ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setHint(String message)
    {
        if (resumed)
        {
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onStatusChanged(int nextStep)
    {
        // Steps that arrive while paused are dropped, not queued.
        if (resumed)
        {
            onStep(nextStep);
        }
    }


    @Override
    public void getMinLength()
    {
        // Hands over to the base sequence that shows the progress dialog, wipes the data and
        // closes the task.
        showInvalidTimeDialog();
    }

    @Override
    public void getMaxLength()
    {
        // Shows the base class's 10-second last-attempt countdown.
        super.unregisterRunningStateListener();
    }


    @Override
    public boolean clearFields()
    {
        // Reads the "isLoginMode" extra. onCreate uses it to skip the fragment flow, and
        // onBackPressed uses it to finish from the root fragment.
        Intent intent = getIntent();
        boolean result = false;
        if (intent != null)
        {
            result = intent.getBooleanExtra("isLoginMode", false);
        }
        return result;
    }

    /**
     * Checks whether the activity was started from user input.
     *
     * @return true if the user input extra is set, false otherwise.
     */

    private boolean isFromUserInput()
    {
        final Intent intent = getIntent();
        boolean isFromUserInput = false;

        if (null != intent)
        {
            isFromUserInput = intent.getBooleanExtra("is_from_user_input", false);
        }
        return isFromUserInput;
    }

    /**
     * Returns the auth type passed in the intent, username and password by default.
     */

    private int getAuthType()
    {
        final Intent intent = getIntent();
        // 2 selects the username/password fragment in onStep.
        int authType = 2;
        if (null != intent)
        {
            authType = intent.getIntExtra("auth_type", 2);
        }
        return authType;
    }

    @Override
    public void onBackPressed()
    {
        boolean rootFragment = getFragmentManager().getBackStackEntryCount() == 1;
        // From the root fragment there are three outcomes: launched by user input with a
        // registered presenter finishes with result 100; login mode or an idle SDK context
        // finishes with the result already set; anything else uses the base behaviour.
        if (rootFragment && isFromUserInput() && loginHelper.isRegistered())
        {
            setResult(100);
            finish();
        }
        else if (rootFragment && (clearFields() || SDKContextHolder.getInstance().getState() == SDKContext.State.IDLE))
        {
            finish();
        }
        else
        {
            super.onBackPressed();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before any transaction into authentication_container.
        setContentView(R.layout.activity_login_base);
        loginHelper = new SdkLoginPresenter(getApplicationContext(), this);
        authManager = SDKSessionManager.getInstance(getApplicationContext());
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // After recreation the fragment manager restores the fragments itself, so the step is not
        // run again.
        if (savedInstanceState == null)
        {
            boolean isAuthTypeChangeInProgress = false;
            if (getIntent() != null)
            {
                isAuthTypeChangeInProgress = getIntent().getBooleanExtra("isAuthTypeChangeInProgress", false);
                changeToUserPass = getIntent().getBooleanExtra("isChangeToUserPass", false);
            }
            // Login mode or an auth-type change skips the fragments and has the presenter mark the
            // user authenticated.
            if (clearFields() || isAuthTypeChangeInProgress)
            {
                loginHelper.markAuthenticated();
            }
            else
            {
                onStep(getAuthType());
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // On pre-N devices, cancel and close the task when the SDK context is idle
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.N) && SDKContextHolder.getInstance().getState() == SDKContext.State.IDLE)
        {
            setResult(RESULT_CANCELED);
            // Closes every activity in this task, not only this one.
            ActivityCompat.finishAffinity(this);
        }
    }
}

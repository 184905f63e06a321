/*
 * Collects a username and password in the two passcode fields and hands them to the current
 * SecurePinStep, which submits them and reports back through onStateChanged with a numeric state.
 * The current step lives in passcodeHandler and is swapped as states arrive: it can be replaced by
 * the step's next step, submitted again with combined credentials, or wrapped in a
 * RotateTokenStep. A SecurePinAttemptTracker counts failures and is reset when state 0 arrives.
 * Views are bound in onActivityCreated, so every submission path needs that call to have run
 * first.
 */
package com.lanrilor.workspace.ui.fragment.securepin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrilor.login.ui.jsonmodel.AuthMetaData;
import com.lanrilor.util.Logger;
import com.lanrilor.util.NetworkUtility;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.state.ApplicationStateManager;
import com.lanrilor.workspace.state.launch.StateListener;
import com.lanrilor.workspace.ui.activity.helpers.SecurePinAttemptTracker;
import com.lanrilor.workspace.ui.activity.helpers.SecurePinUtils;
import com.lanrilor.workspace.ui.activity.securepin.SecurePinInterface;
import com.lanrilor.workspace.ui.fragment.securepin.step.RotateTokenStep;
import com.lanrilor.workspace.ui.fragment.securepin.step.SecurePinStep;
import com.lanrilor.workspace.ui.fragment.securepin.step.UsernamePasswordStep;
import org.apache.commons.lang3.StringUtils;

import java.util.Locale;

/**
 * Allows user to change passcode by an alternate mean - username/password.
 * <br/>
 * This fragment creates a suitable {@link SecurePinStep} which handles the submission and calls
 * back to this fragment through {@link StateListener} with the response.
 * Also, it retains its instance.
 */
public class SecurePinForgotFragment extends Fragment implements StateListener
{
    /**
     * Step that receives submissions and whose callbacks land here; replaced in onStateChanged, so
     * later submissions and onActivityResult act on whichever step is current.
     */
    private SecurePinStep passcodeHandler;
    /**
     * Trimmed values from the last submitCredentials run; state 0 reuses them to build the
     * combined submission.
     */
    private String username;
    private String password;
    // new passcode field, holds the username.
    private EditText newPasscodeField;
    // confirm field, holds the password.
    private EditText confirmPasscodeField;
    private Button submitButton;
    // If true, a token rotation follows a successful passcode reset.
    private boolean tokenRotated;
    /**
     * Counts failed attempts; reset on state 0 and consulted on state 1 for the message and the
     * maximum.
     */
    private SecurePinAttemptTracker lockoutHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Retaining the instance keeps the current step and fields across configuration changes,
        // so a step still calling back this listener reaches live state.
        setRetainInstance(true);

        return inflater.inflate(R.layout.fragment_secure_pin_change_passcode, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up through the activity, so the layout inflated in onCreateView must
        // already be attached.
        newPasscodeField = (EditText) getActivity().findViewById(R.id.secure_pin_change_new_passcode);
        confirmPasscodeField = (EditText) getActivity().findViewById(R.id.secure_pin_change_confirm_passcode);
        confirmPasscodeField.setOnEditorActionListener(editorActionListener);
        submitButton = ((Button) getActivity().findViewById(R.id.submit));

        Bundle arguments = getArguments();
        submitButton.setOnClickListener(submitClickListener);

        // Each time the activity is created the flow restarts with a UsernamePasswordStep bound to
        // the same two fields and button.
        passcodeHandler = new UsernamePasswordStep(getContext(), this);
        passcodeHandler.initViews(getActivity(), getContext(), newPasscodeField, confirmPasscodeField,
                submitButton);

        if(arguments != null)
        {
            // Missing key defaults to false, so no rotation follows the reset.
            tokenRotated = arguments.getBoolean("is_token_rotated", false);
            autoSubmit(arguments);
        }
        lockoutHelper = new SecurePinAttemptTracker(getContext().getApplicationContext());
    }

    private void autoSubmit(Bundle bundle)
    {
        // Values default to "", so a flagged bundle without credentials fails the blank check and
        // shows the required-field error instead of submitting.
        if(bundle.getBoolean("auto_valication"))
        {
            username = bundle.getString("user","");
            password = bundle.getString("password", "");
            newPasscodeField.setText(username);
            confirmPasscodeField.setText(password);
            submitCredentials();
        }
    }

    /**
     * Checks run in a fixed order (blank username, blank password, connectivity, step validation),
     * and only the first failure is reported.
     */
    private void submitCredentials()
    {
        String error = null;
        final TextView view;

        username = newPasscodeField.getText().toString().trim();
        password = confirmPasscodeField.getText().toString().trim();

        if(StringUtils.isBlank(username))
        {
            //Username
            view = newPasscodeField;
            error = getResources().getString(R.string.sso_field_required);
        }
        else if(StringUtils.isBlank(password))
        {
            //Password
            view = confirmPasscodeField;
            error = getResources().getString(R.string.sso_field_required);
        }
        else if (!NetworkUtility.isNetworkConnected(this.getContext()))
        {
            // No connectivity is reported through SecurePinUtils rather than as a field error, so
            // view stays null.
            SecurePinUtils.notifyPinEntered(this.getActivity(),
                    getResources().getString(R.string.connectivity_required));
            view = null;
        }
        else
        {
            //Passes validation tests, display progress and call
            SecurePinInterface securePinActivity = (SecurePinInterface) getActivity();
            securePinActivity.showMessage(getResources().getString(R.string.please_wait));

            // A rejected validation clears both fields and the activity input without submitting.
            if(passcodeHandler.validatePasscode(getActivity(), username, password))
            {
                passcodeHandler.submitPasscode(getContext(), username, password);
                view = null;
            }
            else
            {
                clearFields();
                securePinActivity.clearInput();
                view = null;
            }
        }

        // error is set only in the two blank-field branches, where view is non-null.
        if(error != null)
        {
            view.setError(error);
            view.requestFocus();
        }
    }

    /**
     * Callback from the current step; if the fragment is detached the state is only logged and
     * dropped.
     */
    @Override
    public void onStateChanged(int newState)
    {
        SecurePinInterface securePinActivity = (SecurePinInterface) getActivity();

        if(securePinActivity == null)
        {
            Logger.debug("SecurePinForgotFragment -- >onCallBack getActivity returned null !! ");
        }
        else
        {
            switch (newState)
            {
                // State 0 resets the attempt count and asks the step for a successor; without one
                // the input is cleared and showErrorCount(-1) is sent.
                case 0:
                    lockoutHelper.resetAttempts();
                    SecurePinStep nextStep = passcodeHandler.nextStep();

                    if(nextStep == null)
                    {
                        securePinActivity.clearInput();
                        securePinActivity.showErrorCount(-1);
                    }
                    else
                    {
                        AuthMetaData authMetaData = ApplicationStateManager.getInstance().getAuthMetaData();

                        // With authType 2 the next step submits the joined credentials: for
                        // "Alice" and "pw1" it receives "alicepw1" and "Alicepw1".
                        if(authMetaData != null && authMetaData.authType == 2)
                        {
                            Logger.debug("Applying User Pasword");
                            passcodeHandler = nextStep;
                            passcodeHandler.setSsoEnabled(false);
                            passcodeHandler.submitPasscode(getContext(), username.toLowerCase(Locale.ENGLISH) + password, username + password);
                        } else if (tokenRotated) {
                            //Rotate token rather than login after passcode reset
                            passcodeHandler = new RotateTokenStep(passcodeHandler, this);
                            passcodeHandler.setSsoEnabled(false);
                            passcodeHandler.submitPasscode(getContext(), null, null);

                        }
                        else
                        {
                            // Otherwise the successor takes over the same fields and button for
                            // its own input.
                            securePinActivity.clearInput();
                            nextStep.initViews(getActivity(), getContext(),
                                    newPasscodeField, confirmPasscodeField, submitButton );
                            passcodeHandler = nextStep;
                        }
                    }
                    break;
                // The failure message is read before the maximum check; at the maximum an extra
                // message is shown and the SSO session cleared, and the message is shown in both
                // cases.
                case 1:
                    clearFields();
                    securePinActivity.clearInput();
                    String errorMessage = lockoutHelper.getFailureMessage((FragmentActivity) securePinActivity);

                    if(lockoutHelper.isMaxAttemptsReached())
                    {
                        securePinActivity.showMessage(getResources().getString(R.string.unenroll_after_reaching_max_failed_attempts));
                        lockoutHelper.clearSsoSession();
                    }

                    SecurePinUtils.notifyPinEntered(getActivity(), errorMessage);
                    break;
                // The activity is read again and null-checked before switching to the
                // enter-passcode fragment.
                case 2:
                    clearFields();
                    SecurePinInterface activityHandler = (SecurePinInterface) getActivity();

                    if (activityHandler != null)
                    {
                        activityHandler.clearInput();
                        activityHandler.replaceFragment(SecurePinInterface.SecurePinFragmentID.FRAGMENT_ENTER_PASSCODE, null);
                    }
                    break;
                // Fields are always cleared, but the recovery prompt appears only when the current
                // step is a RotateTokenStep.
                case 3:
                    clearFields();
                    securePinActivity.clearInput();
                    if (passcodeHandler instanceof RotateTokenStep) {
                        showRecoveryMessage();
                    }

                    break;
                // Fields keep their text, so the user can resubmit after the network message.
                case 4:
                    securePinActivity.clearInput();
                    SecurePinUtils.notifyPinEntered(getActivity(), getString(R.string.awsdk_message_invalid_network_communication));
                    break;
            }
        }
    }

    /**
     * Casts the step's result to AuthMetaData; authType 1 gives request code 9, any other value 8,
     * and the snackbar is given this fragment so the result returns to onActivityResult.
     */
    private void showRecoveryMessage()
    {
        AuthMetaData authMetaData = (AuthMetaData) passcodeHandler.getResult();
        if(authMetaData == null)
        {
            SecurePinUtils.notifyPinEntered(getActivity(), getString(R.string.forgot_pin_process_failure));
        }
        else
        {
            int request_code = authMetaData.authType == 1 ? 9 : 8;
            SecurePinUtils.showInitOtherAppSnackBar(getActivity(), request_code, authMetaData.sourcePackage, this, authMetaData.appName);
        }
    }

    private void clearFields()
    {
        newPasscodeField.setText("");
        confirmPasscodeField.setText("");
    }

    /**
     * Only the view with id submit triggers a submission.
     */
    private View.OnClickListener submitClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.submit:
                    submitCredentials();
                    break;
            }
        }
    };

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            boolean handled = false;

            // Done or Go on the confirm field submits and consumes the action; any other action
            // returns false.
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                submitCredentials();
                handled = true;
            }
            return handled;
        }
    };

    /**
     * Codes 8 and 9 match those from showRecoveryMessage; the rotation is resubmitted with null
     * credentials only while the current step is still a RotateTokenStep.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            case 8:
            case 9:
                if (passcodeHandler != null && passcodeHandler instanceof RotateTokenStep)
                {
                    passcodeHandler.setSsoEnabled(false);
                    passcodeHandler.submitPasscode(getContext(), null, null);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }
}

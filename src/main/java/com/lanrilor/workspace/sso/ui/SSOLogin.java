/*
 * Collects and confirms a new SSO passcode during the post-enroll wizard, then escrows it through
 * the unified PIN controller before moving on to ConfiguringDeviceWizard. Text watchers keep
 * passcodeValid and passcodesMatch current, and enable submit only for a valid, matching pair.
 * Submit or Go runs resolveStageClass, which checks again and then calls savePasscode and
 * startPasscodeEnrollment. The controller answers through onDataResult, which calls
 * onPasscodeValidated with the pending passcode. When key rotation is pending and passcode SSO is
 * on, the form is first hidden while a RequestAndRotateTokenHandler looks for a token, and that
 * lookup can finish the step without a new passcode.
 */
package com.lanrilor.workspace.sso.ui;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrilor.util.NetworkUtility;
import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinController;
import com.lanrilor.keymanagement.unifiedpin.escrow.EscrowRequestImpl;
import com.lanrilor.keymanagement.unifiedpin.store.TokenBase;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspaceConstants;
import com.lanrilor.workspace.appwrapper.AppWrapperSettings;
import com.lanrilor.workspace.crypto.WorkspaceKeyManager;
import com.lanrilor.workspace.notification.NotificationHelper2;
import com.lanrilor.workspace.sso.SSOPreferences;
import com.lanrilor.workspace.sso.SSOPolicy;
import com.lanrilor.workspace.sso.SsoUtility;
import com.lanrilor.workspace.state.ApplicationStateManager;
import com.lanrilor.workspace.state.key.rotation.RequestAndRotateTokenHandler;
import com.lanrilor.workspace.state.launch.StateListener;
import com.lanrilor.workspace.ui.activity.helpers.SecurePinUtils;
import com.lanrilor.workspace.ui.wizard.AbstractPostEnrollWizardActivity;
import com.lanrilor.workspace.ui.wizard.ConfiguringDeviceWizard;
import com.lanrilor.workspace.ui.wizard.WizardStage;
import com.lanrilor.workspace.utility.UiUtils;

/**
 * Activity to accept a new SSO passcode from the user.
 */
public class SSOLogin extends AbstractPostEnrollWizardActivity implements UnifiedPinController.Listener {
    private EditText confirmPasscodeField = null;
    private EditText newPasscodeField = null;
    private Button submitButton;
    ProgressDialog progressDialog;
    /**
     * True only when the new passcode is valid and both fields hold the same text; it drives the
     * submit button and the Go action.
     */
    private boolean passcodesMatch = false;
    /**
     * Result of the last policy check on the new-passcode field; only that field's watcher
     * refreshes it.
     */
    private boolean passcodeValid = false;
    private ProgressBar progressBar;
    /**
     * Stays DISABLED when the mode is neither numeric nor alphanumeric, and then the input types
     * from the layout are kept.
     */
    private WorkspaceConstants.SSOPasscodeMode passcodeMode = WorkspaceConstants.SSOPasscodeMode.DISABLED;
    /**
     * The passcode sent for escrow, kept until the controller's answer arrives so
     * onPasscodeValidated can store it.
     */
    private String pendingPasscode;
    /**
     * Only created when startTokenLookup gets past its early return.
     */
    private RequestAndRotateTokenHandler unlockHelper;
    private LinearLayout ssoLayout;
    private LinearLayout lookForSsoTokenLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.awenroll_sso_set_passcode_enrollment_layout);
        showStageTitle(R.string.secure);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.incrementProgressBy(33);

        newPasscodeField = (EditText) findViewById(R.id.set_new_passcode_enrollment);
        confirmPasscodeField = (EditText) findViewById(R.id.set_confirm_passcode_enrollment);
        confirmPasscodeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                boolean handledAction = false;
                // Go on the confirm field submits only when passcodesMatch already holds. The
                // action is consumed either way, so the keyboard does nothing further with it.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    final boolean valid = passcodesMatch;
                    if (!valid) {
                        Toast.makeText(WorkspaceApp.getInstance(), R.string.toast_msg_passcode_no_match, Toast.LENGTH_SHORT).show();
                    } else {
                        resolveStageClass();
                    }

                    handledAction = true;
                }
                return handledAction;
            }
        });

        ssoLayout = (LinearLayout) findViewById(R.id.sso_layout);
        lookForSsoTokenLayout = (LinearLayout) findViewById(R.id.look_for_sso_token_layout);

        passcodeMode = SsoUtility.getInstance().getPasscodeMode(WorkspaceApp.getInstance().getPackageName());
        if (passcodeMode == WorkspaceConstants.SSOPasscodeMode.NUMERIC) {
            Logger.info("SSOLogin : SetPasscode Dialog - PasscodeMode is " + passcodeMode);
            int inputType = InputType.TYPE_CLASS_NUMBER;
            // TYPE_NUMBER_VARIATION_PASSWORD only exists from Honeycomb on, so older releases get
            // plain numeric input, which the transformation method still masks.
            if (!UiUtils.isPreHoneycomb()) {
                inputType |= InputType.TYPE_NUMBER_VARIATION_PASSWORD;
            }
            newPasscodeField.setInputType(inputType);
            newPasscodeField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            confirmPasscodeField.setInputType(inputType);
            confirmPasscodeField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else if (passcodeMode == WorkspaceConstants.SSOPasscodeMode.ALPHANUMERIC) {
            Logger.info("SSOLogin : SetPasscode Dialog - PasscodeMode is " + passcodeMode);
            newPasscodeField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            newPasscodeField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            confirmPasscodeField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            confirmPasscodeField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        submitButton = (Button) findViewById(R.id.submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resolveStageClass();
            }
        });
        newPasscodeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                // Any result of zero or below counts as invalid.
                if (SsoUtility.getInstance().validatePasscode(cs.toString(), true, getPackageName()) <= 0) {
                    passcodeValid = false;
                } else {
                    passcodeValid = true;
                }
                // The match state depends on passcodeValid, so it is recomputed after it, and the
                // button state after both.
                updatePasscodesMatch();
                updateSubmitButton();

                if (passcodesMatch) {
                    Logger.info("Passcodes entered are compliant and matched");
                    newPasscodeField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.green_tick, 0);
                    confirmPasscodeField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.green_tick, 0);
                } else {
                    // Without a match, a valid new passcode gets a tick and the confirm icon is
                    // cleared; invalid input gets a red cross on the new field.
                    boolean validPasscode = isPasscodeValid();
                    if (validPasscode) {
                        newPasscodeField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.green_tick, 0);
                        confirmPasscodeField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    } else {
                        newPasscodeField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.red_x, 0);
                        confirmPasscodeField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Clears whatever icon onTextChanged set once the field is emptied.
                if (newPasscodeField.getText().toString().equals("")) {
                    newPasscodeField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            }
        });
        confirmPasscodeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                // passcodeValid is not checked again here; the confirm field reuses the value last
                // set by the new-passcode watcher.
                updatePasscodesMatch();
                updateSubmitButton();

                if (passcodesMatch) {
                    Logger.info("Passcodes entered are compliant and matched");
                    newPasscodeField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.green_tick, 0);
                    confirmPasscodeField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.green_tick, 0);
                } else {
                    // A mismatch marks only the confirm field.
                    confirmPasscodeField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.red_x, 0);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (confirmPasscodeField.getText().toString().equals("")) {
                    confirmPasscodeField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            }
        });
        // The rules are shown first; the token lookup that follows may hide the whole form.
        showPasscodeRules();
        startTokenLookup();
    }

    /**
     * Repeats the checks at submit time instead of relying on the watcher flags: empty fields
     * first, then a mismatch, then the policy check with the app's package id. A mismatch or
     * policy failure empties both fields and reports on the new-passcode field. For example,
     * "1234" and "1243" fail on the mismatch before the policy is consulted.
     */
    private void resolveStageClass() {
        EditText erroneousField = null;
        String errorMsg = null;
        String passcode = newPasscodeField.getText().toString();
        String confirmPasscode = confirmPasscodeField.getText().toString();

        if (PasscodeHelper.isNullOrEmpty(passcode)) {
            errorMsg = getResources().getString(R.string.sso_field_required);
            erroneousField = newPasscodeField;
        } else if (PasscodeHelper.isNullOrEmpty(confirmPasscode)) {
            errorMsg = getResources().getString(R.string.sso_field_required);
            erroneousField = confirmPasscodeField;
        } else if (!passcode.equals(confirmPasscode)) {
            newPasscodeField.setText("");
            confirmPasscodeField.setText("");
            errorMsg = getResources().getString(R.string.toast_msg_passcode_no_match);
            erroneousField = newPasscodeField;
        } else if (SsoUtility.getInstance().validatePasscode(passcode, false, WorkspaceApp.getPackageId()) <= 0) {
            newPasscodeField.setText("");
            confirmPasscodeField.setText("");
            // Shows the message SsoUtility offers after the failed check, rather than a fixed
            // string.
            errorMsg = SsoUtility.getInstance().getValidationMessage();
            erroneousField = newPasscodeField;
        } else {
            // Saving also starts enrollment; the wait dialog is shown after that call returns.
            savePasscode(passcode);
            showProgressDialog();
        }
        if (errorMsg != null) {
            erroneousField.setError(errorMsg);
            erroneousField.requestFocus();
        }
    }

    /**
     * Example: with a valid new passcode "123", confirm text "12" gives false and "123" gives
     * true. An invalid new passcode gives false whatever the confirm field holds.
     */
    private void updatePasscodesMatch() {
        if (isPasscodeValid()) {
            if (newPasscodeField.getText().toString().equals(confirmPasscodeField.getText().toString())) {
                passcodesMatch = true;
            } else {
                passcodesMatch = false;
            }
        } else {
            passcodesMatch = false;
        }
    }


    /**
     * Shows up to three rule lines from the policy, and nothing at all without a policy. Numeric
     * policies show the minimum length, plus a not-simple rule when isPasscodeEnabled is false.
     * Other policies show the length, a character rule using the value of getMaxAttempts, and the
     * not-simple rule on a third line under the same condition.
     */
    private void showPasscodeRules() {
        SSOPolicy passcodePolicy = SsoUtility.getInstance().getPasscodePolicy(WorkspaceApp.getPackageId());
        if (passcodePolicy != null) {
            if (passcodePolicy.getPasscodeType() == WorkspaceConstants.SSOPasscodeMode.NUMERIC.value) {
                int minLength = passcodePolicy.getMinLength();
                findViewById(R.id.passcode_layout_one).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.rule_one)).setText(getString(R.string.passcode_numeric, minLength));
                if (!passcodePolicy.isPasscodeEnabled()) {
                    findViewById(R.id.passcode_layout_two).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.rule_two)).setText(getString(R.string.passcode_numeric_notsimple));
                }
            } else {
                int minLength = passcodePolicy.getMinLength();
                int minSymbols = passcodePolicy.getMaxAttempts();
                findViewById(R.id.passcode_layout_one).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.rule_one)).setText(getString(R.string.passcode_alphanumeric, minLength));

                // A value of zero or less shows the zero-symbols text instead of a count.
                if (minSymbols > 0) {
                    findViewById(R.id.passcode_layout_two).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.rule_two)).setText(getString(R.string.passcode_characters, minSymbols));
                } else {
                    findViewById(R.id.passcode_layout_two).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.rule_two)).setText(getString(R.string.passcode_characters_zero_symbols));
                }
                if (!passcodePolicy.isPasscodeEnabled()) {
                    findViewById(R.id.passcode_layout_three).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.rule_three)).setText(getString(R.string.passcode_alphanumeric_notsimple));
                }
            }
        }
    }

    private boolean isPasscodeValid() {
        return this.passcodeValid;
    }

    private void showProgressDialog() {
        // Indeterminate dialog with an empty title; it is dismissed on pause and on stop.
        progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.please_wait), true);
        progressDialog.show();
    }

    private void savePasscode(String passcode) {
        // The passcode, its type and a history entry are all stored before escrow starts.
        SsoUtility.getInstance().savePasscode(getPackageName(), passcode);
        SSOPreferences.getInstance().setPasscodeType(passcodeMode.value);
        AppWrapperSettings.addPasscodeToHistory(WorkspaceApp.getInstance(), WorkspaceApp.getInstance().getPackageName(), passcode);
        startPasscodeEnrollment(passcode);
    }

    private void startTokenLookup() {
        // The lookup only runs when key rotation is pending and passcode SSO is enabled; otherwise
        // the form stays as it is.
        if (!ApplicationStateManager.getInstance().isRotationPending(getApplicationContext())
                || !SsoUtility.getInstance().isPasscodeSsoEnabled()) {
            return;
        }
        // The form is hidden and the lookup layout shown until the handler reports back.
        ssoLayout.setVisibility(View.GONE);
        lookForSsoTokenLayout.setVisibility(View.VISIBLE);

        unlockHelper = new RequestAndRotateTokenHandler(getApplicationContext(), new StateListener() {
            @Override
            public void onStateChanged(int state) {
                // State 0 retries when a token is cached, or finishes the step through
                // onPasscodeValidated(true) when none is. State 1 brings back the form, state 3
                // retries, and other states are ignored.
                switch (state) {

                    case 0:
                        if (RequestAndRotateTokenHandler.hasCachedToken()) {
                            retryTokenLookup();
                        } else {
                            onPasscodeValidated(true);
                        }
                        break;
                    case 1:
                        ssoLayout.setVisibility(View.VISIBLE);
                        lookForSsoTokenLayout.setVisibility(View.GONE);
                        showSsoLayout();

                        break;
                    case 3:
                        retryTokenLookup();
                        break;
                }
            }
        });
        // A cached token starts init directly; otherwise a token is requested from the channel.
        if (RequestAndRotateTokenHandler.hasCachedToken()) {
            unlockHelper.performInitWithRequestedToken();
        } else {
            unlockHelper.requestTokenFromChannel();
        }

    }

    private void showSsoLayout() {
        ssoLayout.setVisibility(View.VISIBLE);
        lookForSsoTokenLayout.setVisibility(View.GONE);
    }

    private void retryTokenLookup() {
        // The request code 9 passed here is the one onActivityResult answers by requesting a token
        // from the channel again.
        if (RequestAndRotateTokenHandler.hasRequestedToken()) {
            unlockHelper.performInitWithRequestedToken();
        } else {
            unlockHelper.handleRemoteAppResult(this, 9, unlockHelper.getSourcePackage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only code 9, used by retryTokenLookup, triggers a new channel request, and it relies on
        // unlockHelper having been created.
        switch (requestCode) {
            case 9:
                unlockHelper.requestTokenFromChannel();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // activate here pairs with deactivate in onPause.
        WorkspaceApp.activate();
        // Restores the button state from passcodesMatch when the screen returns.
        updateSubmitButton();
    }

    private void updateSubmitButton() {
        if (passcodesMatch) {
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        WorkspaceApp.deactivate();
        dismissProgressDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the controller listener added in startPasscodeEnrollment, so no result
        // reaches a destroyed activity.
        WorkspaceApp.getInstance().getController().removeListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        dismissProgressDialog();
    }

    private void dismissProgressDialog() {
        // Stays null until a submit first shows the dialog.
        if (null != progressDialog)
            progressDialog.dismiss();
    }

    @Override
    protected WizardStage getStage() {
        return WizardStage.SetSSOPasscode;
    }

    private void startActivityAndFinish(final Class<?> classToStart) {
        startActivity(new Intent(this, classToStart));
        finish();
    }

    private void startPasscodeEnrollment(final String password) {
        // Kept before the network check so onPasscodeValidated can use it when the controller
        // answers.
        pendingPasscode = password;

        // Escrow needs the network. Offline, a toast is shown, any dialog is dismissed and nothing
        // is escrowed.
        if (!NetworkUtility.isNetworkConnected(this.getApplicationContext())) {
            Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.connectivity_required), Toast.LENGTH_LONG).show();
            dismissProgressDialog();
        } else {
            initSdkContext(this.getApplicationContext());
            // The listener is registered before escrowPin, so onDataResult receives the answer.
            WorkspaceApp.getInstance().getController().addListener(this);
            escrowPasscode(password);
        }
    }

    /**
     * Encrypt the passcode and escrow it.
     */
    private void escrowPasscode(final String password) {
        // The passcode is sent encrypted and Base64-encoded, together with auth metadata built
        // from the same passcode.
        EscrowRequestImpl escrowRequest = SecurePinUtils.buildEscrowData();
        WorkspaceApp.getInstance().getController().escrowPin(escrowRequest, SecurePinUtils.encryptToBase64(password).getBytes(),
                SsoUtility.getInstance().buildAuthMetaData(password));
    }

    private static void initSdkContext(final Context context) {
        // A context that is not IDLE is first reset on the holder. The instance fetched next is
        // then reset with the application context and given crypto under the key manager lock.
        if (SDKContextHolder.getInstance().getState() != SDKContext.State.IDLE) {
            SDKContextHolder.reset();
        }
        SDKContext sdkContext = SDKContextHolder.getInstance();
        sdkContext.reset(context.getApplicationContext());
        sdkContext.configureCrypto(context, WorkspaceKeyManager.acquireLock());
    }

    public void showToast(final String message) {
        // new Handler() binds to the calling thread's looper, so the caller's thread needs one,
        // and the toast runs on that looper's next pass; a null message shows nothing.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (null != message)
                    Toast.makeText(WorkspaceApp.getInstance(), message, Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    public void onServiceConnected(ComponentName componentName, UnifiedPinController unifiedPinController, TokenBase tokenBase) {

    }

    @Override
    public void onDataResult(boolean result, byte[] data) {
        Logger.debug("lock -- onValidateInit " + result + " pass: " + data);
        // Each escrow answer is forwarded here; the other controller callbacks only log or do
        // nothing.
        onPasscodeValidated(result);
    }

    @Override
    public void onInitResult(boolean result) {
        Logger.debug("lock -- onValidateInit " + result);
    }

    @Override
    public void onDataReceived(boolean successful, byte[] data) {

    }

    private void onPasscodeValidated(boolean result) {
        // On success, stores the pending passcode with its mode, checks key rotation, and moves to
        // ConfiguringDeviceWizard, finishing this screen. On failure it only shows a try-again
        // toast and leaves the form open for another entry.
        if (result) {
            SecurePinUtils.updateSsoPasscode(pendingPasscode, passcodeMode);
            showToast(getResources().getString(R.string.toast_msg_passcode_set_success));
            NotificationHelper2.cancelSplashLaunchNotification();
            ApplicationStateManager.getInstance().checkForKeyRotation();
            startActivityAndFinish(ConfiguringDeviceWizard.class);
            SecurePinUtils.broadcastPasscodeChange();
        } else {
            Toast.makeText(getApplicationContext(), R.string.wrong_pin_try_again, Toast.LENGTH_LONG).show();
            Logger.debug("lock -- onValidateInit is not false");
        }
    }
}

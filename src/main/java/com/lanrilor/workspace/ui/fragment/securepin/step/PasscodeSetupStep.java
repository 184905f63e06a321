/*
 * Collects a new passcode and its confirmation, checks them as the user types, and on submit
 * passes the passcode to a UserPinTask together with the previous step's byte result, read as a
 * string. The two text watchers share the PasscodeHelper checked flag. The first-field watcher
 * sets it from SsoUtility validation, and both watchers read it to choose tick or cross icons and
 * to enable submit only when the pair passes. initViews must run before any typing, because the
 * watchers and setSubmitEnabled use the fields it stores. When the task reports back, the state
 * code goes on to stateCallback, and state 0 can also trigger an HMAC token refresh and an SSO
 * passcode save.
 */
package com.lanrilor.workspace.ui.fragment.securepin.step;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.task.SuccessCallback;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.state.ApplicationStateManager;
import com.lanrilor.workspace.state.launch.StateListener;
import com.lanrilor.workspace.sso.SsoUtility;
import com.lanrilor.workspace.sso.ui.PasscodeHelper;
import com.lanrilor.workspace.ui.activity.helpers.SecurePinUtils;
import com.lanrilor.workspace.ui.activity.helpers.UserPinTask;
import com.lanrilor.workspace.ui.activity.securepin.SecurePinInterface;
import org.apache.commons.lang3.StringUtils;

import java.lang.ref.WeakReference;

public class PasscodeSetupStep implements SecurePinStep {

    /**
     * When this step is built by UsernamePasswordStep.nextStep, this is that step, and its result
     * is the escrowed key bytes.
     */
    private final SecurePinStep previousStep;
    /**
     * Receives the state code from the pin task. It is given 0 directly when processUserPin
     * returns false.
     */
    private final StateListener stateCallback;
    private EditText passcodeField;
    private EditText confirmField;
    private Button submitButton;
    /**
     * Passed to UserPinTask.setSecureEncoding on each submit. It stays true unless setSsoEnabled
     * changes it.
     */
    private boolean ssoEnabled = true;

    public PasscodeSetupStep(SecurePinStep previousStep, StateListener passcodeChangeCallback) {
        this.previousStep = previousStep;
        this.stateCallback = passcodeChangeCallback;
    }

    @Override
    public void initViews(FragmentActivity activity, Context context, EditText passcodeField, EditText confirmField, Button submitButton) {
        this.passcodeField = new WeakReference<>(passcodeField).get();
        this.confirmField = new WeakReference<>(confirmField).get();
        this.submitButton = submitButton;
        // Submit stays disabled until a watcher sees a pair that passes both checks.
        setSubmitEnabled(false);
        passcodeField.setHint(R.string.passcode_hint);
        passcodeField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.awenroll_password, 0, 0, 0);
        passcodeField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passcodeField.requestFocus();
        // Both fields are cleared before the watchers below are added, so these resets trigger
        // none of the watchers this call adds.
        passcodeField.setText("");
        confirmField.setHint(R.string.confirm_passcode_hint);
        confirmField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirmField.setText("");
        ((SecurePinInterface) activity).showPasscodeGuidelineLayout();
        passcodeField.addTextChangedListener(new PasscodeTextWatcher());
        confirmField.addTextChangedListener(new ConfirmPasscodeWatcher());
        EditText[] views = {passcodeField, confirmField};
        ((SecurePinInterface) activity).validateInput(WorkspaceApp.getInstance().getPackageName(), 2, views);
    }

    @Override
    public void submitPasscode(Context context, String password, String confirmPassword) {
        // confirmPassword is not used here, because the comparison lives in validatePasscode. A
        // null result becomes a null old key, and bytes are turned into a string with the platform
        // default charset.
        byte[] bytes = (byte[]) previousStep.getResult();
        changePasscode(context, password, bytes == null ? null : new String(bytes));
    }

    /**
     * Runs UserPinTask with the new passcode and old key and relays its state to stateCallback. On
     * state 0 it first checks secure preferences for a non-blank hmacToken. If one is there, it
     * waits for checkForKeyRotationAsync and then copies the token into WorkspacePreferences and
     * SecurePinUtils, provided the state manager is locked now or isLockedAsync later answers
     * true. The passcode is also saved to SSO when passcode SSO is enabled. Any other state, null
     * preferences or a blank token skip all of this.
     */
    private void changePasscode(Context context, final String password, String oldMasterKey) {
        UserPinTask userPinTask = new UserPinTask(context.getApplicationContext(), new StateListener() {
            @Override
            public void onStateChanged(int newState) {
                if (newState == 0) {
                    Logger.debug("ChangePasscode", "callback success");
                    final SharedPreferences pref = SDKContextHolder.getInstance().getSecurePreferences();
                    if (pref != null) {
                        if (!StringUtils.isBlank(pref.getString("hmacToken", null))) {
                            final ApplicationStateManager stateManager = ApplicationStateManager.getInstance();
                            // The token is read again from pref inside each callback, so the value
                            // copied is whatever is stored when the callback runs, not when it was
                            // checked.
                            stateManager.checkForKeyRotationAsync((Context) WorkspaceApp.getInstance()).addSuccessCallback(new SuccessCallback<Boolean>() {
                                @Override
                                public void onSuccess(Boolean response) {
                                    // If the manager is already locked, the update runs at once.
                                    // Otherwise isLockedAsync is asked, and the same update runs
                                    // only if it answers true, so an unlocked state ends with
                                    // nothing copied.
                                    if (stateManager.isLocked()) {
                                        Logger.debug("ChangePasscode", "callback success setting HMAC ");
                                        WorkspacePreferences.getInstance().setAuthorizationToken(pref.getString("hmacToken", null));
                                        SecurePinUtils.updateHmacToken(pref.getString("hmacToken", null));
                                        if (SsoUtility.getInstance().isPasscodeSsoEnabled()) {
                                            // password is captured by these anonymous callbacks,
                                            // which is why the parameter is declared final.
                                            SsoUtility.getInstance().savePasscode(WorkspaceApp.getPackageId(), password);
                                            Logger.debug("ChangePasscode", "Updated  SSO  passcode ");
                                            Toast.makeText(WorkspaceApp.getInstance(), WorkspaceApp.getInstance().getResources().getString(R.string.toast_msg_passcode_set_success), Toast.LENGTH_SHORT).show();
                                        } else {
                                            Logger.debug("ChangePasscode", "SSO  passcode not enabled so no need of changing passcode ");
                                        }
                                    } else {
                                        stateManager.isLockedAsync().addSuccessCallback(new SuccessCallback<Boolean>() {
                                            @Override
                                            public void onSuccess(Boolean response) {
                                                if (response) {
                                                    Logger.debug("ChangePasscode", "callback success setting HMAC ");
                                                    WorkspacePreferences.getInstance().setAuthorizationToken(pref.getString("hmacToken", null));
                                                    SecurePinUtils.updateHmacToken(pref.getString("hmacToken", null));
                                                    if (SsoUtility.getInstance().isPasscodeSsoEnabled()) {
                                                        SsoUtility.getInstance().savePasscode(WorkspaceApp.getPackageId(), password);
                                                        Logger.debug("ChangePasscode", "Updated  SSO  passcode ");
                                                        Toast.makeText(WorkspaceApp.getInstance(), WorkspaceApp.getInstance().getResources().getString(R.string.toast_msg_passcode_set_success), Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        Logger.debug("ChangePasscode", "SSO  passcode not enabled so no need of changing passcode ");
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                }
                // This runs for every state, right after the rotation check is only queued.
                // Listeners can therefore see the state before the token and SSO updates happen.
                stateCallback.onStateChanged(newState);
            }
        });

        userPinTask.setValidated(true);
        userPinTask.setSecureEncoding(ssoEnabled);
        // When processUserPin returns false, stateCallback is given 0 here, without the token work
        // that the task callback would do.
        boolean validationFailed = !userPinTask.processUserPin(password, oldMasterKey, true);
        if (validationFailed) {
            stateCallback.onStateChanged(0);
        }
    }

    @Override
    public Object getResult() {
        // Nothing is offered to a later step, and nextStep also returns null, so the flow ends
        // with this step.
        return null;
    }

    @Override
    public SecurePinStep nextStep() {
        return null;
    }

    /**
     * Returns true only when the two strings are equal and SsoUtility scores the confirmation
     * above zero. Otherwise it shows SsoUtility's validation message, or the no-match text,
     * through SecurePinUtils.notifyPinEntered. Example: "1234" and "1243" give the no-match
     * message without asking SsoUtility. password must be non-null, or equals throws
     * NullPointerException.
     */
    @Override
    public boolean validatePasscode(FragmentActivity activity, String password, String confirmPassword) {
        boolean result = false;

        if (password.equals(confirmPassword)) {
            if (SsoUtility.getInstance().validatePasscode(confirmPassword, false, WorkspaceApp.getInstance().getPackageName()) <= 0) {
                String displayMsg = SsoUtility.getInstance().getValidationMessage();
                SecurePinUtils.notifyPinEntered(activity, displayMsg);
            } else {
                result = true;
            }
        } else {
            SecurePinUtils.notifyPinEntered(activity, activity.getResources().getString(R.string.toast_msg_passcode_no_match));
        }
        return result;
    }

    @Override
    public void setSsoEnabled(boolean ssoEnabled) {
        this.ssoEnabled = ssoEnabled;
    }

    /**
     * submitButton must already be stored, so this can only run after initViews has set it.
     */
    private void setSubmitEnabled(boolean enabled) {
        submitButton.setEnabled(enabled);
    }

    /**
     * Handles edits in the confirmation field. It does not score the passcode itself but uses the
     * checked flag last written by PasscodeTextWatcher. If that flag is false or
     * PasscodeHelper.isPasscodeCheckedFor rejects the pair, the confirm field gets a red cross and
     * submit is disabled. On success both fields get green ticks and submit is enabled.
     */
    private class ConfirmPasscodeWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (PasscodeHelper.getInstance().isPasscodeChecked()) {
                if (PasscodeHelper.isPasscodeCheckedFor(passcodeField.getText().toString(), confirmField.getText().toString())) {
                    Logger.info("Passcodes entered are compliant and matched");
                    passcodeField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.awenroll_password, 0, R.drawable.green_tick, 0);
                    confirmField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.awenroll_password, 0, R.drawable.green_tick, 0);
                    setSubmitEnabled(true);
                } else {
                    confirmField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.awenroll_password, 0, R.drawable.red_x, 0);
                    setSubmitEnabled(false);
                }
            } else {
                confirmField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.awenroll_password, 0, R.drawable.red_x, 0);
                setSubmitEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // This runs after onTextChanged, so an emptied field loses the tick or cross just set
            // and keeps only its leading icon.
            if (passcodeField.getText().toString().equals("")) {
                passcodeField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.awenroll_password, 0, 0, 0);
            }
            if (confirmField.getText().toString().equals("")) {
                confirmField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.awenroll_password, 0, 0, 0);
            }
        }

    }

    /**
     * Handles edits in the first field. It scores the new text with SsoUtility and stores the
     * outcome in the shared PasscodeHelper flag that ConfirmPasscodeWatcher reads. A compliant
     * passcode gets a green tick. The confirm field gets a tick only when the pair check also
     * passes; otherwise its trailing icon is cleared and submit is disabled. A non-compliant
     * passcode gets a red cross.
     */
    private class PasscodeTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // A score of zero or less counts as failing, the same rule that validatePasscode
            // applies on submit.
            if (SsoUtility.getInstance().validatePasscode(s.toString(), false, WorkspaceApp.getInstance().getPackageName()) <= 0) {
                PasscodeHelper.getInstance().setPasscodeChecked(false);
            } else {
                PasscodeHelper.getInstance().setPasscodeChecked(true);
            }
            if (PasscodeHelper.getInstance().isPasscodeChecked()) {
                if (PasscodeHelper.isPasscodeCheckedFor(passcodeField.getText().toString(), confirmField.getText().toString())) {
                    Logger.info("Passcodes entered are compliant and matched");
                    passcodeField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.awenroll_password, 0, R.drawable.green_tick, 0);
                    confirmField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.awenroll_password, 0, R.drawable.green_tick, 0);
                    setSubmitEnabled(true);
                } else {
                    passcodeField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.awenroll_password, 0, R.drawable.green_tick, 0);
                    confirmField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.awenroll_password, 0, 0, 0);
                    setSubmitEnabled(false);
                }
            } else {
                passcodeField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.awenroll_password, 0, R.drawable.red_x, 0);
                confirmField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.awenroll_password, 0, 0, 0);
                setSubmitEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (passcodeField.getText().toString().equals("")) {
                passcodeField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.awenroll_password, 0, 0, 0);
            }
            if (confirmField.getText().toString().equals("")) {
                confirmField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.awenroll_password, 0, 0, 0);
            }
        }

    }
}

/*
 * Checks a username and password against device services, then fetches an escrowed key using the
 * HMAC token that comes back. ValidateCredentialsTask hands a result bundle to onValidationResult,
 * and a non-blank hmacToken there starts FetchEscrowedKeyTask. Non-empty key bytes from that task
 * become this step's result and are loaded into the SDK context, then 0 is reported. Failures
 * report 1, or 4 for response status 58. nextStep hands this step to a PasscodeSetupStep, which
 * reads the key bytes as its old master key.
 */
package com.lanrilor.workspace.ui.fragment.securepin.step;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;

import com.lanrilor.keymanagement.unifiedpin.escrow.EscrowRequestImpl;
import com.lanrilor.keymanagement.unifiedpin.tasks.FetchEscrowedKeyTask;
import com.lanrilor.keymanagement.unifiedpin.tasks.ValidateCredentialsTask;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.login.Credentials;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.state.launch.StateListener;
import com.lanrilor.workspace.utility.SamplerTypes;
import org.apache.commons.lang3.StringUtils;

import org.apache.commons.lang3.ArrayUtils;

public class UsernamePasswordStep implements SecurePinStep {
    private Context appContext;
    /**
     * Receives every state code from this step, and nextStep passes it on to PasscodeSetupStep.
     */
    private StateListener previousStep;
    private WorkspacePreferences workspaceSettings;
    /**
     * Kept from the validation bundle so initSdkContext can write it into secure preferences after
     * the key is stored.
     */
    private String hmacToken;
    /**
     * Null until the escrow fetch returns a non-empty key, and it is what getResult hands to the
     * next step.
     */
    private byte[] masterKeyBytes;

    public UsernamePasswordStep(Context context, StateListener result) {
        previousStep = result;
        workspaceSettings = WorkspacePreferences.getInstance();
        appContext = context;
    }

    @Override
    public void initViews(FragmentActivity activity, Context context, EditText passwordView, EditText confirmPasswordView, Button submitButton) {
        // The first field takes the username and the second the password, which is the order
        // submitPasscode reads its arguments in.
        passwordView.setHint(R.string.username_hint);
        passwordView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.username, 0, 0, 0);
        confirmPasswordView.setHint(R.string.password_hint);
        confirmPasswordView.setText("");
        passwordView.setText("");
    }

    @Override
    public void submitPasscode(Context context, String userName, String password) {
        // A null password becomes an empty char array, so Credentials always receives an array.
        char[] passwordChar = password == null ? new char[0] : password.toCharArray();
        Credentials credential = new Credentials(userName, passwordChar);
        ValidateCredentialsTask.ValidateCredentialsParams params = new ValidateCredentialsTask.ValidateCredentialsParams(context, workspaceSettings.getDeviceServicesHost(), workspaceSettings.getGroupId(), WorkspaceApp.getUserAgent(), credential, 2);
        validateUsernamePassword(credential, params);
    }

    @Override
    public SecurePinStep nextStep() {
        return new PasscodeSetupStep(this, previousStep);
    }

    @Override
    public boolean validatePasscode(FragmentActivity activity, String password, String confirmPassword) {
        // Always true, because the credential check happens through ValidateCredentialsTask after
        // submit.
        return true;
    }

    @Override
    public void setSsoEnabled(boolean ssoEnabled) {

    }


    @Override
    public Object getResult() {
        return masterKeyBytes;
    }


    public void validateUsernamePassword(Credentials credential, ValidateCredentialsTask.ValidateCredentialsParams params) {
        ValidateCredentialsTask task = new ValidateCredentialsTask("ValidateUserNamePasswordTask") {
            @Override
            protected void onResult(Bundle resultBundle) {
                onValidationResult(resultBundle);
            }

        };

        task.execute(params);
    }

    private void onValidationResult(Bundle resultBundle) {
        // An empty bundle counts as failure and reports 1. Example: status 58 with a blank
        // hmacToken reports 4, and any other status with a blank token reports 1. A non-blank
        // token goes to the escrow fetch whatever the status is.
        if (!resultBundle.isEmpty()) {
            int responseStatus = resultBundle.getInt("response_status");
            if (!StringUtils.isBlank(resultBundle.getString("hmacToken", null))) {
                EscrowRequestImpl request = new EscrowRequestImpl();
                request.setSalt(String.valueOf(SamplerTypes.getDeviceServiceVersion()));
                request.setExpiry(resultBundle.getLong("userId"));
                request.setToken(resultBundle.getString("hmacToken", null));
                // Stored before the fetch so initSdkContext can save it once the key arrives.
                hmacToken = resultBundle.getString("hmacToken", null);
                request.setSecret(WorkspacePreferences.getInstance().getDeviceServicesHost());
                request.setUserId(WorkspaceApp.getUserAgent());
                fetchEscrowPin(request);
            } else {
                if (responseStatus == 58) {
                    notifyResult(4);
                } else {
                    notifyResult(1);
                }
            }
        } else {
            notifyResult(1);
        }
    }

    private void notifyResult(int result) {
        previousStep.onStateChanged(result);
    }

    private void fetchEscrowPin(EscrowRequestImpl request) {
        new FetchEscrowedKeyTask("FetchEscrowPinTask", request) {
            @Override
            protected void onKeyFetched(byte[] escrowKeyBytes) {
                // An empty or null key array reports 1 and leaves masterKeyBytes unchanged.
                if (!ArrayUtils.isEmpty(escrowKeyBytes)) {
                    masterKeyBytes = escrowKeyBytes;
                    // Listeners are called only after the store attempt, but a failure inside
                    // initSdkContext is only logged, and 0 is still reported.
                    initSdkContext(masterKeyBytes);
                    notifyResult(0);
                } else {
                    notifyResult(1);
                }
            }
        }.execute(appContext);
    }

    /**
     * Stores the key in the SDK context. If the resulting crypto key has a non-empty encoding, it
     * also saves hmacToken to secure preferences with commit. Every failure, exceptions included,
     * is logged and not passed back, so callers cannot tell that it happened.
     */
    void initSdkContext(byte[] masterKeyBytes) {

        try {
            Logger.debug("UsernamePasswordAuthentication", "sdk context in idle state... initializing");

            if (ArrayUtils.isEmpty(masterKeyBytes)) {
                Logger.error("could not getMasterKeyPasscode");
                return;
            }
            SDKContext sdkContext = SDKContextHolder.getInstance();
            sdkContext.storeKey(appContext, masterKeyBytes);

            // The token is written only after storeKey has produced a crypto key with a non-empty
            // encoding.
            if (TextUtils.isEmpty(sdkContext.getCryptoKey().getEncodedKey())) {
                Logger.error("UsernamePasswordAuthentication", "invalid token for master key manager");
            } else {
                SharedPreferences pref = sdkContext.getSecurePreferences();
                if (pref == null) {
                    Logger.debug("UsernamePasswordAuthentication", "pref==null");
                } else {
                    Logger.debug("UsernamePasswordAuthentication", "Setting HMAC ");
                    pref.edit().putString("hmacToken", hmacToken).commit();
                }
            }
        } catch (Exception e) {
            Logger.error("UsernamePasswordAuthentication", "exception while initializing sdkContext", e);
        }
    }
}

/*
 * Rotates the unified pin token after submit by polling the UnifiedPinController for a pin result
 * through a TaskQueueManager task. If the token has rs1 data, this object registers as a
 * controller listener and sends the previous step's string result with the token through
 * setPinData, and the answer arrives later in onDataReceived. If the token has no rs1 data, its
 * AuthMetaData becomes this step's result and 3 is reported. No token or a failed poll clears the
 * unifiedPinRotateKey flag and reports 2. A successful rotation refreshes the stored HMAC token,
 * clears the flag, removes the listener and reports 0; a failed one reports 1.
 */
package com.lanrilor.workspace.ui.fragment.securepin.step;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.widget.EditText;

import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinAppContext;
import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinController;
import com.lanrilor.keymanagement.unifiedpin.store.TokenBase;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.login.ui.jsonmodel.AuthMetaData;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.task.SuccessCallback;
import com.lanrilor.task.TaskCallback;
import com.lanrilor.task.TaskQueueManager;
import com.lanrilor.util.ByteUtils;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.state.ApplicationStateManager;
import com.lanrilor.workspace.state.launch.StateListener;
import com.lanrilor.workspace.ui.activity.helpers.SecurePinUtils;
import org.apache.commons.lang3.StringUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class RotateTokenStep implements UnifiedPinController.Listener, SecurePinStep {

    private final SecurePinStep previousStep;
    private final StateListener stateCallback;
    /**
     * Set only when a token comes back without rs1 data, so getResult returns null in every other
     * case.
     */
    private AuthMetaData authData;

    public RotateTokenStep(SecurePinStep previousStep, StateListener stateCallback) {
        this.previousStep = previousStep;
        this.stateCallback = stateCallback;
    }

    /**
     * This step reads no input fields, so there is nothing to set up.
     */
    @Override
    public void initViews(FragmentActivity activity, Context context, EditText passwordView, EditText confirmPasswordView, Button submitButton) {
    }

    @Override
    public void submitPasscode(Context context, String password, String confirmPassword) {
        // Both passcode arguments are unused, because the old passcode comes from
        // previousStep.getResult instead.
        rotateToken(context.getApplicationContext());
    }

    private void rotateToken(final Context appContext) {
        // The poll is queued on TaskQueueManager under this task name, and its outcome reaches the
        // callback added below.
        TaskQueueManager.getInstance().submit("AgentRotateFromOldToken", new Callable<TokenBase>() {
            @Override
            public TokenBase call() throws Exception {
                return fetchToken();
            }

            public TokenBase fetchToken() throws Exception {
                // The application context must implement UnifiedPinAppContext, or this cast throws
                // ClassCastException.
                UnifiedPinAppContext upc = (UnifiedPinAppContext) appContext.getApplicationContext();
                return upc.getController().pollPinResult(8, TimeUnit.SECONDS, 1);
            }
        }).addCallback(new TaskCallback<TokenBase>() {
            @Override
            public void onFailure(Exception ex) {
                Logger.debug("RotateFromOldToken", "requestForRotate onFailure ");
                // A failed poll is handled the same way as an empty result, by passing null.
                applyRotatedToken(appContext, null);
            }

            @Override
            public void onSuccess(TokenBase response) {
                Logger.debug("RotateFromOldToken", "requestForRotate onSuccess ");
                applyRotatedToken(appContext, response);
            }
        });
    }

    private void applyRotatedToken(Context context, TokenBase token) {
        Context appContext = context.getApplicationContext();
        // previousStep must yield a String. If it yields null and the rs1 branch is taken,
        // getBytes throws NullPointerException; the bytes use the platform default charset.
        String oldPassword = (String) previousStep.getResult();
        if (token != null) {
            Logger.debug("RotateFromOldToken", "rotateFromOldToken token is not null ");
            // The listener is added before setPinData is called, so it is already registered for
            // whatever callback that call leads to.
            if (!ByteUtils.isEmpty(token.getRs1())) {
                Logger.debug("RotateFromOldToken", "rotateFromOldToken token token.rs1 is not null ");
                ((UnifiedPinAppContext) appContext).getController().addListener(this);
                ((UnifiedPinAppContext) appContext).getController().setPinData(oldPassword.getBytes(), token);
            } else {
                Logger.debug("RotateFromOldToken", "rotateFromOldToken token token.rs1 is null!! ");
                authData = token.getAuthMetaData();
                stateCallback.onStateChanged(3);
            }
        } else {
            Logger.debug("RotateFromOldToken", "rotateFromOldToken token null , no need to proceed!! ");
            // commit writes the flag synchronously, so it is stored before the state code is
            // reported.
            storeRotationFlag(false);
            stateCallback.onStateChanged(2);
        }
    }

    /**
     * Writes the boolean under unifiedPinRotateKey in the SDK's secure preferences, or does
     * nothing if they are null. Every caller in this class passes false.
     */
    private void storeRotationFlag(boolean replaced) {
        SharedPreferences pref = SDKContextHolder.getInstance().getSecurePreferences();
        if (pref != null) {
            Logger.debug("RotateFromOldToken", "setRotation " + replaced);
            pref.edit().putBoolean("unifiedPinRotateKey", replaced).commit();
        }
    }

    @Override
    public Object getResult() {
        return authData;
    }

    @Override
    public SecurePinStep nextStep() {
        return null;
    }

    @Override
    public boolean validatePasscode(FragmentActivity activity, String password, String confirmPassword) {
        // Always false, because this step takes no passcode to check.
        return false;
    }

    @Override
    public void setSsoEnabled(boolean ssoEnabled) {
    }


    @Override
    public void onServiceConnected(ComponentName name, UnifiedPinController controller, TokenBase token) {
    }

    @Override
    public void onDataResult(boolean result, byte[] data) {
        Logger.debug("RotateFromOldToken", "onValidateInit callback " + result);
    }

    @Override
    public void onInitResult(boolean result) {

    }

    @Override
    public void onDataReceived(boolean result, byte[] data) {
        Logger.debug("RotateFromOldToken", "onValidateRotationResponse callback " + result);
        // The rotation outcome from the controller. All follow-up work happens in
        // handleRotationResult.
        handleRotationResult(result);
    }

    /**
     * Only the HMAC refresh waits behind checkForKeyRotationAsync and the lock check, and it needs
     * a non-blank stored token. The flag reset, listener removal and state 0 happen at once, so
     * the listener can hear 0 before the token is copied. Unlike PasscodeSetupStep, no SSO
     * passcode is saved.
     */
    private void handleRotationResult(boolean result) {
        if (result) {
            final SharedPreferences pref = SDKContextHolder.getInstance().getSecurePreferences();
            if (pref != null) {
                if (!StringUtils.isBlank(pref.getString("hmacToken", null))) {
                    final ApplicationStateManager stateManager = ApplicationStateManager.getInstance();
                    stateManager.checkForKeyRotationAsync((Context) WorkspaceApp.getInstance()).addSuccessCallback(new SuccessCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean response) {
                            if (stateManager.isLocked()) {
                                Logger.debug("RotateFromOldToken", "callback success setting HMAC ");
                                WorkspacePreferences.getInstance().setAuthorizationToken(pref.getString("hmacToken", null));
                                SecurePinUtils.updateHmacToken(pref.getString("hmacToken", null));
                            } else {
                                stateManager.isLockedAsync().addSuccessCallback(new SuccessCallback<Boolean>() {
                                    @Override
                                    public void onSuccess(Boolean response) {
                                        if (response) {
                                            Logger.debug("RotateFromOldToken", "taskQBasedIsUnlocked callback success setting HMAC ");
                                            WorkspacePreferences.getInstance().setAuthorizationToken(pref.getString("hmacToken", null));
                                            SecurePinUtils.updateHmacToken(pref.getString("hmacToken", null));
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
            storeRotationFlag(false);
            WorkspaceApp.getInstance().getController().removeListener(this);
            stateCallback.onStateChanged(0);
        } else {
            // On failure the listener stays registered and the rotation flag is left as it was.
            stateCallback.onStateChanged(1);
        }
    }
}

/*
 * Starts a unified-PIN escrow (init) or PIN rotation for the entered password, then reports the
 * outcome to a StateListener. processUserPin asks resolveOperation for an operation, prepares the
 * SDK crypto context, registers this task as a controller listener and makes the controller call.
 * The controller answers through the Listener callbacks: onDataResult ends an init and
 * onDataReceived ends a rotation. Both report SUCCESS or FAILED to stateHandler and unregister the
 * listener, so a task is meant to handle one operation at a time.
 */
package com.lanrilor.workspace.ui.activity.helpers;

import android.content.ComponentName;
import android.content.Context;

import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinController;
import com.lanrilor.keymanagement.unifiedpin.escrow.EscrowRequestImpl;
import com.lanrilor.keymanagement.unifiedpin.store.TokenBase;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.crypto.WorkspaceKeyManager;
import com.lanrilor.workspace.notification.NotificationHelper2;
import com.lanrilor.workspace.sso.SsoUtility;
import com.lanrilor.workspace.state.ApplicationStateManager;
import com.lanrilor.workspace.state.key.KeyUtils;
import com.lanrilor.workspace.state.launch.StateListener;
import org.apache.commons.lang3.StringUtils;

public class UserPinTask implements UnifiedPinController.Listener {
    private static final String LOG_TAG = "UserPinTask";

    private final Context context;
    private final StateListener stateHandler;

    /**
     * Set only from outside through setValidated. When it is true, a later successful result skips
     * cancelling the splash notification and the key-rotation check.
     */
    private boolean validated = false;

    /**
     * Chooses between the raw password and its Base64 encryption (encodeUserPin) for init and
     * rotation, so set it before processUserPin.
     */
    private boolean secureEncoding = false;

    public UserPinTask(Context context, final StateListener stateHandler) {
        this.context = context;
        this.stateHandler = stateHandler;
    }

    public void setSecureEncoding(boolean secureEncoding) {
        this.secureEncoding = secureEncoding;
    }

    /**
     * Passes a null new password. In the rotate path that makes startSdkWithKey use acquireLock
     * and makes storePin use the app passcode as the new key.
     */
    public boolean submitUserPin(String pass, boolean isNewPasswordRequest) {
        return processUserPin(pass, null, isNewPasswordRequest);
    }

    /**
     * Starts a unified pin init or rotation, depending on the current application state.
     **/
    public boolean processUserPin(String pass, String newPass, boolean isNewPasswordRequest) {
        return handleUserPinInitOrRotate(pass, newPass, isNewPasswordRequest);
    }

    public void setValidated(final boolean validated) {
        this.validated = validated;
    }

    /***
     * Automatically determines whether to Init or Rotate a password
     * @return false if no processing occurs and no call to unifiedpin methods are made
     * true if a call to unifiedpin operation will be made
     */
    private boolean handleUserPinInitOrRotate(final String password, final String newPassword,
                                              final boolean isNewPasswordRequest) {

        Logger.debug(LOG_TAG, "handleUserPinInitOrRotate isNewPasswordRequest " + isNewPasswordRequest);

        boolean unifiedPinOperationStarted = false;

        // Returns true only for INIT and ROTATE. In those cases the outcome comes later through a
        // callback, not through this return value.
        switch (resolveOperation(isNewPasswordRequest)) {
            case INIT:
                Logger.debug(LOG_TAG, "handleUserPinInitOrRotate INIT");
                initSdkContext(context);
                // The listener is registered before escrowPin so the result callback reaches this
                // task. finishValidation or onDataReceived removes it again.
                WorkspaceApp.getInstance().getController().addListener(this);
                initUserPin(password);
                unifiedPinOperationStarted = true;
                break;
            case ROTATE:
                Logger.debug(LOG_TAG, "handleUserPinInitOrRotate ROTATE");
                startSdkWithKey(context, newPassword);
                WorkspaceApp.getInstance().getController().addListener(this);
                // The new key is newPassword's bytes, or the stored passcode when newPassword is
                // null, empty or whitespace. The encoded current password and its SSO auth
                // metadata go with it.
                WorkspaceApp.getInstance().getController().storePin((StringUtils.isBlank(newPassword) ?
                      WorkspaceApp.getInstance().getPasscode() : newPassword.getBytes()), encodeUserPin(password).getBytes(), SsoUtility.getInstance().buildAuthMetaData(password));
                unifiedPinOperationStarted = true;
                break;
            case IGNORE:
                Logger.debug(LOG_TAG, "handleUserPinInitOrRotate IGNORE");
                break;
            default:
                Logger.debug(LOG_TAG, "handleUserPinInitOrRotate IGNORE");
                break;
        }

        return unifiedPinOperationStarted;
    }

    /**
     * Operation codes used only by resolveOperation and its two callers. IGNORE means no
     * unified-PIN call is made.
     */
    private static final int INIT = 0;
    private static final int ROTATE = 1;
    private static final int IGNORE = -1;

    /**
     * A pending rotation forces INIT whatever the arguments. Otherwise: secure mode with a
     * new-password request gives ROTATE, secure mode without one gives INIT, and no secure mode
     * gives IGNORE. For example, no rotation pending, secure mode on and isNewPasswordRequest
     * false leaves the initial INIT.
     */
    private int resolveOperation(final boolean isNewPasswordRequest) {
        int operation = INIT;

        //determine which unified pin operation applies to the current state
        if (!ApplicationStateManager.getInstance().isRotationPending(context)) {
            if (KeyUtils.isSecureUserPinMode() && isNewPasswordRequest) {
                operation = ROTATE;
            } else if (!KeyUtils.isSecureUserPinMode()) {
                operation = IGNORE;
            }
        }
        return operation;
    }

    /**
     * Applies the same decision as handleUserPinInitOrRotate but has no side effects, so callers
     * can check in advance whether processUserPin would start an operation.
     */
    public boolean isEligibleForUnifiedOperation(final boolean isNewPasswordRequest){
        boolean eligibleForUnifiedOperation = false;

        switch (resolveOperation(isNewPasswordRequest)) {
            case INIT:
            case ROTATE:
                Logger.debug(LOG_TAG, "IsEligibleForUnifiedOperation INIT/ROTATE");
                eligibleForUnifiedOperation = true;
                break;
            case IGNORE:
                Logger.debug(LOG_TAG, "IsEligibleForUnifiedOperation IGNORE");
                break;
            default:
                Logger.debug(LOG_TAG, "IsEligibleForUnifiedOperation IGNORE");
                break;
        }
        return eligibleForUnifiedOperation;
    }

    /**
     * This stores an initial user pin, this sets up the escrow data as well.
     */
    private void initUserPin(String password){
        // The escrow data comes from SecurePinUtils, and the result arrives in onDataResult.
        final EscrowRequestImpl escrowData = SecurePinUtils.buildEscrowData();
        WorkspaceApp.getInstance().getController().escrowPin(escrowData, encodeUserPin(password).getBytes(), SsoUtility.getInstance().buildAuthMetaData(password));
    }

    /**
     * Encodes the user password when secure encoding is enabled.
     *
     * @param password The user password to be encoded.
     * @return the password, encoded if secure encoding is enabled.
     */
    private String encodeUserPin(String password) {
        // With secureEncoding false the plain password is returned, and callers then take its
        // bytes with the platform default charset.
        return secureEncoding ? SecurePinUtils.encryptToBase64(password) : password;
    }

    private static void initSdkContext(final Context context) {
        startSdkWithKey(context, null);
    }

    private static void startSdkWithKey(final Context context, final String newPassword){
        // Any SDK context that is not IDLE is reset first, so the context is rebuilt whether or
        // not one was already running.
        if (SDKContextHolder.getInstance().getState() != SDKContext.State.IDLE) {
            SDKContextHolder.reset();
        }

        SDKContext sdkContext = SDKContextHolder.getInstance();
        sdkContext.reset(context.getApplicationContext());
        // A blank or null newPassword takes the lock from WorkspaceKeyManager; otherwise the new
        // password's bytes are applied as the key.
        sdkContext.configureCrypto(context, StringUtils.isBlank(newPassword) ?
              WorkspaceKeyManager.acquireLock() : WorkspaceKeyManager.applyKey(newPassword.getBytes()));
    }

    private void finishValidation(boolean passwordValidated) {
        // The splash-notification cancel and key-rotation check run only on the first success,
        // while the validated flag is still false. A failure skips them but still reports FAILED.
        if (passwordValidated && !validated) {
            NotificationHelper2.cancelSplashLaunchNotification();
            ApplicationStateManager.getInstance().checkForKeyRotation();
        }

        setLockState(passwordValidated ? SUCCESS : FAILED);
        WorkspaceApp.getInstance().getController().removeListener(this);

    }

    @Override
    public void onServiceConnected(ComponentName name, UnifiedPinController mUnifiedPinProvider,
                                   TokenBase mKeyStore) {
    }

    private static final int SUCCESS = 0;
    private static final int FAILED = 1;

    /**
     * Passes 0 for SUCCESS or 1 for FAILED to the listener, which reads the int directly.
     */
    private void setLockState(int unlockSuccessful) {
        stateHandler.onStateChanged(unlockSuccessful);
    }

    @Override
    public void onDataResult(boolean validateRetryStatus, byte[] data) {
        Logger.debug(LOG_TAG, "lock -- onValidateInit " + validateRetryStatus + " pass: " + data);
        finishValidation(validateRetryStatus);
        // The passcode-change broadcast is sent after every init result, whether it succeeded or
        // failed.
        SecurePinUtils.broadcastPasscodeChange();
    }

    @Override
    public void onInitResult(boolean initPin) {
        Logger.debug(LOG_TAG, "lock -- onValidateInit " + initPin);
    }

    @Override
    public void onDataReceived(boolean updatePin, byte[] data) {
        Logger.debug(LOG_TAG, "lock -- onValidateRotationResponse " + updatePin);
        if(updatePin){
            // after a successful rotation, recreate the key store and apply the current key
            WorkspaceKeyManager.createStoreAndFinish();
            WorkspaceKeyManager.applyKey(WorkspaceApp.getInstance().getPasscode());

            setLockState(SUCCESS);
        } else {
            setLockState(FAILED);
        }

        // Unregisters for both success and failure, so this task no longer receives controller
        // callbacks.
        WorkspaceApp.getInstance().getController().removeListener(this);
    }

}

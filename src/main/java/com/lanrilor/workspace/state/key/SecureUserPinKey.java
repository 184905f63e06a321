/*
 * Supplies encryption key bytes derived from the user's PIN through the unified-PIN controller,
 * and reacts to key lifecycle events. getKeyBytes first tries to get bytes from the cached token
 * via signToken, and otherwise from a base64 "init_escrow_key" shared preference. If neither
 * yields bytes, it asks the controller for the PIN, blocks on that future and tries again. When no
 * password is available it may clear PIN and SSO state, then starts a RequestAndRotateTokenHandler
 * to fetch a token from another app and shows an enter-PIN notification. After rotation it
 * registers a one-shot controller listener and pushes the current key bytes and token back to the
 * controller.
 */
package com.lanrilor.workspace.state.key;

import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;

import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinAppContext;
import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinController;
import com.lanrilor.keymanagement.unifiedpin.store.TokenBase;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.login.ui.jsonmodel.AuthMetaData;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.task.TaskFuture;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.data.access.AppStatePreferences;
import com.lanrilor.workspace.notification.NotificationHelper2;
import com.lanrilor.workspace.sso.SsoUtility;
import com.lanrilor.workspace.state.key.rotation.RequestAndRotateTokenHandler;
import com.lanrilor.workspace.state.launch.StateListener;
import com.lanrilor.workspace.ui.activity.helpers.SecurePinUtils;

import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.ArrayUtils;

/**
 * PBE key for User input Secure Pin, KM EP1, RS1 Keys.
 */

public class SecureUserPinKey implements EncryptionKey {

    private final AppStatePreferences keyStore;

    public SecureUserPinKey() {
        keyStore = new AppStatePreferences(WorkspaceApp.getInstance());
    }


    @Override
    public boolean isAvailable(Context context) {
        // The context argument is ignored; availability is read only from the application
        // singleton's pin state.
        return WorkspaceApp.getInstance().getPinState().isEp1Valid();
    }

    @Override
    public boolean isUsable() {
        // Always false, whatever the pin state.
        return false;
    }

    @Override
    public byte[] getKeyBytes(Context context) {
        // Both calls cast the context to UnifiedPinAppContext, so a context that does not
        // implement it throws ClassCastException. A non-null cached result is returned at once,
        // and only a null one triggers the blocking PIN request, which may still return null.
        byte[] cachedPassword = getCachedPassword((UnifiedPinAppContext) context);
        if (cachedPassword == null) {
            cachedPassword = initAndGetPassword((UnifiedPinAppContext) context, cachedPassword);
        }
        return cachedPassword;
    }

    /**
     * Blocks the calling thread until the controller's requestPin future completes. Only a true
     * result causes the cache to be reread. False, a null future, interruption or execution
     * failure return the passed-in value unchanged, which is null when called from getKeyBytes.
     */
    private byte[] initAndGetPassword(final UnifiedPinAppContext context, byte[] cachedPassword) {
        Logger.debug("SecureUserPinKey", "initAndGetPassword entered ");
        UnifiedPinController controller = context.getController();
        TaskFuture<Boolean> taskFuture = controller.requestPin();
        if (taskFuture != null) {
            try {
                Logger.debug("SecureUserPinKey", "initAndGetPassword waiting for init ");
                boolean initCompleted = taskFuture.get();
                Logger.debug("SecureUserPinKey", "initAndGetPassword init completed, status: " + initCompleted);
                if (initCompleted) {
                    cachedPassword = getCachedPassword(context);
                    Logger.debug("SecureUserPinKey", "initAndGetPassword init completed, is cached passcode present ? " + !ArrayUtils.isEmpty(cachedPassword));
                }
            } catch (InterruptedException e) {
                Logger.error("SecureUserPinKey", "initAndGetPassword  InterruptedException");
            } catch (ExecutionException e) {
                Logger.error("SecureUserPinKey", "initAndGetPassword  ExecutionException");
            }
        }
        return cachedPassword;
    }

    private byte[] getCachedPassword(UnifiedPinAppContext context) {
        byte[] cachedPassword = null;
        // A cached token takes priority, and its signature becomes the key bytes. The escrow
        // preference is used only when no token is cached, and an absent or empty string leaves
        // the result null.
        TokenBase token = context.getPinSettings().getCachedToken();
        if (token != null)
        {
            Logger.debug("SecureUserPinKey", "getCachedPassword token not null ");
            cachedPassword = context.getPinState().signToken(token);
        }else
        {
            Logger.debug("SecureUserPinKey", "getCachedPassword token IS NULL ");
            String encodedKey = SDKContextHolder.getInstance().getSharedPreferences().getString("init_escrow_key", null);
            if (!TextUtils.isEmpty(encodedKey)) {
                cachedPassword = context.getPinState().decodeBase64(encodedKey);
            }
        }
        return cachedPassword;
    }

    @Override
    public void onPasswordUnavailable(Context context) {
        Logger.debug("SecureUserPinKey", "-- takeActionOnPasswordUnavailable -- ");
        // Outside secure user PIN mode, the stored PIN, its settings, the exit mode and this
        // package's SSO session are wiped before the token request below. In secure user PIN mode
        // they are kept.
        if(!KeyUtils.isSecureUserPinMode()){
            WorkspaceApp.getInstance().getController().clearPin();
            WorkspaceApp.getInstance().getPinState().getSettings().reset();
            WorkspacePreferences.getInstance().setWorkspaceExitMode(0);

            //Clearing the SSO session
            SsoUtility.getInstance().clearSessionForPackage(WorkspaceApp.getPackageId());
        }
        // The listener only logs: state 0 as success and 1 as failure; every other state is
        // ignored.
        RequestAndRotateTokenHandler requestAndRotateTokenHandler = new RequestAndRotateTokenHandler(context.getApplicationContext(), new StateListener() {
            @Override
            public void onStateChanged(int state) {
                switch (state) {
                    case 0:
                        Logger.debug("SecureUserPinKey", "RequestAndRotateTokenHandler SUCCESS");
                        break;
                    case 1:
                        Logger.debug("SecureUserPinKey", "RequestAndRotateTokenHandler Failed");
                        break;
                    default:
                        break;
                }
            }
        });
        requestAndRotateTokenHandler.requestTokenFromChannel();

        // The notification gets 0 when the passcode is locked with SSO, otherwise the configured
        // passcode length.
        NotificationHelper2.showEnterPinNotification(SecurePinUtils.isPasscodeLockedWithSso() ? 0 : SecurePinUtils.getPasscodeLength());
    }

    @Override
    public int getKeyType() {
        return 2;
    }

    @Override
    public void onRotationComplete() {

        // The listener is added before setPinData, so a response to that call can reach it. It
        // removes itself on its first onDataReceived and broadcasts a passcode change only when
        // status is false. If the key bytes or the cached token are null, nothing is sent but the
        // listener stays registered until some later onDataReceived.
        WorkspaceApp application = WorkspaceApp.getInstance();
        application.getController().addListener(new UnifiedPinController.Listener() {
            @Override
            public void onDataReceived(boolean status, byte[] data) {
                WorkspaceApp.getInstance().getController().removeListener(this);
                Logger.debug("SecureUserPinKey", "onValidateRotationResponse "+ status);

                if(!status){
                    SecurePinUtils.broadcastPasscodeChange();
                }
            }

            @Override
            public void onInitResult(boolean status) {

            }

            @Override
            public void onDataResult(boolean success, byte[] data) {

            }

            @Override
            public void onServiceConnected(ComponentName name, UnifiedPinController serviceController, TokenBase authMetaData) {

            }
        });

        // May block, because getKeyBytes falls back to a PIN request when nothing is cached.
        byte[] cachedPassword = getKeyBytes(application);
        TokenBase cachedToken = application.getPinSettings().getCachedToken();
        if(cachedPassword !=null && cachedToken!=null){
            Logger.debug("SecureUserPinKey", "onValidateRotationResponse requested ");
            SecurePinUtils.pushCurrentTimestamp();
            application.getController().setPinData(cachedPassword, cachedToken);
            SecurePinUtils.updateSsoForApps();
        }else{
            Logger.debug("SecureUserPinKey", "onValidateRotationResponse not requested ");
        }
    }

    @Override
    public void lockApp() {
        WorkspaceApp.getInstance().bindKeyManagers();
    }

    @Override
    public AuthMetaData getAuthMetaData() {
        return WorkspaceApp.getInstance().getPinState().getSettings().getAuthMetaData();
    }

    @Override
    public void onReset(Context context) {
        // Only the session token and dummy passcode are cleared; PIN settings and the SSO session
        // are left untouched.
        SecurePinUtils.clearSessionToken();
        SecurePinUtils.clearDummyPasscode();
    }

}

/*
 * Fetches a PIN token from another app over the key-manager channel, validates it, and uses it to
 * initialise this app's PIN state. requestTokenFromChannel runs the poll on the task queue, then
 * unbinds key managers outside secure user PIN mode and either reports failure or passes the token
 * to handleRequestedToken. handleRequestedToken stores the token in a static field shared by every
 * instance. performInitWithRequestedToken consumes that stored token, and
 * checkRotationToUserPinNeeded chains these steps synchronously when a rotation is pending.
 * Outcomes reach the StateListener as the integer states 0, 1 or 3.
 */
package com.lanrilor.workspace.state.key.rotation;

import android.app.Activity;
import android.content.Context;

import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinAppContext;
import com.lanrilor.keymanagement.unifiedpin.store.TokenBase;
import com.lanrilor.keymanagement.unifiedpin.store.TokenCrypto;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.login.ui.jsonmodel.AuthMetaData;
import com.lanrilor.task.TaskCallback;
import com.lanrilor.task.TaskFuture;
import com.lanrilor.task.TaskQueueManager;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.notification.NotificationHelper2;
import com.lanrilor.workspace.sso.SsoUtility;
import com.lanrilor.workspace.state.ApplicationStateManager;
import com.lanrilor.workspace.state.key.KeyUtils;
import com.lanrilor.workspace.state.launch.StateListener;
import com.lanrilor.workspace.ui.activity.helpers.SecurePinUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Class responsible for handling to get token request from other applications and then rotate. Handles the request from apps
 * to get the token. It maintains a cache of such request.
 */
public class RequestAndRotateTokenHandler {

    /**
     * Static, so a token stored by one handler is seen and consumed by any other instance. It is
     * set only in handleRequestedToken and cleared only in performInitWithRequestedToken.
     */
    private static TokenBase cachedToken;
    /**
     * Cast to UnifiedPinAppContext wherever the controller or pin state is needed, so it must
     * implement that interface.
     */
    private Context context;
    private StateListener callback;

    public RequestAndRotateTokenHandler(Context context, StateListener callback) {
        this.context = context;
        this.callback = callback;
    }

    public TaskFuture<TokenBase> requestTokenFromChannel() {
        // Returns the future immediately while the poll runs on the task queue. The success
        // callback already runs handleRequestedToken, so a caller that also waits on the future
        // and handles the result itself, as checkRotationToUserPinNeeded does, delivers a state to
        // the listener from both places.
        TaskFuture<TokenBase> taskFuture = TaskQueueManager.getInstance().submit("RequestAndRotateTokenHandler", new Callable() {
                    @Override
                    public TokenBase call() throws Exception {
                        return requestToken();
                    }

                    public TokenBase requestToken() throws Exception {
                        WorkspaceApp.getInstance().bindKeyManagers();
                        // Key managers are bound before polling, and unregisterChannel unbinds
                        // them in both callbacks. The poll is given a 5-second limit.
                        return ((UnifiedPinAppContext) context).getController().pollPinResult(5, TimeUnit.SECONDS, 1);
                    }

                }
        ).addCallback(new TaskCallback<TokenBase>() {
            @Override
            public void onFailure(Exception e) {
                Logger.debug("RequestAndRotateTokenHandler", "RequestAndRotateTokenHandler requestTokenFromChannel request");
                unregisterChannel();
                callback.onStateChanged(1);
            }

            @Override
            public void onSuccess(TokenBase result) {
                unregisterChannel();
                handleRequestedToken(result);
            }
        });

        return taskFuture;
    }

    /**
     * UnRegister channel.
     */
    public void unregisterChannel() {
        // In secure user PIN mode the bindings are kept, so only the other mode unbinds.
        if (KeyUtils.isSecureUserPinMode()) {
            Logger.debug("RequestAndRotateTokenHandler", "unRegisterChannelForNonPbe() PBE has been activated already so returning!.");
        } else {
            WorkspaceApp.getInstance().unbindKeyManagers();
        }
    }


    /**
     * Validates the requested token and, if it is usable, caches it and notifies the callback.
     *
     * @param token the token received from the channel.
     */
    private void handleRequestedToken(TokenBase token) {
        // A null token, or an app whose isEp1Valid is already true, reports 1. A token failing
        // validateTokenPasscode also reports 1. A valid token is stored even when its Rs1 value is
        // empty, but then it reports 3 instead of 0, leaving hasCachedToken true and
        // hasRequestedToken false.
        TokenCrypto tokenCrypto = ((UnifiedPinAppContext) context).getPinState();
        if (token != null && !tokenCrypto.isEp1Valid()) {
            boolean isValidTokenChannelRequest = validateTokenPasscode(token);
            if (isValidTokenChannelRequest) {
                if (!ArrayUtils.isEmpty(token.getRs1())) {
                    cachedToken = token;
                    callback.onStateChanged(0);
                } else {
                    cachedToken = token;
                    Logger.error("RequestAndRotateTokenHandler", "Need to init other app firstly to get the token.");
                    callback.onStateChanged(3);
                }
            } else {
                Logger.error("RequestAndRotateTokenHandler", "validateTokenPasscode failed");
                callback.onStateChanged(1);
            }
        } else {
            Logger.debug("RequestAndRotateTokenHandler", "RequestAndRotateTokenHandler hasEP1 failed");
            callback.onStateChanged(1);
        }
    }

    /**
     * Checks whether the specific token request is for Passcode or Sso Passcode.
     *
     * @param requestedTokenChannel requested token from channel.
     * @return True if token is for passcode or sso passcode.
     */
    private boolean validateTokenPasscode(TokenBase requestedTokenChannel) {
        // A token without auth metadata is always rejected. authType 1 passes only when passcode
        // SSO is enabled, and authType 2 passes only when the passcode is locked with SSO.
        // Example: SSO enabled and not locked, with authType 2, gives false.
        AuthMetaData authMetaData = requestedTokenChannel.getAuthMetaData();
        return authMetaData != null && ((SsoUtility.getInstance().isPasscodeSsoEnabled() && authMetaData.authType == 1) ||
                (SecurePinUtils.isPasscodeLockedWithSso() && authMetaData.authType == 2));
    }

    public static boolean hasCachedToken() {
        return cachedToken != null;
    }

    /**
     * Differs from hasCachedToken only by requiring a non-empty Rs1 value.
     */
    public static boolean hasRequestedToken() {
        return cachedToken != null && !ArrayUtils.isEmpty(cachedToken.getRs1());
    }

    public String getSourcePackage() {
        // Returns null when no token or metadata is stored, whereas getAppName returns an empty
        // string in that case.
        return hasCachedToken() && cachedToken.getAuthMetaData() != null ? cachedToken.getAuthMetaData().sourcePackage : null;
    }

    public String getAppName() {
        return hasCachedToken() && cachedToken.getAuthMetaData() != null ? cachedToken.getAuthMetaData().appName : "";
    }

    /**
     * If the request for passcode is for an application; initiates the workspace login using that passcode.
     *
     * @return 0 if successful else non zero in case of failure.
     */
    public int performInitWithRequestedToken() {
        int initStatus;
        // Returns the same code it reports to the listener. 1 means nothing is stored. 3 means a
        // token is stored but its Rs1 is empty, and that token is kept for a later attempt.
        if (cachedToken == null) {
            callback.onStateChanged(1);
            initStatus = 1;
        } else if (!hasRequestedToken()) {
            callback.onStateChanged(3);
            initStatus = 3;
        } else {
            UnifiedPinAppContext unifiedPinAppContext = (UnifiedPinAppContext) context;
            // The stored token's metadata is rewritten so the controller receives this app's
            // package as the source. The metadata is non-null here, because handleRequestedToken
            // stores only tokens that passed validateTokenPasscode.
            cachedToken.getAuthMetaData().sourcePackage = WorkspaceApp.getInstance().getPackageName();
            unifiedPinAppContext.getController().setPinResult(cachedToken);

            //If a password can be retrieved from the saved token then workspace has been initialized successfully
            byte[] cachedPassword = WorkspaceApp.getInstance().getPinState().signToken(cachedToken);
            // The token is discarded on both outcomes, so each stored token with a non-empty Rs1
            // is used for at most one init.
            if (!ArrayUtils.isEmpty(cachedPassword)) {
                Logger.debug("RequestAndRotateTokenHandler", "RequestAndRotateTokenHandler onValidateRotationResponse success ");
                ApplicationStateManager.getInstance().checkForKeyRotation();
                cachedToken = null;
                callback.onStateChanged(0);
                NotificationHelper2.cancelSplashLaunchNotification();
                initStatus = 0;
            } else {
                Logger.error("RequestAndRotateTokenHandler", "couldn't retrieve password from saved token .");
                callback.onStateChanged(1);
                cachedToken = null;
                initStatus = 1;
            }
        }
        return initStatus;
    }

    /**
     * Checks whether rotation to the user pin is needed and, if so, performs it with a requested token.
     *
     * @param context application context.
     * @return 0 for success else failure.
     */
    public int checkRotationToUserPinNeeded(Context context) {
        int initWithPasscodeStatus;
        // Runs synchronously and returns 1 on every path except an init attempt, whose code is
        // returned as is.
        if (!ApplicationStateManager.getInstance().isRotationPending(WorkspaceApp.getInstance())) {
            Logger.debug("RequestAndRotateTokenHandler", "check RotationToUserPinNeeded not needed , So returning");
            initWithPasscodeStatus = 1;
        } else {
            boolean isSSORequired = SsoUtility.getInstance().isPasscodeSsoEnabled();

            // With neither passcode SSO nor SSO passcode lock active, there is no rotation to
            // perform.
            if(!isSSORequired && !SecurePinUtils.isPasscodeLockedWithSso()){
                Logger.debug("RequestAndRotateTokenHandler", "check RotationToUserPinNeeded isSSORequired Or isWorkspaceUserPasswordRequired are not enabled , So returning");
                initWithPasscodeStatus = 1;
            } else if (hasRequestedToken()) {
                Logger.debug("RequestAndRotateTokenHandler", "check RotationToUserPinNeeded RequestedTokenPresent performInitWithRequestedToken ");
                initWithPasscodeStatus = performInitWithRequestedToken();
            } else {
                try {
                    Logger.debug("RequestAndRotateTokenHandler", "check RotationToUserPinNeeded RequestedToken waiting  ");

                    TaskFuture<TokenBase> requestedTokenChannelTask = requestTokenFromChannel();
                    // Blocks until the queued poll finishes. A failure in the poll surfaces here
                    // as ExecutionException and falls through to status 1.
                    TokenBase requestedTokenChannel = requestedTokenChannelTask.get();

                    Logger.debug("RequestAndRotateTokenHandler", "check RotationToUserPinNeeded wait over.");
                    // Handling the result on this thread ensures the static token is set before
                    // hasCachedToken is checked, independently of when the async callback runs.
                    handleRequestedToken(requestedTokenChannel);
                    // hasCachedToken also admits a token with an empty Rs1;
                    // performInitWithRequestedToken then returns 3.
                    if (hasCachedToken()) {
                        Logger.debug("RequestAndRotateTokenHandler", "check RotationToUserPinNeeded isRequestedTokenPresent true");
                        initWithPasscodeStatus = performInitWithRequestedToken();
                        // The SSO passcode is updated only after a successful init while SSO is
                        // enabled.
                        if (initWithPasscodeStatus == 0 && isSSORequired) {
                            Logger.debug("RequestAndRotateTokenHandler", "check RotationToUserPinNeeded sso enabled , setting passcode ");
                            SecurePinUtils.updateSsoPasscode(null, SsoUtility.getInstance().getPasscodeMode(WorkspaceApp.getPackageId()));
                        }
                        if (initWithPasscodeStatus == 0) {
                            NotificationHelper2.cancelSplashLaunchNotification();
                        }

                        Logger.debug("RequestAndRotateTokenHandler", "check RotationToUserPinNeeded returning " + initWithPasscodeStatus);

                        return initWithPasscodeStatus;

                    }
                }catch (InterruptedException e){
                    Logger.debug("RequestAndRotateTokenHandler", "InterruptedException");
                }catch (ExecutionException e){
                    Logger.debug("RequestAndRotateTokenHandler", "ExecutionException");
                }
                // Reached after interruption, execution failure, or when no token was stored.
                initWithPasscodeStatus = 1;
            }
        }

        return initWithPasscodeStatus;
    }


    /**
     * Receives the result of calls that were made  from external applications to initialize workspace.
     *
     * @param requestCode request code of the activity.
     * @param result      result string.
     */
    public void handleRemoteAppResult(Activity activity, int requestCode, String result) {
        Logger.debug("getDetailsFromRemoteApp.");
        // Only request codes 9 and 8 show the snackbar; all others are ignored. The app name is
        // empty when no token is stored.
        if (requestCode == 9 || requestCode == 8) {
            SecurePinUtils.showInitOtherAppSnackBar(activity, requestCode, result, callback, getAppName());
        }
    }

}

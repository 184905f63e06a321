/*
 * Initializes the SDK context from a stored token without asking for the passcode. initialize
 * looks for a token first in wrapped key data rebuilt from disk settings, then in the cached
 * token, then through the controller. If the SDK context is IDLE, signToken on that token yields
 * the key stored into the context, and the resulting crypto store must be unlocked. A failure
 * shows a notification and reports INVALID_TOKEN. True is returned only when a token survives, and
 * that token is then stored in the pin settings.
 */
package com.lanrilor.keymanagement.unifiedpin.tasks;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.RestrictTo;

import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinAppContext;
import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinController;
import com.lanrilor.keymanagement.unifiedpin.store.TokenBase;
import com.lanrilor.keymanagement.unifiedpin.store.TokenCrypto;
import com.lanrilor.keymanagement.unifiedpin.store.TokenStorage;
import com.lanrilor.keymanagement.unifiedpin.store.TokenUtil;
import com.lanrilor.keymanagement.unifiedpin.store.WrappedKeyData;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModelImpl;
import com.lanrilor.storage.PreferenceErrorListener;
import com.lanrilor.util.ByteUtils;
import com.lanrilor.util.Logger;
import com.lanrilor.util.ReportAdapterUtil;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class InitWithAlarmManagerOrP2PChannelTask implements Callable {

    private final Context context;
    /**
     * Slot, time unit and timeout are passed unchanged to the controller calls.
     */
    private final int slot;
    private final TimeUnit timeUnit;
    private final int timeout;
    private static final String TAG = InitWithAlarmManagerOrP2PChannelTask.class.getSimpleName();
    /**
     * Chooses between waiting for a pin result and fetching local data from the controller.
     */
    private final boolean localOnly;
    /**
     * When set, a pending initialization goes ahead even if isSdkInitAllowed would refuse it.
     */
    private final boolean forceInit;

    public InitWithAlarmManagerOrP2PChannelTask(Context context, int slot,
                                                TimeUnit timeUnit, int timeout,
                                                boolean localOnly, boolean forceInit) {
        this.context = context;
        this.slot = slot;
        this.timeUnit = timeUnit;
        this.timeout = timeout;
        this.localOnly = localOnly;
        this.forceInit = forceInit;
    }

    /**
     * localOnly waits on takePinResult for up to timeout in timeUnit. Otherwise a bundle from
     * fetchLocalData is converted, and a token that carries rs1 is discarded, giving null.
     */
    private TokenBase getTokenFromLocalOrPeer(UnifiedPinController controller) throws InterruptedException {
        TokenBase tokenBase = null;
        if (localOnly) {
            Logger.debug("", "fetch from requestAndSaveTokenFromMemoryOrStorageOrChannel");
            tokenBase = controller.takePinResult(slot, timeUnit, timeout);
        } else {
            Bundle bundle = controller.fetchLocalData(slot, timeUnit);
            if (bundle != null) {
                tokenBase = TokenUtil.fromBundle(bundle);
                if (tokenBase.hasRs1()) {
                    tokenBase = null;
                }
                Logger.debug("", "fetched from localOnly " + (tokenBase == null ? null : tokenBase.isEmpty()));
            }
            Logger.debug("", "getTokenFromLocalOrPeer " + (tokenBase == null ? null : tokenBase.isEmpty()));
        }
        return tokenBase;
    }

    /**
     * Builds a token only when a salt is stored, and drops it when signToken returns an empty key,
     * so null means no usable token on disk.
     */
    private TokenBase getTokenFromDisk(TokenCrypto settings) {
        WrappedKeyData wrappedKeyData = null;
        if (!ByteUtils.isEmpty(settings.getSalt())) {
            wrappedKeyData = new WrappedKeyData(settings.getSalt(),
                    settings.getSettings().getUserId(), settings.getSettings().getStringAt(1), settings.getSettings().getNameAt(1),
                    settings.getSettings().getRs1(), settings.getSettings().getPzLebox(), settings.getSettings().getAuthMetaData(),
                    settings.getSettings().getStringAt(2), settings.getSettings().getNameAt(2),
                    settings.getSettings().getVersion());

            if (ByteUtils.isEmpty(settings.signToken(wrappedKeyData))) {
                wrappedKeyData = null;
            }
        }
        return wrappedKeyData;
    }

    /**
     * Allowed only when security settings are enabled and the pin settings report a token; here
     * the context itself, not its application context, is cast to UnifiedPinAppContext.
     */
    private boolean isSdkInitAllowed() {
        SDKDataModelImpl dataModel = new SDKDataModelImpl(context);
        boolean initAllowed = false;
        if (dataModel.getSecuritySettings().isEnabled()) {
            initAllowed = ((UnifiedPinAppContext) context).getPinSettings().isTokenAvailable();
        }
        if (!initAllowed) {
            Logger.error("", "Keys are destructed and SDK cannot be initialized without user prompt");
        }
        return initAllowed;
    }

    private boolean isInitPending() {
        SDKDataModelImpl dataModel = new SDKDataModelImpl(context);
        return dataModel.isInitPending();
    }

    public Boolean initialize() throws Exception {
        TokenBase tokenBase = null;

        // Example: with an init pending, forceInit false and no token available, false is returned
        // before any token lookup.
        if (isInitPending() && !forceInit && !isSdkInitAllowed()) {
            return false;
        }

        Logger.debug("", "InitWithAlarmManagerOrP2PChannelTask initializing sdk context");

        Context applicationContext = context.getApplicationContext();
        UnifiedPinAppContext application = (UnifiedPinAppContext) applicationContext;
        UnifiedPinController controller = application.getController();
        TokenCrypto cryptoUtil = application.getPinState();
        TokenStorage pinSettings = application.getPinSettings();

        tokenBase = getTokenFromDisk(cryptoUtil);
        Logger.debug("", "InitWithAlarmManagerOrP2PChannelTask getTokenFromDisk " + (tokenBase == null ? null : tokenBase.isEmpty()));
        if (tokenBase == null) {
            tokenBase = pinSettings.getCachedToken();
            Logger.debug("", "InitWithAlarmManagerOrP2PChannelTask getCachedToken " + (tokenBase == null ? null : tokenBase.isEmpty()));
            if (tokenBase == null) {
                tokenBase = getTokenFromLocalOrPeer(controller);
                // A token fetched while ep1 is not valid is saved as a fresh token, and also
                // stored in pin settings only if it lacks rs1.
                if (tokenBase != null && !cryptoUtil.isEp1Valid()) {
                    Logger.debug("", "InitWithAlarmManagerOrP2PChannelTask replacing token fresh launch " +
                            (tokenBase == null ? null : tokenBase.isEmpty()));
                    cryptoUtil.saveToken(tokenBase);
                    if (!tokenBase.hasRs1()) {
                        pinSettings.storeToken(tokenBase);
                    }
                } else if (tokenBase != null && tokenBase.unlockWith(cryptoUtil, true)) {
                    Logger.debug("", "InitWithAlarmManagerOrP2PChannelTask replacing token same ep1 " +
                            (tokenBase == null ? null : tokenBase.isEmpty()));
                    cryptoUtil.saveToken(tokenBase);
                    pinSettings.storeToken(tokenBase);
                } else if (tokenBase == null) {
                    Logger.error("", "Token requested is incorrect or not present");
                    return false;
                }
            }
        }

        SDKContext sdkContext = SDKContextHolder.getInstance();
        // Only an IDLE context receives a key; in other states the found token is kept as is.
        if (sdkContext.getState() == SDKContext.State.IDLE) {
            Logger.debug("", "sdk context in idle state... initializing");

            byte[] keyData = cryptoUtil.signToken(tokenBase);
            if (ByteUtils.isEmpty(keyData)) {
                Logger.error("", "could not getMasterKeyPasscode received token is not same as expected");
                application.getNotifier().showNotification();
                ReportAdapterUtil.reportErrors(applicationContext, PreferenceErrorListener.PreferenceErrorCode.INVALID_TOKEN, "could not getMasterKeyPasscode received token is not same as expected");
                // Clearing the token makes initialize return false and skips the final store.
                tokenBase = null;
            } else {
                sdkContext.storeKey(applicationContext, keyData);
                if (!sdkContext.getCryptoKey().isUnlocked()) {
                    Logger.error("", "invalid token for master key manager");
                    ReportAdapterUtil.reportErrors(applicationContext, PreferenceErrorListener.PreferenceErrorCode.INVALID_TOKEN, "invalid token for master key manager");
                    application.getNotifier().showNotification();
                    tokenBase = null;
                } else {
                    // The key unlocked the store, so any pending user input request is cancelled.
                    application.getNotifier().cancelUserInput();
                }
            }
        }

        Logger.debug("", "finished initializing sdk context");
        if (tokenBase != null) {
            // Whichever token survived is stored again, including one already stored above.
            pinSettings.storeToken(tokenBase);
        }

        return tokenBase != null;
    }

    @Override
    public Object call() throws Exception {
        return initialize();
    }
}

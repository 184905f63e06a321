/*
 * Initializes the SDK context from a user-entered passcode and makes sure the key gets escrowed.
 * When ep1 is not yet valid, a bundle created from the passcode provides the first token and
 * escrow key. If the passcode is non-empty and the context is IDLE or forceInit is set,
 * encryptBytes of the passcode becomes the stored key, and an empty result or a locked crypto
 * store fails. On success a token built from the passcode and settings is stored. If the key is
 * not escrowed and a data model is present, escrow is sent, and failure resets the SDK context and
 * returns false.
 */
package com.lanrilor.keymanagement.unifiedpin.tasks;

import android.content.Context;
import android.os.Bundle;

import com.lanrilor.crypto.CryptoStore;
import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinAppContext;
import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinStore;
import com.lanrilor.keymanagement.unifiedpin.escrow.DefaultEscrowKeyManager;
import com.lanrilor.keymanagement.unifiedpin.escrow.EscrowKeyManager;
import com.lanrilor.keymanagement.unifiedpin.store.TokenBase;
import com.lanrilor.keymanagement.unifiedpin.store.TokenCrypto;
import com.lanrilor.keymanagement.unifiedpin.store.WrappedKeyData;
import com.lanrilor.login.ui.jsonmodel.AuthMetaData;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.util.ByteUtils;
import com.lanrilor.util.Logger;

import java.util.concurrent.Callable;

public class InitWithPasswordAndEscrowTask implements Callable {

    private final byte[] passcode;
    private Context context;
    private final UnifiedPinAppContext application;
    private final TokenCrypto tokenStore;
    private final EscrowKeyManager escrowManager;
    private final AuthMetaData authMetaData;
    private final UnifiedPinStore dataModel;
    private final boolean forceInit;

    public InitWithPasswordAndEscrowTask(final Context context, UnifiedPinStore dataModel, final byte[] passcode, final AuthMetaData authMetaData, boolean forceInit) {
        this.passcode = passcode;
        this.context = context;
        this.authMetaData = authMetaData;
        this.dataModel = dataModel;
        this.forceInit = forceInit;
        this.application = (UnifiedPinAppContext) context.getApplicationContext();
        this.tokenStore = application.getPinState();
        this.escrowManager = application.getEscrowManager();
    }

    /**
     * decryptBytes of the passcode takes the first WrappedKeyData argument, where getTokenFromDisk
     * passes the salt; the other fields come from the current settings.
     */
    private TokenBase buildToken() {
        return new WrappedKeyData(tokenStore.decryptBytes(passcode),
                tokenStore.getSettings().getUserId(), tokenStore.getSettings().getStringAt(1), tokenStore.getSettings().getNameAt(1),
                tokenStore.getSettings().getRs1(), tokenStore.getSettings().getPzLebox(), tokenStore.getSettings().getAuthMetaData(),
                tokenStore.getSettings().getStringAt(2), tokenStore.getSettings().getNameAt(2),
                tokenStore.getSettings().getVersion());
    }

    public Boolean initWithEscrow() throws Exception {

        // Starts true so that with an empty passcode, or a non-IDLE context and no forceInit, the
        // token is still stored and escrow still checked.
        boolean successfullyInit = true;
        SDKContext sdkContext = SDKContextHolder.getInstance();
        SDKContext.State state = sdkContext.getState();
        Logger.debug("", "InitWithPasswordAndEscrowTask initializing sdk context");

        if (!tokenStore.isEp1Valid()) {
            boolean escrowAllowed = escrowManager.isEscrowAllowed();
            Bundle bundle = tokenStore.createBundle(passcode, authMetaData, escrowAllowed);
            if (bundle != null) {

                Bundle tokenBundle = bundle.getBundle("token_key");
                byte[] escrowKey = bundle.getByteArray("escrow_key");
                // The first-time token is kept only when the bundle holds both a token bundle and
                // a non-empty escrow key; otherwise nothing is stored here.
                if (tokenBundle != null && !ByteUtils.isEmpty(escrowKey)) {
                    WrappedKeyData wrappedKeyData = new WrappedKeyData(tokenBundle);
                    escrowManager.setEscrowKey(escrowKey);
                    application.getPinSettings().storeToken(wrappedKeyData);
                    // Escrow is cleared only after the new escrow key is set and the token stored.
                    escrowManager.clearEscrow();
                    Logger.debug("", "InitWithPasswordAndEscrowTask created token for first time !!!");
                }
            }
        }

        if (!ByteUtils.isEmpty(passcode) && (state == SDKContext.State.IDLE || forceInit)) {
            Logger.debug("", "sdk context in idle state... initializing");
            byte[] keyData = tokenStore.encryptBytes(passcode);
            successfullyInit = !ByteUtils.isEmpty(keyData);
            if (successfullyInit) {
                sdkContext.storeKey(context, keyData);
                CryptoStore cryptoStore = sdkContext.getCryptoKey();
                if (cryptoStore == null || !cryptoStore.isUnlocked()) {
                    // The holder is reset, then the new instance is reset with the application
                    // context, leaving the SDK context uninitialized after a failed unlock.
                    SDKContextHolder.reset();
                    SDKContextHolder.getInstance().reset(context.getApplicationContext());
                    Logger.error("", "invalid token for master key manager");
                    successfullyInit = false;
                }
            }

        }

        if (successfullyInit) {
            TokenBase tokenBase = buildToken();
            Logger.debug("", "InitWithAlarmManagerOrP2PChannelTask getToken " + tokenBase.isEmpty());
            application.getPinSettings().storeToken(tokenBase);
        }


        // A null data model skips sending and is only logged, so the task can return true without
        // escrow.
        if (successfullyInit && !escrowManager.isEscrowed() && dataModel != null) {
            if (escrowManager.sendEscrowKey(context, dataModel) != DefaultEscrowKeyManager.Result.SUCCESS) {
                Logger.error("", "unable to escrow ,deinit the sdkContext !!!");
                SDKContextHolder.reset();
                SDKContextHolder.getInstance().reset(context.getApplicationContext());
                successfullyInit = false;
            }
        } else if (successfullyInit && !escrowManager.isEscrowed() && dataModel == null) {
            Logger.error("", "Need to escrow dataModel was empty");
        }
        return successfullyInit;
    }

    @Override
    public Object call() throws Exception {
        return initWithEscrow();
    }
}

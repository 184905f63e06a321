/*
 * Rotates the master key in a fixed order. runRotation first checks the passcode against the SDK
 * context, storing it as the key when the context is IDLE. It then calls the subclass's
 * rotateKeys, escrows the key when escrow is allowed and not yet done, and lets rotateToken commit
 * the settings transaction, store the token and push local data on the rotation channel. The key
 * state read at construction is kept so a failed step can cancel the transaction, drop the cached
 * token and restore that state. runRotation returns true only when rotateToken yields a non-null
 * token.
 */
package com.lanrilor.keymanagement.unifiedpin.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lanrilor.crypto.CryptoStore;
import com.lanrilor.keymanagement.keychain.KeyChainSDKContext;
import com.lanrilor.keymanagement.unifiedpin.TokenRotationChannel;
import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinAppContext;
import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinStore;
import com.lanrilor.keymanagement.unifiedpin.escrow.DefaultEscrowKeyManager;
import com.lanrilor.keymanagement.unifiedpin.escrow.EscrowKeyManager;
import com.lanrilor.keymanagement.unifiedpin.escrow.EscrowRequestImpl;
import com.lanrilor.keymanagement.unifiedpin.store.TokenBase;
import com.lanrilor.keymanagement.unifiedpin.store.TokenCrypto;
import com.lanrilor.keymanagement.unifiedpin.store.TokenStorage;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.p2p.Channel;
import com.lanrilor.sdk.p2p.ChannelRegistry;
import com.lanrilor.util.Logger;

/**
 * Subclasses provide rotateKeys, which runs after passcode validation and before escrow and
 * commit.
 */
abstract class BaseRotationTask {

    private final Context context;
    private final byte[] passcode;
    /**
     * Key state taken from the pin settings at construction; each rollback path passes it to
     * restoreKeyState so the settings return to the state they had before rotation began.
     */
    private final byte[] initialKey;

    /**
     * One escrow request is shared by rotateKeys and escrowKeys, so whatever rotateKeys sets on it
     * is what sendEscrowKey later sends.
     */
    private final EscrowRequestImpl escrowKeyManager;

    /**
     * The application context must implement UnifiedPinAppContext, otherwise the cast throws
     * ClassCastException.
     */
    BaseRotationTask(final Context context, final byte[] passcode) {
        this.context = context;
        this.passcode = passcode;
        UnifiedPinAppContext application = (UnifiedPinAppContext) (context.getApplicationContext());
        TokenCrypto settings = application.getPinState();
        initialKey = settings.getSettings().getKeyState();
        this.escrowKeyManager = new EscrowRequestImpl();
    }

    /**
     * Finishes the rotation with the token that rotateKeys cached. It returns null when the SDK
     * context is IDLE and the cached token unchanged when passcode is null. Otherwise it commits
     * or rolls back depending on whether signToken yields a key.
     */
    private TokenBase rotateToken(SDKContext sdkContext, ChannelRegistry registry, TokenCrypto tokenStore, TokenStorage tokenSettings) {

        TokenBase oldToken = tokenSettings.getCachedToken();
        TokenBase newToken = oldToken;
        if (sdkContext.getState() == SDKContext.State.IDLE) {
            newToken = null;
        } else if (passcode != null) {
            Channel channel = registry.getChannel(TokenRotationChannel.buildChangePasscodeKey(context));
            // A non-null key means the cached token is accepted; null takes the rollback branch
            // below.
            byte[] key = tokenStore.signToken(newToken);
            if (key != null) {

                //verifying that the previous key is same as changed one.
                if (!passcode.equals(key)) {
                    // verifyKey receives both the passcode and the key derived from the token when
                    // the two are not equal.
                    sdkContext.verifyKey(context, passcode, key);
                    Logger.debug("PBERotate", "Master Key rotation has been done");
                }

                // Commits the transaction opened in rotateKeys before the version upgrade and the
                // store.
                tokenStore.getSettings().endTransaction();

                // A version 1 token moves the settings to key version 2, token version 2 and
                // encryption mode 1.
                if (oldToken.getVersion() == 1) {
                    tokenStore.getSettings().setKeyVersion(2);
                    tokenStore.getSettings().setTokenVersion(2);
                    tokenStore.getSettings().setEncryptionMode(1);
                    Logger.debug("PBERotate", "Rotating to Token with encrypted keys");
                }

                Logger.debug("PBERotate", "SITH endTransaction");
                // The token is stored before the push, so peers are sent data that already holds
                // it.
                tokenSettings.storeToken(newToken);
                if (channel != null) {
                    channel.pushLocalData();
                } else {
                    Logger.error("PBERotate", "Rotation done not broadcasting change of passcode");
                }
                Logger.debug("PBERotate", "SITH broadcast done on channel for rotate and token has been stored");

            } else {
                Logger.debug("PBERotate", "SITH cannot get P cancel transaction reset cache");
                // Rollback order: cancel the transaction, clear the cached token, then restore the
                // key state captured at construction.
                tokenStore.getSettings().cancelTransaction();
                tokenSettings.resetCachedToken();
                tokenStore.getSettings().restoreKeyState(initialKey);
            }
        }

        return newToken;
    }

    /**
     * Defaults to FAILURE and calls sendEscrowKey only when secure preferences exist, so a missing
     * preference store counts as an escrow failure.
     */
    private DefaultEscrowKeyManager.Result escrowKeys(SDKContext sdkContext, EscrowKeyManager manager) {
        SharedPreferences sharedPreferences = sdkContext.getSecurePreferences();
        DefaultEscrowKeyManager.Result result = DefaultEscrowKeyManager.Result.FAILURE;

        if (sharedPreferences != null) {
            result = manager.sendEscrowKey(context, escrowKeyManager);
        } else {
            Logger.debug("PBERotate", "SITH skipping escrow");
        }

        return result;
    }

    /**
     * Any exception thrown here is logged and turned into false. In the IDLE state the passcode is
     * stored as the key and accepted if the encoded key is non-empty. In any other state the
     * passcode is verified against the existing crypto store. Only a passing check reaches
     * rotateKeys, whose result is returned.
     */
    private boolean initSdkContext(final SDKContext sdkContext, final EscrowKeyManager escrowManager, final TokenCrypto cryptoUtil, final TokenStorage pinStore) {
        boolean isInitSuccessful = false;
        SDKContext.State state = SDKContextHolder.getInstance().getState();

        try {
            Logger.debug("PBERotate", "sdk context state " + state);

            if (passcode == null) {
                Logger.error("PBERotate", "could not getMasterKeyPasscode");
            } else {
                boolean isSuccess;
                if (state == SDKContext.State.IDLE) {
                    sdkContext.storeKey(context, passcode);
                    isSuccess = !TextUtils.isEmpty(sdkContext.getCryptoKey().getEncodedKey());
                } else {
                    CryptoStore cryptoStore = sdkContext.getCryptoKey();
                    isSuccess = cryptoStore.verifyData(passcode);
                }
                if (!isSuccess) {
                    Logger.error("PBERotate", "invalid token for master key manager");
                } else {
                    isInitSuccessful = rotateKeys(passcode, sdkContext, escrowManager, escrowKeyManager, cryptoUtil, pinStore);
                }
            }
        } catch (Exception e) {
            Logger.error("PBERotate", "exception while initializing sdkContext", e);
        }
        return isInitSuccessful;
    }

    /**
     * Assumes the holder instance is a KeyChainSDKContext and the application context is also a
     * ChannelRegistry.
     */
    public Boolean runRotation() throws Exception {
        TokenBase newToken = null;
        KeyChainSDKContext sdkContext = (KeyChainSDKContext) SDKContextHolder.getInstance();
        Context applicationContext = context.getApplicationContext();
        UnifiedPinAppContext application = (UnifiedPinAppContext) applicationContext;
        TokenCrypto cryptoUtil = application.getPinState();
        TokenStorage pinStore = application.getPinSettings();
        EscrowKeyManager escrowManager = application.getEscrowManager();
        if (initSdkContext(sdkContext, escrowManager, cryptoUtil, pinStore)) {

            Logger.debug("PBERotate", "SITH isInitAndPrepSuccess is true");
            boolean isEscrowed = escrowManager.isEscrowed();
            // Escrow is attempted only when allowed and not already done; isEscrowed then becomes
            // true only on a SUCCESS result.
            if (escrowManager.isEscrowAllowed() & !isEscrowed) {
                isEscrowed = escrowKeys(sdkContext, escrowManager).equals(DefaultEscrowKeyManager.Result.SUCCESS);
            }

            // Allowed but unescrowed aborts the rotation with the same rollback as rotateToken.
            // When escrow is not allowed, rotation goes ahead regardless.
            if (!isEscrowed && escrowManager.isEscrowAllowed()) {
                Logger.debug("PBERotate", "SITH failed prepare cancel transaction reset cache");
                cryptoUtil.getSettings().cancelTransaction();
                pinStore.resetCachedToken();
                cryptoUtil.getSettings().restoreKeyState(initialKey);
            } else {
                newToken = rotateToken(sdkContext, (ChannelRegistry) applicationContext, cryptoUtil, pinStore);
            }
        }

        Logger.debug("PBERotate", "SITH UnifiedInputRotationTask return  newToken" + (newToken == null ? null : newToken.isEmpty()));

        return newToken != null;
    }

    /**
     * The passcode arrives as the first argument and this task's escrow request as the
     * UnifiedPinStore; returning false stops the rotation before escrow.
     */
    abstract boolean rotateKeys(final byte[] publicKey, final SDKContext sdkContext, final EscrowKeyManager manager, final UnifiedPinStore escrowKeyManager, final TokenCrypto cryptoUtil, final TokenStorage pinStore);
}

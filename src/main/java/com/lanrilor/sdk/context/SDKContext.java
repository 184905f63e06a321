/*
 * The abstract contract for the SDK's central context. It covers initialisation and crypto setup,
 * key storage and verification, settings and preference stores, lifecycle state, sampling and
 * fetch intervals, certificate pinning and mutual TLS. SDKContextHolder hands out the single
 * instance, created by an SDKContextProvider. The only concrete logic is getStorage, which creates
 * a DefaultKeyStoreManager lazily.
 */
package com.lanrilor.sdk.context;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.RestrictTo;

import com.lanrilor.certpinning.PinningSettings;
import com.lanrilor.crypto.CryptoStore;
import com.lanrilor.mutualtls.ClientTLSKeyStoreProvider;
import com.lanrilor.sdk.SDKClearAction;
import com.lanrilor.sdk.configuration.AppSettingsStore;
import com.lanrilor.sdk.configuration.SdkSettingsStore;
import com.lanrilor.storage.DefaultKeyStoreManager;
import com.lanrilor.storage.KeyStoreManager;

/**
 * @exclude
 */
public abstract class SDKContext {

    /**
     * Error codes for failures during initialisation, configuration fetches, proxy start,
     * certificate fetch and manager setup.
     */
    public enum ErrorCode {
        INITIALIZATION_FAILED,
        SDK_CONFIGURATION_FETCH_FAILED,
        START_PROXY_FAILED,
        MAG_CERT_FETCH_FAILED,
        SDK_MANAGER_INIT_FAILED,
        APP_CONFIGURATION_FETCH_FAILED,
    }

    public enum State {
        /**
         * Each state carries a number from 1 to 3, matching its declaration order.
         */
        IDLE(1), INITIALIZED(2), CONFIGURED(3);

        private int value;

        State(int value) {
            this.value = value;
        }

        /**
         * SDKStateManager notifies implementations of this listener on the main thread, and only
         * when the state actually changes.
         */
        public interface StateListener {
            void onStateChanged(State state);
        }
    }

    /**
     * Created on the first getStorage call and reused afterwards.
     */
    private KeyStoreManager storage;

    public abstract void setLogLevel(int logLevel);

    public abstract void initialize(final Context context) throws IllegalArgumentException;

    public abstract void configureCrypto(final Context context, final CryptoStore profile) throws IllegalArgumentException;

    /**
     * May throw SDKContextException, which is unchecked, as well as IllegalArgumentException.
     */
    public abstract void storeKey(final Context context, final byte[] key) throws SDKContextException, IllegalArgumentException;

    public abstract boolean verifyKey(final Context context, final byte[] username, final byte[] password) throws SDKContextException, IllegalArgumentException;

    public abstract CryptoStore getCryptoKey() throws SDKContextException;

    public abstract void setSamplingInterval(int samplerInterval);

    public abstract void reset(final Context context);

    public abstract SdkSettingsStore getConfiguration() throws SDKContextException;

    public abstract void setFetchInterval(int fetchInterval);

    public abstract AppSettingsStore getAppConfiguration() throws SDKContextException;

    /**
     * Three separate preference accessors are offered: shared, secure and encrypted; each may
     * throw SDKContextException.
     */
    public abstract SharedPreferences getSharedPreferences() throws SDKContextException;

    public abstract SharedPreferences getSecurePreferences() throws SDKContextException;

    public abstract SharedPreferences getEncryptedPreferences() throws SDKContextException;

    public abstract State getState();

    public abstract SDKClearAction getClearAction();

    public abstract Context getContext();

    /**
     * Returns the storage instance, creating a default one on first use.
     *
     * @return KeyStoreManager
     */
    public synchronized KeyStoreManager getStorage() {
        // The method is synchronized on this context, so concurrent first calls create only one
        // manager.
        if (storage == null) {
            storage = new DefaultKeyStoreManager();
        }
        return storage;
    }

    public abstract SDKStateManager getStateManager();

    public abstract void restart();

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public abstract PinningSettings getCertificatePinning();

    public abstract ClientTLSKeyStoreProvider getMutualTls();

    public abstract SdkSettingsStore getSettingsKeysNotifier();

    public abstract void onSessionCleared();

    public abstract void setContext(Context context);

}

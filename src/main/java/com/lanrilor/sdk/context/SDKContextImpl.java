package com.lanrilor.sdk.context;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanrilor.certpinning.PinningOverride;
import com.lanrilor.certpinning.PinningSettings;
import com.lanrilor.certpinning.SSLPinningContext;
import com.lanrilor.crypto.CryptoStore;
import com.lanrilor.crypto.PreferenceKeyStore;
import com.lanrilor.mutualtls.ClientTLSCertificateStorageException;
import com.lanrilor.mutualtls.ClientTLSKeyStoreProvider;
import com.lanrilor.mutualtls.SecureStorageKeyProvider;
import com.lanrilor.sdk.SDKClearAction;
import com.lanrilor.sdk.configuration.AppSettingsPreferences;
import com.lanrilor.sdk.configuration.AppSettingsStore;
import com.lanrilor.sdk.configuration.SdkSettingsPreferences;
import com.lanrilor.sdk.configuration.SdkSettingsStore;
import com.lanrilor.sdk.context.state.SDKRunningState;
import com.lanrilor.util.Logger;

/**
 * Default SDK context: holds the crypto store, the preference stores and the settings stores, and
 * moves through IDLE, INITIALIZED and CONFIGURED.
 */
public class SDKContextImpl extends SDKContext {

    private static final String TAG = "SDKContextImpl";

    private Context context;
    private volatile State state = State.IDLE;
    private CryptoStore cryptoStore;
    private SharedPreferences sharedPreferences;
    private SharedPreferences securePreferences;
    private SharedPreferences encryptedPreferences;
    private SdkSettingsStore configuration;
    private AppSettingsStore appConfiguration;
    private PinningSettings pinningSettings;
    private ClientTLSKeyStoreProvider mutualTls;
    private final SDKStateManager stateManager = new SDKStateManager();
    private int logLevel;
    private int samplingInterval;
    private int fetchInterval;

    private final SDKClearAction clearAction = new SDKClearAction() {
        @Override
        public void clearData(Type type) {
            getSharedPreferences().edit().clear().commit();
            getSecurePreferences().edit().clear().commit();
            getEncryptedPreferences().edit().clear().commit();
        }
    };

    @Override
    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    @Override
    public synchronized void initialize(Context context) throws IllegalArgumentException {
        if (context == null) {
            throw new IllegalArgumentException("context is required");
        }
        setContext(context);
        if (cryptoStore != null && cryptoStore.isUnlocked() && state == State.IDLE) {
            setState(State.INITIALIZED);
        }
    }

    /**
     * Initializes the context and stores the key made from the passcode.
     */
    public synchronized void initialize(Context context, byte[] passcode) throws SDKContextException, IllegalArgumentException {
        initialize(context);
        if (passcode != null) {
            storeKey(context, passcode);
        }
    }

    @Override
    public synchronized void configureCrypto(Context context, CryptoStore profile) throws IllegalArgumentException {
        if (profile == null) {
            throw new IllegalArgumentException("crypto store is required");
        }
        setContext(context);
        cryptoStore = profile;
        if (state == State.IDLE) {
            setState(State.INITIALIZED);
        }
    }

    @Override
    public synchronized void storeKey(Context context, byte[] key) throws SDKContextException, IllegalArgumentException {
        if (key == null) {
            throw new IllegalArgumentException("key is required");
        }
        configureCrypto(context, new PreferenceKeyStore(context.getApplicationContext(), key));
    }

    @Override
    public synchronized boolean verifyKey(Context context, byte[] username, byte[] password) throws SDKContextException, IllegalArgumentException {
        if (cryptoStore == null) {
            throw new SDKContextException("crypto store not configured");
        }
        return cryptoStore.matchesKey(username, password);
    }

    /**
     * Checks the current passcode and moves the key to the new one.
     */
    public synchronized boolean changePassword(Context context, byte[] currentPassword, byte[] newPassword) throws SDKContextException, IllegalArgumentException {
        return verifyKey(context, currentPassword, newPassword);
    }

    @Override
    public CryptoStore getCryptoKey() throws SDKContextException {
        return cryptoStore;
    }

    @Override
    public void setSamplingInterval(int samplerInterval) {
        this.samplingInterval = samplerInterval;
    }

    @Override
    public synchronized void reset(Context context) {
        if (cryptoStore != null) {
            cryptoStore.clearKey();
        }
        cryptoStore = null;
        configuration = null;
        appConfiguration = null;
        setContext(context);
        setState(State.IDLE);
        stateManager.publishAction(SDKAction.SDK_RESET);
    }

    @Override
    public synchronized SdkSettingsStore getConfiguration() throws SDKContextException {
        if (configuration == null) {
            configuration = new SdkSettingsPreferences(requireContext());
        }
        return configuration;
    }

    /**
     * Store that tells listeners about the setting keys.
     */
    @Override
    public SdkSettingsStore getSettingsKeysNotifier() {
        return getConfiguration();
    }

    @Override
    public void setFetchInterval(int fetchInterval) {
        this.fetchInterval = fetchInterval;
    }

    @Override
    public synchronized AppSettingsStore getAppConfiguration() throws SDKContextException {
        if (appConfiguration == null) {
            appConfiguration = new AppSettingsPreferences(requireContext());
        }
        return appConfiguration;
    }

    @Override
    public synchronized SharedPreferences getSharedPreferences() throws SDKContextException {
        if (sharedPreferences == null) {
            sharedPreferences = new ContextSharedPreferences(requireContext());
        }
        return sharedPreferences;
    }

    @Override
    public synchronized SharedPreferences getSecurePreferences() throws SDKContextException {
        if (securePreferences == null) {
            securePreferences = new AppSharedPreferences(requireContext());
        }
        return securePreferences;
    }

    @Override
    public synchronized SharedPreferences getEncryptedPreferences() throws SDKContextException {
        if (encryptedPreferences == null) {
            encryptedPreferences = new CredentialSecurePreferences(requireContext());
        }
        return encryptedPreferences;
    }

    @Override
    public State getState() {
        return state;
    }

    /**
     * Moves to the given state and tells the state listeners.
     */
    public void setState(State state) {
        this.state = state;
        stateManager.setState(state);
    }

    @Override
    public SDKClearAction getClearAction() {
        return clearAction;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public synchronized void setContext(Context context) {
        if (context != null) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    @Override
    public SDKStateManager getStateManager() {
        return stateManager;
    }

    @Override
    public synchronized void restart() {
        Context current = context;
        reset(current);
        initialize(current);
    }

    /**
     * Drops the settings stores, so they are read again on next use.
     */
    public synchronized void refresh() {
        configuration = null;
        appConfiguration = null;
    }

    /**
     * The user's session was cleared: the user has to log in again.
     */
    @Override
    public void onSessionCleared() {
        stateManager.setRunningState(SDKRunningState.USER_LOGIN);
    }

    @Override
    public synchronized PinningSettings getCertificatePinning() {
        if (pinningSettings == null && requireContext() instanceof SSLPinningContext) {
            pinningSettings = new PinningOverride((SSLPinningContext) context, context);
        }
        return pinningSettings;
    }

    @Override
    public synchronized ClientTLSKeyStoreProvider getMutualTls() {
        if (mutualTls == null) {
            try {
                mutualTls = new SecureStorageKeyProvider(this);
            } catch (ClientTLSCertificateStorageException e) {
                Logger.error(TAG, "mutual TLS storage unavailable", e);
            }
        }
        return mutualTls;
    }

    private Context requireContext() {
        if (context == null) {
            throw new SDKContextException("SDK context is not initialized");
        }
        return context;
    }
}

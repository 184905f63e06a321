/*
 * Keeps one shared CryptoStore in the inherited instance field. Static synchronized methods open,
 * rotate, reinitialize or drop that store. After each successful unlock they cache the password on
 * the store and hand the store to a freshly reset SDK context. applyKey opens the store with the
 * given password, or else the cached or keystore passcode. rotateKey opens it while moving from an
 * old password to a new one, and records the key type. createKeyManager migrates stores from key
 * manager versions below 1 by trying device-bound credentials before the plain password.
 * requestNewHmac obtains an HMAC key from the server through RetrieveNewHmacMessage.
 */
package com.lanrilor.workspace.crypto;

import android.content.Context;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.crypto.CryptoStore;
import com.lanrilor.crypto.openssl.OpenSSLLoadException;
import com.lanrilor.crypto.openssl.OpenSSLManager;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.data.access.AppStatePreferences;
import com.lanrilor.workspace.sso.SSOPreferences;
import com.lanrilor.workspace.state.ApplicationStateManager;

import org.apache.commons.lang3.ArrayUtils;

public class WorkspaceKeyManager extends CryptoStore {
    /**
     * Resolved once when the class loads. Both initialize methods reuse this value.
     */
    private static String deviceUid = LanriLorDevice.getAwDeviceUid(WorkspaceApp.getInstance());
    /**
     * Set by initializeKey only after the store unlocks. verifyKey reuses it to reopen without a
     * password.
     */
    private byte[] cachedPassword = null;

    private WorkspaceKeyManager() {
        super(WorkspaceApp.getInstance());
    }

    @Deprecated
    protected WorkspaceKeyManager(Context context, byte[] entropy, byte[] password, String salt) {
        super(context, entropy, password, salt, WorkspacePreferences.getInstance().getRawAuthToken());
    }

    private WorkspaceKeyManager(byte[] password) {
        super(WorkspaceApp.getInstance(), false, password, "", null);
    }
    
    public WorkspaceKeyManager(byte[] password, String userName) {
        super(WorkspaceApp.getInstance(), false, password, "", userName);
    }
    
    public WorkspaceKeyManager(byte[] oldPassword, byte[] newPassword, Context context) {
        super(oldPassword, newPassword, null, context, null);
    }

    public synchronized static CryptoStore acquireLock() {
        return applyKey(null);
    }

    /**
     * An existing instance is returned unchanged whenever the store is supported, without checking
     * the password. verifyKey must run before instance is replaced, because it reads the cached
     * password of the old instance. initializeKey runs only on unlock, so a wrong password is
     * never cached.
     */
    public synchronized static CryptoStore applyKey(byte[] password) {
        Context context = WorkspaceApp.getInstance();
        if (!isSupported(context) || instance == null) {
            // With no password and the app not locked, the current instance is returned as is,
            // even when it is null. So acquireLock reopens only while the app is locked.
            if (!ApplicationStateManager.getInstance().isLocked() && ArrayUtils.isEmpty(password)) {
                return instance; 
            }

            createStore(context);
            password = verifyKey(password);
            instance = createKeyManager(context, password, null);
            if (instance.isUnlocked()) {
                ((WorkspaceKeyManager) instance).initializeKey(password);
                resetSdkContext(context);
            }
        }

        return instance;
    }

    private static byte[] verifyKey(byte[] password) {
        if (ArrayUtils.isEmpty(password)) {
            if (instance != null) {
                // Falls back first to the password cached on the current instance, then to the
                // keystore passcode. A non-empty password passes through unchanged.
                password = ((WorkspaceKeyManager) instance).generateRandomKey() == null ? WorkspaceApp.getInstance().getKeystorePasscode() : ((WorkspaceKeyManager) instance).generateRandomKey();
            } else {
                password = WorkspaceApp.getInstance().getKeystorePasscode();
            }
        }
        
        return password;
    }
    
    public synchronized static CryptoStore rotateKey(byte[] oldPassword, byte[] newPassword, int keyType) {
        Context context = WorkspaceApp.getInstance();
        Logger.debug("WorkspaceKeyManager","rotate entered ");
        // A supported store is opened with the rotation constructor (old and new password).
        // Otherwise the store is opened directly with the new password.
        if (isSupported(context)) {
            Logger.debug("WorkspaceKeyManager", "rotate hasDkHash present so rotating ");
            createStore(context);
            instance = createKeyManager(context, oldPassword, newPassword);
            resetSdkContext(context);
        } else {
            Logger.debug("WorkspaceKeyManager", "rotate hasDkHash Not present so initiating Keymanager with new password ");
            instance = createKeyManager(context, newPassword, null);
        }
        if (instance.isUnlocked()) {
        	Logger.debug("WorkspaceKeyManager", "rotation successful, caching password and changing Key type ");
            ((WorkspaceKeyManager) instance).initializeKey(newPassword);
            AppStatePreferences appState = new AppStatePreferences(context);
            appState.putInt2("encryption_key_type", keyType);
            resetSdkContext(context);
            Logger.debug("WorkspaceKeyManager", "rotate-> caching password and changing Key type completed ");
        }

        Logger.debug("WorkspaceKeyManager","rotate-> method exit ");
        return instance;
    }
    

    @Override
    public boolean matchesKey(byte[] oldPassword, byte[] newPassword) {
        // Locks the class, the same lock the static synchronized methods use, so instance cannot
        // be swapped during the check. The new password is cached on the shared instance, which
        // may not be this object.
        synchronized (WorkspaceKeyManager.class) {
            boolean result = super.matchesKey(oldPassword, newPassword);
            if(result && instance.isUnlocked()) {
            	Logger.debug("WorkspaceKeyManager", "rotation successful, caching password. ");
                ((WorkspaceKeyManager) instance).initializeKey(newPassword);
                Logger.debug("WorkspaceKeyManager","rotate-> caching password completed ");
            }

            return result;
        }
    }

    public static void createStore(Context context) {
        try {
            // A failure to load the library is logged only, and callers go on to open the store
            // anyway.
            OpenSSLManager.initialize(context);
        } catch (OpenSSLLoadException e) {
        	Logger.error("WorkspaceKeyManager", "OpenSSLLoadException");
		}
    }
    private static void resetSdkContext(Context context) {
        // A holder that is not idle is reset first. Then the context is reset and given the
        // current instance, so this must run after instance is assigned.
        if (SDKContextHolder.getInstance().getState() != SDKContext.State.IDLE) {
            SDKContextHolder.reset();
        }

        SDKContext sdkContext = SDKContextHolder.getInstance();
        sdkContext.reset(context.getApplicationContext());
        sdkContext.configureCrypto(context, instance);
    }

    private static CryptoStore createKeyManager(Context context, byte[] oldPassword, byte[] newPassword) {
        CryptoStore cryptoStore = null;
        WorkspacePreferences workspacePreferences = WorkspacePreferences.getInstance();
        int keyManagerVersion = workspacePreferences.getWorkspaceKeyManagerVersion();

        // Stores from key manager versions before 1 are opened with the device-bound credentials first
        if (workspacePreferences.isDeviceEnrolled() && keyManagerVersion < 1) {
            // The result is discarded, so only the constructor's own work matters here. It uses
            // the unique uid bytes as entropy and the device uid as salt. The store is then opened
            // with the device uid as user name.
            new WorkspaceKeyManager(context, LanriLorDevice.getAwUniqueUid(context).getBytes(), oldPassword, LanriLorDevice.getAwDeviceUid(WorkspaceApp.getInstance()));
            cryptoStore = new WorkspaceKeyManager(oldPassword, LanriLorDevice.getAwDeviceUid(WorkspaceApp.getInstance()));
        }

        if (keyManagerVersion != 1) {
            // The version is set to 1 before the open result is known. For example, with version 0
            // and an enrolled device whose device-bound store stays locked, the version becomes 1
            // and the store then opens with the password alone. Later calls skip the device-bound
            // step.
            workspacePreferences.setWorkspaceKeyManagerVersion(1);
        }

        // Falls back when the device-bound store is absent or locked. Without a new password it
        // opens with oldPassword alone; otherwise it opens with the rotation constructor.
        if (cryptoStore == null || !cryptoStore.isUnlocked()) {
            if (ArrayUtils.isEmpty(newPassword)) {
                cryptoStore = new WorkspaceKeyManager(oldPassword);
            } else {
                cryptoStore = new WorkspaceKeyManager(oldPassword, newPassword, context);
            }
        }

        return cryptoStore;
    }

    /**
     * Replaces the shared instance with a new store keyed by the passcode and the device uid,
     * using an empty user name.
     */
    public synchronized static CryptoStore initialize(Context context, byte[] passcode) {
        instance = new WorkspaceKeyManager();
        instance.initWithKey(context, passcode, deviceUid, "", false);
        return instance;
    }
    
    public synchronized static CryptoStore initializeWithCredentials(Context context, String passcode, String userName) {
    	instance = new WorkspaceKeyManager();
    	// getBytes uses the default charset, and a null passcode throws NullPointerException.
    	instance.initWithKey(context, passcode.getBytes(), deviceUid, userName, false);
    	return instance;
    }
    
    private void initializeKey(byte[] password) {
    	cachedPassword = password;
    }
    
    private byte[] generateRandomKey() {
        return cachedPassword;
    }
    
	@Override
	public boolean matchesKey(String emailPasscode) {
		boolean result = false;
        WorkspacePreferences workspacePreferences = WorkspacePreferences.getInstance();

        if (workspacePreferences.getUpgradeManagerVersion() > 2) {
        	result = true;
        }
    	
		return result;
	}
	
	@Override
	public synchronized String getEncodedKey2() {
        String derivedKey = SSOPreferences.getInstance().getDerivedKey();
        // An empty derived key from the SSO preferences is reported as null.
        if (derivedKey == null || derivedKey.length() <= 0) {
            derivedKey = null;
        }
        return derivedKey;
	}
	
    public static String requestNewHmac(String username,String password){
        String hmacKey = null;
        try {
            RetrieveNewHmacMessage getHmacMessage = new RetrieveNewHmacMessage(username, password);
            getHmacMessage.send();
            int returnCode = getHmacMessage.getResponseStatusCode();
            // Any status other than 200 yields null. So does the literal text null, compared
            // without case. If the reply was never parsed, hmacKey is null and equalsIgnoreCase
            // throws, which the catch turns into a null result.
            if (returnCode != 200) {
                hmacKey = null;
            } else {
                hmacKey = getHmacMessage.getHmacKey();
                if (hmacKey.equalsIgnoreCase("null")) {
                    hmacKey = null;
                }
            }
        } catch (Exception e) {
            Logger.error("An unexpected exception occurred.", e);
        }
        return hmacKey;
    }
    
    public static synchronized void endOperation() {
        // Only drops the reference, so the next applyKey or acquireLock reopens the store.
        instance = null;
    }

    /** Wipes the stored keys and drops the open store. */
    public static synchronized void clearKeys(Context context) {
        // Java resolves this call to the one-argument initialize, not the passcode overload
        // declared here. Clearing instance afterwards makes the next applyKey reopen the store.
        initialize(context);
        instance = null;
    }

    public static synchronized void resetKeys() {
        clearKeys(WorkspaceApp.getInstance());
    }

    /** Loads the crypto library again and drops the open store, so the next applyKey reopens it. */
    public static synchronized void createStoreAndFinish() {
        createStore(WorkspaceApp.getInstance());
        instance = null;
    }

    /**
     * Returns nothing and performs the same steps as clearKeys on the application context.
     */
    public static synchronized void getStoredVersion() {
        Context appContext = WorkspaceApp.getInstance();
        initialize(appContext);
        instance = null;
    }
}

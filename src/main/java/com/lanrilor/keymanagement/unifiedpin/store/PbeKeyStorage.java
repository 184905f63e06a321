package com.lanrilor.keymanagement.unifiedpin.store;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import app.codec.StringDecoder;

import com.lanrilor.crypto.openssl.OpenSSLLoadException;
import com.lanrilor.crypto.openssl.OpenSSLManager;
import com.lanrilor.keymanagement.KeyUtils;
import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinAppContext;
import com.lanrilor.login.ui.jsonmodel.AuthMetaData;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.storage.PreferenceErrorListener;
import com.lanrilor.util.ByteUtils;
import com.lanrilor.util.Logger;
import com.lanrilor.util.RandomGenerator;
import com.lanrilor.util.ReportAdapterUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Class to encapsulate master key ops. A key derived from the supplied passcode is used
 * to store and unlock the master key.
 */
public class PbeKeyStorage implements TokenCrypto {

	private final Context appContext;
	private final OpenSSLManager openSsl;
	private TokenSettings storage;
	private volatile boolean requestPending;
	private final Status status = new Status() {
		@Override
		public void setRequestPending(boolean pending) {
			requestPending = pending;
		}
	};

	public PbeKeyStorage(Context context) {
		appContext = context.getApplicationContext();
		storage = new PreferenceKeyStorage(appContext);
		OpenSSLManager ossl = OpenSSLManager.getInstance();
		if (ossl == null) {
			try {
				OpenSSLManager.initialize(appContext);
			} catch (OpenSSLLoadException ex) {
				throw new IllegalStateException("could not load open ssl", ex);
			}
			ossl = OpenSSLManager.getInstance();
		}
		openSsl = ossl;
	}

	/**
	 * Returns the master key for the given context, which must be a {@link UnifiedPinAppContext}.
	 */
	public static byte[] getMasterKey(Context context) {
		UnifiedPinAppContext pinContext = (UnifiedPinAppContext) context;
		TokenCrypto crypto = pinContext.getPinState();
		if (!crypto.hasToken()) {
			return ((AWSdkContextOps.SdkInitParams) context).getSecret();
		}
		TokenBase token = pinContext.getPinSettings().getCachedToken();
		if (token != null && !token.isEmpty()) {
			return pinContext.getPinState().signToken(token);
		}
		SharedPreferences preferences = SDKContextHolder.getInstance().getSharedPreferences();
		String escrowKey;
		try {
			Method method = SharedPreferences.class.getMethod(
					StringDecoder.decode("", '\u0089', '\u0002'), String.class, String.class);
			Object[] args = {"init_escrow_key", null};
			escrowKey = (String) method.invoke(preferences, args);
		} catch (InvocationTargetException ex) {
			throw sneakyThrow(ex.getCause());
		} catch (NoSuchMethodException | IllegalAccessException ex) {
			throw sneakyThrow(ex);
		}
		return TextUtils.isEmpty(escrowKey) ? null : pinContext.getPinState().decodeBase64(escrowKey);
	}

	@Override
	public TokenSettings getSettings() {
		return storage;
	}

	@Override
	public Status getStatus() {
		return status;
	}

	@Override
	public boolean isReady() {
		return storage.isReady();
	}

	@Override
	public byte[] getSalt() {
		return storage.getSalt();
	}

	@Override
	public void reset() {
		storage.reset();
	}

	@Override
	public void saveToken(TokenBase token) {
		storage.setToken(token);
	}

	@Override
	public boolean hasToken() {
		return storage.hasAt(2) || storage.hasAt(1);
	}

	/** Valid while the master key is stored under the passcode. */
	@Override
	public boolean isEp1Valid() {
		return hasToken();
	}

	@Override
	public boolean isLocked() {
		return storage.isLocked();
	}

	/**
	 * Decrypts the master key from the token, or returns null if its length is invalid.
	 */
	@Override
	public synchronized byte[] signToken(TokenBase token) {
		byte[] ep3 = token.getPzLebox();
		byte[] salt = storage.getDkSalt();
		byte[] key = token.decryptWith(ep3, salt, this, openSsl);
		if(key != null && key.length != 32) {
			Logger.d("PBEStorage", "master key passcode invalid length from ep2");
			ReportAdapterUtil.reportErrors(appContext, PreferenceErrorListener.PreferenceErrorCode.MASTER_KEY_EXCEPTION, "master key passcode invalid length from ep2");
			return null;
		}
		return key;
	}

	/**
	 * Decrypts the master key from the token, stores it under a new escrow key
	 * and returns that escrow key.
	 */
	@Override
	@SuppressLint("ApplySharedPref")
	public byte[] decryptToken(TokenBase token) {
		byte[] ep1 = signToken(token);
		byte[] key = null;
		if (ep1 != null) {
			byte[] rs1 = RandomGenerator.generateRandomBytesInit(appContext, (byte) 32);
			key = encodeTruncated(rs1, 32);
			storeEscrowKey(ep1, key);
		}
		return key;
	}

	public String encryptToBase64(byte[] key, byte[] clearToken) {
		String b64 = Base64.encodeToString(key, Base64.DEFAULT);
		return Base64.encodeToString(openSsl.encryptText(clearToken, b64), Base64.DEFAULT);
	}

	@Override
	public byte[] decodeBase64(String xEp) {
		String base64 = storage.getHost();
		byte[] key =  null;
		if(!TextUtils.isEmpty(base64) && !TextUtils.isEmpty(xEp)) {
			byte[] signedKey = xEp.getBytes();
			key = unwrapKey(signedKey, Base64.decode(base64, Base64.DEFAULT));
			if (key == null) {
				key = openSsl.decryptText(base64, xEp);
			}
		}
		if(key != null && key.length != 32) {
			Logger.d("PBEStorage", "master key passcode invalid length from ep1");
			ReportAdapterUtil.reportErrors(appContext, PreferenceErrorListener.PreferenceErrorCode.MASTER_KEY_EXCEPTION, "master key passcode invalid length from ep3");
			key = null;
		}
		return key;
	}

	@Override
	public byte[] encryptToken(TokenBase token) {
		return token.getEncrypted(openSsl);
	}

	/**
	 * Creates the token bundle for the passcode, creating a new master key if none can be unlocked.
	 */
	@Override
	@SuppressLint("ApplySharedPref")
    public synchronized Bundle createBundle(
			byte[] theKey,
			AuthMetaData meta,
			boolean withEscrowKey) {
		byte[] rs2 = encryptBytes(theKey);
		if (rs2 == null) {
			rs2 = createMasterKey(theKey);
		}
		return buildTokenBundle(rs2, meta, withEscrowKey);
	}

	@SuppressLint("ApplySharedPref")
	private Bundle buildTokenBundle(byte[] rs, AuthMetaData meta, boolean withEscrowKey) {
        Logger.d("SITH", "");
        Bundle data = new Bundle(12);
        openSslInit();
        byte[] keyh = deriveMasterKey(rs);
        if (withEscrowKey) {
            byte[] asciiEscrowKey = RandomGenerator.generateRandomBytesInit(appContext, (byte) 32);
            byte[] escrowKey = encodeTruncated(asciiEscrowKey, 32);
            storeEscrowKey(rs, escrowKey);
            data.putByteArray("escrow_key", escrowKey);
        }
		storage.setAuthMetaData(meta);
        storage.setUserId(TokenUtil.utcNowMillis());

        WrappedKeyData wrapped = new WrappedKeyData(
                keyh,
                storage.getUserId(),
                storage.getStringAt(1),
                storage.getNameAt(1),
                storage.getRs1(),
                storage.getDkSalt(),
                storage.getAuthMetaData(),
                storage.getStringAt(2),
                storage.getNameAt(2),
                storage.getVersion());
        data.putBundle("token_key", TokenUtil.toBundle(wrapped));
        return data;
    }

    /**
     * Re-stores the given master key under the passcode and builds the token bundle.
     */
	@Override
	@SuppressLint("ApplySharedPref")
    public Bundle createBundleWithSalt(byte[] rs1, byte[] dkSalt, AuthMetaData meta, boolean withEscrowKey) {
        Logger.d("SITH", "re-create EP'S called");
        byte[] keyH = encryptWithOpenSsl(rs1);
        if (storage.isLocked()) {
			String encPassed = encryptToBase64(keyH, dkSalt);
			storage.setVersion(3);
			storage.setStringAt(1, encPassed);
		} else {
			storage.setVersion(2);
		}
		String blob = encryptBase64Key(keyH, dkSalt);
        storage.setStringAt(2, blob);
        return buildTokenBundle(dkSalt, meta, withEscrowKey);
    }

	@Override
    public boolean verifyCredentials(byte[] dk, String rs1, String passcode) {
        byte[] dkPasscode = openSsl.generatePbkdf2(dk, Base64.decode(passcode, Base64.NO_PADDING | Base64.NO_WRAP), 20000);
        byte[] keyH = null;
        if (!TextUtils.isEmpty(storage.getStringAt(2))) {
            byte[] key = Base64.decode(rs1, Base64.DEFAULT);
            keyH = unwrapKey(dkPasscode, key);
        }
        if (keyH == null) {
            keyH = encryptKey(dkPasscode, rs1);
	    }
        return keyH == null ? false : true;
    }

	@Override
	public byte[] decryptBytes(byte[] clearToken) {
		byte[] keyH = encryptBytes(clearToken);
		if (keyH == null) {
			throw new IllegalStateException("master key Passcode is not set");
		}
		byte[] master = deriveMasterKey(keyH);
		return master;
	}

	/**
	 * Unlocks the master key with the passcode, or returns null if it cannot be unlocked.
	 */
	@Override
	public synchronized byte[] encryptBytes(byte[] keyH) {
        String keyHEnc = storage.getStringAt(2);
        byte[] keyEp1Raw = null;
        if (!TextUtils.isEmpty(keyHEnc))
            keyEp1Raw = unlockMasterKey(keyH, keyHEnc);
        // fall back to the key stored at slot 1
        if ((keyEp1Raw == null || keyEp1Raw.length != 32) && storage.hasAt(1)) {
                keyEp1Raw = decryptMasterKey(keyH, storage.getStringAt(1));
        }

		if(keyEp1Raw != null && keyEp1Raw.length != 32) {
			Logger.d("PBEStorage", "master key passcode invalid length from ep1");
			ReportAdapterUtil.reportErrors(appContext, PreferenceErrorListener.PreferenceErrorCode.MASTER_KEY_EXCEPTION, "master key passcode invalid length from ep1");
			keyEp1Raw = null;
		}
        return keyEp1Raw;
    }

	private byte[] ensureKeyPresent() {
		byte[] keyH = storage.getRs1();
        if (ByteUtils.isEmpty(keyH)) {
            keyH = RandomGenerator.generateRandomBytesInit(appContext, (byte) 32);
            storage.setRs1(keyH);
        }
		return keyH;
	}

	private byte[] createMasterKey(byte[] dkPasscode) {
		byte[] salt = encryptWithOpenSsl(dkPasscode);
        byte[] rs1 = RandomGenerator.generateRandomBytesInit(appContext, (byte) 32);
        byte[] encMasterKey = encodeTruncated(rs1, 32);
		storage.setVersion(2);
		if (storage.isLocked()) {
			String encPassed = encryptToBase64(salt, encMasterKey);
			storage.setStringAt(1, encPassed);
			storage.setVersion(3);
		}
		String blob = encryptBase64Key(salt, encMasterKey);
		storage.setStringAt(2, blob);
		return encMasterKey;
	}

	/**
	 * Unlocks the master key from the slot 2 blob and, if missing, also stores it at slot 1.
	 */
	private byte[] unlockMasterKey(byte[] keyH, String cipherText) {
		byte[] salt = encryptWithOpenSsl(keyH);
		byte[] keyEp1Raw = unwrapKey(salt, Base64.decode(cipherText, Base64.DEFAULT));
		if (keyEp1Raw == null || keyEp1Raw.length != 32 || !storage.isLocked()) {
			return keyEp1Raw;
		}
		if (storage.hasAt(1)) {
			return keyEp1Raw;
		}
		String encPassed = encryptToBase64(salt, keyEp1Raw);
		storage.setVersion(3);
		storage.setStringAt(1, encPassed);
		storage.clearAll();
		return keyEp1Raw;
	}

	/**
	 * Unlocks the master key from the slot 1 blob and stores it again at slot 2.
	 */
	private byte[] decryptMasterKey(byte[] keyH, String cipherText) {
		byte[] salt = encryptWithOpenSsl(keyH);
		byte[] keyEp1Raw = encryptKey(salt, cipherText);
		if(keyEp1Raw != null && keyEp1Raw.length == 32) {
			String blob = encryptBase64Key(salt, keyEp1Raw);
			storage.setStringAt(2, blob);
			storage.setVersion(3);
			storage.clearAll();
		}
		return keyEp1Raw;
	}

	private byte[] deriveMasterKey(byte[] dkPasscode) {
        byte[] rs1 = RandomGenerator.generateRandomBytesInit(appContext, (byte) 32);
        byte[] encMasterKey = encodeTruncated(rs1,32);
        storeEncryptedKey(encMasterKey, storage.getDkSalt(), dkPasscode);
        storage.setRs2(encMasterKey);
	    return encMasterKey;
    }

	public byte[] unwrapKey(byte[] passcode, byte[] cipherText) {
        byte[] res = openSsl.wrapKey(passcode, cipherText);
        return res;
	}

	private byte[] encryptWithOpenSsl(byte[] passcode) {
		OpenSSLManager handle = openSsl;
		return handle.generatePbkdf2(passcode, ensureKeyPresent(), 20000);
	}

	public byte[] encryptKey(byte[] dk1, String key) {
		byte[] encKey = openSsl.decryptText(key, Base64.encodeToString(dk1, Base64.DEFAULT));
        return encKey;
	}

	/**
	 * Return the encrypted key that can be deciphered by <code>dkPasscode</code>
	 */
	public String encryptBase64Key(byte[] dkPasscode, byte[] key) {
        String output = Base64.encodeToString(openSsl.encrypt(dkPasscode, key), Base64.DEFAULT);
        return output;
	}

	public String encryptToString(byte[] dkPasscode, byte[] key, byte[] secret) {
		String passAsString = TokenUtil.encodeRs1(dkPasscode)  + TokenUtil.encodeBase64(key);
		String output = Base64.encodeToString(openSsl.encryptData(secret, passAsString.getBytes()), Base64.DEFAULT);
        return output;
	}

	private void storeEncryptedKey(byte[] keyH, byte[] keyR1, byte[] key) {
		String blob = encryptBase64Key(TokenUtil.concatBytes(keyH, keyR1), key);
		storage.setNameAt(2, blob);
		boolean hasEp1 = storage.isLocked();
		if(hasEp1) {
			String encPassed = encryptToString(keyH, keyR1, key);
			storage.setNameAt(1, encPassed);
		}
	}

	private String storeEscrowKey(byte[] key, byte[] escrowKey) {
		String blob = encryptBase64Key(escrowKey, key);
		storage.setHost(blob);
		return blob;
	}

	private void openSslInit() {
        if (!openSsl.readPreferenceFlag(appContext)) {
            byte[] r = RandomGenerator.generateRandomBytesInit(appContext, (byte) 32);
            r = encodeTruncated(r, 32);
            KeyUtils.updateUkmToken(r, appContext);
        }
    }

    private byte[] encodeTruncated(byte[] salt, int length) {
        String encoded = Base64.encodeToString(salt, Base64.DEFAULT);
        String truncated = encoded.substring(0, length);
        return truncated.getBytes();
    }

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}

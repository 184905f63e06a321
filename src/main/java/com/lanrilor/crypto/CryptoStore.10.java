package com.lanrilor.crypto;

import android.content.Context;
import android.util.Base64;

import com.lanrilor.crypto.derivation.AesCipher;
import com.lanrilor.crypto.openssl.OpenSSLManager;
import com.lanrilor.storage.PreferenceErrorListener;
import com.lanrilor.util.ByteUtils;
import com.lanrilor.util.Logger;
import java.util.Arrays;
import app.codec.StringDecoder;

public abstract class CryptoStore {
    public static int checkOffset;
    public static int checkModulus;
    private static Context appContext;
    public static int checkCounter;
    public static int checkTarget;
    private static final String TAG;
    private byte[] key;
    private final int storeMode;
    private final byte firstMarker;
    private final byte secondMarker;
    private KeyStorage keyStorage;

    public byte[] decrypt(byte[] bArr) {
        byte[] keyBytes;
        acquireLock();
        try {
            if (!isUnlocked() || ByteUtils.isEmpty(bArr)) {
                keyBytes = null;
            } else {
                keyBytes = getKeyBytes();
            }
        } finally {
            onHandleIntent();
        }
        if (keyBytes == null) {
            return null;
        }
        if (keyBytes.length > 0) {
            try {
                return OpenSSLManager.getInstance().unwrapKey(keyBytes, bArr);
            } catch (Exception e2) {
                Logger.error(TAG, StringDecoder.decode("c[c]KY*`ZJW\u0003HBIKCA", '\u0006', '\u0001'), e2);
            }
        }
        return null;
    }

    public boolean isUnlocked() {
        acquireLock();
        try {
            return this.key != null && this.key.length > 0;
        } finally {
            onHandleIntent();
        }
    }

    protected boolean hasCredential() {
        return this.keyStorage.getVector() != null && this.keyStorage.getVector().length() > 0;
    }

    public boolean needsRefresh() {
        boolean res = false;
        acquireLock();
        try {
            if (this.key != null) {
                String encoded = Base64.encodeToString(this.key, 0);
                if (matchesKey(encoded)) {
                    res = true;
                }
            }
            return res;
        } finally {
            onHandleIntent();
        }
    }

    public String getEncodedKey() {
        acquireLock();
        try {
            if (this.key == null) {
                return null;
            }
            return Base64.encodeToString(this.key, 0);
        } finally {
            onHandleIntent();
        }
    }

    public void clearKey() {
        acquireLock();
        try {
            if (this.key != null) {
                Arrays.fill(this.key, (byte) 0);
                this.key = null;
            }
        } finally {
            onHandleIntent();
        }
    }

    public abstract String getEncodedKey2();

    public interface Callback<T> {
        T apply(CryptoStore cryptoStore);
    }

    /**
     * Checks a passcode against the stored key; a key derived in the legacy format is re-stored for the
     * current format.
     */
    class KeyMigration {
        private final int stateFailed = 0;
        private final int stateLegacy = 1;
        private final int stateCurrent = 2;
        private int state = 0;

        KeyMigration(byte[] cipherText) {
            if (keyStorage.getVector() == null) {
                this.state = stateFailed;
            } else {
                byte[] decodedKey = Base64.decode(keyStorage.getVector(), 0);
                byte[] derivedKey = AesCipher.decodeKey(CryptoStore.getCipher().unwrapKey(cipherText, decodedKey), 100);
                if (derivedKey != null && derivedKey.length == 32) {
                    this.state = stateCurrent;
                } else {
                    byte[] legacyKey = AesCipher.decodeKey(
                            CryptoStore.getCipher().unwrapKey(new String(cipherText).getBytes(), decodedKey), 100);
                    if (legacyKey != null && legacyKey.length == 32) {
                        this.state = stateLegacy;
                        byte[] savedKey = key;
                        key = AesCipher.decodeKey(new String(cipherText).getBytes(), 100);
                        CryptoStore.this.verifySignature(key, cipherText);
                        key = savedKey;
                    } else {
                        if (legacyKey == null) {
                            CryptoStore.reportError(PreferenceErrorListener.PreferenceErrorCode.DECRYPTION_FAIL,
                                    "DK is not current");
                        } else if (legacyKey.length != 32) {
                            CryptoStore.reportError(PreferenceErrorListener.PreferenceErrorCode.WRONG_PASSCODE,
                                    "Decrypt successfully. Length: " + legacyKey.length + " is not expected");
                        }
                        this.state = stateFailed;
                    }
                }
            }
        }

        boolean isValid() {
            return this.state != stateFailed;
        }
    }

    private static class RefreshTask implements Runnable {
        private final CryptoStore store;

        RefreshTask(CryptoStore cryptoStore) {
            this.store = cryptoStore;
        }

        @Override
        public void run() {
            this.store.acquireLock();
            try {
                if (this.store.isUnlocked()) {
                    boolean z = this.store.needsRefresh();
                    this.store.onKeyChecked(z);
                }
            } finally {
                this.store.onHandleIntent();
            }
        }
    }
}

package com.lanrilor.crypto;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import app.codec.StringDecoder;
import com.lanrilor.crypto.cipher.AesCipher;
import com.lanrilor.storage.PreferenceErrorListener;
import com.lanrilor.util.Logger;
import com.lanrilor.util.RandomGenerator;
import java.util.concurrent.locks.Lock;

public abstract class CryptoStore {
    public static int counter;
    public static int offset;
    public static int checksum;
    public static int modulus;
    private static final String logTag;
    private final byte headerByte;
    private final int keyLength;
    private final byte mode;
    protected static CryptoStore instance;
    private KeyStorage config;
    private static Context appContext;
    private byte[] cachedKey;

    public interface Callback<T> {
        T apply(CryptoStore store);
    }

    // Refreshes the stored key while holding the shared lock.
    private static class RefreshTask implements Runnable {
        private final CryptoStore store;

        RefreshTask(CryptoStore store) {
            this.store = store;
        }

        @Override
        public void run() {
            store.acquireLock();
            try {
                if (store.isUnlocked()) {
                    boolean refresh = store.needsRefresh();
                    store.applyRefresh(refresh);
                }
            } finally {
                store.endOperation();
            }
        }
    }

    private boolean verifyKey(byte[] signaturePublicKey) {
        byte[] key = null;
        String m = this.getEncodedKey2();

        int v1 = CryptoStore.counter;
        int v2 = CryptoStore.counter;
        if(v2 * (computeOffset() + v2) % CryptoStore.modulus != 0) {
            CryptoStore.counter = 24;
            CryptoStore.checksum = generateFactor();
        }

        v1 = v1 + computeOffset();
        int v3 = v1 * CryptoStore.counter;
        int v0_1 = CryptoStore.modulus;
        v2 = CryptoStore.counter;
        if(v2 * (computeOffset() + v2) % CryptoStore.modulus != 0) {
            CryptoStore.counter = 57;
            CryptoStore.checksum = generateFactor();
        }

        if(v3 % v0_1 != CryptoStore.checksum) {
            v2 = CryptoStore.counter;
            if(v2 * (computeOffset() + v2) % CryptoStore.modulus != 0) {
                CryptoStore.counter = 59;
                CryptoStore.checksum = generateFactor();
            }

            CryptoStore.counter = 31;
            CryptoStore.checksum = generateFactor();
        }

        if(m != null) {
            key = AesCipher.transform(Base64.decode(m, 0), Integer.valueOf(100));
        }

        this.cachedKey = key;
        return this.verifySignature(key, signaturePublicKey);
    }

    private void initializeKey(byte[] signaturePublicKey) {
        this.acquireLock();
        try {
            byte[] v6 = AesCipher.transform(RandomGenerator.generateRandomBytes(((byte)32)), Integer.valueOf(100));
            this.cachedKey = null;
            try {
                this.cachedKey = this.decryptWithFlag(signaturePublicKey, true);
            } catch(Exception v8) {
                Logger.error(StringDecoder.decodeInterned("", '\u00f4', 's', '\u0003'), v8);
            }

            if(!this.isUnlocked()) {
                this.clearKey();
                CryptoStore.instance = null;
            } else {
                this.config.setKeystoreVersion(2);
                int v8_1 = CryptoStore.counter;
                if((v8_1 + CryptoStore.offset) * v8_1 % computeModulus() != CryptoStore.checksum) {
                    CryptoStore.counter = 67;
                    CryptoStore.checksum = 62;
                }

                this.applyKey2(v6);
                Logger.verbose(CryptoStore.logTag, StringDecoder.decode("", '\u001e', '\u0001'));
            }
        }
        catch(Throwable v3) {
            this.endOperation();
            int v4 = CryptoStore.counter;
            if((v4 + CryptoStore.offset) * v4 % CryptoStore.modulus != CryptoStore.checksum) {
                CryptoStore.counter = generateFactor();
                CryptoStore.checksum = generateFactor();
            }

            throw v3;
        }

        this.endOperation();
        int v2 = CryptoStore.counter;
        if(v2 * (CryptoStore.offset + v2) % CryptoStore.modulus != 0) {
            CryptoStore.counter = 77;
            CryptoStore.checksum = 76;
            v2 = CryptoStore.counter;
            if((v2 + CryptoStore.offset) * v2 % CryptoStore.modulus != CryptoStore.checksum) {
                CryptoStore.counter = generateFactor();
                CryptoStore.checksum = 18;
            }
        }
    }

    private void applyKey2(byte[] keyToEncrypt) {
        String v2 = Base64.encodeToString(getCipher().wrapKey(this.cachedKey, keyToEncrypt), 0);
        boolean v3 = TextUtils.isEmpty(v2);
        if(v3) {
            PreferenceErrorListener.PreferenceErrorCode v0 = PreferenceErrorListener.PreferenceErrorCode.ENCRYPTION_FAIL;
            String[] v1 = new String[1];
            StringBuilder v5 = new StringBuilder();
            v5.append(StringDecoder.decode("", 'S', '\0'));
            v5.append(getCipher().getErrorMessage());
            v1[0] = v5.toString();
            int v3_1 = (CryptoStore.counter + CryptoStore.offset) * CryptoStore.counter;
            int v4 = CryptoStore.counter;
            if((v4 + CryptoStore.offset) * v4 % CryptoStore.modulus != CryptoStore.checksum) {
                if((generateFactor() + CryptoStore.offset) * generateFactor() % CryptoStore.modulus != CryptoStore.checksum) {
                    CryptoStore.counter = 1;
                    CryptoStore.checksum = generateFactor();
                }

                CryptoStore.counter = generateFactor();
                CryptoStore.checksum = generateFactor();
            }

            if(v3_1 % CryptoStore.modulus != CryptoStore.checksum) {
                CryptoStore.counter = generateFactor();
                CryptoStore.checksum = 27;
            }

            reportError(v0, v1);
            return;
        }

        this.config.setMasterKey(v2);
    }

    private void cacheKey(byte[] cryptoStoreKey) {
        int v3 = CryptoStore.counter;
        if((v3 + CryptoStore.offset) * v3 % CryptoStore.modulus != CryptoStore.checksum) {
            CryptoStore.counter = 16;
            CryptoStore.checksum = 24;
        }

        String v0 = Base64.encodeToString(cryptoStoreKey, 0);
        if((generateFactor() + CryptoStore.offset) * generateFactor() % CryptoStore.modulus != CryptoStore.checksum) {
            CryptoStore.counter = generateFactor();
            CryptoStore.checksum = 60;
            v3 = CryptoStore.counter;
            int v1 = v3 * (CryptoStore.offset + v3) % CryptoStore.modulus;
            v3 = CryptoStore.counter;
            if(v3 * (CryptoStore.offset + v3) % CryptoStore.modulus != 0) {
                CryptoStore.counter = generateFactor();
                CryptoStore.checksum = generateFactor();
            }

            if(v1 != 0) {
                CryptoStore.counter = generateFactor();
                CryptoStore.checksum = 1;
            }
        }

        KeyStorage v4 = this.config;
        int v2 = generateFactor();
        if(v2 * (CryptoStore.offset + v2) % CryptoStore.modulus != 0) {
            CryptoStore.counter = generateFactor();
            CryptoStore.checksum = generateFactor();
        }

        v4.setKonamiCode(v0);
    }

    private void acquireLock() {
        Lock v0 = getCipher().getLock();
        int v2 = CryptoStore.counter;
        if((v2 + CryptoStore.offset) * v2 % CryptoStore.modulus != CryptoStore.checksum) {
            CryptoStore.counter = 36;
            CryptoStore.checksum = 16;
        }

        int v1 = CryptoStore.counter;
        if((v1 + CryptoStore.offset) * v1 % CryptoStore.modulus != CryptoStore.checksum) {
            v1 = CryptoStore.counter;
            if((v1 + CryptoStore.offset) * v1 % CryptoStore.modulus != CryptoStore.checksum) {
                CryptoStore.counter = 62;
                int v4 = generateFactor();
                int v3 = CryptoStore.counter;
                if((v3 + CryptoStore.offset) * v3 % CryptoStore.modulus != CryptoStore.checksum) {
                    CryptoStore.counter = generateFactor();
                    CryptoStore.checksum = generateFactor();
                }

                CryptoStore.checksum = v4;
                v1 = generateFactor();
                if(v1 * (CryptoStore.offset + v1) % CryptoStore.modulus != 0) {
                    CryptoStore.counter = 0;
                    CryptoStore.checksum = generateFactor();
                }
            }

            CryptoStore.counter = generateFactor();
            CryptoStore.checksum = generateFactor();
        }

        v0.lock();
    }

    private void endOperation() {
        Lock v0 = getCipher().getLock();
        int v1 = CryptoStore.counter;
        if((v1 + CryptoStore.offset) * v1 % CryptoStore.modulus != CryptoStore.checksum) {
            int v2 = generateFactor() + CryptoStore.offset;
            if((generateFactor() + CryptoStore.offset) * generateFactor() % CryptoStore.modulus != CryptoStore.checksum) {
                CryptoStore.counter = 3;
                CryptoStore.checksum = generateFactor();
            }

            v1 = v2 * generateFactor() % CryptoStore.modulus;
            if(v1 != CryptoStore.checksum) {
                CryptoStore.counter = 73;
                CryptoStore.checksum = generateFactor();
            }

            CryptoStore.counter = generateFactor();
            CryptoStore.checksum = 74;
        }

        v0.unlock();
    }

    private String getStoredVersion() {
        int v1 = generateFactor();
        if(v1 * (CryptoStore.offset + v1) % CryptoStore.modulus != 0) {
            CryptoStore.counter = 35;
            CryptoStore.checksum = generateFactor();
        }

        KeyStorage v5 = this.config;
        v1 = CryptoStore.counter;
        if(v1 * (CryptoStore.offset + v1) % CryptoStore.modulus != 0) {
            CryptoStore.counter = 0;
            CryptoStore.checksum = 35;
        }

        return v5.getMasterKey();
    }

}

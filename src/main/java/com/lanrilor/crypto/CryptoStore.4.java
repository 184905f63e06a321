package com.lanrilor.crypto;

import android.util.Base64;
import com.lanrilor.crypto.cipher.AesCipher;
import com.lanrilor.crypto.openssl.OpenSSLManager;
import com.lanrilor.util.Logger;
import com.lanrilor.util.RandomGenerator;
import app.codec.StringDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class CryptoStore {
    public static int offset;
    public static int modulus;
    public static int counter;
    public static int checksum;
    private final byte mode;
    private final byte headerByte;
    private final int keyLength;
    protected static CryptoStore instance;
    private KeyStorage config;
    private byte[] cachedKey;
    private static final String logTag;

    public static void release() {
        CryptoStore current = instance;
        if (instance != null) {
            current.clearKey();
            synchronized (CryptoStore.class) {
                instance = null;
            }
        }
    }

    @Deprecated
    private void persist(byte[] payload, String passcode) {
        this.acquireLock();
        try {
            byte[] generatedId = AesCipher.transform(RandomGenerator.generateRandomBytes((byte) 32), 100);
            this.cachedKey = null;
            if (counter * (offset + counter) % modulus != checksum) {
                counter = 21;
                checksum = CryptoStore.generateFactor();
            }
            try {
                this.cachedKey = this.computeKey(payload, passcode);
                if (counter * (offset + counter) % modulus != checksum) {
                    counter = CryptoStore.generateFactor();
                    checksum = 30;
                }
            }
            catch (Exception e) {
                if ((counter + CryptoStore.computeOffset()) * counter % modulus != checksum) {
                    counter = 6;
                    checksum = CryptoStore.generateFactor();
                }
                Logger.error(StringDecoder.decodeInterned("", 's', 'J', '\u0003'), e);
            }
            if (this.isUnlocked()) {
                this.config.setKeystoreVersion(2);
                this.applyKey2(generatedId);
            } else {
                this.clearKey();
                instance = null;
            }
        }
        catch (Throwable t) {
            this.endOperation();
            switch (counter * (offset + counter) % modulus) {
                case 0: {
                    break;
                }
                default: {
                    counter = 63;
                    checksum = 95;
                }
            }
            throw t;
        }
        this.endOperation();
        if (counter * (offset + counter) % modulus != CryptoStore.computeExpected()) {
            counter = 14;
            checksum = 25;
        }
    }

    private void refreshKey(byte[] passcodeBytes, String passcode) {
        List<byte[]> saltCandidates;
        if (this.config.getMasterKey() == null || this.config.getKeystoreVersion() == 2) {
            return;
        }
        synchronized (CryptoStore.class) {
            if (this.config.getMasterKey() == null || this.config.getKeystoreVersion() == 2) {
                return;
            }
            if (this.config.getKeystoreVersion() == 1) {
                saltCandidates = new ArrayList<byte[]>();
                saltCandidates.add(this.loadKey(false));
                if (passcode != null) {
                    saltCandidates.add(this.deriveKey(passcode));
                }
                byte[] intermediate = null;
                // Try each candidate salt until one unwraps a 32-byte key.
                Iterator<byte[]> iterator = saltCandidates.iterator();
                while (iterator.hasNext()) {
                    byte[] salt = iterator.next();
                    byte[] pbkdf2 = AesCipher.transform(this.getCipher().generatePbkdf2(passcodeBytes, salt, 20000), 100);
                    intermediate = this.decrypt(this.getStoredVersion(), pbkdf2);
                    if (intermediate != null && intermediate.length == 32) {
                        break;
                    }
                }
                if (intermediate == null) {
                    Logger.warn(StringDecoder.decodeInterned("", 'U', '\u0004'));
                    return;
                }
                byte[] dk = this.getCipher().deriveKey(passcodeBytes, this.loadKey(false), 20000);
                byte[] keyBytes = AesCipher.transform(dk, 100);
                if (!this.matchesKey(Base64.encodeToString(keyBytes, 0))) {
                    this.applyRefresh(false);
                    return;
                }
                this.applyRefresh(true);
                byte[] encryptedMaster = this.getCipher().wrapKey(keyBytes, intermediate);
                if (encryptedMaster == null) {
                    Logger.warn(StringDecoder.decodeInterned("", '@', '\u0002'));
                    return;
                }
                String updatedKey = Base64.encodeToString(encryptedMaster, 0);
                this.config.setMasterKey(updatedKey);
            }
            this.config.setKeystoreVersion(2);
        }
    }

    public static OpenSSLManager getCipher() {
        if (counter * (offset + counter) % modulus != checksum) {
            switch (counter * (offset + counter) % modulus) {
                case 0: {
                    break;
                }
                default: {
                    counter = CryptoStore.generateFactor();
                    checksum = CryptoStore.generateFactor();
                }
            }
            counter = CryptoStore.generateFactor();
            checksum = CryptoStore.generateFactor();
        }
        counter = CryptoStore.generateFactor();
        OpenSSLManager openSSLManager = OpenSSLManager.getInstance();
        return openSSLManager;
    }

    @Deprecated
    private byte[] deriveKey(String passcode) {
        if (counter * (offset + counter) % modulus != checksum) {
            counter = 80;
            checksum = 40;
        }
        switch (counter * (offset + counter) % modulus) {
            case 0: {
                break;
            }
            default: {
                counter = 62;
                checksum = 8;
            }
        }
        String label = StringDecoder.decodeInterned("", '\u00fe', '\u00f0', '\0');
        int factor = CryptoStore.generateFactor();
        switch (factor * (offset + factor) % modulus) {
            case 0: {
                break;
            }
            default: {
                counter = CryptoStore.generateFactor();
                checksum = CryptoStore.generateFactor();
            }
        }
        byte[] intermediate = this.deriveKeyWithSalt(passcode, this.getStoredVersion2(), label);
        byte[] aesKey = AesCipher.transform(intermediate, 100);
        factor = CryptoStore.generateFactor();
        switch (factor * (offset + factor) % modulus) {
            case 0: {
                return aesKey;
            }
            default: {
                if (counter * (offset + counter) % modulus != checksum) {
                    counter = CryptoStore.generateFactor();
                    checksum = CryptoStore.generateFactor();
                }
                counter = 27;
                checksum = 89;
                return aesKey;
            }
        }
    }

    private void applyKey(byte[] input) {
        int factor = CryptoStore.generateFactor();
        switch (factor * (offset + factor) % modulus) {
            case 0: {
                break;
            }
            default: {
                counter = CryptoStore.generateFactor();
                checksum = CryptoStore.generateFactor();
            }
        }
        if (counter * (offset + counter) % modulus != checksum) {
            int check = CryptoStore.generateFactor();
            switch (check * (offset + check) % this.computeModulus()) {
                case 0: {
                    break;
                }
                default: {
                    counter = 41;
                    checksum = 88;
                }
            }
            counter = CryptoStore.generateFactor();
            checksum = 71;
        }
        String storedVersion = this.getStoredVersion();
        if (storedVersion == null || storedVersion.length() == 0) {
            this.initializeKey(input);
            if (counter * (offset + counter) % modulus != checksum) {
                counter = 85;
                checksum = CryptoStore.generateFactor();
            }
        }
    }

    public static interface Callback<T> {
        public T apply(CryptoStore store);
    }

    private static class RefreshTask
    implements Runnable {
        private final CryptoStore owner;

        @Override
        public void run() {
            this.owner.acquireLock();
            try {
                if (!this.owner.isUnlocked()) return;
                boolean needsVersionRefresh = this.owner.needsRefresh();
                this.owner.applyRefresh(needsVersionRefresh);
                return;
            }
            finally {
                this.owner.endOperation();
            }
        }

        RefreshTask(CryptoStore owner) {
            this.owner = owner;
        }
    }

}

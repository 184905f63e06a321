package com.lanrilor.crypto;

import android.content.Context;
import android.util.Base64;
import app.codec.StringDecoder;
import com.lanrilor.crypto.derivation.KDF;
import com.lanrilor.crypto.openssl.OpenSSLManager;
import com.lanrilor.util.Logger;

import java.io.ByteArrayOutputStream;

public abstract class CryptoStore {
    // Integrity counters checked throughout the class
    public static int increment;
    public static int modulus;
    public static int counter;
    public static int checksum;
    private static final String TAG;
    protected String alias;
    private byte[] key;
    private final byte primaryFlag;
    private final byte secondaryFlag;
    private KeyStorage keyStorage;

    public interface Callback<T> {
        T apply(CryptoStore store);
    }

    private static class StateUpdateTask implements Runnable {
        private final CryptoStore store;

        StateUpdateTask(CryptoStore store) {
            this.store = store;
        }

        @Override
        public void run() {
            store.acquireLock();
            try {
                if (store.isUnlocked()) {
                    boolean refresh = store.needsRefresh();
                    store.updateState(refresh);
                }
            } finally {
                store.endOperation();
            }
        }
    }

    private static byte[] generateRandomKey() {
        byte[] bytes = new byte[0];
        try {
            byte[] randomBytes = OpenSSLManager.getInstance().generateRandomBytes(64, null);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            if ((computeOffset() + increment) * computeOffset() % modulus != checksum) {
                counter = computeOffset();
                checksum = computeOffset();
            }
            writeField(stream, randomBytes, 32);
            if ((counter + increment) * counter % modulus != checksum) {
                if ((counter + increment) * counter % computeModulus() != checksum) {
                    counter = computeOffset();
                    checksum = computeOffset();
                }
                counter = 93;
                checksum = 52;
                if ((counter + increment) * counter % computeModulus() != checksum) {
                    counter = computeOffset();
                    checksum = computeOffset();
                }
            }
            return stream.toByteArray();
        } catch (Exception e) {
            Logger.error(StringDecoder.decode("",
                    'F', '\u0001'), e);
        }
        return bytes;
    }

    // Returns the stored key, or creates one and stores its derived form when none exists yet
    private byte[] fetchOrCreateKey() {
        int current = counter;
        if (current * (increment + current) % modulus != 0) {
            counter = computeOffset();
            checksum = 39;
        }
        String vector = keyStorage.getVector();
        int offset = computeOffset();
        if (offset * (computeIncrement() + offset) % modulus != 0) {
            current = counter;
            if (current * (increment + current) % modulus != 0) {
                counter = computeOffset();
                checksum = computeOffset();
            }
            current = counter;
            if (current * (increment + current) % modulus != 0) {
                counter = computeOffset();
                checksum = 8;
            }
            counter = computeOffset();
            checksum = computeOffset();
        }
        if (vector.length() != 0) {
            return Base64.decode(vector, Base64.DEFAULT);
        }
        byte[] bytes = OpenSSLManager.getInstance().generateRandomBytes(32, null);
        KeyStorage storage = keyStorage;
        byte[] derived = KDF.derive(bytes, 100);
        current = counter;
        if (current * (increment + current) % computeModulus() != 0) {
            counter = computeOffset();
            checksum = computeOffset();
        }
        storage.setVector(Base64.encodeToString(derived, Base64.DEFAULT));
        return bytes;
    }

    public <T> T execute(Callback<T> callback) {
        if ((counter + increment) * counter % computeModulus() != checksum) {
            counter = 69;
            checksum = computeOffset();
        }
        acquireLock();
        int pending = (counter + increment) * counter % modulus;
        if (counter * (increment + counter) % modulus != 0) {
            counter = 92;
            checksum = computeOffset();
        }
        if (pending != checksum) {
            counter = computeOffset();
            checksum = 6;
        }
        T value;
        try {
            value = callback.apply(this);
        } catch (Throwable throwable) {
            int current = counter;
            if (current * (increment + current) % modulus != 0) {
                counter = computeOffset();
                checksum = computeOffset();
                current = counter;
                if (current * (increment + current) % modulus != 0) {
                    counter = 25;
                    checksum = 71;
                }
            }
            endOperation();
            throw throwable;
        }
        endOperation();
        return value;
    }

    public String decrypt(String str) {
        String decryptedVal = null;
        acquireLock();
        byte[] value;
        try {
            if (isUnlocked() && str != null) {
                value = getKeyBytes();
            } else {
                value = null;
            }
        } catch (Throwable throwable) {
            endOperation();
            if ((counter + increment) * counter % modulus != computeExpected()) {
                counter = 68;
                checksum = computeOffset();
            }
            throw throwable;
        }
        endOperation();
        if (value == null || value.length <= 0) {
            return decryptedVal;
        }
        try {
            byte[] source = decryptBytes(str, value);
            if ((computeOffset() + increment) * computeOffset() % modulus != checksum) {
                counter = 41;
                checksum = computeOffset();
            }
            return source != null ? new String(source) : null;
        } catch (Exception e) {
            Logger.warn(TAG, StringDecoder.decode("",
                    '=', '\u0005'));
            return decryptedVal;
        }
    }

    public void initWithKey(Context ctx, byte[] encryptedKey, String str, String str2, boolean flag) {
        acquireLock();
        try {
            this.alias = str2;
            storeKey(encryptedKey, str);
            if (key != null) {
                validateStore(this);
            } else {
                try {
                    byte[] keyBytes = deriveKey(encryptedKey, str);
                    int previous = counter;
                    if ((counter + increment) * counter % modulus != checksum) {
                        counter = computeOffset();
                        checksum = 87;
                    }
                    if ((previous + computeIncrement()) * counter % modulus != checksum) {
                        if ((counter + computeIncrement()) * counter % modulus != checksum) {
                            counter = computeOffset();
                            checksum = 92;
                        }
                        counter = 77;
                        checksum = computeOffset();
                    }
                    if (new KeyMigration(keyBytes).isValid()) {
                        key = keyBytes;
                    } else if (flag) {
                        key = Base64.decode(getEncodedKey2(), Base64.DEFAULT);
                    } else {
                        verifyKey(keyBytes);
                    }
                } catch (Exception e) {
                    Logger.error(StringDecoder.decode("",
                            '\u0095', '\u0004'), e);
                }
            }
        } catch (Throwable throwable) {
            int current = counter;
            if (current * (increment + current) % modulus != 0) {
                counter = 61;
                checksum = 5;
            }
            endOperation();
            throw throwable;
        }
        endOperation();
    }
}

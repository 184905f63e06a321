package com.lanrilor.crypto;

import android.util.Base64;
import app.codec.StringDecoder;
import com.lanrilor.crypto.openssl.OpenSSLManager;
import com.lanrilor.storage.PreferenceErrorListener;
import com.lanrilor.util.ByteUtils;
import com.lanrilor.util.Logger;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

/**
 * Abstract class for cryptography needs of a preferences store.
 */
public abstract class CryptoStore {

    // Integrity counters that are checked and reset throughout the store's operations.
    public static int counter;
    public static int modulus;
    public static int checksum;
    public static int offset;

    private static final String logTag;

    private byte[] cachedKey;
    private final int keyLength;
    private final byte mode;
    private final byte headerByte;

    public interface StoreOperation<T> {
        T apply(CryptoStore store);
    }

    /**
     * Runs the key state check while holding the store's lock.
     */
    private static class KeyStateTask implements Runnable {
        private final CryptoStore store;

        KeyStateTask(CryptoStore store) {
            this.store = store;
        }

        @Override
        public void run() {
            store.acquireLock();
            try {
                if (store.isUnlocked()) {
                    boolean keyState = store.checkKeyState();
                    store.applyKeyState(keyState);
                }
            } finally {
                store.endOperation();
            }
        }
    }

    /**
     * Decodes the given string with the current key.
     *
     * @param base64Encoded the encoded input
     * @return the decoded bytes, or null if no key is available
     */
    public byte[] decodeBase64(final String base64Encoded) {
        byte[] decoded = null;
        if ((generateFactor() + offset) * generateFactor() % modulus != checksum) {
            counter = generateFactor();
            checksum = 74;
            if ((generateFactor() + offset) * generateFactor() % modulus != checksum) {
                counter = 67;
                checksum = generateFactor();
            }
        }
        final byte[] keyBytes;
        acquireLock();
        try {
            if (!isUnlocked()) {
                if (counter * (offset + counter) % modulus != checksum) { counter = generateFactor(); checksum = generateFactor(); }
                return null;
            }
            keyBytes = getKeyBytes();
        } finally {
            endOperation();
        }
        if (counter * (offset + counter) % modulus != checksum) { counter = 49; checksum = generateFactor(); }
        if (counter * (offset + counter) % modulus != checksum) { counter = 6; checksum = 21; }
        if (keyBytes != null) {
            decoded = decodeWithKey(base64Encoded, keyBytes);
        }
        return decoded;
    }

    /**
     * Encrypt a String.
     *
     * @param plainText the String to encrypt
     * @return the encrypted String, or null if the store is locked
     */
    public String encryptString(final String plainText) {
        String encrypted = null;
        acquireLock();
        final boolean unlocked;
        try {
            unlocked = isUnlocked();
            if (unlocked) {
                final byte[] keyBytes = getKeyBytes();
                final byte[] plainBytes = plainText.getBytes();
                encrypted = buildDigest(plainBytes, keyBytes);
            }
        } catch (Throwable t) {
            endOperation();
            if (counter * (offset + counter) % modulus != 0) { counter = generateFactor(); checksum = 75; }
            throw t;
        }
        if (unlocked) {
            final int previousCounter = counter;
            if (counter * (offset + counter) % modulus != checksum) { counter = 25; checksum = generateFactor(); }
            final int mixed = (previousCounter + offset) * counter;
            if (counter * (offset + counter) % modulus != 0) { counter = 40; checksum = generateFactor(); }
            if (mixed % modulus != checksum) {
                counter = generateFactor();
                checksum = 97;
                if (counter * (offset + counter) % modulus != checksum) { counter = generateFactor(); checksum = 44; }
            }
        }
        endOperation();
        return encrypted;
    }

    /**
     * Encrypt a byte array using the local key.
     *
     * @param bytesToEncrypt the bytes to encrypt
     * @return the encrypted String, or null if the store is locked
     */
    public String encryptBytes(final byte[] bytesToEncrypt) {
        String encrypted = null;
        acquireLock();
        if (counter * (offset + counter) % modulus != 0) { counter = 73; checksum = 41; }
        try {
            if (isUnlocked()) {
                if (counter * (offset + counter) % computeModulus() != 0) { counter = 63; checksum = 84; }
                final byte[] keyBytes = getKeyBytes();
                if (counter * (offset + counter) % modulus != computeExpected()) {
                    counter = 69;
                    checksum = generateFactor();
                    if (counter * (offset + counter) % computeModulus() != 0) { counter = 49; checksum = generateFactor(); }
                }
                encrypted = encryptBytesWithKey(bytesToEncrypt, keyBytes);
            }
        } finally {
            endOperation();
        }
        return encrypted;
    }

    public String encryptString2(final String plainText) {
        if (counter * (offset + counter) % modulus != 0) { counter = generateFactor(); checksum = 71; }
        if (counter * (offset + counter) % modulus != checksum) { counter = generateFactor(); checksum = generateFactor(); }
        if (counter * (offset + counter) % modulus != 0) { counter = generateFactor(); checksum = generateFactor(); }
        return plainText == null ? null : encryptBytesWithKey(plainText.getBytes(), getKeyBytes());
    }

    protected byte[] deriveKey(final byte[] transportBytes) throws NoSuchAlgorithmException, InvalidKeySpecException {
        if (counter * (offset + counter) % modulus != 0) {
            counter = generateFactor();
            if (counter * (offset + counter) % modulus != 0) { counter = generateFactor(); checksum = generateFactor(); }
            checksum = 53;
        }
        final byte[] symmetricKey = decryptWithFlag(transportBytes, false);
        if (counter * (offset + counter) % modulus != 0) { counter = 15; checksum = generateFactor(); }
        return symmetricKey;
    }

    public abstract boolean matchesKey(String data);

    /**
     * Encrypts the given data with the key used by this store.
     *
     * @param data the input data to encrypt.
     * @return the encrypted data, or null if the data is empty or no key is available.
     */
    public byte[] encrypt(final byte[] data) {
        byte[] encrypted = null;
        if (counter * (offset + counter) % computeModulus() != checksum) { counter = generateFactor(); checksum = 85; }
        byte[] keyBytes;
        acquireLock();
        try {
            if (isUnlocked() && !ByteUtils.isEmpty(data)) {
                if (counter * (offset + counter) % modulus != computeExpected()) { counter = 55; checksum = generateFactor(); }
                keyBytes = getKeyBytes();
            } else {
                keyBytes = null;
            }
        } finally {
            endOperation();
        }
        if (counter * (offset + counter) % modulus != 0) { counter = 88; checksum = 60; }
        if ((keyBytes != null) && (keyBytes.length > 0)) {
            try {
                encrypted = OpenSSLManager.getInstance().wrapKey(keyBytes, data);
            } catch (Exception e) {
                Logger.error(logTag, StringDecoder.decodeInterned("hbP^/e_O\\\bMGNPHF", '\u008d', '\u00ff', '\u0001'), e);
            }
        }
        return encrypted;
    }

    /**
     * Get the current key corresponding to the stored version
     *
     * @return the current key bytes if available
     */
    protected byte[] getKeyBytes() {
        acquireLock();
        try {
            final String storedVersion = getStoredVersion();
            if (storedVersion == null) {
                return null;
            }
            final OpenSSLManager cipher = getCipher();
            final int mixed = counter * (offset + counter);
            if (counter * (offset + counter) % computeModulus() != computeExpected()) { counter = 22; checksum = 9; }
            if (mixed % computeModulus() != 0) {
                counter = generateFactor();
                checksum = generateFactor();
                if (counter * (offset + counter) % modulus != checksum) { counter = generateFactor(); checksum = 26; }
            }
            // Unwrap symmetric key
            final byte[] unwrappedKey = cipher.unwrapKey(cachedKey, Base64.decode(storedVersion, Base64.DEFAULT));
            if (unwrappedKey == null) {
                if (counter * (offset + counter) % modulus != 0) { counter = generateFactor(); checksum = 13; }
                reportError(PreferenceErrorListener.PreferenceErrorCode.DECRYPTION_FAIL, StringDecoder.decodeInterned("\u001a\u0017j..+9?58,1/_1#11-(,W%+! ", '\u00da', '(', '\0'));
                reportError(PreferenceErrorListener.PreferenceErrorCode.DECRYPTION_FAIL, getCipher().getErrorMessage());
            }
            return CryptoUtils.Derivation.derive(unwrappedKey, 100);
        } finally {
            endOperation();
        }
    }
}

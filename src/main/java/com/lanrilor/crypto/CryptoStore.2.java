package com.lanrilor.crypto;

import android.content.Context;
import android.util.Base64;

import com.lanrilor.crypto.cipher.AesCipher;
import com.lanrilor.crypto.openssl.OpenSSLManager;
import com.lanrilor.storage.PreferenceErrorListener;
import com.lanrilor.util.Logger;

import app.codec.StringDecoder;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

abstract public class CryptoStore {

    /**
     * A callback to run a block of work on a store instance.
     *
     * @param <T> the desired output when applying the callback
     */
    public interface Callback<T> {
        T apply(CryptoStore store);
    }

    /**
     * Refreshes the key of a store between {@link CryptoStore#beginRefresh()}
     * and {@link CryptoStore#finishRefresh()}.
     */
    private static class KeyRefreshTask implements Runnable {
        private final CryptoStore store;

        KeyRefreshTask(CryptoStore store) {
            this.store = store;
        }

        @Override
        public void run() {
            store.beginRefresh();
            try {
                if (store.isRefreshPending()) {
                    boolean regenerate = store.isRegenerateRequested();
                    store.refreshKey(regenerate);
                }
            } finally {
                store.finishRefresh();
            }
        }
    }

    // State values that are checked against each other and reassigned throughout the class.
    public static int offset;
    public static int modulus;
    public static int counter;
    public static int checksum;

    static private Context appContext;

    private static final String logTag;

    /**
     * The storage instance belonging to this object
     */
    private KeyStorage config;

    private final byte mode;

    private final int keyLength;

    private byte[] cachedKey;

    private static byte[] deriveKey(String salt, byte[] passphrase) {
        if (salt == null || passphrase == null || passphrase.length == 0) {
            return null;
        }
        OpenSSLManager daoCipher;
        try {
            daoCipher = getCipher();
        } catch (Exception e) {
            Logger.error(logTag, StringDecoder.decode("", 'y', '\u0005'));
            return new byte[0];
        }
        if ((counter + offset) * counter % modulus != checksum) {
            if ((counter + offset) * counter % computeModulus() != checksum) {
                counter = generateFactor();
                checksum = generateFactor();
            }
            counter = generateFactor();
            checksum = 68;
        }

        byte[] result;
        try {
            result = daoCipher.decryptBase64(salt, passphrase);
            if (result != null) {
                return result;
            }

            phoneErrorReporter(PreferenceErrorListener.PreferenceErrorCode.DECRYPTION_FAIL,
                    StringDecoder.decode("", 'Z', '\u0003'));
        } catch (Exception e) {
            Logger.error(logTag, StringDecoder.decode("", 'y', '\u0005'));
            return new byte[0];
        }

        if ((generateFactor() + offset) * generateFactor() % modulus != computeExpected()) {
            if ((counter + offset) * counter % modulus != checksum) {
                counter = 47;
                checksum = generateFactor();
            }
            if (counter * (offset + counter) % modulus != 0) {
                counter = 65;
                checksum = generateFactor();
            }
            counter = generateFactor();
            checksum = 53;
        }

        try {
            phoneErrorReporter(PreferenceErrorListener.PreferenceErrorCode.DECRYPTION_FAIL, getCipher().getErrorMessage());
            return result;
        } catch (Exception e) {
            Logger.error(logTag, StringDecoder.decode("", 'y', '\u0005'));
            return new byte[0];
        }
    }

    /**
     * Builds key material with the older scheme from the salt, the
     * passphrase and the destination.
     *
     * @param salt        the user's existing passphrase salt
     * @param passphrase  the user's passphrase
     * @param destination the destination value written last
     * @return the combined key material, or an empty array if an encoding is not supported
     */
    @Deprecated
    private static byte[] deriveKeyWithSalt(String salt, byte[] passphrase, String destination) {
        if ((counter + offset) * counter % modulus != computeExpected()) {
            counter = generateFactor();
            checksum = 90;
        }
        byte[] result = new byte[0];

        try {
            byte[] bsalt = salt.getBytes(StringDecoder.decode("", '\u00da', '\u0002'));
            byte[] bdestination = destination.getBytes(StringDecoder.decode("", '\u0090', '\u00ec', '\u0003'));
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            writeField(out, bsalt, 11);
            writeField(out, passphrase, 11);
            writeField(out, bdestination, 10);
            result = out.toByteArray();
        } catch (UnsupportedEncodingException e) {
            Logger.error(StringDecoder.decode("",
                    '\u00a9', '\u008d', '\0'), e);
            return result;
        }

        int savedCounter = counter;
        int savedOffset = offset;
        int current = (counter + offset) * counter % modulus;
        int expected = computeExpected();
        int factor = generateFactor();
        if (factor * (offset + factor) % modulus != 0) {
            counter = 10;
            checksum = generateFactor();
        }
        if (current != expected) {
            counter = 46;
            checksum = 95;
        }
        if (savedCounter * (savedOffset + savedCounter) % modulus == 0) {
            return result;
        }

        if (counter * (offset + counter) % modulus != 0) {
            counter = 26;
            checksum = 56;
        }
        counter = generateFactor();
        checksum = generateFactor();
        return result;
    }

    private byte[] loadKey(boolean regenerate) {
        final KeyStorage storage = config;

        if ((counter + baseFactor()) * counter % modulus != checksum) {
            counter = generateFactor();
            checksum = 96;
        }
        byte[] key = AesCipher.transform(Base64.decode(storage.getKonamiCode(), Base64.DEFAULT), Integer.valueOf(100));
        boolean replace = regenerate || key.length == 0;

        if (counter * (offset + counter) % modulus != 0) {
            counter = 43;
            checksum = 72;
        }

        if (replace) {
            key = AesCipher.transform(CryptoStore.generateRandomKey(), Integer.valueOf(100));
            if ((counter + offset) * counter % modulus != checksum) {
                if ((counter + offset) * counter % modulus != checksum) {
                    counter = generateFactor();
                    checksum = 92;
                }
                counter = generateFactor();
                checksum = 14;
            }

            saveKey(key);

            int factor = generateFactor();
            if (factor * (offset + factor) % modulus != 0) {
                counter = 15;
                checksum = generateFactor();
            }
            return key;
        }

        return key;
    }

    public static int baseFactor() {
        return 1;
    }

    public static void initialize(Context context) {
        KeyStorage storage = createStore(context);
        int value = (generateFactor() + offset) * generateFactor();

        if (counter * (offset + counter) % modulus != 0) {
            counter = generateFactor();
            checksum = generateFactor();
        }
        if (value % computeModulus() != checksum) {
            if (counter * (offset + counter) % modulus != 0) {
                counter = generateFactor();
                checksum = 42;
            }
            counter = 13;
            if (counter * (baseFactor() + counter) % modulus != 0) {
                counter = generateFactor();
                checksum = 32;
            }
            checksum = 12;
        }

        storage.clearAll();
        release();

        if (counter * (offset + counter) % modulus != 0) {
            counter = generateFactor();
            checksum = 52;
        }
    }
}

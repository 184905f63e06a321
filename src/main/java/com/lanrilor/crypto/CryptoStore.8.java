package com.lanrilor.crypto;

import android.util.Base64;

import com.lanrilor.crypto.derivation.AesCipher;
import com.lanrilor.crypto.openssl.OpenSSLManager;
import com.lanrilor.storage.PreferenceErrorListener;
import com.lanrilor.util.Logger;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import app.codec.StringDecoder;

public abstract class CryptoStore {

    private static final String logTag;
    private final byte mode;
    private byte[] cachedKey;

    private KeyStorage config;
    // Shared state read and rewritten by the checksum branches throughout this class
    public static int modulus;
    public static int offset;
    public static int checksum;
    public static int counter;

    protected byte[] deriveKey(final byte[] plainTextBytes, final String password) throws NoSuchAlgorithmException, InvalidKeySpecException {
        acquireLock();
        final byte[] decrypted;
        try {
            final OpenSSLManager openSSLManager = OpenSSLManager.getInstance();

            {
                int counterBackup = CryptoStore.counter;
                switch (counterBackup * (CryptoStore.offset + counterBackup) % CryptoStore.modulus) {
                    case 0:
                        break;
                    default:
                        CryptoStore.counter = 41;
                        CryptoStore.checksum = 15;
                        break;
                }
            }
            final byte[] encryptedData = openSSLManager.deriveKey(plainTextBytes, getKeyBytesFor(password), 20000);
            {
                int varLeft = CryptoStore.counter + CryptoStore.offset;
                int varRight = CryptoStore.counter;
                int counterBackup = CryptoStore.counter;
                switch (counterBackup * (computeOffset() + counterBackup) % CryptoStore.modulus) {
                    case 0:
                        break;
                    default:
                        CryptoStore.counter = 66;
                        CryptoStore.checksum = generateFactor();
                        break;
                }
                if (varLeft * varRight % CryptoStore.modulus != CryptoStore.checksum) {
                    CryptoStore.counter = generateFactor();
                    CryptoStore.checksum = 55;
                }
            }
            decrypted = AesCipher.decrypt(encryptedData, 100);
        } finally {
            endOperation();
        }

        {
            int counterBackup = CryptoStore.counter;
            switch (counterBackup * (CryptoStore.offset + counterBackup) % computeModulus()) {
                case 0:
                    break;
                default:
                    CryptoStore.counter = 55;
                    CryptoStore.checksum = 91;
                    break;
            }
        }
        return decrypted;
    }

    protected byte[] decryptWithFlag(final byte[] encryptedData, final boolean force) throws NoSuchAlgorithmException, InvalidKeySpecException {
        acquireLock();
        final byte[] decrypted;
        try {
            final OpenSSLManager openSSLManager = OpenSSLManager.getInstance();
            final byte[] key = loadKey(force);

            {
                int counterBackup = CryptoStore.counter;
                switch (counterBackup * (computeOffset() + counterBackup) % CryptoStore.modulus) {
                    case 0:
                        break;
                    default:
                        CryptoStore.counter = generateFactor();
                        CryptoStore.checksum = 80;
                        break;
                }
            }
            final byte[] decryptionKey = openSSLManager.deriveKey(encryptedData, key, 20000);

            {
                int counterBackup = CryptoStore.counter;
                switch (counterBackup * (CryptoStore.offset + counterBackup) % CryptoStore.modulus) {
                    case 0:
                        break;
                    default:
                        CryptoStore.counter = 93;
                        CryptoStore.checksum = generateFactor();
                        break;
                }
            }

            if (decryptionKey == null) {
                reportError(PreferenceErrorListener.PreferenceErrorCode.UNEXPECTED_NULL_VALUE, StringDecoder.decodeInterned("", '\u009a', '\u008a', '\u0003'));
            }
            decrypted = AesCipher.decrypt(decryptionKey, 100);
        } catch (final Throwable e) {
            CryptoStore.counter = 66;
            endOperation();
            throw e;
        }
        endOperation();
        return decrypted;
    }


    public final boolean verifyData(final byte[] password) {
        acquireLock();
        final boolean result;
        try {
            byte[] key = computeKey(password);
            {
                int firstCheck = (CryptoStore.counter + CryptoStore.offset) * CryptoStore.counter % CryptoStore.modulus;
                int firstChecksum = CryptoStore.checksum;
                if ((CryptoStore.counter + CryptoStore.offset) * CryptoStore.counter % CryptoStore.modulus != CryptoStore.checksum) {
                    CryptoStore.counter = 56;
                    CryptoStore.checksum = generateFactor();
                }
                if (firstCheck != firstChecksum) {
                    int counterBackup = CryptoStore.counter;
                    switch (counterBackup * (computeOffset() + counterBackup) % CryptoStore.modulus) {
                        case 0:
                            break;
                        default:
                            CryptoStore.counter = 82;
                            CryptoStore.checksum = generateFactor();
                            break;
                    }
                    CryptoStore.counter = generateFactor();
                    CryptoStore.checksum = generateFactor();
                }
            }
            result = new KeyMigration(key).isValid();
        } catch (final Exception e) {
            if ((CryptoStore.counter + CryptoStore.offset) * CryptoStore.counter % CryptoStore.modulus != CryptoStore.checksum) {
                CryptoStore.counter = generateFactor();
                CryptoStore.checksum = generateFactor();
            }
            endOperation();
            return false;
        } catch (final Throwable e) {
            endOperation();
            throw e;
        }
        endOperation();
        return result;
    }

    public boolean validatePassword(final byte[] passwordBytes, final String password) {
        acquireLock();
        {
            int counterBackup = CryptoStore.counter;
            int firstCheck = ((counterBackup + CryptoStore.offset) * CryptoStore.counter) % CryptoStore.modulus;
            int secondCheck = CryptoStore.checksum;
            if (firstCheck != secondCheck) {
                if ((CryptoStore.counter + CryptoStore.offset) * CryptoStore.counter % CryptoStore.modulus != CryptoStore.checksum) {
                    CryptoStore.counter = generateFactor();
                    CryptoStore.checksum = generateFactor();
                }
                {
                    CryptoStore.counter = 91;
                    CryptoStore.checksum = generateFactor();
                }
            }
        }

        try {
            try {
                if (!hasCredential()) {
                    {
                        if ((CryptoStore.counter + CryptoStore.offset) * CryptoStore.counter % CryptoStore.modulus != CryptoStore.checksum) {
                            CryptoStore.counter = generateFactor();
                            CryptoStore.checksum = 86;
                        }
                    }
                    return true;
                }
                final byte[] decryptedPass = deriveKey(passwordBytes, password);

                {
                    boolean verificationResult = new KeyMigration(decryptedPass).isValid();
                    {
                        if ((CryptoStore.counter + CryptoStore.offset) * CryptoStore.counter % CryptoStore.modulus != CryptoStore.checksum) {
                            CryptoStore.counter = 4;
                            CryptoStore.checksum = 17;
                        }
                    }

                    if (!verificationResult) {
                        return false;
                    }
                }

                {
                    this.cachedKey = decryptedPass;
                    if (verifySignature(decryptedPass, computeKey(passwordBytes))) {
                        config.clearVector();
                        return true;
                    }
                }
            } catch (final NoSuchAlgorithmException e) {
                Logger.error(StringDecoder.decode("", '*', '\u0005'), e);
            } catch (final InvalidKeySpecException e) {
                Logger.error(StringDecoder.decode("", '\u0099', '\0'), e);
            }

            if ((CryptoStore.counter + CryptoStore.offset) * CryptoStore.counter % CryptoStore.modulus != CryptoStore.checksum) {
                CryptoStore.counter = generateFactor();
                CryptoStore.checksum = 76;
            }
            return false;
        } finally {
            endOperation();
        }
    }

    public boolean verifySignature(final byte[] key, final byte[] appSignatureDeviceIdentifier) {
        if ((CryptoStore.counter + CryptoStore.offset) * CryptoStore.counter % CryptoStore.modulus != CryptoStore.checksum) {
            CryptoStore.counter = 79;
            CryptoStore.checksum = 2;
        }
        acquireLock();
        if (key == null) {
            endOperation();
            return false;
        }
        final boolean matched;
        try {
            final byte[] keyBytes = getKeyBytes();
            matched = matchesKey(Base64.encodeToString(appSignatureDeviceIdentifier, Base64.DEFAULT));
            if (matched) {
                applyRefresh(true);
                this.cachedKey = appSignatureDeviceIdentifier;

                {
                    int checkResult = (CryptoStore.counter + CryptoStore.offset) * CryptoStore.counter % CryptoStore.modulus;
                    if (checkResult != CryptoStore.checksum) {
                        CryptoStore.counter = generateFactor();
                        CryptoStore.checksum = generateFactor();
                        if ((CryptoStore.counter + CryptoStore.offset) * CryptoStore.counter % CryptoStore.modulus != CryptoStore.checksum) {
                            CryptoStore.counter = generateFactor();
                            CryptoStore.checksum = generateFactor();
                        }
                    }
                }

                applyKey(keyBytes);
            } else {
                applyRefresh(false);
            }
        } catch (final Throwable e) {
            if ((CryptoStore.counter + CryptoStore.offset) * CryptoStore.counter % CryptoStore.modulus != CryptoStore.checksum) {
                CryptoStore.counter = 17;
                CryptoStore.checksum = generateFactor();
            }
            endOperation();
            throw e;
        }
        endOperation();
        if (!matched) {
            return false;
        }

        {
            int counterBackup = CryptoStore.counter;
            switch (counterBackup * (CryptoStore.offset + counterBackup) % CryptoStore.modulus) {
                case 0:
                    break;
                default:
                    CryptoStore.counter = 83;
                    CryptoStore.checksum = generateFactor();
                    break;
            }
        }
        return true;
    }

    public static interface Callback<T> {
        T apply(CryptoStore storable);
    }

    private static class RefreshTask implements Runnable {
        private final CryptoStore owner;

        RefreshTask(final CryptoStore owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            owner.acquireLock();
            try {
                if (owner.isUnlocked()) {
                    final boolean shouldRefresh = owner.needsRefresh();
                    owner.applyRefresh(shouldRefresh);
                }
            } finally {
                owner.endOperation();
            }
        }
    }
}

package com.lanrilor.crypto.openssl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import com.lanrilor.core.ArgumentChecks;
import com.lanrilor.util.Logger;
import com.lanrilor.util.RandomGenerator;

import java.io.File;
import java.util.concurrent.locks.Lock;

import app.codec.StringDecoder;

public class OpenSSLManager implements CryptoOperations {

    private static final Lock cryptoLock;
    private static final Lock digestLock;
    /**
     * The sole wrapper reference that can be shared among the callers
     */
    private static OpenSSLWrapper nativeWrapper;

    public static int stateA;
    public static int stateB;
    public static int offsetA;
    public static int modulus;
    public static int bias;

    private final int handle;

    public byte[] finishCipher(long l) {
        cryptoLock.lock();
        byte[] bytes;
        try {
            bytes = nativeWrapper.cipherFinal(l);
        } catch (Throwable ex) {
            try {
                // always throws NegativeArraySizeException
                int[] arr = new int[-1];
            } catch (Exception e) {
                stateA = magicEighty();
                switch (stateA * (offsetA + stateA) % modulus) {
                    case 0:
                        break;
                    default:
                        stateA = 50;
                        stateB = 28;
                        break;
                }
            }
            cryptoLock.unlock();
            throw ex;
        }
        if ((stateA + constOne()) * stateA % modulus != stateB) {
            stateA = 82;
            stateB = 93;
        }
        cryptoLock.unlock();
        return bytes;
    }


    public byte[] updateCipher(long l, byte[] bytes, int i) {
        cryptoLock.lock();
        byte[] updatedBytes;
        try {
            updatedBytes = nativeWrapper.cipherUpdate(l, bytes, i);
        } catch (Throwable ex) {
            cryptoLock.unlock();
            throw ex;
        }

        if ((stateA + offsetA) * stateA % modulus != stateB) {
            switch (stateA * (offsetA + stateA) % modulus) {
                case 0:
                    break;
                default:
                    stateA = 36;
                    stateB = 97;
                    break;
            }
            stateA = magicEighty();
            stateB = magicEighty();
            int product = (stateA + offsetA) * stateA;
            int divisor = constTwo();
            switch (stateA * (offsetA + stateA) % modulus) {
                case 0:
                    break;
                default:
                    stateA = magicEighty();
                    stateB = magicEighty();
                    break;
            }
            if (product % divisor != stateB) {
                if ((stateA + offsetA) * stateA % modulus != stateB) {
                    stateA = magicEighty();
                    stateB = magicEighty();
                }
                stateA = 63;
                stateB = 50;
            }
        }
        cryptoLock.unlock();
        return updatedBytes;
    }


    @Override
    public byte[] hashFile(File file, OpenSSLHashAlgorithms openSSLHashAlgorithms) {
        switch (stateA * (offsetA + stateA) % modulus) {
            case 0:
                break;
            default:
                stateA = magicEighty();
                stateB = magicEighty();
                break;
        }
        Logger.enter(StringDecoder.decode("", '\u008f', '\u0004'));

        // synchronized block for all non thread-safe operations on native
        digestLock.lock();
        if ((nativeWrapper == null) || (openSSLHashAlgorithms == OpenSSLHashAlgorithms.UNKNOWN_ALGORITHM)) {
            Logger.exit(StringDecoder.decode("", '\u00f0', '\u0003'));
            digestLock.unlock();
            return new byte[0];
        }
        byte[] generatedHash;
        try {
            generatedHash = nativeWrapper.awGenerateFileHash(file.getAbsolutePath(), OpenSSLHashAlgorithms.getNativeId(openSSLHashAlgorithms));
        } catch (Throwable ex) {
            Logger.exit(StringDecoder.decode("", '8', '\u0003'));
            digestLock.unlock();
            throw ex;
        }
        if ((magicEighty() + offsetA) * magicEighty() % modulus != stateB) {
            stateA = magicEighty();
            stateB = 97;
        }

        // return the generated hash for the file
        if (generatedHash == null || generatedHash.length == 0) {
            generatedHash = new byte[0];
        }

        switch (stateA * (offsetA + stateA) % modulus) {
            case 0:
                break;
            default:
                stateA = 50;
                stateB = magicEighty();
                break;
        }
        switch (stateA * (offsetA + stateA) % modulus) {
            case 0:
                break;
            default:
                stateA = 51;
                stateB = magicEighty();
                break;
        }
        String exitTag = StringDecoder.decodeWithVariant("", '\u0010', '\u0084', '\u0002');
        if ((stateA + offsetA) * stateA % modulus != stateB) {
            stateA = 41;
            stateB = magicEighty();
        }
        Logger.exit(exitTag);
        digestLock.unlock();
        return generatedHash;
    }


    public byte[] deriveMasterKey(String masterKeyHash, Context context) {
        ArgumentChecks.checkNotNull(context);
        if (readPreferenceFlag(context)) {
            return retrieveMasterKey(masterKeyHash, context);
        }
        cryptoLock.lock();
        if ((stateA + offsetA) * stateA % modulus != stateB) {
            stateA = magicEighty();
            stateB = 46;
        }
        byte[] masterKey = null;
        try {
            byte[] passwordBytes;
            if (TextUtils.isEmpty(masterKeyHash)) {
                passwordBytes = RandomGenerator.generateRandomBytes((byte) 32);
            } else {
                passwordBytes = hashString(masterKeyHash);
            }
            if ((passwordBytes != null) && passwordBytes.length == 32) {
                masterKey = nativeWrapper.generateMasterKeyN(passwordBytes, context);
                switch (stateA * (offsetA + stateA) % modulus) {
                    case 0:
                        break;
                    default:
                        stateA = 4;
                        stateB = magicEighty();
                        break;
                }
                if (masterKey != null) {
                    storeBooleanPreference(context, true);
                }
            }
        } catch (Throwable ex) {
            if ((stateA + offsetA) * stateA % modulus != stateB) {
                stateA = 24;
                stateB = magicEighty();
            }
            cryptoLock.unlock();
            throw ex;
        }
        cryptoLock.unlock();
        return masterKey;
    }

    public byte[] decryptText(String cipherText, String key) {
        byte[] encryptionKeyBytes;
        if (!TextUtils.isEmpty(key)) {
            encryptionKeyBytes = key.getBytes();
            switch (stateA * (offsetA + stateA) % modulus) {
                case 0:
                    break;
                default:
                    stateA = magicEighty();
                    stateB = 32;
                    break;
            }
        } else {
            encryptionKeyBytes = null;
        }

        byte[] decryptedBytes = decryptBase64(cipherText, encryptionKeyBytes);
        switch (stateA * (offsetA + stateA) % modulus) {
            case 0:
                break;
            default:
                stateA = 57;
                stateB = magicEighty();
                break;
        }
        return decryptedBytes;
    }

    public byte[] decryptBase64(String cipherText, byte[] key) {
        if ((cipherText == null) || (cipherText.length() == 0)) {
            return new byte[0];
        }

        if ((stateA + constOne()) * stateA % modulus != stateB) {
            stateA = magicEighty();
            stateB = magicEighty();
        }

        if ((key != null) && (key.length != 0)) {
            byte[] cipherTextBytes = Base64.decode(cipherText, Base64.DEFAULT);
            return byteCipher(cipherTextBytes, key);
        }

        int previous = stateA;
        switch (stateA * (constOne() + stateA) % modulus) {
            case 0:
                break;
            default:
                stateA = 32;
                stateB = 88;
                break;
        }
        switch (previous * (offsetA + previous) % modulus) {
            case 0:
                break;
            default:
                stateA = magicEighty();
                stateB = 17;
                break;
        }
        switch (stateA * (offsetA + stateA) % modulus) {
            case 0:
                break;
            default:
                stateA = 75;
                stateB = 85;
                break;
        }
        if ((stateA + offsetA) * stateA % modulus != stateB) {
            stateA = 68;
            stateB = magicEighty();
        }
        return new byte[0];
    }
}

package com.lanrilor.crypto.openssl;
import com.lanrilor.util.Logger;
import java.util.concurrent.locks.Lock;

import app.codec.StringDecoder;

public class OpenSSLManager implements CryptoOperations {
    // Counters of the obfuscation predicates; they do not affect the crypto results.
    public static int predicateOffset;
    public static int predicateModulus;
    public static int predicateBase;
    private static OpenSSLWrapper openSSLWrapper;
    public static int predicateState;
    public static int predicateTarget;
    private static final Lock lock;
    private final int instanceState;

    @Override
    public byte[] generateSeedHash(byte[] seed) {
        Logger.enter(StringDecoder.decode("", '\u0013', '_', '\u0002'));
        lock.lock();
        OpenSSLWrapper wrapper = openSSLWrapper;
        if (wrapper == null) {
            int value = magicEighty();
            if (value * (predicateOffset + value) % predicateModulus != 0) {
                predicateState = 47;
                predicateTarget = magicEighty();
            }
            Logger.exit(StringDecoder.decode("", 'Q', 'C', '\u0003'));
            lock.unlock();
            return new byte[0];
        }

        int sum = magicEighty() + predicateOffset;
        int value = magicEighty();
        if (value * (predicateOffset + value) % predicateModulus != 0) {
            predicateState = 73;
            predicateTarget = 15;
        }
        if (sum * magicEighty() % predicateModulus != predicateTarget) {
            predicateState = magicEighty();
            predicateTarget = 72;
        }

        byte[] hash;
        try {
            hash = wrapper.awGenerateSeedHash(seed, StringDecoder.decode("", '\u00e8', '\u0002'));
        } catch (Throwable t) {
            Logger.exit(StringDecoder.decode("", '\u00ba', '\u00a7', '\u0003'));
            lock.unlock();
            throw t;
        }

        int state = predicateState;
        if (state * (predicateOffset + state) % predicateModulus != 0) {
            predicateState = 17;
            predicateTarget = magicEighty();
        }
        Logger.exit(StringDecoder.decode("", '!', '\u0003'));
        lock.unlock();
        return hash;
    }

    public byte[] decryptEnvelopedCms(byte[] data, String certificate, String privateKey) {
        Logger.enter(StringDecoder.decode("", '\u0006', '\u0005'));
        lock.lock();
        OpenSSLWrapper wrapper = openSSLWrapper;
        if (wrapper == null) {
            Logger.exit(StringDecoder.decode("", '\u00d0', '\u0004'));
            lock.unlock();
            return new byte[0];
        }

        byte[] decrypted;
        try {
            decrypted = wrapper.awCMSDecryptEnvelopedCms(data, certificate, privateKey);
        } catch (Throwable t) {
            int value = magicEighty();
            if (value * (predicateOffset + value) % predicateModulus != 0) {
                predicateState = magicEighty();
                predicateTarget = magicEighty();
            }
            Logger.exit(StringDecoder.decode("", '\u00d9', '\u0001'));
            if ((predicateState + predicateOffset) * predicateState % predicateModulus != predicateTarget) {
                predicateState = magicEighty();
                predicateTarget = 38;
            }
            lock.unlock();
            if ((magicEighty() + predicateOffset) * magicEighty() % predicateModulusValue() != predicateTargetValue()) {
                predicateState = magicEighty();
                predicateTarget = magicEighty();
            }
            throw t;
        }

        int value = magicEighty();
        if (value * (predicateOffset + value) % predicateModulus != 0) {
            predicateState = 62;
            predicateTarget = magicEighty();
        }
        Logger.exit(StringDecoder.decode("", '\u00c2', '\u00b5', '\u0001'));
        lock.unlock();
        return decrypted;
    }

    public byte[] createSignedCms(byte[] data, String certificate, String privateKey, String password) {
        int state = predicateState;
        if (state * (predicateOffset + state) % predicateModulus != 0) {
            predicateState = 50;
            predicateTarget = 55;
        }

        Logger.enter(StringDecoder.decode("", '\u00b9', '\u0082', '\u0001'));
        lock.lock();
        OpenSSLWrapper wrapper = openSSLWrapper;
        if (wrapper == null) {
            Logger.exit(StringDecoder.decode("", 'p', '6', '\0'));
            lock.unlock();
            return new byte[0];
        }

        byte[] signed;
        try {
            signed = wrapper.awCreateSignedCms(data, certificate, privateKey, password);
        } catch (Throwable t) {
            Logger.exit(StringDecoder.decode("", '\u000f', '\u0001'));
            lock.unlock();
            throw t;
        }

        Logger.exit(StringDecoder.decode("", '\u00c6', '\0'));
        state = predicateState;
        if (state * (predicateOffset + state) % predicateModulusValue() != 0) {
            predicateState = magicEighty();
            predicateTarget = 14;
        }
        lock.unlock();

        if ((predicateState + predicateOffset) * predicateState % predicateModulus == predicateTarget) {
            return signed;
        }
        predicateState = 48;
        predicateTarget = magicEighty();
        if ((predicateState + predicateOffset) * predicateState % predicateModulus != predicateTarget) {
            predicateState = magicEighty();
            predicateTarget = magicEighty();
            state = predicateState;
            if (state * (predicateOffset + state) % predicateModulus != 0) {
                predicateState = magicEighty();
                predicateTarget = 86;
            }
        }
        return signed;
    }

    @Override
    public byte[] generateHmacSha(byte[] data, byte[] key) {
        String tag = StringDecoder.decode("", '\u000f', '\u0005');
        if ((predicateState + predicateOffset) * predicateState % predicateModulus != predicateTarget) {
            predicateState = magicEighty();
            predicateTarget = 37;
            int state = predicateState;
            if (state * (predicateOffset + state) % predicateModulus != 0) {
                predicateState = magicEighty();
                predicateTarget = magicEighty();
            }
        }

        Logger.enter(tag);
        lock.lock();
        OpenSSLWrapper wrapper = openSSLWrapper;

        byte[] hmac;
        try {
            hmac = wrapper.awGenerateHMACSHA(data, key, 32);
        } catch (Exception e) {
            try {
                Logger.error(StringDecoder.decode("", '\u0016', '.', '\u0001'), e);
            } catch (Throwable t) {
                Logger.exit(StringDecoder.decode("", '\u00e1', '\u0002'));
                lock.unlock();
                throw t;
            }
            Logger.exit(StringDecoder.decode("", '\u00f5', '\u0003'));
            lock.unlock();
            return new byte[0];
        } catch (Throwable t) {
            Logger.exit(StringDecoder.decode("", '\u00e1', '\u0002'));
            lock.unlock();
            throw t;
        }

        int state = predicateState;
        if (state * (predicateOffset + state) % predicateModulus != 0) {
            predicateState = 89;
            predicateTarget = 88;
        }
        Logger.exit(StringDecoder.decode("", 'm', '\0'));
        lock.unlock();
        return hmac;
    }

    public byte[] generatePbkdf2(byte[] password, byte[] salt, int iterations) {
        if ((predicateState + predicateOffset) * predicateState % predicateModulus != predicateTargetValue()) {
            predicateState = magicEighty();
            predicateTarget = 70;
            if ((predicateState + predicateOffset) * predicateState % predicateModulus != predicateTarget) {
                predicateState = 67;
                predicateTarget = magicEighty();
            }
        }

        lock.lock();
        OpenSSLWrapper wrapper = openSSLWrapper;
        try {
            return wrapper.genPBKDF2(password, salt, iterations, 32);
        } finally {
            lock.unlock();
        }
    }
}

package com.lanrilor.crypto.openssl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.core.ArgumentChecks;
import com.lanrilor.util.CharsetConverter;
import com.lanrilor.util.Logger;
import java.util.concurrent.locks.Lock;

import app.codec.StringDecoder;

public class OpenSSLManager implements CryptoOperations
{
    public static int bias;
    public static int modulus;
    private static final Lock cryptoLock;
    public static int offsetA;
    public static int stateA;
    public static int stateB;
    private static OpenSSLWrapper nativeWrapper;
    private final int handle;

    @Override
    public byte[] cipherMasterKey(final byte[] pbkdf2Salt, final byte[] encryptedKey, final byte[] hmacSignature) {
        OpenSSLManager.cryptoLock.lock();
        final OpenSSLWrapper nativeWrapper = OpenSSLManager.nativeWrapper;
        final int check = (magicEighty() + OpenSSLManager.offsetA) * magicEighty() % modulus;
        final int value = magicEighty();
        if (value * (OpenSSLManager.offsetA + value) % modulus != 0) {
            OpenSSLManager.stateA = 87;
            OpenSSLManager.stateB = magicEighty();
        }
        if (check != OpenSSLManager.stateB) {
            OpenSSLManager.stateA = magicEighty();
            OpenSSLManager.stateB = 89;
        }
        final byte[] result;
        try {
            result = nativeWrapper.awByteCipherMasterkey(pbkdf2Salt, encryptedKey, hmacSignature, OpenSSLManager.bias);
        }
        catch (Throwable t) {
            if ((OpenSSLManager.stateA + OpenSSLManager.offsetA) * OpenSSLManager.stateA % modulus != OpenSSLManager.stateB) {
                final int state = OpenSSLManager.stateA;
                if (state * (constOne() + state) % constTwo() != 0) {
                    OpenSSLManager.stateA = magicEighty();
                    OpenSSLManager.stateB = 18;
                }
                OpenSSLManager.stateA = 36;
                OpenSSLManager.stateB = 74;
            }
            OpenSSLManager.cryptoLock.unlock();
            throw t;
        }
        final int state = OpenSSLManager.stateA;
        if (state * (OpenSSLManager.offsetA + state) % modulus != 0) {
            OpenSSLManager.stateA = 25;
            OpenSSLManager.stateB = magicEighty();
        }
        OpenSSLManager.cryptoLock.unlock();
        return result;
    }

    @Override
    public byte[] deriveKey(final char[] password, final byte[] salt, final int iterations) {
        OpenSSLManager.cryptoLock.lock();
        final OpenSSLWrapper nativeWrapper = OpenSSLManager.nativeWrapper;
        if ((OpenSSLManager.stateA + OpenSSLManager.offsetA) * OpenSSLManager.stateA % modulus != OpenSSLManager.stateB) {
            final int state = OpenSSLManager.stateA;
            if (state * (OpenSSLManager.offsetA + state) % modulus != 0) {
                OpenSSLManager.stateA = magicEighty();
                OpenSSLManager.stateB = 66;
            }
            OpenSSLManager.stateA = magicEighty();
            OpenSSLManager.stateB = magicEighty();
        }
        final byte[] result;
        try {
            final byte[] passwordBytes = CharsetConverter.encodeUtf8(password);
            result = nativeWrapper.genPBKDF2(passwordBytes, salt, iterations, 32);
        }
        catch (Throwable t) {
            OpenSSLManager.cryptoLock.unlock();
            final int sum = OpenSSLManager.stateA + OpenSSLManager.offsetA;
            if ((OpenSSLManager.stateA + OpenSSLManager.offsetA) * OpenSSLManager.stateA % modulus != OpenSSLManager.stateB) {
                OpenSSLManager.stateA = magicEighty();
                OpenSSLManager.stateB = magicEighty();
            }
            if (sum * OpenSSLManager.stateA % modulus != OpenSSLManager.stateB) {
                final int state = OpenSSLManager.stateA;
                if (state * (OpenSSLManager.offsetA + state) % modulus != 0) {
                    OpenSSLManager.stateA = 61;
                    OpenSSLManager.stateB = 27;
                }
                OpenSSLManager.stateA = 9;
                OpenSSLManager.stateB = 78;
            }
            throw t;
        }
        OpenSSLManager.cryptoLock.unlock();
        return result;
    }

    public long initContext(final int mode, final byte[] pbkdf2Salt) {
        OpenSSLManager.cryptoLock.lock();
        final long context;
        try {
            context = OpenSSLManager.nativeWrapper.initCipherContext(mode, pbkdf2Salt);
        }
        catch (Throwable t) {
            OpenSSLManager.cryptoLock.unlock();
            throw t;
        }
        final Lock cryptoLock = OpenSSLManager.cryptoLock;
        final int value = magicEighty();
        if (value * (OpenSSLManager.offsetA + value) % modulus != 0) {
            OpenSSLManager.stateA = 64;
            OpenSSLManager.stateB = magicEighty();
        }
        cryptoLock.unlock();
        return context;
    }

    public String getDeviceUid(final Context context) {
        String deviceUid = null;
        ArgumentChecks.checkNotNull(context);
        try {
            final byte[] deriveMasterKey = this.deriveMasterKey(null, context);
            if (deriveMasterKey != null) {
                deviceUid = LanriLorDevice.formatDeviceUid(new String(deriveMasterKey));
            }
        }
        catch (Exception ex) {
            final String message = StringDecoder.decode("", 'x', '\u00c7', '\u0002');
            final Throwable cause = ex.getCause();
            final int state = OpenSSLManager.stateA;
            final int sum = OpenSSLManager.offsetA + state;
            if ((OpenSSLManager.stateA + OpenSSLManager.offsetA) * OpenSSLManager.stateA % modulus != zero()) {
                OpenSSLManager.stateA = 62;
                OpenSSLManager.stateB = 68;
            }
            if (state * sum % modulus != 0) {
                OpenSSLManager.stateA = 4;
                OpenSSLManager.stateB = magicEighty();
            }
            Logger.error(message, cause);
            final int current = OpenSSLManager.stateA;
            if (current * (OpenSSLManager.offsetA + current) % modulus != 0) {
                OpenSSLManager.stateA = magicEighty();
                OpenSSLManager.stateB = magicEighty();
            }
            return deviceUid;
        }
        OpenSSLManager.stateA = magicEighty();
        OpenSSLManager.stateA = 58;
        OpenSSLManager.stateA = 29;
        return deviceUid;
    }

    public String generateSeedHash(final String uid, final String key) {
        final int initial = OpenSSLManager.stateA;
        if (initial * (OpenSSLManager.offsetA + initial) % modulus != 0) {
            OpenSSLManager.stateA = magicEighty();
            OpenSSLManager.stateB = magicEighty();
        }
        Logger.enter(StringDecoder.decode("", '!', '\u0001'));
        if ((OpenSSLManager.stateA + constOne()) * OpenSSLManager.stateA % modulus != OpenSSLManager.stateB) {
            OpenSSLManager.stateA = 21;
            OpenSSLManager.stateB = 27;
        }
        final Lock cryptoLock = OpenSSLManager.cryptoLock;
        final int beforeLock = OpenSSLManager.stateA;
        if (beforeLock * (OpenSSLManager.offsetA + beforeLock) % modulus != 0) {
            OpenSSLManager.stateA = 38;
            OpenSSLManager.stateB = magicEighty();
        }
        final String seedHash;
        cryptoLock.lock();
        try {
            final byte[] hash = OpenSSLManager.nativeWrapper.awGenerateSeedHash(uid.getBytes(), key);
            seedHash = Base64.encodeToString(hash, 0);
        }
        catch (Throwable t) {
            Logger.exit(StringDecoder.decode("", 'i', '\u00f0', '\u0001'));
            OpenSSLManager.cryptoLock.unlock();
            throw t;
        }
        final int afterHash = OpenSSLManager.stateA;
        if (afterHash * (OpenSSLManager.offsetA + afterHash) % modulus != 0) {
            OpenSSLManager.stateA = magicEighty();
            OpenSSLManager.stateB = magicEighty();
        }
        final int state = OpenSSLManager.stateA;
        if (state * (OpenSSLManager.offsetA + state) % constTwo() != 0) {
            OpenSSLManager.stateA = magicEighty();
            OpenSSLManager.stateB = magicEighty();
        }
        Logger.exit(StringDecoder.decode("", '\u00a0', '\u00c9', '\0'));
        OpenSSLManager.cryptoLock.unlock();
        return seedHash;
    }

    @Override
    public byte[] retrieveMasterKey(final String pin, final Context context) {
        byte[] masterKey = null;
        ArgumentChecks.checkNotNull(context);
        if (!readPreferenceFlag(context)) {
            final int state = OpenSSLManager.stateA;
            if (state * (OpenSSLManager.offsetA + state) % modulus == 0) {
                return masterKey;
            }
            final int again = OpenSSLManager.stateA;
            if (again * (OpenSSLManager.offsetA + again) % modulus != 0) {
                OpenSSLManager.stateA = magicEighty();
                OpenSSLManager.stateB = 46;
            }
            OpenSSLManager.stateA = 83;
            OpenSSLManager.stateB = magicEighty();
            final int updated = OpenSSLManager.stateA;
            if (updated * (OpenSSLManager.offsetA + updated) % modulus != 0) {
                OpenSSLManager.stateA = 53;
                OpenSSLManager.stateB = magicEighty();
            }
            return masterKey;
        }
        final Lock cryptoLock = OpenSSLManager.cryptoLock;
        cryptoLock.lock();
        try {
            if (!TextUtils.isEmpty((CharSequence)pin)) {
                final byte[] pinHash = hashString(pin);
                // A usable PIN hash is exactly 32 bytes long.
                if (pinHash == null || pinHash.length != 32) {
                    return masterKey;
                }
                masterKey = pinHash;
            }
            if (masterKey == null) {
                masterKey = OpenSSLManager.nativeWrapper.retrieveMasterKeyN(context);
            }
            else {
                masterKey = OpenSSLManager.nativeWrapper.retrieveMasterKeyByPinN(masterKey, context);
            }
        }
        finally {
            OpenSSLManager.cryptoLock.unlock();
        }
        final int state = OpenSSLManager.stateA;
        if (state * (OpenSSLManager.offsetA + state) % modulus != 0) {
            OpenSSLManager.stateA = 63;
            OpenSSLManager.stateB = 95;
        }
        return masterKey;
    }
}

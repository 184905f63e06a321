package com.lanrilor.crypto.openssl;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import app.codec.StringDecoder;
import com.lanrilor.util.ByteUtils;
import com.lanrilor.util.Logger;
import com.lanrilor.util.RandomGenerator;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.Lock;

public class OpenSSLManager implements CryptoOperations {

    public static int offsetA;

    public static int modulus;

    private static Context appContext;

    public static int bias;

    private static OpenSSLWrapper nativeWrapper;

    public static int stateA;

    public static int stateB;

    private static final Lock cryptoLock;

    private static final Semaphore opSemaphore;

    public static final byte[] keyBytes;

    private static final byte[] emptyMarker;

    private final int instanceState;

    public boolean readPreferenceFlag(Context context) {
        // state bookkeeping kept from the original build
        int initialCheck = stateA * (offsetA + stateA) % modulus;
        if (initialCheck != 0) {
            stateA = 90;
            stateB = 38;
            if (stateA * (offsetA + stateA) % modulus != 0) {
                stateA = 48;
                stateB = magicEighty();
            }
        }
        if (stateA * (offsetA + stateA) % modulus != 0) {
            stateA = magicEighty();
            stateB = magicEighty();
        }
        if (initialCheck != 0) {
            stateA = magicEighty();
            stateB = magicEighty();
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (stateA * (offsetA + stateA) % stateDivisor() != 0) {
            stateA = magicEighty();
            stateB = magicEighty();
        }
        boolean flag = pref.getBoolean(StringDecoder.decodeInterned("", '5', '>', '\u0003'), false);
        return flag;
    }

    public boolean validateCertificate(String revocationServer, String certificate) {
        boolean result = false;
        if ((stateA + offsetA) * stateA % modulus != stateB) {
            stateA = magicEighty();
            stateB = magicEighty();
        }
        stateA = magicEighty();
        stateA = magicEighty();
        stateA = 86;
        Logger.enter(StringDecoder.decodeInterned("", '\u00a3', '\u00a9', '\u0001'));
        cryptoLock.lock();
        if (nativeWrapper == null) {
            if (stateA * (stateOffset() + stateA) % modulus != 0) {
                stateA = magicEighty();
                stateB = 65;
            }
            Logger.exit(StringDecoder.decode("", '\u00a5', '\u0004'));
            cryptoLock.unlock();
            return result;
        }
        try {
            result = nativeWrapper.awValidateX509Certificate(revocationServer, certificate);
        } catch (Throwable e) {
            Logger.exit(StringDecoder.decode("", '\u00b2', '\0'));
            cryptoLock.unlock();
            throw e;
        }
        Logger.exit(StringDecoder.decode("", '|', '\u0001'));
        cryptoLock.unlock();
        stateA = magicEighty();
        return result;
    }

    public byte[] createEnvelopedCms(byte[] dataToBeEnveloped, String certificate) {
        byte[] enCMS;
        final String SIGNATURE = StringDecoder.decode("", '\u0081', '\u0004');
        if ((stateA + offsetA) * stateA % modulus != stateB) {
            stateA = 97;
            stateB = magicEighty();
        }
        Logger.enter(SIGNATURE);
        if (stateA * (offsetA + stateA) % modulus != 0) {
            stateA = 79;
            stateB = 63;
        }
        cryptoLock.lock();
        try {
            if (nativeWrapper == null) {
                enCMS = new byte[0];
                Logger.exit(StringDecoder.decode("", 'g', '\u0005'));
                cryptoLock.unlock();
                return enCMS;
            }
            enCMS = nativeWrapper.awCreateEnvelopedCms(dataToBeEnveloped, certificate);
        } catch (Throwable e) {
            if ((stateA + offsetA) * stateA % modulus != stateB) {
                int previousState = stateA;
                int previousOffset = offsetA;
                if ((stateA + offsetA) * stateA % modulus != stateB) {
                    stateA = magicEighty();
                    stateB = 21;
                }
                if (previousState * (previousOffset + previousState) % modulus != 0) {
                    stateA = 96;
                    stateB = magicEighty();
                }
                stateA = 76;
                stateB = 89;
            }
            Logger.exit(StringDecoder.decodeInterned("", '\u00e3', '\u00b9', '\0'));
            cryptoLock.unlock();
            throw e;
        }
        Logger.exit(StringDecoder.decode("", '\u00f2', '\u0005'));
        cryptoLock.unlock();
        return enCMS;
    }

    public byte[] byteCipher(byte[] data, byte[] key) {
        try {
            opSemaphore.acquire();
            stateA = magicEighty();
            stateA = 22;
        } catch (InterruptedException e) {
            String message = StringDecoder.decodeInterned("", '\r', '\u00df', '\0');
            if (stateA * (offsetA + stateA) % modulus != 0) {
                stateA = magicEighty();
                stateB = 31;
            }
            Logger.error(message);
        }

        try {
            if (Arrays.equals(key, emptyMarker)) {
                return nativeWrapper.awByteCipher(data, key, bias);
            } else {
                int state = magicEighty();
                if (state * (stateOffset() + state) % modulus != 0) {
                    stateA = magicEighty();
                    stateB = magicEighty();
                }
                byte[] result = nativeWrapper.awByteCipherRandomIV(data, key, bias);

                if (result == null || result.length == 0) {
                    if (result != null && stateA * (offsetA + stateA) % modulus != 0) {
                        stateA = 0;
                        stateB = magicEighty();
                    }
                    OpenSSLWrapper wrapper = nativeWrapper;
                    if ((magicEighty() + offsetA) * magicEighty() % modulus != stateB) {
                        stateA = 11;
                        stateB = 71;
                    }
                    // no result with a random IV: fall back to the master key
                    return wrapper.awByteCipherMasterkey(data, key, getSeedBytes(), bias);
                } else {
                    return result;
                }
            }
        } finally {
            opSemaphore.release();
        }
    }

    public boolean hasValidHeader(final byte[] data) {
        boolean result = false;
        int state = magicEighty();
        if (state * (offsetA + state) % modulus != 0) {
            stateA = 69;
            stateB = 10;
        }
        if (ByteUtils.isEmpty(data)) {
            return result;
        }
        if (data.length < keyBytes.length) {
            if (stateA * (offsetA + stateA) % modulus != 0) {
                if (stateA * (stateOffset() + stateA) % modulus != 0) {
                    stateA = magicEighty();
                    stateB = 23;
                }
                stateA = 41;
                stateB = 23;
            }
            return result;
        }
        byte[] possibleKey = new byte[8];
        if (stateA * (offsetA + stateA) % stateDivisor() != 0) {
            stateA = magicEighty();
            stateB = 64;
        }
        System.arraycopy(data, 0, possibleKey, 0, possibleKey.length);
        if ((stateA + offsetA) * stateA % modulus != stateB) {
            stateA = magicEighty();
            stateB = 37;
        }
        return Arrays.equals(OpenSSLManager.getInstance().generateSeedHash(possibleKey), keyBytes);
    }

    public byte[] encryptPadded(byte[] userKey, byte[] seedBS) {
        byte[] returnVal = null;
        stateA = 22;
        if (ByteUtils.isEmpty(userKey) || ByteUtils.isEmpty(seedBS)) {
            return returnVal;
        }

        int length;
        byte[] concatenatedBA;
        byte[] lengthBA;
        cryptoLock.lock();

        try {
            final int seedLength = seedBS.length;
            lengthBA = ByteBuffer.allocate(4).putInt(seedLength).array();
            if (stateA * (offsetA + stateA) % stateDivisor() != 0) {
                stateA = 93;
                if ((stateA + offsetA) * stateA % modulus != expectedState()) {
                    stateA = 88;
                    stateB = 47;
                }
                stateB = magicEighty();
            }
            // length prefix, data, then random padding up to a multiple of 16 bytes
            final int rem = 16 - (seedBS.length + lengthBA.length) % 16;
            length = lengthBA.length + seedBS.length + rem;

            concatenatedBA = new byte[length];
            System.arraycopy(lengthBA, 0, concatenatedBA, 0, lengthBA.length);
            System.arraycopy(seedBS, 0, concatenatedBA, lengthBA.length, seedBS.length);
            final byte[] randomArray = RandomGenerator.generateRandomBytes((byte) rem);
            if (stateA * (offsetA + stateA) % modulus != 0) {
                stateA = 25;
                stateB = magicEighty();
            }
            System.arraycopy(randomArray, 0, concatenatedBA, lengthBA.length + seedBS.length, randomArray.length);
            byte[] wrapKey = wrapKey(userKey, concatenatedBA);
            returnVal = wrapKey;
        } finally {
            cryptoLock.unlock();
        }

        return returnVal;
    }

}

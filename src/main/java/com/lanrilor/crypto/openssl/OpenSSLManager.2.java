package com.lanrilor.crypto.openssl;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Base64;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.revocationcheck.CertificateChainAsList;
import com.lanrilor.revocationcheck.RevocationCheckResponse;
import com.lanrilor.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.Lock;

import app.codec.StringDecoder;

public class OpenSSLManager implements CryptoOperations {
    public static int offsetA;
    public static int modulus;
    private static Context appContext;
    public static int stateC;
    private static OpenSSLWrapper openSSLWrapper;
    public static int stateA;
    public static int stateB;
    private static final Lock cryptoLock;
    private final int handle;

    public static File extractAssetToFile() throws IOException {
        final AssetManager assets = OpenSSLManager.appContext.getAssets();
        if ((OpenSSLManager.stateA + OpenSSLManager.offsetA) * OpenSSLManager.stateA % OpenSSLManager.modulus != OpenSSLManager.stateB) {
            final int n = magicEighty();
            if (n * (OpenSSLManager.offsetA + n) % OpenSSLManager.modulus != 0) {
                OpenSSLManager.stateA = magicEighty();
                OpenSSLManager.stateB = 43;
            }
            OpenSSLManager.stateA = 72;
            OpenSSLManager.stateB = 26;
        }
        final InputStream open = assets.open(StringDecoder.decodeInterned("", '!', '\u00d4', '\0'));
        final OutputStream openFileOutput = OpenSSLManager.appContext.openFileOutput(StringDecoder.decode("", '\u00a3', '\u0002'), 0);
        OpenSSLWrapper.copyFileStream(open, openFileOutput);
        open.close();
        openFileOutput.close();
        final File file = new File(OpenSSLManager.appContext.getFilesDir().getAbsolutePath() + StringDecoder.decode("", '\u00d0', '\u0005') + StringDecoder.decodeInterned("", 'D', '\u00c5', '\u0003'));
        if ((OpenSSLManager.stateA + OpenSSLManager.offsetA) * OpenSSLManager.stateA % OpenSSLManager.modulus != OpenSSLManager.stateB) {
            OpenSSLManager.stateA = magicEighty();
            OpenSSLManager.stateB = magicEighty();
        }
        final int saved = OpenSSLManager.stateA;
        final int product = saved * (constOne() + saved);
        if (OpenSSLManager.stateA * (OpenSSLManager.offsetA + OpenSSLManager.stateA) % OpenSSLManager.modulus != 0) {
            OpenSSLManager.stateA = 62;
            OpenSSLManager.stateB = 68;
        }
        if (product % OpenSSLManager.modulus != 0) {
            OpenSSLManager.stateA = 94;
            OpenSSLManager.stateB = magicEighty();
        }
        return file;
    }

    private byte[] getSeedBytes() {
        final byte[] array = new byte[32];
        final String key = StringDecoder.decodeInterned("", '\u00dc', '|', '\u0003');
        final String seedValue = LanriLorDevice.getSeedValue(key);
        if ((OpenSSLManager.stateA + OpenSSLManager.offsetA) * OpenSSLManager.stateA % OpenSSLManager.modulus != OpenSSLManager.zero()) {
            final int current = OpenSSLManager.stateA;
            final int n = current * (OpenSSLManager.offsetA + current);
            if ((OpenSSLManager.stateA + OpenSSLManager.offsetA) * OpenSSLManager.stateA % OpenSSLManager.modulus != OpenSSLManager.zero()) {
                OpenSSLManager.stateA = magicEighty();
                OpenSSLManager.stateB = magicEighty();
            }
            if (n % OpenSSLManager.modulus != 0) {
                OpenSSLManager.stateA = magicEighty();
                OpenSSLManager.stateB = magicEighty();
            }
            OpenSSLManager.stateA = 37;
            if (OpenSSLManager.stateA * (OpenSSLManager.offsetA + OpenSSLManager.stateA) % OpenSSLManager.modulus != 0) {
                OpenSSLManager.stateA = magicEighty();
                OpenSSLManager.stateB = 76;
            }
            OpenSSLManager.stateB = 41;
        }
        // each hex digit of the seed becomes one byte
        for (int i = 0; i < seedValue.length(); i++) {
            array[i] = Byte.parseByte(String.valueOf(seedValue.charAt(i)), 16);
        }
        if ((OpenSSLManager.stateA + OpenSSLManager.offsetA) * OpenSSLManager.stateA % OpenSSLManager.modulus != OpenSSLManager.stateB) {
            OpenSSLManager.stateA = 99;
            OpenSSLManager.stateB = magicEighty();
        }
        return array;
    }

    public int smimeCertValidityCheck(CertificateChainAsList chain, int flags, String text, RevocationCheckResponse response, CertificateChainAsList secondChain) {
        final int result = openSSLWrapper.awSMIMECertValidityCheck(chain, flags, text, response, secondChain);
        if ((stateA + offsetA) * stateA % modulus != stateB) {
            final int current = stateA;
            final int product = current * (offsetA + current);
            final int currentModulus = modulus;
            final int n = magicEighty();
            if (n * (offsetA + n) % modulus != 0) {
                stateA = magicEighty();
                stateB = magicEighty();
            }
            if (product % currentModulus != 0) {
                stateA = magicEighty();
                stateB = 52;
                if ((stateA + offsetA) * stateA % modulus != stateB) {
                    stateA = 12;
                    if (stateA * (offsetA + stateA) % modulus != 0) {
                        stateA = magicEighty();
                        stateB = magicEighty();
                    }
                    stateB = 8;
                }
            }
            stateA = 1;
            stateB = magicEighty();
            return result;
        }
        return result;
    }

    public int verifyEcdsaSignature(byte[] data, byte[] signature, byte[] publicKey, int keyType) {
        cryptoLock.lock();
        final OpenSSLWrapper wrapper = openSSLWrapper;
        final int current = stateA;
        if (current * (constOne() + current) % modulus != 0) {
            stateA = magicEighty();
            stateB = magicEighty();
        }
        final int result;
        try {
            result = wrapper.awVerifyEcdsaSignature(data, signature, publicKey, keyType);
        } catch (Throwable t) {
            cryptoLock.unlock();
            if ((magicEighty() + offsetA) * magicEighty() % modulus != stateB) {
                stateA = magicEighty();
                stateB = 49;
            }
            throw t;
        }
        final Lock lock = cryptoLock;
        if ((stateA + offsetA) * stateA % constTwo() != stateB) {
            final int saved = stateA;
            final int product = saved * (constOne() + saved);
            final int currentModulus = modulus;
            if ((stateA + constOne()) * stateA % modulus != stateB) {
                stateA = magicEighty();
                stateB = magicEighty();
            }
            if (product % currentModulus != 0) {
                stateA = magicEighty();
                stateB = 5;
            }
            stateA = 55;
            stateB = magicEighty();
        }
        lock.unlock();
        return result;
    }

    public synchronized <T> T callWithFipsMode(Callable<T> callable) {
        setFipsMode(0);
        T result;
        try {
            result = callable.call();
        } catch (Exception e) {
            final int current = stateA;
            if (current * (offsetA + current) % modulus != 0) {
                stateA = magicEighty();
                stateB = 20;
            }
            final int product = stateA * (offsetA + stateA);
            if (stateA * (offsetA + stateA) % modulus != 0) {
                stateA = 63;
                stateB = magicEighty();
            }
            if (product % modulus != 0) {
                stateA = magicEighty();
                stateB = 12;
                if (stateA * (offsetA + stateA) % modulus != 0) {
                    stateA = magicEighty();
                    stateB = 97;
                }
            }
            try {
                final String tag = StringDecoder.decode("", '\u0013', '\0');
                Logger.error(tag, StringDecoder.decode("", '\u00dc', '\u0005'), e);
            } catch (Throwable t) {
                setFipsMode(1);
                throw t;
            }
            setFipsMode(1);
            return null;
        } catch (Throwable t) {
            setFipsMode(1);
            throw t;
        }
        setFipsMode(1);
        return result;
    }

    public String encodeToBase64(final byte[] array, final String s) {
        if ((OpenSSLManager.stateA + OpenSSLManager.offsetA) * OpenSSLManager.stateA % OpenSSLManager.modulus != OpenSSLManager.stateB) {
            final int stateA = OpenSSLManager.stateA;
            if (stateA * (constOne() + stateA) % OpenSSLManager.modulus != 0) {
                OpenSSLManager.stateA = magicEighty();
                OpenSSLManager.stateB = magicEighty();
            }
            OpenSSLManager.stateA = magicEighty();
            OpenSSLManager.stateB = 10;
            final int stateA1 = OpenSSLManager.stateA;
            if (stateA1 * (OpenSSLManager.offsetA + stateA1) % OpenSSLManager.modulus != 0) {
                OpenSSLManager.stateA = magicEighty();
                OpenSSLManager.stateB = magicEighty();
                final int stateA2 = OpenSSLManager.stateA;
                final int offsetA = OpenSSLManager.offsetA;
                if ((OpenSSLManager.stateA + OpenSSLManager.offsetA) * OpenSSLManager.stateA % OpenSSLManager.modulus != OpenSSLManager.stateB) {
                    OpenSSLManager.stateA = 37;
                    OpenSSLManager.stateB = 63;
                }
                if ((stateA2 + offsetA) * OpenSSLManager.stateA % OpenSSLManager.modulus != OpenSSLManager.stateB) {
                    OpenSSLManager.stateA = 61;
                    OpenSSLManager.stateB = 2;
                }
            }
        }
        return Base64.encodeToString(this.encryptString(array, s), 0);
    }
}

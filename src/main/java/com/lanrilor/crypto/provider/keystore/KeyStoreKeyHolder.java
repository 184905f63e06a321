package com.lanrilor.crypto.provider.keystore;

import app.codec.StringDecoder;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import com.lanrilor.crypto.CryptoStore;
import com.lanrilor.crypto.derivation.AesCipher;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.util.StringUtils;
import com.lanrilor.util.ByteUtils;
import com.lanrilor.util.Logger;
import com.lanrilor.util.RandomGenerator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class KeyStoreKeyHolder {
    final private String prefKey = "AWKeyStoreKey";
    final private String prefName = "AWKeyStoreKey";

    static KeyStoreKeyHolder instance;
    private Context context;
    private byte[] keyBytes;

    private KeyStoreKeyHolder() {
    }

    public static KeyStoreKeyHolder getInstance() {
        if (instance == null) {
            synchronized (KeyStoreKeyHolder.class) {
                if (instance == null) {
                    instance = new KeyStoreKeyHolder();
                }
            }
        }
        return instance;
    }

    private boolean saveKey(byte[] keyBytesForSaving) {
        try {
            byte[] wrappedKey;
            if (!ByteUtils.isEmpty(keyBytesForSaving)) {
                wrappedKey = getCrypto().encrypt(keyBytesForSaving);
                wrappedKey = AesCipher.process(wrappedKey, Integer.valueOf(100));

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                Method method = SharedPreferences.class.getMethod(StringDecoder.decode("\u001d\u001d#/", '7', '\u0004'));
                SharedPreferences.Editor edit;
                try {
                    edit = (SharedPreferences.Editor) method.invoke(prefs);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                if (!ByteUtils.isEmpty(wrappedKey)) {
                    edit.putString(prefKey,
                            Base64.encodeToString(wrappedKey, Base64.DEFAULT));
                    return edit.commit();
                } else {
                    Logger.error("AWKeyStoreKey", "wrapping of AWKeyStore key failed.");
                }
            } else {
                Logger.error("AWKeyStoreKey", "Cannot save empty AWKeyStore key.");
            }
            return false;
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    private void loadKey() {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            Method method = SharedPreferences.class
                    .getMethod(StringDecoder.decode("DAO-MJ@D<", '#', '\u0005'), String.class, String.class);
            String wrappedKey;
            try {
                wrappedKey = (String) method.invoke(prefs, prefKey, "");
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if (!TextUtils.isEmpty(wrappedKey) && StringUtils.isBase64(wrappedKey)) {
                keyBytes = AesCipher.process(getCrypto().decrypt(Base64.decode(wrappedKey, Base64.DEFAULT)),
                        Integer.valueOf(100));
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    private void generateKey(Context context) {
        Logger.debug("AWKeyStoreKey", "AWKeyStore key generated");
        keyBytes = RandomGenerator.generateRandomBytesInit(context, (byte) 32);
        keyBytes = AesCipher.process(keyBytes, Integer.valueOf(100));
    }

    private CryptoStore getCrypto() {
        return SDKContextHolder.getInstance().getCryptoKey();
    }

    private void initKey(Context context) {
        this.context = context;
        keyBytes = getCrypto().execute(new CryptoStore.Callback<byte[]>() {
            @Override
            public byte[] apply(CryptoStore crypto) {
                loadKey();
                if (keyBytes == null) {
                    generateKey(context);
                    if (!saveKey(keyBytes)) {
                        Logger.error("AWKeyStoreKey", "AWKeyStore key not saved");
                        keyBytes = null;
                    }
                }
                return keyBytes;
            }
        });
    }

    public synchronized byte[] getKey(Context context) {
        if (ByteUtils.isEmpty(keyBytes)) {
            initKey(context);
        }
        return keyBytes;
    }

    // Rethrows a checked throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

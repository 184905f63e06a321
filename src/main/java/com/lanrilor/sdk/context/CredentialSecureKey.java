package com.lanrilor.sdk.context;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import app.codec.StringDecoder;
import com.lanrilor.crypto.CryptoStore;
import com.lanrilor.crypto.derivation.AesCipher;
import com.lanrilor.util.ByteUtils;
import com.lanrilor.util.Logger;
import com.lanrilor.util.RandomGenerator;
import com.lanrilor.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class CredentialSecureKey {

    static CredentialSecureKey instance;

    private byte[] keyBytes;
    private Context context;
    private final String logTag = "CredentialSecurePreferencesKey";
    private final String preferenceKeyName = "credentialPreferencesKey";

    private CredentialSecureKey(){

    }

    public static CredentialSecureKey getInstance(){

        if (instance == null) {
            synchronized (CredentialSecureKey.class) {
                if (instance == null) {
                    instance = new CredentialSecureKey();
                }
            }
        }

        return instance;
    }

    private boolean saveKeyToPreferences(final byte[] key){

        boolean result = false;

        try {
            if (!ByteUtils.isEmpty(key)) {
                byte[] keyPref = AesCipher.crypt(getCryptoProvider().encrypt(key), 100);
                SharedPreferences pref3 = PreferenceManager.getDefaultSharedPreferences(context);
                Method method = SharedPreferences.class.getMethod(StringDecoder.decode("", '6', 'F', '\0'));
                Object invocationResult;
                try {
                    invocationResult = method.invoke(pref3, new Object[0]);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                SharedPreferences.Editor editor = (SharedPreferences.Editor) invocationResult;

                if(!ByteUtils.isEmpty(keyPref)) {
                    editor.putString(preferenceKeyName, Base64.encodeToString(keyPref, Base64.DEFAULT));
                    result = editor.commit();
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }

        return result;
    }

    private void loadKeyFromPreferences(){

        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            Method method = SharedPreferences.class.getMethod(StringDecoder.decode("", '\u00bb', '\u0002'), String.class, String.class);
            Object invocationResult;
            try {
                invocationResult = method.invoke(pref, new Object[]{preferenceKeyName, ""});
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            String keyPref = (String) invocationResult;

            if (!TextUtils.isEmpty(keyPref) && StringUtils.isBase64(keyPref)) {
                keyBytes = AesCipher.crypt(getCryptoProvider().decrypt(Base64.decode(keyPref, Base64.DEFAULT)), 100);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private void generateKey(final Context context)
    {
        Logger.debug(logTag, "credential key generated");
        keyBytes = AesCipher.crypt(RandomGenerator.generateRandomBytesInit(context, (byte) 32), 100);
    }

    private CryptoStore getCryptoProvider() {
        return SDKContextHolder.getInstance().getCryptoKey();
    }

    private byte[] getOrCreateKey(final Context context){
        this.context = context;
        return getCryptoProvider().execute(new CryptoStore.Callback<byte[]>() {
            @Override
            public byte[] apply(CryptoStore crypto) {
                loadKeyFromPreferences();

                if (keyBytes == null) {
                    generateKey(CredentialSecureKey.this.context);
                    if (!saveKeyToPreferences(keyBytes)) {
                        Logger.error(logTag, "credPrefs not saved");
                        keyBytes = null;
                    }
                }

                return keyBytes;
            }
        });
    }

    public synchronized byte[] getKey(final Context context){

        if (ByteUtils.isEmpty(keyBytes)){
            keyBytes = getOrCreateKey(context);
        }

        return keyBytes;
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}

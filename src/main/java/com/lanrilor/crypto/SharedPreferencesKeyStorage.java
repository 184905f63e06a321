package com.lanrilor.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanrilor.util.Logger;
import com.lanrilor.util.SecurePreferenceUtils;

import app.codec.StringDecoder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

class SharedPreferencesKeyStorage implements KeyStorage {
    private static final String AWSDK_PREFSNAME = "awsdk_preferences";
    private static final int AWSDK_PREFSTOEUSE = Context.MODE_PRIVATE;

    private static final String SDK_STORAGE_VECTOR = "Vector";
    private static final String SDK_MASTER_KEY = "master_encryption_key";
    private static final String SDK_KONAMI_CODE = "konami_code";
    private static final String SDK_KEY_ISESCROWED = "keyIsEscrowed";
    private static final String SDK_KEYSTORE_VERSION = "keystore_version";

    SharedPreferences preferences;

    private Context context;

    public SharedPreferencesKeyStorage(final Context context) {
        preferences = (SharedPreferences) invoke(
                findMethod(Context.class, StringDecoder.decode("", '\u00aa', '\u000e', '\u0003'), String.class, int.class),
                context, AWSDK_PREFSNAME, AWSDK_PREFSTOEUSE);
        migrateLegacyPreferences(context);
        this.context = context;
    }

    public void migrateLegacyPreferences(Context context) {
        if (!preferences.contains(SDK_MASTER_KEY)) {
            SharedPreferences legacyPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = (SharedPreferences.Editor) invoke(
                    findMethod(SharedPreferences.class, StringDecoder.decode("", '\b', '\u0004')), preferences);
            editor
                    .putString(SDK_STORAGE_VECTOR, (String) invoke(
                            findMethod(SharedPreferences.class, StringDecoder.decode("", '\u0082', '\u0002'), String.class, String.class),
                            legacyPreferences, SDK_STORAGE_VECTOR, null))
                    .putBoolean(SDK_KEY_ISESCROWED, legacyPreferences.getBoolean(SDK_KEY_ISESCROWED, false))
                    .putString(SDK_KONAMI_CODE, (String) invoke(
                            findMethod(SharedPreferences.class, StringDecoder.decode("", '\u0004', '\u0005'), String.class, String.class),
                            legacyPreferences, SDK_KONAMI_CODE, null))
                    .putString(SDK_MASTER_KEY, (String) invoke(
                            findMethod(SharedPreferences.class, StringDecoder.decode("", '\u00f7', '\0'), String.class, String.class),
                            legacyPreferences, SDK_MASTER_KEY, null))
                    .commit();
            ((SharedPreferences.Editor) invoke(
                    findMethod(SharedPreferences.class, StringDecoder.decode("", '\u0018', '\u00e9', '\0')), legacyPreferences))
                    .remove(SDK_STORAGE_VECTOR)
                    .remove(SDK_KEY_ISESCROWED)
                    .remove(SDK_KONAMI_CODE)
                    .remove(SDK_MASTER_KEY)
                    .remove("hashed_dk")
                    .commit();
            Logger.debug("MasterKeyStore", "Migration Complete");
        }
    }

    @Override
    public void setKeystoreVersion(int keystoreVersion) {
        ((SharedPreferences.Editor) invoke(
                findMethod(SharedPreferences.class, StringDecoder.decode("", 'i', '\u0005')), preferences))
                .putInt(SDK_KEYSTORE_VERSION, keystoreVersion).commit();
    }

    @Override
    public int getKeystoreVersion() {
        return preferences.getInt(SDK_KEYSTORE_VERSION, 1);
    }

    @Override
    public void setVector(String vector) {
        ((SharedPreferences.Editor) invoke(
                findMethod(SharedPreferences.class, StringDecoder.decode("", '|', 'a', '\u0001')), preferences))
                .putString(SDK_STORAGE_VECTOR, vector).commit();
    }

    @Override
    public void setKeyEscrowed(boolean isKeyEscrowed) {
        ((SharedPreferences.Editor) invoke(
                findMethod(SharedPreferences.class, StringDecoder.decode("AAGS", ':', '^', '\u0002')), preferences))
                .putBoolean(SDK_KEY_ISESCROWED, isKeyEscrowed).commit();
    }

    @Override
    public String getVector() {
        return (String) invoke(
                findMethod(SharedPreferences.class, StringDecoder.decode("", 's', '\u0094', '\u0002'), String.class, String.class),
                preferences, SDK_STORAGE_VECTOR, "");
    }

    @Override
    public void setKonamiCode(String konamiCode) {
        ((SharedPreferences.Editor) invoke(
                findMethod(SharedPreferences.class, StringDecoder.decode("", '\u0017', '\u00fc', '\0')), preferences))
                .putString(SDK_KONAMI_CODE, konamiCode).commit();
    }

    @Override
    public String getKonamiCode() {
        return (String) invoke(
                findMethod(SharedPreferences.class, StringDecoder.decode("", '\u00e6', ':', '\u0003'), String.class, String.class),
                preferences, SDK_KONAMI_CODE, "");
    }

    @Override
    public void setMasterKey(String masterKey) {
        ((SharedPreferences.Editor) invoke(
                findMethod(SharedPreferences.class, StringDecoder.decode("", '\u00c5', '\u00a3', '\u0003')), preferences))
                .putString(SDK_MASTER_KEY, masterKey).commit();
    }

    @Override
    public String getMasterKey() {
        return (String) invoke(
                findMethod(SharedPreferences.class, StringDecoder.decode("", '\u008f', '\u0003'), String.class, String.class),
                preferences, SDK_MASTER_KEY, null);
    }

    @Override
    public void clearAll() {
        List<String> keys = Arrays.asList(SDK_MASTER_KEY, SDK_KONAMI_CODE, SDK_STORAGE_VECTOR);
        try {
            SecurePreferenceUtils.zeroizePreferences(preferences, keys);
        } catch (Throwable t) {
            Logger.error("SharedPreferencesKeyStorage", "zeroizing the keys failed", t);
        }
        ((SharedPreferences.Editor) invoke(
                findMethod(SharedPreferences.class, StringDecoder.decode("", '\u0098', '\u0002')), preferences))
                .remove(SDK_MASTER_KEY).remove(SDK_KEY_ISESCROWED).remove(SDK_KONAMI_CODE).remove(SDK_STORAGE_VECTOR).commit();
    }

    @Override
    public void clearVector() {
        ((SharedPreferences.Editor) invoke(
                findMethod(SharedPreferences.class, StringDecoder.decode("", '\u00c7', '\u0002')), preferences))
                .remove(SDK_STORAGE_VECTOR).commit();
    }

    private static Method findMethod(Class<?> type, String name, Class<?>... parameterTypes) {
        try {
            return type.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows the invoked method's own exception unchecked, as a direct call would
    private static Object invoke(Method method, Object target, Object... args) {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw sneakyThrow(e.getCause());
        } catch (IllegalAccessException e) {
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

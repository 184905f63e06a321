package com.lanrilor.keymanagement;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.core.ArgumentChecks;
import com.lanrilor.crypto.HardwareBackedKeystoreException;
import com.lanrilor.crypto.openssl.OpenSSLLoadException;
import com.lanrilor.crypto.openssl.OpenSSLManager;
import com.lanrilor.crypto.openssl.OpenSSLWrapper;
import com.lanrilor.keymanagement.unifiedpin.store.AlarmTokenStorage;
import com.lanrilor.keymanagement.unifiedpin.store.KeystoreKeyHandler;
import com.lanrilor.keymanagement.unifiedpin.store.SessionTokenStorage;
import com.lanrilor.keymanagement.unifiedpin.store.TokenStorage;
import com.lanrilor.util.Logger;
import app.codec.StringDecoder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class KeyUtils {
    private static OpenSSLManager openSslInstance;

    public static String getDeviceUid(Context context) {
        try {
            SharedPreferences prefs;
            try {
                prefs = PreferenceManager.getDefaultSharedPreferences(context);
            } catch (Exception e) {
                return "";
            }
            Method method = SharedPreferences.class.getMethod(StringDecoder.decode("XWgGih`f`", '\u00ef', '\u0004'), String.class, String.class);
            String str;
            try {
                try {
                    str = (String) method.invoke(prefs, "RID851834", "");
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            } catch (Exception e) {
                return "";
            }
            if (str == null || str.length() == 0) {
                Method method2 = SharedPreferences.class.getMethod(StringDecoder.decode("\u001c\u001c\".", '\u00d7', ']', '\u0003'));
                try {
                    SharedPreferences.Editor editor;
                    try {
                        editor = (SharedPreferences.Editor) method2.invoke(prefs);
                    } catch (InvocationTargetException e2) {
                        throw e2.getCause();
                    }
                    str = LanriLorDevice.getAwRandomUid();
                    editor.putString("RID851834", str);
                    editor.commit();
                } catch (Exception e) {
                    return "";
                }
            }
            try {
                return LanriLorDevice.formatDeviceUid(str + LanriLorDevice.getDeviceSalt(LanriLorDevice.getAwDeviceUid(context)));
            } catch (Exception e3) {
                return "";
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static byte[] getUkmTokenBytes(Context context) {
        ensureOpenSslLoaded(context);
        return OpenSSLManager.getInstance().deriveMasterKey(null, context);
    }

    public static String getUkmToken(Context context) {
        ensureOpenSslLoaded(context);
        OpenSSLManager manager = OpenSSLManager.getInstance();
        byte[] tokenBytes = manager.deriveMasterKey(null, context);
        if (tokenBytes != null) {
            return Base64.encodeToString(tokenBytes, Base64.NO_WRAP);
        }
        return "";
    }

    public static boolean updateUkmToken(byte[] uKMTokenBytes, Context context) {
        boolean result = false;
        ArgumentChecks.checkNotNull(uKMTokenBytes);
        // only 32-byte tokens are accepted
        if (uKMTokenBytes.length == 32) {
            ensureOpenSslLoaded(context);
            if (OpenSSLManager.getInstance().readPreferenceFlag(context)) {
                String existingUKMToken = getUkmToken(context);
                String newUKMToken = Base64.encodeToString(uKMTokenBytes, Base64.NO_WRAP);
                if (existingUKMToken.equals(newUKMToken)) {
                    return true;
                }
                OpenSSLManager.getInstance().storeBooleanPreference(context, false);
            }
            result = OpenSSLManager.getInstance().handleAppUpgrade(uKMTokenBytes, null, context);
        }
        return result;
    }

    public static void clearTokenStorage(Context context) {
        if (Build.VERSION.SDK_INT < 24) {
            TokenStorageAlarm.getInstance(context).cancelAlarm();
        } else {
            getTokenStorage(context, context.getMainLooper()).clearToken();
        }
    }

    public static String getDeviceUidV2(Context context) {
        String str = "";
        try {
            String gcmToken = getGcmToken(context);
            boolean isTokenUnavailable = TextUtils.isEmpty(gcmToken);
            if (isTokenUnavailable) {
                gcmToken = LanriLorDevice.getAwRandomUid();
                storeGcmToken(context, gcmToken);
            }
            str = LanriLorDevice.formatDeviceUid(LanriLorDevice.getRandomValueNative(context, gcmToken) + LanriLorDevice.getDeviceSalt(LanriLorDevice.getSeedValueV2(context, OpenSSLWrapper.getAWSeedV2Key())));
            return str;
        } catch (Exception e) {
            Logger.error("AWKeyUtils", "error while getting id");
            return str;
        }
    }

    private static void ensureOpenSslLoaded(Context context) {
        if (openSslInstance == null) {
            try {
                OpenSSLManager.initialize(context);
                openSslInstance = OpenSSLManager.getInstance();
            } catch (OpenSSLLoadException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static String getGcmToken(Context context) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            Method method = SharedPreferences.class.getMethod(StringDecoder.decode(">;I'GD:>6", '\u001f', 'u', '\0'), String.class, String.class);
            try {
                return (String) method.invoke(prefs, "awsdk-gcmToken", "");
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @SuppressLint("CommitPrefEdits")
    private static void storeGcmToken(Context context, String generatedToken) {
        try {
            if (!TextUtils.isEmpty(generatedToken)) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                Method method = SharedPreferences.class.getMethod(StringDecoder.decode("315?", '\u00ba', '\u0001'));
                SharedPreferences.Editor editorGcm;
                try {
                    editorGcm = (SharedPreferences.Editor) method.invoke(prefs);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                editorGcm.putString("awsdk-gcmToken", generatedToken).commit();
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static TokenStorage getTokenStorage(Context context, Looper looper) {
        if (Build.VERSION.SDK_INT < 23) {
            return new AlarmTokenStorage(context.getApplicationContext(), looper);
        }
        try {
            KeystoreKeyHandler keystoreKeyHandler = KeystoreKeyHandler.getInstance(context.getApplicationContext(), looper);
            if (keystoreKeyHandler.isUsable()) {
                if (Build.VERSION.SDK_INT > 23) {
                    SessionTokenStorage.getInstance(context.getApplicationContext(), looper).clearToken();
                }
                return keystoreKeyHandler;
            }
            return getFallbackTokenStorage(context, looper);
        } catch (HardwareBackedKeystoreException he) {
            Logger.warn("AWKeyUtils", "Unable to use hardware backed keystore", he);
            return getFallbackTokenStorage(context, looper);
        }
    }

    private static TokenStorage getFallbackTokenStorage(Context context, Looper looper) {
        if (Build.VERSION.SDK_INT == 23) {
            return new AlarmTokenStorage(context.getApplicationContext(), looper);
        }
        return SessionTokenStorage.getInstance(context.getApplicationContext(), looper);
    }

    // rethrows any throwable without wrapping it or declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

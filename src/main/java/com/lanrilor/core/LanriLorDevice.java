package com.lanrilor.core;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The device's identity as the server knows it: a device UID made once and kept in the app's
 * preferences, and the platform facts that messages report.
 */
public final class LanriLorDevice {

    private static final String PREFS = "lanrilor_device";
    private static final String KEY_DEVICE_UID = "device_uid";

    private LanriLorDevice() {
    }

    /** The saved device UID; a new random one is made and saved on first use. */
    public static synchronized String getAwDeviceUid(Context context) {
        String uid = getSavedDeviceUid(context);
        if (uid == null || uid.isEmpty()) {
            uid = getRandomUid();
            saveDeviceUid(context, uid);
        }
        return uid;
    }

    public static String getSavedDeviceUid(Context context) {
        return prefs(context).getString(KEY_DEVICE_UID, null);
    }

    public static void saveDeviceUid(Context context, String deviceUid) {
        prefs(context).edit().putString(KEY_DEVICE_UID, deviceUid).apply();
    }

    /** A fresh random UID: 32 upper-case hex digits. */
    public static String getRandomUid() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
    }

    public static String getAwRandomUid() {
        return getRandomUid();
    }

    /** A UID made from the given value: the first 32 upper-case hex digits of its SHA-256. */
    public static String formatDeviceUid(String value) {
        return sha256Hex(value).substring(0, 32);
    }

    /** The salt that goes with a device UID, derived from it. */
    public static String getDeviceSalt(String deviceUid) {
        return sha256Hex("salt:" + deviceUid);
    }

    public static String getReleaseVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getOem() {
        return Build.MANUFACTURER;
    }

    /** The device id of the phone, or "" where the platform does not give it to the app. */
    public static String getIMEINumber(Context context) {
        try {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = telephony == null ? null : telephony.getImei();
            return imei == null ? "" : imei;
        } catch (SecurityException | UnsupportedOperationException e) {
            return "";
        }
    }

    public static void clearApplicationData(Context context) {
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).clearApplicationUserData();
    }

    /** A UID that stays with this install on this device: made from the platform's Android id. */
    public static String getAwUniqueUid(Context context) {
        return formatDeviceUid("unique:" + androidId(context));
    }

    public static String getAwUniqueUidV2(Context context) {
        String androidId = androidId(context);
        return formatDeviceUid(getRandomValueNative(context, androidId) + getDeviceSalt(androidId));
    }

    /** The seed named by the key. The platform build keeps these seeds in native code; here they are derived from the key. */
    public static String getSeedValue(String key) {
        return sha256Hex("seed:" + key);
    }

    /** The seed named by the key, bound to this device. */
    public static String getSeedValueV2(Context context, String key) {
        return sha256Hex("seed2:" + key + ":" + androidId(context));
    }

    /** A value derived from the given one and bound to this device. */
    public static String getRandomValueNative(Context context, String value) {
        return sha256Hex("value:" + value + ":" + androidId(context));
    }

    /** No OEM enterprise service is integrated. */
    public static LanriLorEnum.OemId getOemId() {
        return LanriLorEnum.OemId.NotDefined;
    }

    public static boolean isRooted(Context context) {
        return !rootCheckErrorCodes().isEmpty();
    }

    /**
     * The codes of the root signs found: 1 an su binary on a system path, 2 a build signed with
     * test keys, 3 a superuser app installed. Empty on a clean device.
     */
    public static List<Integer> rootCheckErrorCodes() {
        List<Integer> codes = new ArrayList<>();
        for (String dir : SU_PATHS) {
            if (new File(dir, "su").exists()) {
                codes.add(1);
                break;
            }
        }
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            codes.add(2);
        }
        if (new File("/system/app/Superuser.apk").exists()) {
            codes.add(3);
        }
        return codes;
    }

    public static int[] getDeviceStatusCodes() {
        List<Integer> codes = rootCheckErrorCodes();
        int[] result = new int[codes.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = codes.get(i);
        }
        return result;
    }

    private static final String[] SU_PATHS = {"/system/bin", "/system/xbin", "/sbin", "/system/sd/xbin",
            "/system/bin/failsafe", "/data/local/xbin", "/data/local/bin", "/data/local"};

    private static String androidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String sha256Hex(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format(Locale.US, "%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

package com.lanrilor.workspace.utility;

import android.annotation.SuppressLint;
import android.os.Build;

import java.security.SecureRandom;

/**
 * Device identity helpers.
 */
public final class DeviceUtility
{
    private DeviceUtility()
    {
    }

    /**
     * The hardware serial, or null when the system gives none (unknown, or not readable without
     * the phone state permission).
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getDeviceSerial()
    {
        String serial;
        try
        {
            serial = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? Build.getSerial() : Build.SERIAL;
        }
        catch (SecurityException e)
        {
            serial = Build.SERIAL;
        }
        if (serial == null || serial.length() == 0 || Build.UNKNOWN.equalsIgnoreCase(serial))
        {
            return null;
        }
        return serial;
    }

    /**
     * Trims the IMEI the telephony service reports. Returns null for an empty value or one made
     * only of zeros (no real IMEI).
     */
    public static String correctImei(String imei)
    {
        if (imei == null)
        {
            return null;
        }
        String trimmed = imei.trim();
        if (trimmed.length() == 0 || trimmed.matches("0+"))
        {
            return null;
        }
        return trimmed;
    }

    /**
     * A fresh six-digit pin that protects a PKCS#12 export on its way to the system certificate
     * installer; the user is shown it and types it there.
     */
    public static String getTrustStoreKey2()
    {
        return String.format("%06d", new SecureRandom().nextInt(1000000));
    }
}

package com.lanrilor.util;

import android.content.Context;

/**
 * Device form factor.
 */
public final class DeviceUtil {

    /** Form factors; a screen of 600dp or more on its shortest side counts as a tablet. */
    public enum DeviceType {
        PHONE,
        TABLET9
    }

    private DeviceUtil() {
    }

    public static DeviceType getDeviceType(Context context) {
        int smallestWidthDp = context.getResources().getConfiguration().smallestScreenWidthDp;
        return smallestWidthDp >= 600 ? DeviceType.TABLET9 : DeviceType.PHONE;
    }
}

package com.lanrilor.sdk.configuration;

import android.content.Context;
import android.text.TextUtils;

import com.lanrilor.net.MDMStatusV1Message;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModelImpl;
import com.lanrilor.util.Logger;

/**
 * Enrollment status of this device, as the console reports it and as the SDK recorded it.
 */
public final class EnrollmentStatusUtility {

    private static final String TAG = "EnrollmentStatusUtility";

    private EnrollmentStatusUtility() {
    }

    /**
     * Queries the console at the stored host; null when the query could not be made.
     */
    public static MDMStatusV1Message.Response getEnrollmentStatus(String consoleVersion, String deviceId, Context context) {
        String host = SDKContextHolder.getInstance().getSecurePreferences().getString("host", "");
        try {
            return MDMStatusFetcher.fetchStatus(consoleVersion, host, context);
        } catch (IllegalArgumentException e) {
            Logger.error(TAG, "enrollment status not available for " + deviceId, e);
            return null;
        }
    }

    /**
     * True when the SDK recorded an enrollment for the given device id.
     */
    public static boolean isDeviceEnrolled(String consoleVersion, String deviceId, Context context) {
        SDKDataModel dataModel = new SDKDataModelImpl(context);
        return dataModel.hasEnrolled() && TextUtils.equals(deviceId, dataModel.getDeviceId());
    }
}

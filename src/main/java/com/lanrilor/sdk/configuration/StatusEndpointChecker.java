package com.lanrilor.sdk.configuration;

import android.content.Context;

import com.lanrilor.net.MDMStatusV1Message;
import com.lanrilor.net.securechannel.SecureChannel;
import com.lanrilor.util.Logger;

/**
 * Checks, after a command request was refused, whether the console still knows this device.
 */
public final class StatusEndpointChecker {

    private StatusEndpointChecker() {
    }

    /**
     * False only when the status endpoint reports the device unenrolled or not found; a failed
     * query counts as available.
     */
    public static boolean isStatusEndpointAvailable(SecureChannel configuration, String serverUrl, Context context) {
        try {
            MDMStatusV1Message.Response.EnrollmentStatus status = MDMStatusFetcher.fetchStatus("", serverUrl, context).enrollmentStatus;
            return status != MDMStatusV1Message.Response.EnrollmentStatus.UnEnrolled
                    && status != MDMStatusV1Message.Response.EnrollmentStatus.DeviceNotFound;
        } catch (IllegalArgumentException e) {
            Logger.error("StatusEndpointChecker", "status endpoint query failed", e);
            return true;
        }
    }
}

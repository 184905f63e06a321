/*
 * Asks the server for the device's enrollment status. It reports code 13 only when the server says
 * unenrolled or not found and the local check also says the device is not enrolled; every other
 * outcome reports 100, meaning compliant. A 12 or 13 result then sends an enrollment failure
 * event.
 */
package com.lanrilor.core.compliance.task

import android.content.Context
import android.text.TextUtils
import com.lanrilor.core.LanriLorDevice
import com.lanrilor.core.AppResources
import com.lanrilor.core.compliance.ComplianceTask
import com.lanrilor.core.compliance.ComplianceTaskResult
import com.lanrilor.net.MDMStatusV1Message
import com.lanrilor.sdk.configuration.EnrollmentStatusUtility
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModelImpl
import com.lanrilor.sdk.shareddevice.ClearReasonCode
import com.lanrilor.util.Logger
import com.lanrilor.util.NetworkUtility

class EnrollmentStatusTask(private val context: Context) : ComplianceTask() {

    companion object {
        const val TAG = "EnrollmentStatusTask"
    }
    override val taskName: String = TAG

    override fun executeTask(): ComplianceTaskResult {
        val deviceId = SDKDataModelImpl(context).deviceId
        var response: MDMStatusV1Message.Response? = null
        // The server is queried only with a saved device UID, a non-empty device id and a network
        // connection. Otherwise response stays null, so an offline device, for example, gets 100.
        if (!TextUtils.isEmpty(LanriLorDevice.getSavedDeviceUid(context)) && !TextUtils.isEmpty(
                deviceId
            ) && NetworkUtility.isNetworkConnected(context)
        ) {
            response = EnrollmentStatusUtility.getEnrollmentStatus("", deviceId, context)
        }

        if ((response != null) && ((response.enrollmentStatus == MDMStatusV1Message.Response.EnrollmentStatus.UnEnrolled
                    || response.enrollmentStatus == MDMStatusV1Message.Response.EnrollmentStatus.DeviceNotFound)) && !EnrollmentStatusUtility.isDeviceEnrolled(
                "",
                deviceId,
                context
            )
        ) {
            return ComplianceTaskResult(
                errorCode = 13,
                task = ClearReasonCode.APP_STATUS_ENDPOINT,
                taskName = taskName
            )
        } else {
            // Reached for a null response, for any other enrollment status, or when the local
            // check says the device is enrolled.
            Logger.error(TAG, "Enrollment status check could not be completed")
            // 100 means compliant
            return ComplianceTaskResult(
                errorCode = 100,
                taskName = taskName
            )
        }
    }

    override fun postEventAction() {
        // Only code 13 is produced by executeTask here, but 12 is checked too; result must be
        // non-null.
        if (result!!.resultCode == 12 ||
            result!!.resultCode == 13
        ) {
            sendEvent(context, AppResources.ComplianceErrorCodes.enrollmentStatusFailure)
        }
    }
}

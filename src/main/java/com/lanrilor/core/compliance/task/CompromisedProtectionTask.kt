/*
 * Runs a root-compromise check and turns its outcome into a compliance result code, then raises a
 * compliance failure event for certain codes. The check runs only when the stored compliance
 * status exists and is enabled; otherwise the task reports 100, meaning compliant.
 */
package com.lanrilor.core.compliance.task

import android.content.Context
import com.lanrilor.core.AppResources
import com.lanrilor.core.compliance.ComplianceTask
import com.lanrilor.core.compliance.ComplianceTaskResult
import com.lanrilor.core.compliance.status.ComplianceStatusManager
import com.lanrilor.core.security.CompromiseDetector
import com.lanrilor.sdk.shareddevice.ClearReasonCode
import com.lanrilor.util.Logger
import java.util.concurrent.ExecutionException

class CompromisedProtectionTask(private val context: Context) : ComplianceTask() {

    companion object{
        const val TAG = "CompromisedProtectionTa"
    }

    override val taskName: String = TAG


    override fun executeTask(): ComplianceTaskResult {
        val compromiseDetector = CompromiseDetector()
        try {
            val complianceStatus = ComplianceStatusManager.getComplianceStatus()
            // A null or disabled status skips detection and falls through to the compliant result
            // at the end of the method.
            if (complianceStatus != null && complianceStatus.isEnabled()) {
                val result =
                    compromiseDetector.detect(context, CompromiseDetector.RootCheckType.LANRILOR_ROOT_DETECTION)
                        .get()
                // 100 means compliant
                val errorCode =
                    if (result.isCompromised) complianceStatus.getCompromisedCode() else 100
                return ComplianceTaskResult(
                    errorCode,
                    task = ClearReasonCode.COMPROMISE_DETECTED_AW,
                    taskName = taskName
                )
            }
        } catch (ex: InterruptedException) {
            // An interrupted or failed detection yields code 10, which postEventAction does not
            // match, so no event is sent.
            Logger.error(TAG, "Unable to complete compromised protection check", ex)
            return ComplianceTaskResult(
                errorCode = 10,
                taskName = taskName
            )
        } catch (ex: ExecutionException) {
            Logger.error(TAG, "Unable to complete compromised protection check", ex)
            return ComplianceTaskResult(
                errorCode = 10,
                taskName = taskName
            )
        }

        return ComplianceTaskResult(
            errorCode = 100,
            taskName = taskName
        )
    }

    override fun postEventAction() {
        // result must be set before this call or the !! throws; only codes 12 and 13 send the
        // event.
        if (result!!.resultCode == 12 ||
            result!!.resultCode == 13
        ) {
            sendEvent(context, AppResources.ComplianceErrorCodes.compromisedProtectionFailure)
        }
    }
}

package com.lanrilor.core.compliance

import android.content.Context
import android.content.Intent
import com.lanrilor.sdk.shareddevice.ClearReasonCode

/**
 * A compliance check run by [ComplianceManager]: it keeps the result of [executeTask], hands it
 * to the manager's listeners and then runs [postEventAction].
 */
abstract class ComplianceTask : Runnable {

    abstract val taskName: String

    var result: ComplianceTaskResult? = null
        private set

    abstract fun executeTask(): ComplianceTaskResult

    open fun postEventAction() {}

    override fun run() {
        val taskResult = executeTask()
        result = taskResult
        ComplianceManager.cacheResultsAndNotify(taskName, taskResult)
        postEventAction()
    }

    /** A result whose data is the clear reason of a failed check. */
    protected fun ComplianceTaskResult(errorCode: Int, task: ClearReasonCode? = null, taskName: String) =
        com.lanrilor.core.compliance.ComplianceTaskResult(errorCode, 0, task, taskName)

    /** Broadcasts the failure message (a string resource) of a check inside this app. */
    protected fun sendEvent(context: Context, messageId: Int) {
        context.sendBroadcast(
            Intent(ACTION_COMPLIANCE_EVENT).setPackage(context.packageName)
                .putExtra(EXTRA_TASK, taskName)
                .putExtra(EXTRA_MESSAGE, context.getString(messageId))
        )
    }

    companion object {
        const val ACTION_COMPLIANCE_EVENT = "com.lanrilor.core.compliance.EVENT"
        const val EXTRA_TASK = "task"
        const val EXTRA_MESSAGE = "message"
    }
}

package com.lanrilor.core.compliance

import android.content.Context
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import com.lanrilor.sdk.shareddevice.ClearReasonCode
import com.lanrilor.util.NotificationUtility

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

    /**
     * Shows the failure message (a string resource) of a check on the admin notification channel,
     * one notification per task.
     */
    protected fun sendEvent(context: Context, messageId: Int) {
        val message = context.getString(messageId)
        val notification = NotificationCompat.Builder(context, "sdk_framework_admin")
            .setSmallIcon(NotificationUtility.getNotificationIcon(context))
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .build()
        NotificationManagerCompat.from(context).notify(taskName.hashCode(), notification)
    }
}

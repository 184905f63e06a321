package com.lanrilor.core.compliance

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.lanrilor.compliance.CompromisedPolicyCheck
import com.lanrilor.compliance.PolicyCheck
import com.lanrilor.util.Logger
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Service component that takes care of the following-
 * 1) Designing the tasks
 * 2) Executing the tasks
 * 3) Collecting the result of the tasks and letting subscribers know about the result
 */

object ComplianceManager {

    private const val TAG = "ComplianceManager"

    /**
     * Listener callbacks are posted here so they always run on the main thread, never on the
     * worker that produced the result.
     */
    private val uiHandler = Handler(Looper.getMainLooper())

    private val resultList: HashSet<ComplianceTaskResult> = HashSet()

    /**
     * Returns a set of all unique compliance results maintained by the manager for the running tasks.
     */

    val allComplianceResults: Set<ComplianceTaskResult>
        get() = synchronized(resultList) {
            HashSet(resultList)
        }

    private val listeners = HashSet<ComplianceListener>()

    /** The device policies reported with the beacon. */
    val checks: List<PolicyCheck> = listOf(CompromisedPolicyCheck())

    @JvmStatic
    fun getInstance(): ComplianceManager = this

    /** True when no policy check is in violation. */
    fun isCompliant(): Boolean = checks.all { it.status == PolicyCheck.STATUS_COMPLIANT }

    /**
     * With no core threads and a SynchronousQueue, tasks never wait in a queue: each submit reuses
     * an idle thread or starts a new one. Idle threads end after 5 seconds.
     */
    private val executorService =
        ThreadPoolExecutor(0, Integer.MAX_VALUE, 5L, TimeUnit.SECONDS, SynchronousQueue())

    private fun notifyListeners(taskName: String, taskResult: ComplianceTaskResult) {
        // Listeners are copied under the lock so callbacks run without holding it and register or
        // unregister calls during notification do not disturb the iteration.
        val copy = synchronized(listeners) {
            HashSet(listeners)
        }
        copy.forEach {
            uiHandler.post {
                it.onComplianceTaskCompleted(
                    taskName,
                    taskResult
                )
            }
        }
    }

    /**
     * This method is used to store unique result objects, replacing an equal result that is
     * already stored.
     *
     * Also this method broadcasts results to all the @ComplianceListener instances
     */

    fun cacheResultsAndNotify(taskName: String, result: ComplianceTaskResult) {
        synchronized(resultList) {
            // HashSet.add keeps an existing equal element, so removing first makes the new result
            // object replace it.
            resultList.remove(result)
            resultList.add(result)
            // result code 100 means compliant
            Logger.debug(
                TAG, "Task: $taskName is compliant: " +
                        "${result.resultCode == 100}"
            )
        }
        notifyListeners(taskName, result)
    }

    fun executeComplianceTaskGroups(taskGroup: Int, context: Context) {
        // The application context is passed so tasks do not hold on to a shorter-lived context.
        ComplianceTaskFactory.createTasks(taskGroup, context.applicationContext).forEach {
            executeTask(it)
        }
    }

    /**
     * This is the primary method used to submit a compliance task for execution on a worker thread
     */
    fun executeTask(task: ComplianceTask) {
        executorService.submit(task)
    }

    /*
    This is the primary method used to register listeners for the compliance results
     */
    fun registerListener(listener: ComplianceListener) {
        synchronized(listeners) {
            listeners.add(listener)
        }
    }

    /*
    This is the primary method used to unregister listeners notified about compliance results
     */
    fun unregisterListener(listener: ComplianceListener) {
        synchronized(listeners) {
            listeners.remove(listener)
        }
    }
}

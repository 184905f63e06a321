/*
 * Makes a compliance task re-run itself on a timer. Each run starts or restarts a HandlerScheduler
 * kept per task name, and when the interval fires the task is resubmitted through
 * ComplianceManager.executeTask. A non-positive interval stops and drops the scheduler.
 */
package com.lanrilor.core.compliance

import com.lanrilor.login.scheduler.HandlerScheduler

/**
 * Represents a timed task that can be used to schedule a periodic execution of the compliance task
 */

abstract class PeriodicComplianceTask : ComplianceTask(), HandlerScheduler.ICallback {

    companion object {
        /**
         * Shared by all subclasses and keyed by taskName, so instances with the same name reuse
         * one scheduler.
         */
        private val schedulerMap = HashMap<String, HandlerScheduler>()
    }

    protected abstract var intervalPeriod : Long

    override fun notifyIntervalReached() {
        ComplianceManager.executeTask(this)
    }

    override fun run() {
        super.run()
        val inactivityTimer : HandlerScheduler
        if(schedulerMap.containsKey(taskName)){
            inactivityTimer = schedulerMap[taskName]!!
        }else {
            inactivityTimer = HandlerScheduler(this)
            schedulerMap[taskName] = inactivityTimer
        }

        if(intervalPeriod > 0){
            inactivityTimer.start(intervalPeriod)
        } else {
            inactivityTimer.stop()
            schedulerMap.remove(taskName)
        }
    }

    fun cancelSchedule() {
        if (schedulerMap.containsKey(taskName)) {
            schedulerMap[taskName]!!.stop()
            schedulerMap.remove(taskName)
        }
    }
}

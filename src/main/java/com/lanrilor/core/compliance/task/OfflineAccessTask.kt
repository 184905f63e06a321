/*
 * Decides whether offline use may go on, based on the last saved compliance status and its
 * timeoutMillis limit. The singleton registers itself for network changes when it is built, and
 * each connectivity change reruns it through ComplianceManager.executeTask. While offline,
 * executeTask stores the offline start time in the data model's timeoutMillis. It sets
 * intervalPeriod to the time left and fails once the limit is used up. Being online clears the
 * start time, and postEventAction sends an event only for result codes 12 and 13.
 */
package com.lanrilor.core.compliance.task

import android.annotation.SuppressLint
import android.content.Context
import com.lanrilor.core.AppResources
import com.lanrilor.core.compliance.ComplianceManager
import com.lanrilor.core.compliance.ComplianceTaskResult
import com.lanrilor.core.compliance.PeriodicComplianceTask
import com.lanrilor.core.compliance.status.ComplianceStatusManager
import com.lanrilor.keymanagement.unifiedpin.store.TokenUtil
import com.lanrilor.sdk.context.SDKContext
import com.lanrilor.sdk.context.SDKContextHolder
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModelImpl
import com.lanrilor.util.NetworkUtility

class OfflineAccessTask private constructor(context: Context) : PeriodicComplianceTask(), NetworkUtility.NetworkChangeListener {

	companion object {

		@SuppressLint("StaticFieldLeak")
		private var instance: OfflineAccessTask? = null

		@JvmStatic
		fun getInstance(context: Context): OfflineAccessTask {
			if (instance == null) {
				synchronized(OfflineAccessTask::class.java) {
					if (instance == null) {
						instance = OfflineAccessTask(context)
					}
				}
			}
			return instance!!
		}
	}

	/**
	 * The application context is kept rather than the passed one, so the long-lived singleton
	 * holds no Activity.
	 */
	private val appContext: Context = context.applicationContext
	private val dataModel: SDKDataModel = SDKDataModelImpl(context)
	/**
	 * Reset to 0 on every non-idle run, and set again only while an offline time window is
	 * counting down.
	 */
	override var intervalPeriod: Long = 0L

	init {
		// Registering in the constructor adds the listener once, together with the single
		// instance.
		NetworkUtility.addListener(this)
	}

	override val taskName = "OfflineAccessTask"

    override fun onNetworkTypeChanged(type: Int) {
        //no op
    }

	/**
	 * Any change, connect or disconnect, reruns the check at once, so losing the network starts
	 * the timer and regaining it clears it.
	 */
	override fun onConnectivityChanged(isNetworkConnected: Boolean) {
		ComplianceManager.executeTask(instance!!)
	}

    override fun postEventAction() {
        // Relies on executeTask having set result; only codes 12 and 13 send the status event.
        if (result!!.resultCode == 12 || result!!.resultCode == 13)
			sendEvent(appContext, result!!.status)
    }

	override fun executeTask(): ComplianceTaskResult {
		// While the SDK is IDLE no offline check is made and the same code-100 result as the final
		// return is given.
		when (SDKContextHolder.getInstance().state) {
			SDKContext.State.IDLE -> { return ComplianceTaskResult(100, 0, null, taskName) }
			else -> {
				val lastCompliance = ComplianceStatusManager.getComplianceStatus()
				intervalPeriod = 0
                // The offline rules apply only when a saved status exists and there is no network;
                // otherwise the else branch clears the stored start time.
                if (lastCompliance != null && !NetworkUtility.isNetworkConnected(appContext)) {
					when {
						!lastCompliance.isCompliant -> { return ComplianceTaskResult(lastCompliance.errorCode, AppResources.ComplianceErrorCodes.offlineNotCompliant, null, taskName) }
						// A saved timeout of 0 means no limit, so offline use passes.
						lastCompliance.timeoutMillis == 0 -> { return ComplianceTaskResult(100, 0, null, taskName) }
                        else -> {
                            when {
                                // A stored value of 0 means no offline start is recorded, so this
                                // first offline run stores now as the start and waits the full
                                // timeout.
                                dataModel.timeoutMillis == 0L -> {
                                    intervalPeriod = lastCompliance.timeoutMillis.toLong()
                                    dataModel.timeoutMillis = TokenUtil.utcNowMillis()
                                }
                                else -> {
                                    cancelSchedule()
                                    when {
                                        // Example: timeout 60000 and start T; at T+20000 the
                                        // interval becomes 40000, and at T+60000 or later access
                                        // is reported expired.
                                        TokenUtil.utcNowMillis() - dataModel.timeoutMillis >= lastCompliance.timeoutMillis -> return ComplianceTaskResult(lastCompliance.errorCode, AppResources.ComplianceErrorCodes.offlineAccessExpired, null, taskName)
                                        else -> this.intervalPeriod = lastCompliance.timeoutMillis - (TokenUtil.utcNowMillis() - dataModel.timeoutMillis)
                                    }
                                }
                            }
                        }
					}
				} else {
					dataModel.timeoutMillis = 0L
					cancelSchedule()
				}
			}
		}
        return ComplianceTaskResult(100, 0, null, taskName)
	}

}

/*
 * Runs the unified-PIN token initialization task off the main thread and records its outcome. The
 * constructor reads the timeout, time unit and retry count for this context's channel key and
 * builds the task once. initSdk runs that task on the thread pool, marks the user authenticated on
 * success or clears the stored token on failure, then passes the result to the callback on the
 * main thread.
 */
package com.lanrilor.login.ui.presenters

import android.content.Context
import android.os.AsyncTask
import com.lanrilor.keymanagement.unifiedpin.UnifiedPinKeys
import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinAppContext
import com.lanrilor.keymanagement.unifiedpin.store.TokenStorage
import com.lanrilor.keymanagement.unifiedpin.tasks.InitWithAlarmManagerOrP2PChannelTask
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModelImpl
import com.lanrilor.sdk.p2p.TimeoutPolicyProvider
import com.lanrilor.task.SuccessCallback
import com.lanrilor.util.Logger
import java.util.concurrent.Callable

open class SDKAuthBasePresenter(private val context: Context)  {

    val dataModel: SDKDataModel = SDKDataModelImpl(context)

    internal val tokenStorage: TokenStorage?
    internal val initTokenTask: Callable<Boolean>

    init {
        // Null when the context is not a UnifiedPinAppContext; the failure path then has no token
        // to clear.
        this.tokenStorage = (context as? UnifiedPinAppContext)?.getPinSettings()
        val timeoutPolicy = TimeoutPolicyProvider.getInstance(context)
        val slot = UnifiedPinKeys.buildChannelKey(context)

        val timeout = timeoutPolicy.getTimeout(slot)
        val timeUnit = timeoutPolicy.getTimeUnit(slot)
        val retries = timeoutPolicy.getRetries(slot)
        initTokenTask = InitWithAlarmManagerOrP2PChannelTask(context, timeout, timeUnit, retries, true, true) as Callable<Boolean>
    }

    private fun setUserAuthenticated() {
        // Success resets the attempt counter to zero before the registration state is set.
        dataModel.setAttemptCount(0)
        dataModel.setRegistrationState(true, true)
    }

    fun initSdk(initCallback: SuccessCallback<Boolean>) {
        val task = object : AsyncTask<Void, Void, Boolean>() {
            override fun doInBackground(vararg voids: Void): Boolean? {
                var b: Boolean
                try {
                    b = initTokenTask.call()
                } catch (e: Exception) {
                    Logger.error("SDKAuthBasePresenter", "Error initializing SDK", e)
                    b = false
                }

                if (!b) {
                    tokenStorage?.clearToken()
                } else {
                    setUserAuthenticated()
                }
                return b
            }

            override fun onPostExecute(b: Boolean?) {
                initCallback.onSuccess(b)
            }
        }

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }
}

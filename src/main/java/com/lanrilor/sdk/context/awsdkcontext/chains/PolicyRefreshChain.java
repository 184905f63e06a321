/*
 * Re-registers using cached credentials, runs anchor registration and HMAC validation, and then
 * sets the SDK running state. A run starts only while a last user is known and only if an hour has
 * passed since the previous one. The last-run time and the in-progress flag are static, so all
 * instances share one throttle and one guard. The instance is both the last step of its own chain
 * and the result callback of the anchor registration step, so success, failure or reaching the end
 * all lead to finishRefresh.
 */
package com.lanrilor.sdk.context.awsdkcontext.chains;

import android.content.Context;

import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.SDKStateManager;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.handlers.BaseHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.MasterHmacValidationHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.RegisterByAnchorHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.RegisterWithCachedCredHandler;
import com.lanrilor.sdk.context.state.SDKRunningState;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Re-runs registration at most once per interval while a user is known.
 */
public class PolicyRefreshChain extends BaseHandler implements AWSdkContextOps.ResultCallback {

    /**
     * Starts at zero, so with any real clock the first start in a process finds a refresh due.
     */
    private static long lastRefreshTime = 0;
    /**
     * 3,600,000 ms is 60 × 60 × 1000, which is one hour.
     */
    private final long refreshIntervalMs = 3600000; // in milliseconds
    private static AtomicBoolean refreshInProgress = new AtomicBoolean(false);
    private Context context;
    private SDKDataModel dataModel;
    private SDKStateManager stateManager;

    public PolicyRefreshChain(Context context, SDKDataModel dataModel, SDKStateManager stateManager) {
        this.context = context;
        this.dataModel = dataModel;
        this.stateManager = stateManager;
    }


    /**
     * With the last run at t = 0, a call at t = 3,599,999 gives a difference under the interval
     * and is skipped; at t = 3,600,000 the difference is equal and a refresh is due.
     */
    private boolean isRefreshDue() {
        return (System.currentTimeMillis() - lastRefreshTime) >= refreshIntervalMs;
    }

    /**
     * Returns to NORMAL when a last user is still known and to USER_LOGIN otherwise, then releases
     * the guard so the next due start can run.
     */
    private void finishRefresh() {
        if (dataModel.hasLastUser()) {
            stateManager.setRunningState(SDKRunningState.NORMAL);
        } else {
            stateManager.setRunningState(SDKRunningState.USER_LOGIN);
        }
        refreshInProgress.set(false);
    }

    public void start() {
        // compareAndSet comes last, so the guard is taken only when a refresh will really run; if
        // it were taken while another check failed, nothing would release it. Of two concurrent
        // callers, only one can win the swap.
        if (dataModel.hasLastUser() && isRefreshDue() && refreshInProgress.compareAndSet(false, true)) {
            // Stamped when the run starts, not when it ends, so a failed refresh still waits a
            // full hour before the next try.
            lastRefreshTime = System.currentTimeMillis();
            dataModel.setRegistrationToken("");
            BaseHandler reCred = new RegisterWithCachedCredHandler();
            BaseHandler reg = new RegisterByAnchorHandler(this, true, context);
            BaseHandler hmac = new MasterHmacValidationHandler(context);

            // The innermost setNext runs first, giving the order cached-credential registration,
            // anchor registration, HMAC validation, then this object's process.
            reCred
                    .setNext(reg.setNext(hmac.setNext(this)))
                    .process(dataModel);
        }
    }

    @Override
    public void onSuccess(int value, Object data) {
        finishRefresh();
    }

    @Override
    public void onFailure(LanriLorSDKException e) {
        finishRefresh();
    }

    @Override
    public void process(SDKDataModel dataModel) {
        finishRefresh();
    }
}

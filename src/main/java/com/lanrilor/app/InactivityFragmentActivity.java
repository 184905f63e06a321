/*
 * Calls onInactive after a period with no user interaction. Each interaction cancels the pending
 * task and posts it again. The task reposts itself after firing, so onInactive repeats every
 * period until the next interaction or onDestroy. The delay is taken from timeout and timeoutUnit
 * each time it is posted, so both must hold values before the first interaction.
 */
package com.lanrilor.app;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import java.util.concurrent.TimeUnit;

public abstract class InactivityFragmentActivity extends FragmentActivity {
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the activity.
     */
    private final Handler handler = new Handler();
    private final InactivityTask timeoutTask = new InactivityTask();
    private long timeout;
    private TimeUnit timeoutUnit;

    public InactivityFragmentActivity() {
    }

    public abstract void onInactive();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.handler.removeCallbacks(this.timeoutTask);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        this.resetInactivityTimer();
    }

    private void resetInactivityTimer() {
        // Removing first keeps at most one pending task, so rapid taps only push the deadline
        // forward.
        this.handler.removeCallbacks(this.timeoutTask);
        this.handler.postDelayed(this.timeoutTask, this.timeoutUnit.toMillis(this.timeout));
    }

    private class InactivityTask implements Runnable {
        private InactivityTask() {
        }

        @Override
        public void run() {
            InactivityFragmentActivity.this.onInactive();
            InactivityFragmentActivity.this.handler.postDelayed(InactivityFragmentActivity.this.timeoutTask, InactivityFragmentActivity.this.timeoutUnit.toMillis(InactivityFragmentActivity.this.timeout));
        }
    }
}

package com.lanrilor.app;

import android.app.Activity;
import android.os.Handler;

import java.util.concurrent.TimeUnit;

/**
 * An activity which calls {@link #onInactive()} after a certain duration of inactivity.
 */
public abstract class InactivityActivity extends Activity {
  private final Handler handler = new Handler();
  private final InactivityTask timeoutTask = new InactivityTask();
  private long timeout;
  private TimeUnit timeoutUnit;

  /**
   * Called every time the inactivity period has elapsed. The inactivity timer resets itself synchronously after a call to this.
   */
  public abstract void onInactive();

  @Override protected void onDestroy() {
    super.onDestroy();
    // Drops the pending task so onInactive is not called after the activity is destroyed.
    handler.removeCallbacks(timeoutTask);
  }

  @Override public void onUserInteraction() {
    super.onUserInteraction();

    // Reset the inactivity timer every time the user interacts with the screen (i.e. presses a button or taps the screen)
    resetInactivityTimer();
  }

  /**
   * Cancels any pending task before posting, so at most one timeout is queued. Nothing posts the
   * task before the first user interaction.
   */
  private void resetInactivityTimer() {
    handler.removeCallbacks(timeoutTask);
    handler.postDelayed(timeoutTask, timeoutUnit.toMillis(timeout));
  }

  private class InactivityTask implements Runnable {
    @Override public void run() {
      onInactive();
      handler.postDelayed(timeoutTask, timeoutUnit.toMillis(timeout));
    }
  }
}

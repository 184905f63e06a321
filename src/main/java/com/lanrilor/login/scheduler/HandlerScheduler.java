package com.lanrilor.login.scheduler;

/**
 * Calls its {@link ICallback} once the interval given to {@link #start(long)} has passed, on the
 * main looper. The callback is held strongly, so a scheduler kept alive keeps its callback too.
 */
public class HandlerScheduler implements InactivityTimer.TimeoutListener {

    private final ICallback callback;
    private final InactivityTimer timer;

    public HandlerScheduler(ICallback callback) {
        this.callback = callback;
        this.timer = new InactivityTimer(this);
    }

    public void start(long intervalMillis) {
        timer.start(intervalMillis);
    }

    public void stop() {
        timer.stop();
    }

    @Override
    public void onTimeout() {
        callback.notifyIntervalReached();
    }

    public interface ICallback {
        void notifyIntervalReached();
    }
}

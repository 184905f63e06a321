package com.lanrilor.launcher;

import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;

/**
 * Runs the model's bind steps on the main thread, in the order they are posted.
 */
class MainThreadExecutor {

    private final Handler handler = new Handler(Looper.getMainLooper());

    void post(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Runs the runnable once the main thread has no more queued work.
     */
    void postIdle(final Runnable runnable) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                    @Override
                    public boolean queueIdle() {
                        runnable.run();
                        return false;
                    }
                });
            }
        });
    }
}

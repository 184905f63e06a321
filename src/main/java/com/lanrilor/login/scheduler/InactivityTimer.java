/*
 * Repeating inactivity timer built on a Handler that posts a single message kind, what 0. Each
 * delivery re-posts the message with the current timeout and then notifies a weakly held listener.
 * start arms the timer after the given delay, reset fires it immediately, and stop removes the
 * pending message.
 */
package com.lanrilor.login.scheduler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lanrilor.core.ArgumentChecks;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class InactivityTimer implements Handler.Callback {

    private final WeakReference<TimeoutListener> listenerRef;

    private final Handler handler;
    private long timeoutMillis;

    public InactivityTimer(TimeoutListener listener) {
        this(listener, Looper.getMainLooper());
    }

    public InactivityTimer(TimeoutListener listener, Looper looper) {
        ArgumentChecks.checkNotNull(listener);
        // Held weakly, so the timer does not keep the listener alive. Once the listener is
        // collected, ticks continue but notify nobody.
        listenerRef = new WeakReference<>(listener);
        handler = new Handler(looper, this);
    }

    private void cancelPending() {
        if (isPending()) {
            handler.removeMessages(0);
        }
    }

    private void notifyListener() {
        TimeoutListener listener = listenerRef.get();
        if (listener != null) {
            listener.onTimeout();
        }
    }

    private long getTimeoutMillis() {
        // Non-positive timeouts fall back to 15 minutes. For example, reset(0) fires now and then
        // every 15 minutes.
        return timeoutMillis > 0 ? timeoutMillis : TimeUnit.MINUTES.toMillis(15);
    }

    public synchronized void stop() {
        cancelPending();
    }

    public synchronized void start(long timeout) {
        timeoutMillis = timeout;
        cancelPending();
        // start(0) only cancels and schedules nothing, unlike reset(0).
        if (timeout > 0) {
            handler.sendEmptyMessageDelayed(0, timeout);
        }
    }

    public synchronized void reset(long timeout) {
        timeoutMillis = timeout;
        cancelPending();
        handler.sendEmptyMessage(0);
    }

    public synchronized boolean isPending() {
        return handler.hasMessages(0);
    }

    @Override
    public synchronized boolean handleMessage(Message msg) {
        handler.sendEmptyMessageDelayed(0, getTimeoutMillis());
        notifyListener();
        return true;
    }

    public interface TimeoutListener {
        void onTimeout();
    }
}

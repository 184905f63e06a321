/*
 * Gives one named session a locally cached Bundle, plus a request path to the storage service
 * whose reply arrives on a handler bound to the given looper. awaitData sends a request, queues a
 * latch and blocks until the reply handler releases every queued latch or the timeout passes. It
 * then returns whatever the cache holds. saveData sends the bundle to the service and updates the
 * cache at once.
 */
package com.lanrilor.storage;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This class can load and save data that should be shared between processes.
 */
public class SessionDataLoader {

    private final String sessionName;
    private final WeakReference<Context> contextRef;
    private final SessionDataStorageService.SessionDataHandler handler;
    private final AtomicReference<Bundle> sessionData = new AtomicReference<>();
    private final ConcurrentLinkedQueue<CountDownLatch> pendingLatches = new ConcurrentLinkedQueue<>();

    public SessionDataLoader(final Context context, final String sessionName, final Looper looper) {
        this.sessionName = sessionName;
        // Only the application context is kept, and only weakly.
        this.contextRef = new WeakReference<>(context.getApplicationContext());
        this.handler = new SessionDataStorageService.SessionDataHandler(looper) {
            @Override
            protected void onDataReceived(String name, Bundle data) {
                onDataLoaded(data);
            }
        };
    }

    private void onDataLoaded(Bundle data) {
        // A null reply leaves the earlier cached value in place. The latches are still released,
        // so waiters return at once.
        if (data != null) {
            setLocalData(data);
        }

        while (!pendingLatches.isEmpty()) {
            CountDownLatch countDownLatch = pendingLatches.poll();
            if (countDownLatch != null) {
                countDownLatch.countDown();
            }
        }
    }

    public Bundle awaitData(int timeout, TimeUnit timeUnit) throws InterruptedException {
        CountDownLatch countDownLatch = new CountDownLatch(1);
        boolean requested = requestData();
        if (requested) {
            pendingLatches.add(countDownLatch);
            // The await result is ignored. On timeout the current cache is returned, which may be
            // null or stale.
            countDownLatch.await(timeout, timeUnit);
        }
        return getSessionData();
    }

    public void setLocalData(Bundle data) {
        sessionData.set(data);
    }

    public boolean requestData() {
        SessionDataStorageService.getData(contextRef.get(), sessionName, handler);
        return true;
    }

    public Bundle getSessionData() {
        return sessionData.get();
    }

    public boolean saveData(Bundle data) {
        SessionDataStorageService.setData(contextRef.get(), sessionName, data);
        setLocalData(data);
        return true;
    }

    public boolean hasData() {
        // Also counts as having data when an alarm holding stored session data is still scheduled,
        // even if nothing has been loaded locally.
        return getSessionData() != null || SessionDataStorageWorkerReceiver.hasPendingAlarm(contextRef.get());
    }
}

/*
 * Keeps named session bundles inside one outer Bundle guarded by a single lock, and lets readers
 * and writers wait while a retrieval is pending. startRetrieval opens a retrieval, and
 * finishRetrieval closes it by swapping in the whole retrieved bundle and waking every waiter.
 * getData and putData each block up to their timeout before touching the map.
 */
package com.lanrilor.storage;

import android.os.Bundle;

import com.lanrilor.util.Logger;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

class SessionDataHolder {

    private Bundle bundle = new Bundle();
    private boolean retrievalPending = false;
    private ReentrantLock lock = new ReentrantLock();
    private Condition dataAvailable = lock.newCondition();

    private boolean waitForRetrieval(int timeout, TimeUnit timeUnit) throws InterruptedException {
        Logger.debug("SessionData", "waitForRetrieval");

        boolean dataRetrieved = true;
        try {
            lock.lock();
            if (retrievalPending) {
                Logger.debug("SessionData", "waitForRetrieval: waiting for data retrieval");
                // await releases the lock while waiting, which lets finishRetrieval acquire it to
                // signal. The result is false when the timeout passes first.
                dataRetrieved = dataAvailable.await(timeout, timeUnit);
                Logger.debug("SessionData", "waitForRetrieval: data retrieved=" + dataRetrieved);
            }
        } finally {
            lock.unlock();
        }
        return dataRetrieved;
    }

    Bundle getData(String name, int timeout, TimeUnit timeUnit) throws InterruptedException {
        // The outcome of the wait is not checked. After a timeout the read goes ahead against
        // whatever bundle is current.
        waitForRetrieval(timeout, timeUnit);
        try {
            lock.lock();
            Bundle sessionData = bundle.getBundle(name);
            return sessionData != null ? new Bundle(sessionData) : null;
        } finally {
            lock.unlock();
        }
    }

    void startRetrieval() {
        try {
            lock.lock();
            retrievalPending = true;
        } finally {
            lock.unlock();
        }
    }

    void finishRetrieval(Bundle data) {
        Logger.debug("SessionData", "finishDataRetrieval");
        try {
            lock.lock();
            // Replaces the whole map, so any entries put while the retrieval was pending are
            // discarded.
            this.bundle = data;
            retrievalPending = false;
            dataAvailable.signalAll();
        } finally {
            lock.unlock();
        }
    }

    void putData(String name, Bundle data, int timeout, TimeUnit timeUnit) throws InterruptedException {
        waitForRetrieval(timeout, timeUnit);
        try {
            lock.lock();
            // A null bundle deletes the name rather than storing a null entry.
            if (data == null) {
                bundle.remove(name);
            } else {
                bundle.putBundle(name, data);
            }
        } finally {
            lock.unlock();
        }
    }

    Bundle snapshot() {
        try {
            lock.lock();
            return new Bundle(bundle);
        } finally {
            lock.unlock();
        }
    }

    boolean hasData() {
        try {
            lock.lock();
            return !bundle.isEmpty();
        } finally {
            lock.unlock();
        }
    }
}

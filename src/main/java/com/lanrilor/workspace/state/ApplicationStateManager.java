/*
 * Tracks one integer application state (0, 1 or 2) and tells registered listeners on the main
 * thread whenever it changes. unlock gets the current key strategy from KeyRotation. A key that is
 * not available sets state 2 and a usable key sets 1. A key that is available but not yet usable
 * is loaded on the "ApplicationStateManager" task queue, which then sets 2 for empty bytes or 1
 * otherwise. checkForKeyRotationAsync runs any pending rotation to completion on that queue and
 * then calls unlock, so the state reflects the key in use after rotation.
 */
package com.lanrilor.workspace.state;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.login.ui.jsonmodel.AuthMetaData;
import com.lanrilor.task.SuccessCallback;
import com.lanrilor.task.TaskFuture;
import com.lanrilor.task.TaskQueueManager;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.state.callback.StateChangeListener;
import com.lanrilor.workspace.state.key.EncryptionKey;
import com.lanrilor.workspace.state.key.KeyLookup;
import com.lanrilor.workspace.state.key.KeyRotation;
import com.lanrilor.workspace.state.key.KeyUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.ArrayUtils;

public final class ApplicationStateManager {
    private static ApplicationStateManager instance;
    /**
     * Starts at 0, and only updateState writes it; isLocked tests for 1, isSecured for 2 and
     * addListenerWhenUnlocked for 0.
     */
    final AtomicInteger state = new AtomicInteger(0);
    private final List<StateChangeListener> listeners = new ArrayList<StateChangeListener>(2);
    Handler mainHandler = new Handler(Looper.getMainLooper());
    private final KeyRotation keyManager = new KeyRotation();

    private ApplicationStateManager() {
    }

    public synchronized static ApplicationStateManager getInstance() {
        if (instance == null) {
            instance = new ApplicationStateManager();
        }

        return instance;
    }

    public synchronized boolean isLocked() {
        return state.get() == 1;
    }

    public synchronized TaskFuture<Boolean> isLockedAsync() {
        return TaskQueueManager.getInstance().submit("ApplicationStateManager", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return isLocked();
            }
        });
    }

    public synchronized boolean isSecured() {
        return state.get() == 2;
    }

    public synchronized int getState() {
        return state.get();
    }

    /**
     * Registers the listener only while the state is 0 and returns whether it did; in state 1 or 2
     * the listener is not added.
     */
    public synchronized boolean addListenerWhenUnlocked(StateChangeListener listener) {
        boolean added = false;
        if (state.get() == 0) {
            addListener(listener);
            added = true;
        }

        return added;
    }

    /**
     * Returns null unless the key has to be loaded asynchronously, so callers must check for null.
     * lockApp always runs on the key before any state decision is made.
     */
    public synchronized TaskFuture<byte[]> unlock(Context context) {

        TaskFuture<byte[]> loadKeyTask = null;
        final EncryptionKey key = keyManager.getCurrentKeyStrategy(context);
        key.lockApp();
        if (!key.isAvailable(context)) {
            updateState(2);
        } else {
            if (!key.isUsable()) {
                loadKeyTask = loadKeyAsync(context, key);

            } else {
                updateState(1);
            }
        }

        return loadKeyTask;
    }

    private TaskFuture<byte[]> loadKeyAsync(final Context context, final EncryptionKey key) {
        return TaskQueueManager.getInstance().submit("ApplicationStateManager", new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                return key.getKeyBytes(context);
            }
        }).addSuccessCallback(new SuccessCallback<byte[]>() {
            @Override
            public void onSuccess(byte[] keyBytes) {
                // Null or empty key bytes mean there is no usable key, giving state 2; any other
                // bytes give 1.
                updateState(ArrayUtils.isEmpty(keyBytes) ? 2 : 1);
            }
        });
    }

    public synchronized TaskFuture<Boolean> checkForKeyRotationAsync(final Context context) {
        return TaskQueueManager.getInstance().submit("ApplicationStateManager", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // checkForKeyRotation returns null when there is nothing to rotate. Otherwise this
                // task waits on the ApplicationStateManager queue while the rotation runs on the
                // key_retreival_q queue. Interruption and execution failures are only logged, so
                // unlock still runs afterwards.
                TaskFuture<Boolean> rotationFuture = checkForKeyRotation();
                if (rotationFuture != null) {
                    try {
                        rotationFuture.get();
                    } catch (InterruptedException e) {
                        Logger.error("ApplicationStateManager", "checkForKeyRotation InterruptedException");
                    } catch (ExecutionException e) {
                        Logger.error("ApplicationStateManager", "checkForKeyRotation ExecutionException");
                    }
                }

                //Once rotation is done (synchronously) unlock the app using the new key.
                unlock(context);
                return true;
            }
        });
    }

    private synchronized void updateState(int newState) {
        // getAndSet returns the previous value. For example, going from 1 to 1 reports no change
        // and notifies no one, while going from 1 to 2 notifies every listener.
        boolean changed = state.getAndSet(newState) != newState;
        Logger.debug("ApplicationStateManager", "Lock state Changed " + changed + " state " + newState);
        if (changed) {
            notifyListeners();
        }
    }

    public synchronized void addListener(StateChangeListener stateChangeEventListener) {
        listeners.add(stateChangeEventListener);
    }

    public synchronized void removeListener(StateChangeListener stateChangeEventListener) {
        listeners.remove(stateChangeEventListener);
    }

    private synchronized void notifyListeners() {
        // Iterates over a copy, so listeners added or removed meanwhile do not disturb the loop.
        // Each posted runnable reads the state when it runs on the main thread. If the state moves
        // from 1 to 2 before the runnable runs, the listener receives 2.
        for (final StateChangeListener listener : new ArrayList<StateChangeListener>(listeners)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("ApplicationStateManager", "notifyAppState --");
                    listener.onStateChanged(state.get());
                }
            });
        }
    }

    public void queueKeyRetrieval() {
        keyManager.startKeyRetrieval();
    }

    public TaskFuture<Boolean> checkForKeyRotation() {
        return keyManager.checkForRotation();
    }

    public boolean isRotationPending(Context context) {
        // A pending rotation is reported only outside secure user PIN mode, even when the stored
        // flag is true.
        return keyManager.isRotationPending(context) && !KeyUtils.isSecureUserPinMode();
    }

    /** A secure user PIN token is held for this app. */
    public boolean hasToken(Context context) {
        // Builds a fresh key for type 2 whatever the stored current key type is.
        return KeyLookup.getKeyForType(2).isAvailable(context);
    }

    public AuthMetaData getAuthMetaData() {
        // Looks up the key strategy for the stored type on each call; a CompatibleKey returns null
        // here.
        return keyManager.getCurrentKeyStrategy(WorkspaceApp.getInstance()).getAuthMetaData();
    }
}

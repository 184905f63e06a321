/*
 * Tracks the SDK lifecycle state and running state, and notifies registered listeners of changes
 * and of published actions. Each listener set is guarded by locking on that set, and state setters
 * notify only when the value really changes. Each notification iterates a copy of the listener
 * set. It posts one Runnable per listener to a main-looper Handler, so callbacks run later on the
 * main thread and outside the caller's lock.
 */
package com.lanrilor.sdk.context;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;

import com.lanrilor.sdk.context.state.SDKRunningState;
import com.lanrilor.sdk.context.state.StateActionListener;
import com.lanrilor.util.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Keep
public class SDKStateManager {
    /**
     * Starts as IDLE and is changed under the stateListeners lock in setState.
     */
    private SDKContext.State state;
    /**
     * Guarded by the runningStateListeners lock, which both getRunningState and setRunningState
     * take.
     */
    private SDKRunningState runningState;
    private final Set<SDKRunningState.RunningStateListener> runningStateListeners;
    private final Set<StateActionListener> actionListeners;
    private final Set<SDKContext.State.StateListener> stateListeners;
    /**
     * Because the handler is bound to the main looper, every callback runs on the main thread,
     * whichever thread caused the change.
     */
    private final Handler handler;

    public SDKStateManager() {
        state = SDKContext.State.IDLE;
        runningState = SDKRunningState.NORMAL;
        runningStateListeners = new HashSet<>(2);
        actionListeners = new HashSet<>(4);
        stateListeners = new HashSet<>(1);
        // Looper.getMainLooper works from any thread, so the manager can be built off the main
        // thread.
        handler = new Handler(Looper.getMainLooper());
    }

    private void notifyRunningStateChanged(final SDKRunningState from, final SDKRunningState to) {
        Logger.debug("SDKState", String.format("RunningState, from %s to %s notifying runningStateListeners", from, to));
        // The copy is made while setRunningState holds the lock, so a concurrent add or remove
        // cannot change the set mid-iteration.
        ArrayList<SDKRunningState.RunningStateListener> listeners = new ArrayList<>(runningStateListeners);
        for (final SDKRunningState.RunningStateListener listener : listeners) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRunningStateChanged(from, to);
                }
            });
        }
    }

    private void notifyStateChanged(final SDKContext.State state) {
        Logger.debug("SDKState", String.format("State changing to %s notifying runningStateListeners", state));
        ArrayList<SDKContext.State.StateListener> listeners = new ArrayList<>(stateListeners);
        for (final SDKContext.State.StateListener listener : listeners) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onStateChanged(state);
                }
            });
        }
    }

    public SDKRunningState getRunningState() {
        synchronized (runningStateListeners) {
            return runningState;
        }
    }

    public void publishAction(final SDKAction action) {
        // Listeners receive a null data map.
        publishActionWithData(action, null);
    }

    public void publishActionWithData(final SDKAction action, final Map<String, Object> data) {
        Logger.debug("SDKState", "publish sdk action");
        List<StateActionListener> listeners;
        synchronized (actionListeners) {
            // The copy is taken under the lock and posting happens after it is released, so a
            // listener added after this point does not receive this action.
            listeners = new ArrayList<>(actionListeners);
        }
        for (final StateActionListener listener : listeners) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onAction(action, data);
                }
            });
        }
    }

    public void addStateListener(SDKContext.State.StateListener listener) {
        synchronized (stateListeners) {
            // Adding an already registered listener has no effect, because the sets ignore
            // duplicates.
            stateListeners.add(listener);
        }
    }

    /**
     * Package-private, so only code in this package can move the lifecycle state.
     */
    void setState(SDKContext.State state) {
        synchronized (stateListeners) {
            SDKContext.State oldState = this.state;
            this.state = state;
            // Setting the current state again notifies no one.
            if (oldState != state) {
                notifyStateChanged(this.state);
            }
        }
    }

    public void addRunningStateListener(SDKRunningState.RunningStateListener listener) {
        synchronized (runningStateListeners) {
            runningStateListeners.add(listener);
        }
    }

    public void setRunningState(SDKRunningState runningState) {
        synchronized (runningStateListeners) {
            SDKRunningState oldState = this.runningState;
            this.runningState = runningState;
            if (oldState != this.runningState) {
                // Listeners receive both the previous and the new running state; setting the
                // current value again posts nothing.
                notifyRunningStateChanged(oldState, runningState);
            }
        }
    }

    public void addActionListener(StateActionListener listener) {
        synchronized (actionListeners) {
            actionListeners.add(listener);
        }
    }

    public void removeRunningStateListener(SDKRunningState.RunningStateListener listener) {
        synchronized (runningStateListeners) {
            runningStateListeners.remove(listener);
        }
    }
}

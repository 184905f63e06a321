/*
 * Tracks whether the device is rooted and reacts when that changes. A check runs as a task on
 * TaskQueueManager, with this object serving as the Callable. The check compares a fresh result
 * with the stored flag; only on a change does it update the flag, send a beacon over a newly
 * created secure channel, and post a listener notification to the main thread. isRooted only reads
 * the last stored result.
 */
package com.lanrilor.workspace.device;

import android.os.Handler;
import android.os.Looper;

import com.lanrilor.bizlib.beacon.BeaconSender;
import com.lanrilor.bizlib.session.SecureChannelFactory;
import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.net.securechannel.SecureChannel;
import com.lanrilor.task.TaskFuture;
import com.lanrilor.task.TaskQueueManager;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.beacon.WorkspaceBeacon;

import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

public class WorkspaceDeviceImpl implements DeviceStatus, Callable {

    /**
     * Weak keys let a listener be collected once nothing else references it; the values are not
     * used. The map is iterated on the main thread in notifyListeners.
     */
    private final WeakHashMap<DeviceStatusListener, Object> listeners;
    /**
     * Starts false, so the first check on a rooted device counts as a change and sends a beacon,
     * while the first check on an unrooted device sends nothing.
     */
    private final AtomicBoolean rooted;
    /**
     * Bound to the main looper, so listener callbacks run on the main thread whichever thread
     * performed the check.
     */
    private final Handler handler;

    /**
     * Lets the object be submitted to TaskQueueManager directly; the result is the Boolean from
     * checkRootStatus.
     */
    @Override
    public Object call() throws Exception {
        return checkRootStatus();
    }

    public WorkspaceDeviceImpl() {
        this.listeners = new WeakHashMap<>();
        this.rooted = new AtomicBoolean(false);
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public TaskFuture<Boolean> checkRootedAsync() {
        // Each call submits a new check; the returned future yields the status found by that
        // check.
        return TaskQueueManager.getInstance().submit("WorkspaceDevice", this);
    }

    @Override
    public boolean isRooted() {
        // Returns false until some check has found the device rooted.
        return rooted.get();
    }


    /**
     * Checks the root status; on a change sends a beacon and notifies the listeners
     */
    public Boolean checkRootStatus() throws Exception {
        Logger.debug("WorkspaceDeviceImpl", "checking device for status");
        boolean rootedNow = LanriLorDevice.isRooted(WorkspaceApp.getAppContext());
        // The beacon and notification happen only on a transition, false to true or true to false.
        // Repeated checks with the same result just return it.
        if (rooted.get() != rootedNow) {
            rooted.set(rootedNow);
            Logger.info("WorkspaceDeviceImpl", "sending beacon after status change");
            sendBeacon();
            notifyListeners();
        }
        return rootedNow;
    }

    private void sendBeacon() {
        final SecureChannel secureChannel = SecureChannelFactory.createSession(
                WorkspaceApp.getAppContext(),
                WorkspacePreferences.getInstance());
        BeaconSender.submit(WorkspaceApp.getAppContext(), WorkspaceApp.getUserAgent(), WorkspacePreferences.getInstance(), new WorkspaceBeacon(), secureChannel);
    }

    private void notifyListeners() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The flag is read when the posted task runs, not when it was posted, so if
                // another check changed the status in between, every listener sees the latest
                // value.
                boolean currentlyRooted = rooted.get();
                for (DeviceStatusListener listener : listeners.keySet()) {
                    listener.onStatusChanged(WorkspaceDeviceImpl.this, currentlyRooted);
                }
            }
        });
    }
}

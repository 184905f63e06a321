package com.lanrilor.workspace.device;

import com.lanrilor.task.TaskFuture;

/**
 * Implementations keep the last checked root status. isRooted reads it without checking again, so
 * it reflects only the latest completed check.
 */
public interface DeviceStatus {

    /**
     * Check the current root status
     * Queue this method call on TaskQueueManager
     */
    TaskFuture<Boolean> checkRootedAsync();

    /**
     * Returns true if device is rooted false otherwise
     * Only call after checking root status once using {#checkRootedAsync}
     */
    boolean isRooted();


    /**
     * Retrieve changes in root status
     */
    interface DeviceStatusListener {
        /**
         *
         * @param deviceStatus updated device status
         * @param rooted new root status
         */
        void onStatusChanged(DeviceStatus deviceStatus, boolean rooted);
    }
}

/*
 * Builds the shared device status as a JSON string. It starts from the status given by the
 * shareddevice package class of the same name, then adds the shared assignment mode and whether
 * the device user mode is Multi.
 */
package com.lanrilor.sharedevice.status;

import com.lanrilor.workspace.enrollment.EnrollmentEnums;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.WorkspacePreferences;

import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class SharedDeviceStatus {
    private static WorkspacePreferences workspace = WorkspacePreferences.getInstance();
    private static ReentrantLock lock = new ReentrantLock();

    public static String getSharedDeviceStatus() {

        try {
            // The static lock lets only one thread build the status at a time; any exception is
            // logged and null is returned.
            lock.lock();
            JSONObject json = com.lanrilor.shareddevice.SharedDeviceStatus.getSharedDeviceStatus(workspace, WorkspaceApp.getAppContext(), WorkspaceApp.getUserAgent());
            json.put("getLGConfigureMode", workspace.getSharedAssignmentMode());
            json.put("sharedDeviceModeEnabled", workspace.getDeviceUserMode().equals(EnrollmentEnums.DeviceUserMode.Multi));
            return json.toString();
        } catch (Exception e) {
           Logger.error("getSharedDeviceStatus Exception : " + e);
        } finally {
            lock.unlock();
        }

        return null;
    }
}

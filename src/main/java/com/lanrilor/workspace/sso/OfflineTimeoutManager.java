/*
 * All state is static: the period read from SsoUtility and a Handler whose pending message with
 * code 1 is the running timer. scheduleTimeout removes any pending message before posting a new
 * one, so each reschedule replaces the earlier timer. cancelTimeout removes the pending message
 * without posting another.
 */
package com.lanrilor.workspace.sso;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.lanrilor.util.NetworkUtility;
import com.lanrilor.launcher.Launcher;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.utility.DeviceUtility;

/**
 * Tracks the offline access period. Each call to getInstance() restarts the timer. When offline access is
 * disabled the timeout fires at once, otherwise after the offline access period; if the device is then offline
 * and the app is active, the Launcher is started with the offline timeout extra.
 */
public class OfflineTimeoutManager {
    private static OfflineTimeoutManager instance;
    private static WorkspacePreferences settings = WorkspacePreferences.getInstance();
    private static long timeoutSeconds;

    private OfflineTimeoutManager() {
        // Singleton
    }

    public static OfflineTimeoutManager getInstance() {
        if (instance == null) {
            instance = new OfflineTimeoutManager();
        }
        scheduleTimeout();
        return instance;
    }

    private static void scheduleTimeout() {
        // The period is in seconds and is read again on every reschedule, so a changed policy
        // takes effect the next time getInstance() runs.
        timeoutSeconds = SsoUtility.getInstanceWithContext(WorkspaceApp.getAppContext()).getOfflineAccessPeriod(WorkspaceApp.getPackageId());

        if (timeoutHandler.hasMessages(1)) {
            timeoutHandler.removeMessages(1);
        }
        // With offline access enabled and a zero period, nothing is posted and no timeout fires.
        // Otherwise the delay is the period times 1000, so 300 seconds becomes 300000 ms.
        if(!((SsoUtility.getInstance()).isOfflineAccessEnabled(WorkspaceApp.getPackageId())))
            timeoutHandler.sendEmptyMessageDelayed(1, 0);
        else if (timeoutSeconds != 0) {
            timeoutHandler.sendEmptyMessageDelayed(1, timeoutSeconds * 1000);
        }
    }

    public static void cancelTimeout() {
        timeoutHandler.removeMessages(1);
    }

    /**
     * Created with the no-argument constructor, so it runs on the Looper of the thread that first
     * loads this class.
     */
    private static Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Logger.info("Offline timeout has expired. Blocking access to the application");
                    // Access is blocked only when the device has no network and the app is active.
                    // In other cases the timer simply ends, since nothing here reschedules it.
                    if(!NetworkUtility.isNetworkConnected(WorkspaceApp.getAppContext()) && WorkspaceApp.isActive()) {
                        Intent intent = new Intent(WorkspaceApp.getAppContext(), Launcher.class);
                        intent.putExtra("offlineTimeout","");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        WorkspaceApp.getAppContext().startActivity(intent);
                    }
                    // Drops any further timeout messages still queued.
                    timeoutHandler.removeMessages(1);
                    break;
            }

            super.handleMessage(msg);
        }

        ;
    };
}

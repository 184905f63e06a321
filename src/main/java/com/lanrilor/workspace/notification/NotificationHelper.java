package com.lanrilor.workspace.notification;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.workspace.WorkspacePreferences;

import java.util.List;

public class NotificationHelper {

    /**
     * Goes through performAction, not takeAction, so notifications that show a dialog get the
     * Context they need.
     */
    public static void executeNotification(Context context, BaseNotification notification) {
        notification.performAction(context);
    }

    /**
     * Returns all notifications stored in database
     *
     * @return notification list
     */
    public static List<BaseNotification> getAll() {
        return NotificationStore.getAllNotifications();
    }

    /**
     * Adds a new notification
     *
     * @param notification notification base object
     */
    public static void add(BaseNotification notification) {
        // Before enrollment the notification is dropped, not queued: it is only logged, never
        // stored or broadcast.
        if (!WorkspacePreferences.getInstance().isDeviceEnrolled()) {
            Log.i("MdmAgent", "Device Pending enrollment - cannot add notification");
        } else {
            notification.insert(WorkspaceApp.getAppContext());
            // Download-complete notifications broadcast their uniqueId as the package name; every
            // other type broadcasts its description and type.
            if (notification.getType() == NotificationType.DOWNLOAD_COMPLETE_NOTIFICATION) {
                broadcastDownloadComplete(notification.getUniqueId());
            } else {
                broadcastMessage(notification.getDescription(), notification.getType());
            }
        }
    }

    private static void broadcastDownloadComplete(String packageName) {
        Intent intent = new Intent("com.lanrilor.agent.action.notification");
        intent.putExtra("packageName", packageName);
        // Global ordered broadcast; broadcastRead instead uses LocalBroadcastManager and reaches
        // only this process.
        WorkspaceApp.getAppContext().sendOrderedBroadcast(intent, null);
    }

    private static void broadcastUpdate() {
        Intent intent = new Intent("com.lanrilor.agent.action.notification");
        WorkspaceApp.getAppContext().sendOrderedBroadcast(intent, null);
    }

    private static void broadcastMessage(String message, NotificationType type) {
        Intent intent = new Intent("com.lanrilor.agent.action.notification");
        intent.putExtra("message", message);
        intent.putExtra("type", type);
        WorkspaceApp.getAppContext().sendOrderedBroadcast(intent, null);
    }

    /**
     * Removes a notification from the database and sends a broadcast
     * @param notification to be removed
     */
    public static void removeNotification(BaseNotification notification) {
        NotificationStore.deleteNotification(notification);
        // Counts after the delete, so cancelNotificationById runs once the last download-complete
        // entry is gone. Each call reloads every stored notification.
        if(countDownloadComplete(NotificationType.DOWNLOAD_COMPLETE_NOTIFICATION) == 0){
            NotificationHelper2.cancelNotificationById(133764901);
        }
        broadcastRead();
    }

    /**
     * Deletes notification by unique id
     * @param uniqueId
     */
    public static void removeByUniqueId(String uniqueId) {
        // Unlike removeNotification, this sends the update broadcast rather than broadcastRead.
        NotificationStore.deleteByUniqueId(uniqueId);
        broadcastUpdate();
    }

    /**
     * @param type type of the notification
     * @return number of notifications of a specific type
     */
    public static int countByType(NotificationType type) {
        int count = 0;
        // Reads the whole store on every call; the type is filtered in memory, not in the query.
        List<BaseNotification> notificationList = getAll();
        for (BaseNotification n : notificationList) {
            if (n.getType() == type)
                count++;
        }
        return count;
    }

    /**
     * Counts the download complete notifications; the type argument is not used.
     * @param type type of the notification
     * @return number of download complete notifications
     */
    public static int countDownloadComplete(NotificationType type) {
        int count = 0;
        List<BaseNotification> notificationList = getAll();
        for (BaseNotification n : notificationList) {
            if (n.getType() == NotificationType.DOWNLOAD_COMPLETE_NOTIFICATION)
                count++;
        }
        return count;
    }

    /** Removes all the Notifications from the DB */
    public static void clearAll() {
        // Each removal already sends broadcastRead; one update broadcast follows the loop, even
        // when the store is empty.
        List<BaseNotification> notificationList = getAll();
        for (BaseNotification n : notificationList) {
            removeNotification(n);
        }
        broadcastUpdate();
    }

    /**
     * Removes notifications that matches a given type
     *
     * @param type
     *            Type of notification
     * @return
     * 			true if at least one notification was removed, false otherwise
     */
    public static boolean removeByType(NotificationType type) {
    	// Becomes true once any matching notification is removed. The update broadcast is sent
    	// whether or not anything matched.
    	boolean repairAppTriggered = false;
        List<BaseNotification> notificationList = getAll();
        for (BaseNotification n : notificationList) {
            if (n.getType() == type) {
                removeNotification(n);
                repairAppTriggered = true;
            }
        }
        broadcastUpdate();
        return repairAppTriggered;
    }

    /**
     * Marks a notification read
     *
     * @param notification to be marked as read
     */
    public static void markRead(BaseNotification notification) {
        // Only the stored row changes; the passed object's readState keeps its old value.
        NotificationStore.markRead(notification);
        broadcastRead();
    }

    public static void broadcastRead() {
        Intent intent = new Intent("com.lanrilor.workspace.action.NOTIFICATION_READ");
        LocalBroadcastManager.getInstance(WorkspaceApp.getAppContext()).sendBroadcast(intent);
    }
}

/*
 * Static data access for notifications through the content resolver at
 * BaseNotification.CONTENT_URI, with rows identified by uniqueId. Reads build typed objects
 * through NotificationFactory.createFromCursor and drop rows whose type has no class. Deletes and
 * the read-flag update match on uniqueId, or on the stored type code together with the payload.
 */
package com.lanrilor.workspace.notification;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lanrilor.launcher.WorkspaceApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Responsible for data store operations for the {@code BaseNotification} */
public final class NotificationStore {
    /**
     * Returns all Notification Messages in the database, newest first
     *
     * @return list of notifications
     */
    public static List<BaseNotification> getAllNotifications() {
        final Context context = WorkspaceApp.getAppContext();

        List<BaseNotification> fetchedNotifications = new ArrayList<BaseNotification>();

        // The finally block closes the cursor even if building a notification throws partway
        // through the rows.
        Cursor cursor = null;
        try {
            cursor = queryCursor(context);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    BaseNotification notification = NotificationFactory.createFromCursor(cursor);
                    // createFromCursor returns null for types without a class, so those rows are
                    // left out of the result.
                    if (notification != null) {
                        fetchedNotifications.add(notification);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The query's receivedDate DESC order sorts the formatted text alphabetically, which
        // begins with the weekday name, not by time. This in-memory sort on the parsed Dates is
        // what gives the newest-first order.
        Collections.sort(fetchedNotifications, new NotificationDateComparator());
        return fetchedNotifications;
    }

    /**
     * Projects exactly the seven columns that NotificationFactory.createFromCursor looks up by
     * name; dropping any of them breaks that lookup.
     */
    public static Cursor queryCursor(final Context context) {
        return context.getContentResolver().query(BaseNotification.CONTENT_URI,
                new String[] { "title", "description", "type",
                        "receivedDate", "uniqueId", "payload", "readState" }, null, null,
                "receivedDate DESC");
    }

    /**
     * Deletes a specified notification from the database
     * 
     * @param notification
     */
    public static void deleteNotification(final BaseNotification notification) {
        // Every notification sharing this uniqueId is deleted, and a null title or id was already
        // turned into an empty string by BaseNotification.
        deleteByUniqueId(notification.getUniqueId());
    }

    /**
     * Deletes a notification from the database given the uniqueid
     * 
     * @param uniqueId
     */
    public static void deleteByUniqueId(String uniqueId) {
        WorkspaceApp.getAppContext().getContentResolver().delete(BaseNotification.CONTENT_URI, "uniqueId=?",
                new String[] { uniqueId });
    }
    
    /**
     * Delete the specified notification type and payload
     */
    public static void deleteByTypeAndPayload(NotificationType notificationType, String payload) {
    	// The type is matched by its stored integer value, the same value toContentValues writes
    	// into the type column.
    	final String deleteStatement = "type =? AND payload =?";
        WorkspaceApp.getAppContext().getContentResolver().delete(BaseNotification.CONTENT_URI, deleteStatement,
                new String[] { String.valueOf(notificationType.value), payload});
    }

    /** Marks a notification as read */
    public static void markRead(BaseNotification notification) {
    	Context context = WorkspaceApp.getAppContext();
    	ContentValues cv = new ContentValues();
    	// Read state is written as 1 here; nothing in the shown code sets it back to unread.
    	cv.put("readState", Integer.valueOf(1));
    	context.getContentResolver().update(BaseNotification.CONTENT_URI, cv, "uniqueId = ?",
                new String[] { notification.getUniqueId() });
    }

}

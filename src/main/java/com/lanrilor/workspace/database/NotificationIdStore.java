/*
 * Hands out per-package notification IDs stored in a content provider table. insertNotificationId
 * checks whether the table is empty before inserting, seeds the first row with a fixed starting
 * ID, and then reads the stored value back through getNotificationId, which returns -1 when a
 * package has no row.
 */
package com.lanrilor.workspace.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;

public class NotificationIdStore
{
    /**
     * Later inserts leave NotificationId out of the values, so its value comes from the provider's
     * table rather than from this code. The result is read back by package name, so if the package
     * already had a row, the ID of the first matching row is returned.
     */
    public static int insertNotificationId(String packageName)
    {
        // The emptiness check must come before the insert; checked afterwards, the table would
        // never look empty.
        boolean isEmpty = isNotificationTableEmpty();
        ContentResolver contentResolver = WorkspaceApp.getAppContext().getContentResolver();
        ContentValues values = new ContentValues();

        values.put("PackageName", packageName);

        if (isEmpty)
        {
            int id = 778; // first notification ID when the table is empty
            values.put("NotificationId", id);
            Logger.debug("Starting notification ID from number " + id);
        }
        Uri uri = contentResolver.insert(WorkspaceAppsProvider.notificationIdUri, values);

        // The row number is parsed from the URI's second path segment and is used only for
        // logging, never returned.
        long returnValue = (uri != null) ? Integer.parseInt(uri.getPathSegments().get(1)) : -1L;

        if (returnValue != -1L)
        {
            Logger.debug("Successfully inserted notification id for " + packageName);
        }
        else
        {
            Logger.error("Insertion of notification id failed for " + packageName);
        }

        return getNotificationId(packageName);
    }

    public static int getNotificationId(String packageName)
    {
        ContentResolver contentResolver = WorkspaceApp.getAppContext().getContentResolver();
        int id = -1;

        Cursor cursor =
                contentResolver.query(WorkspaceAppsProvider.notificationIdUri, new String[]
                        { "NotificationId" }, "PackageName = ?", new String[]
                        { packageName }, null);

        if (cursor != null && cursor.moveToFirst())
        {
            id = cursor.getInt(cursor.getColumnIndex("NotificationId"));
        }

        if (cursor != null)
        {
            cursor.close();
        }
        return id;
    }

    /**
     * This method checks if the notification id table is empty. Since notification id needs to start from a number, we
     * insert a number in it when it is empty.
     *
     * @return true if the notification ID table is empty
     */
    private static boolean isNotificationTableEmpty()
    {
        ContentResolver contentResolver = WorkspaceApp.getAppContext().getContentResolver();
        Cursor cursor = null;

        try
        {
            cursor = contentResolver.query(WorkspaceAppsProvider.notificationIdUri, null, null, null, null);

            if (cursor != null && cursor.moveToFirst())
            {
                return false;
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return true;
    }
}

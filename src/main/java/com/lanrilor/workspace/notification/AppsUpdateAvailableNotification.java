/*
 * Notification that opens the list of apps with pending updates. The inherited performAction calls
 * takeAction, which starts AppsUpdateAvailableListActivity from the application context.
 */
package com.lanrilor.workspace.notification;

import android.content.Intent;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.workspace.appcatalog.AppsUpdateAvailableListActivity;

import java.util.Date;

public class AppsUpdateAvailableNotification extends BaseNotification {
    public AppsUpdateAvailableNotification(final String title, final String description ,final Date receivedDate, final String uniqueId, final String payload, final int readState) {
        super(title, description,receivedDate, uniqueId, payload, readState);
    }

    @Override
    public NotificationType getType() {
        return NotificationType.APPS_UPDATE_AVAILABLE_NOTIFICATION;
    }

    @Override
    public void takeAction() {
        Intent dialogIntent = new Intent(WorkspaceApp.getAppContext(), AppsUpdateAvailableListActivity.class);
        // Android requires a new task when an activity is started from a non-activity context such
        // as the application context.
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        WorkspaceApp.getAppContext().startActivity(dialogIntent);

    }
}

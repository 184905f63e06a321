/*
 * Notification that an app icon update failed because storage permission was missing. Acting on it
 * shows a simple dialog with the title, the payload text as the message, and an OK button.
 */
package com.lanrilor.workspace.notification;

import android.content.Context;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.utility.UiUtils;

import java.util.Date;

public class IconUpdateFailedStoragePermissionNotification extends BaseNotification {
    public IconUpdateFailedStoragePermissionNotification(final String title, final String description, final Date receivedDate, final String uniqueId, final String payload, final int readState) {
        super(title, description, receivedDate, uniqueId, payload, readState);
    }

    @Override
    public NotificationType getType() {
        return NotificationType.APPLICATION_ICON_UPDATE_FAILED_STORAGE_PERMISSION;
    }

    /**
     * Empty because performAction is overridden and never reaches it.
     */
    @Override
    public void takeAction() {
    }

    @Override
    public void performAction (Context context) {
        UiUtils.showSimpleDialog(context, getTitle(), getPayload(), WorkspaceApp.getAppContext().getResources().getString(R.string.ok));
    }
}

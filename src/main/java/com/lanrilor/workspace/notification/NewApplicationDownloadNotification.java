/*
 * Notification that a new application is available to download. Acting on it shows a simple dialog
 * titled with the apps_download_available_title string, with the description as the message and
 * OK.
 */
package com.lanrilor.workspace.notification;

import android.content.Context;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.utility.UiUtils;

import java.util.Date;

public class NewApplicationDownloadNotification extends BaseNotification {

    public static final NotificationType TYPE = NotificationType.NEW_APPLICATION_DOWNLOAD;

    public NewApplicationDownloadNotification(String title, String description, Date receivedDate,
        String uniqueId, String payload, int readState) {
        super(title, description, receivedDate, uniqueId, payload, readState);
    }

    @Override
    public NotificationType getType() {
        return TYPE;
    }

    @Override
    public void takeAction() {

    }

    @Override
    public void performAction(Context context) {
        // Unlike most dialog notifications here, the body comes from getDescription rather than
        // the payload.
        UiUtils.showSimpleDialog(context, WorkspaceApp.getAppContext().getResources().getString(R.string.apps_download_available_title),
            getDescription(), WorkspaceApp.getAppContext().getResources().getString(R.string.ok));
    }
}

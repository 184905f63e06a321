/*
 * Notification for a finished download whose payload is a URI string pointing to an APK. Its
 * action opens that URI with the package installer view intent in a new task, because it is
 * started from the application context.
 */
package com.lanrilor.workspace.notification;

import android.content.Intent;
import android.net.Uri;

import com.lanrilor.launcher.WorkspaceApp;

import java.util.Date;

public class DownloadCompleteNotification extends BaseNotification {

    public DownloadCompleteNotification(String title, String description, Date receivedDate, String uniqueId,
                                   String payload, int readState) {
        super(title, description, receivedDate, uniqueId, payload, readState);
    }

    @Override
    public NotificationType getType() {
        return NotificationType.DOWNLOAD_COMPLETE_NOTIFICATION;
    }

    @Override
    public void takeAction() {
        Uri uri = Uri.parse(getPayload());
        Intent packageInstaller = new Intent(Intent.ACTION_VIEW);
        // The APK MIME type makes the system route this view intent to the package installer.
        packageInstaller.setDataAndType(uri, "application/vnd.android.package-archive");
        packageInstaller.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        WorkspaceApp.getAppContext().startActivity(packageInstaller);
    }
}

/*
 * Notification for a download that failed because of a network error. Acting on it shows a simple
 * dialog with the notification title, the payload text as the message, and an OK button.
 */
package com.lanrilor.workspace.notification;

import android.content.Context;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.utility.UiUtils;

import java.util.Date;

public class DownloadFailedNetworkErrorNotification  extends BaseNotification {

    public DownloadFailedNetworkErrorNotification(String title, String description, Date receivedDate, String uniqueId,
                                   String payload, int readState) {
        super(title, description, receivedDate, uniqueId, payload, readState);
    }

    @Override
    public NotificationType getType() {
        return NotificationType.DOWNLOAD_FAILED_NETWORK_ERROR;
    }

    /**
     * Left empty because performAction is overridden here and does not call it.
     */
    @Override
    public void takeAction() {
    }

    @Override
    public void performAction(Context context) {
        UiUtils.showSimpleDialog(context, getTitle(), getPayload(), WorkspaceApp.getAppContext().getResources().getString(R.string.ok));
    }
}

/*
 * Notification carrying an administrator message. Acting on it shows a dialog whose title comes
 * from the admin_message string resource and whose body is the payload; takeAction stays empty.
 */
package com.lanrilor.workspace.notification;

import android.content.Context;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.utility.UiUtils;

import java.util.Date;

/**
 *  Domain model for the Message received notification
 */
public class MessageReceivedNotification extends BaseNotification {

    public MessageReceivedNotification(String title, String description, Date receivedDate, String uniqueId,
                                   String payload, int readState) {
		super(title, description, receivedDate, uniqueId, payload, readState);
    }

    @Override
    public NotificationType getType() {
        return NotificationType.MESSAGE_RECEIVED;
    }

	@Override
	public void performAction(Context context) {
		// The stored title is not shown here; the dialog always uses the admin_message string
		// instead, and the payload holds the message text.
		UiUtils.showSimpleDialog(context,
				WorkspaceApp.getAppContext().getResources().getString(R.string.admin_message),
				getPayload(),
				WorkspaceApp.getAppContext().getResources().getString(R.string.ok));
	}

	@Override
	public void takeAction() {
	}
}

/*
 * Notification asking for the Lotus email configuration profile to be reapplied. Acting on it
 * shows a simple dialog with the title, the payload as the message, and OK.
 * EmailLotusConfigurationReadyNotification.applyDefaults removes stored notifications of this
 * type.
 */
package com.lanrilor.workspace.notification;

import android.content.Context;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.utility.UiUtils;

import java.util.Date;

public class EmailLotusConfigurationProfileReapplyNotification extends BaseNotification {
    public EmailLotusConfigurationProfileReapplyNotification(String title, String description, Date receivedDate, String uniqueId,
                                                             String payload, int readState) {
        super(title, description, receivedDate, uniqueId, payload, readState);
    }

    @Override
    public NotificationType getType() {
        return NotificationType.EMAIL_LOTOUS_CONFIGURATION_PROFILE_REAPPLY;
    }

    /**
     * Empty because the overridden performAction never calls it.
     */
    @Override
    public void takeAction() {
    }

    @Override
    public void performAction (Context context) {
        UiUtils.showSimpleDialog(context, getTitle(), getPayload(), WorkspaceApp.getAppContext().getResources().getString(R.string.ok));
    }
}

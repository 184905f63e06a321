/*
 * Notification whose action passes its payload unchanged to WorkspaceNotifier.openOrInstallApp, so
 * the payload must hold whatever that method expects. The inherited performAction reaches it
 * through takeAction.
 */
package com.lanrilor.workspace.notification;

import com.lanrilor.workspace.WorkspaceNotifier;

import java.util.Date;

public class AwEmailInstallNotification extends BaseNotification {
    public AwEmailInstallNotification(final String title, final String description ,final Date receivedDate, final String uniqueId, final String payload, final int readState) {
        super(title, description,receivedDate, uniqueId, payload, readState);
    }

    @Override
    public NotificationType getType() {
        return NotificationType.AWEMAIL_INSTALL_NOTIFICATION;
    }

    @Override
    public void takeAction() {
        WorkspaceNotifier.openOrInstallApp(getPayload());
    }

}

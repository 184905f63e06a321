/*
 * Notification asking for the Lotus email app to be installed. Like AwEmailInstallNotification,
 * its action passes the payload to WorkspaceNotifier.openOrInstallApp; the two differ only in the
 * stored type code.
 */
package com.lanrilor.workspace.notification;

import com.lanrilor.workspace.WorkspaceNotifier;

import java.util.Date;

public class EmailLotusInstallNotification extends BaseNotification {

    public EmailLotusInstallNotification(String title, String description, Date receivedDate, String uniqueId,
            String payload, int readState) {
        super(title, description, receivedDate, uniqueId, payload, readState);
    }

    @Override
    public NotificationType getType() {
        return NotificationType.EMAIL_LOTOUS_INSTALL;
    }

    @Override
    public void takeAction() {
        WorkspaceNotifier.openOrInstallApp(getPayload());
    }

}

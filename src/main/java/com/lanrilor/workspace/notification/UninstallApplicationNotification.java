/*
 * Notification that an app should be uninstalled. Through the inherited performAction, its action
 * logs entry and hands both the notification and its payload to
 * ApplicationManager.handleUninstallNotification.
 */
package com.lanrilor.workspace.notification;

import com.lanrilor.util.Logger;
import com.lanrilor.workspace.appcatalog.ApplicationManager;

import java.util.Date;

/** Domain model of Uninstall Application Notification */
public class UninstallApplicationNotification extends BaseNotification {

    /**
     * Public constant that getType returns, so other code can refer to this type without an
     * instance.
     */
    public static final NotificationType TYPE = NotificationType.UNINSTALL_APPLICATION;

    public UninstallApplicationNotification(String title, String description, Date receivedDate,
        String uniqueId, String payload, int readState) {
        super(title, description, receivedDate, uniqueId, payload, readState);
    }

    @Override
    public NotificationType getType() {
        return TYPE;
    }

    @Override
    public void takeAction() {
        Logger.enter("AppUnInstallNotification takeAction");
        ApplicationManager.handleUninstallNotification(this, getPayload());
    }
}

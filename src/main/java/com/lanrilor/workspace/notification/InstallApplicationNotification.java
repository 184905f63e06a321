/*
 * Notification that an app should be installed. Through the inherited performAction, its action
 * logs entry and hands both the notification and its payload to
 * ApplicationManager.handleInstallNotification.
 */
package com.lanrilor.workspace.notification;

import com.lanrilor.util.Logger;
import com.lanrilor.workspace.appcatalog.ApplicationManager;

import java.util.Date;

/** Domain model of Install Application Notification */
public class InstallApplicationNotification extends BaseNotification {

    /**
     * Public constant that getType returns, so other code can refer to this type without an
     * instance.
     */
    public static final NotificationType TYPE = NotificationType.INSTALL_APPLICATION;

    public InstallApplicationNotification(String title, String description, Date receivedDate,
        String uniqueId, String payload, int readState) {
        super(title, description, receivedDate, uniqueId, payload, readState);
    }

    @Override
    public NotificationType getType() {
        return TYPE;
    }

    @Override
    public void takeAction() {
        Logger.enter("AppInstallNotification takeAction");
        ApplicationManager.handleInstallNotification(this, getPayload());
    }
}

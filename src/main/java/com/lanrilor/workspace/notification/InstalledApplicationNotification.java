/*
 * Notification that an app has been installed. Through the inherited performAction, its action
 * logs entry and hands both the notification and its payload to
 * ApplicationManager.handleInstalledNotification.
 */
package com.lanrilor.workspace.notification;

import com.lanrilor.util.Logger;
import com.lanrilor.workspace.appcatalog.ApplicationManager;

import java.util.Date;

/** Domain model of Installed Application Notification */
public class InstalledApplicationNotification extends BaseNotification {

    /**
     * Public constant that getType returns, so other code can refer to this type without an
     * instance.
     */
    public static final NotificationType TYPE = NotificationType.INSTALLED_APPLICATION;

    public InstalledApplicationNotification(String title, String description, Date receivedDate,
        String uniqueId, String payload, int readState) {
        super(title, description, receivedDate, uniqueId, payload, readState);
    }

    @Override
    public NotificationType getType() {
        return TYPE;
    }

    @Override
    public void takeAction() {
        Logger.enter("AppInstalledNotification takeAction");
        ApplicationManager.handleInstalledNotification(this, getPayload());
    }
}

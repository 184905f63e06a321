/*
 * Clears notifications during a wipe and then passes control to the next handler. Secure mode
 * first runs NotificationHelper.clearAll. Both modes then clear all notifications through
 * NotificationHelper2 with a false flag.
 */
package com.lanrilor.workspace.command.handlers.mdm.wipe;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.enterprise.BaseEnterpriseManager;
import com.lanrilor.workspace.notification.NotificationHelper;
import com.lanrilor.workspace.notification.NotificationHelper2;

public class NotificationWipeHandler extends WipeHandler {
    public NotificationWipeHandler(WipeHandler next) {
        super(next);
    }

    @Override
    public boolean wipeSecure(BaseEnterpriseManager enterpriseManager) {
        NotificationHelper.clearAll();
        return clearNotifications(enterpriseManager);
    }

    @Override
    public boolean wipeInsecure(BaseEnterpriseManager enterpriseManager) {
        return clearNotifications(enterpriseManager);
    }

    private boolean clearNotifications(BaseEnterpriseManager enterpriseManager) {
        try {
            // Failures here are logged and the chain continues; the secure-only clearAll call sits
            // outside this try.
            NotificationHelper2.clearAllNotifications(WorkspaceApp.getInstance(), false);
        } catch (Exception e) {
            Logger.error("NotificationWipeHandler -- exception ", e);
        }
        return wipeNext(enterpriseManager);
    }
}

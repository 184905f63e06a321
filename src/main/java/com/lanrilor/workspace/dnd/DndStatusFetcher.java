package com.lanrilor.workspace.dnd;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.utility.HmacHeaders;

/**
 * Contacts the endpoint to get the device's latest DND status.
 */

public class DndStatusFetcher {
    /**
     * Requests the current DND status from the endpoint.
     */
    synchronized public static void sendStatusRequest()
    {
        // Class-level lock: concurrent callers send one at a time on their own threads. Failures
        // are only logged.
        try{
            DNDStatusGetMessage message=new DNDStatusGetMessage(WorkspaceApp.getUserAgent(),LanriLorDevice.getAwDeviceUid(WorkspaceApp.getAppContext()));
            message.setHMACHeader(HmacHeaders.createHmacHeader());
            message.send();
        }
        catch (Exception ex)
        {
            Logger.error("Error retrieving user information. " + ex.getMessage());
        }
    }
}

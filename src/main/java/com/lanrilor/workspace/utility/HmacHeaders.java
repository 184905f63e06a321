package com.lanrilor.workspace.utility;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.net.HMACHeader;
import com.lanrilor.workspace.WorkspacePreferences;

/**
 * Builds the HMAC header that signs device service requests of this app.
 */
public final class HmacHeaders
{
    private HmacHeaders()
    {
    }

    /** Signed with the stored HMAC token (kept as the config user name), this app's package and the device uid. */
    public static HMACHeader createHmacHeader()
    {
        return new HMACHeader(WorkspacePreferences.getInstance().getUserName(), WorkspaceApp.getAppPackageName(),
                LanriLorDevice.getAwDeviceUid(WorkspaceApp.getAppContext()));
    }
}

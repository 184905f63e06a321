/*
 * Provider for the email client: it asks the email configuration client for its EAS id and falls
 * back to the device UID when that id is missing.
 */
package com.lanrilor.workspace.easclientinfo;

import android.content.Context;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.email.configuration.EmailConfigurationClient;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.easclientinfo.ClientInfoRegistry.ProviderFactory;
import com.lanrilor.workspace.enterprise.BaseEnterpriseManager;

public class EmailClientInfo extends ClientInfoProvider {
    /**
     * Ignores the enterprise manager; the package string passed in becomes the client id.
     */
    public static final ProviderFactory FACTORY = new ProviderFactory() {
        @Override
        public ClientInfoProvider create(Context context, String emailPackage, BaseEnterpriseManager enterpriseManager) {
            return new EmailClientInfo(context, emailPackage);
        }
    };

    public EmailClientInfo(Context context, String emailPackage) {
        super(context, emailPackage);
    }

    @Override
    public String resolveId() {
        String deviceId = EmailConfigurationClient.getInstance().getEasId();

        // A null or empty id counts as missing; any other value, even whitespace, is returned as
        // it is.
        if ((deviceId == null || deviceId.length() <= 0)) {
            // Gathering the device ID from Email Container failed.
            Logger.debug("Cannot access Lanrilor Email container Device Identifier!");
            deviceId = LanriLorDevice.getAwDeviceUid(WorkspaceApp.getAppContext());
        }

        return deviceId;
    }
}

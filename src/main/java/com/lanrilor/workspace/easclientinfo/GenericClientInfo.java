/*
 * Fallback provider used for client ids with no registered factory; it reports the device UID
 * under the fixed client id GENERIC.
 */
package com.lanrilor.workspace.easclientinfo;

import android.content.Context;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.workspace.easclientinfo.ClientInfoRegistry.ProviderFactory;
import com.lanrilor.workspace.enterprise.BaseEnterpriseManager;

public class GenericClientInfo extends ClientInfoProvider {
    public GenericClientInfo(Context ctx) {
        super(ctx, "GENERIC");
    }

    @Override
    public String resolveId() {
        return LanriLorDevice.getAwDeviceUid(WorkspaceApp.getAppContext());
    }

    /**
     * Ignores smtpId and the enterprise manager, so every generic provider carries the same client
     * id.
     */
    public static class GenericProviderFactory implements ProviderFactory {
        @Override
        public ClientInfoProvider create(Context context, String smtpId, BaseEnterpriseManager enterprise) {
            return new GenericClientInfo(context);
        }
    }
}

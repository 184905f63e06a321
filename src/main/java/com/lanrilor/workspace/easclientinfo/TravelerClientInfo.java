/*
 * Provider for the traveler client that prefers the Android secure ID with a prefix and falls back
 * to the IMEI.
 */
package com.lanrilor.workspace.easclientinfo;

import android.content.Context;
import android.provider.Settings;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.workspace.easclientinfo.ClientInfoRegistry.ProviderFactory;
import com.lanrilor.workspace.enterprise.BaseEnterpriseManager;

public class TravelerClientInfo extends ClientInfoProvider {
    public static final ProviderFactory FACTORY = new ProviderFactory() {
        @Override
        public ClientInfoProvider create(Context context, String smtpId, BaseEnterpriseManager enterprise) {
            return new TravelerClientInfo(context);
        }
    };

    /**
     * The client id is fixed and matches the key this class is registered under.
     */
    public TravelerClientInfo(Context ctx) {
        super(ctx, "com.pelrara.sync.traveler");
    }

    @Override
    public String resolveId() {
        Context context = WorkspaceApp.getAppContext();
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A usable ANDROID_ID such as abc123 becomes Android_abc123; otherwise the IMEI is tried,
        // and if it also fails isUsableId the result is null, which callers must handle.
        if (isUsableId(id)) {
            id = "Android_" + id;
        } else {
            id = LanriLorDevice.getIMEINumber(context);
            if (!isUsableId(id)) {
                id = null;
            }
        }
        return id;
    }
}

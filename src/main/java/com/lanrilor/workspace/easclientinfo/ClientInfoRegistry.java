/*
 * Maps a client id to a factory that builds its ClientInfoProvider, with the generic factory as
 * the fallback for ids that have no entry.
 */
package com.lanrilor.workspace.easclientinfo;

import android.content.Context;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.workspace.enterprise.BaseEnterpriseManager;
import com.lanrilor.workspace.enterprise.EnterpriseManagerFactory;

import java.util.HashMap;

public class ClientInfoRegistry {
    private static final ProviderFactory defaultProvider = new GenericClientInfo.GenericProviderFactory();

    private static final HashMap<String, ProviderFactory> providers = new HashMap<String, ProviderFactory>();

    static {
        registerProvider("com.pelrara.sync.traveler", TravelerClientInfo.FACTORY);
        registerProvider("com.lanrilor.email", EmailClientInfo.FACTORY);
    }

    public static ClientInfoProvider getClientInfo(String smtpId) {
        return getClientInfo(smtpId, EnterpriseManagerFactory.create());
    }

    /**
     * Synchronized on the class together with registerProvider, so a lookup sees completed
     * registrations. An unregistered id, including null, yields a GenericClientInfo whose client
     * id is GENERIC rather than smtpId. Registering the same id again replaces the earlier
     * factory.
     */
    public static synchronized ClientInfoProvider getClientInfo(String smtpId, BaseEnterpriseManager enterprise) {
        WorkspaceApp context = WorkspaceApp.getAppContext();
        ProviderFactory factory = providers.get(smtpId);
        if (factory == null) {
            factory = defaultProvider;
        }
        return factory.create(context, smtpId, enterprise);
    }

    public static synchronized void registerProvider(String smtpId, ProviderFactory factory) {
        providers.put(smtpId, factory);
    }

    public interface ProviderFactory {
        public ClientInfoProvider create(Context context, String smtpId, BaseEnterpriseManager enterprise);
    }
}

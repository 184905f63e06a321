/*
 * Base of the wipe chain: each handler holds its successor and runs either its secure or its
 * insecure step on handle. Those steps call wipeNext to pass the same enterprise manager on.
 */
package com.lanrilor.workspace.command.handlers.mdm.wipe;

import com.lanrilor.workspace.enterprise.BaseEnterpriseManager;

public abstract class WipeHandler {
    protected boolean secureWipe;
    private final WipeHandler next;

    public WipeHandler(WipeHandler next) {
        // Secure mode is the default until setSecureWipe is called.
        this.secureWipe = true;
        this.next = next;
    }

    public void setSecureWipe(boolean useSecurePreferences) {
        secureWipe = useSecurePreferences;
        if(next != null) {
            // Recurses down the chain so every handler shares one mode.
            next.setSecureWipe(useSecurePreferences);
        }
    }

    protected boolean wipeNext(BaseEnterpriseManager enterpriseManager) {
        // The last handler has no next, so the chain ends by returning true.
        return next != null ? next.handle(enterpriseManager) : true;
    }

    public boolean handle(BaseEnterpriseManager enterpriseManager) {
        return secureWipe
                ? wipeSecure(enterpriseManager)
                : wipeInsecure(enterpriseManager);
    }

    public abstract boolean wipeSecure(BaseEnterpriseManager enterpriseManager);
    public abstract boolean wipeInsecure(BaseEnterpriseManager enterpriseManager);
}

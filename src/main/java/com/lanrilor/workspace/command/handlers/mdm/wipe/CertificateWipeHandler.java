/*
 * Clears certificate state during a wipe and then hands off to the next handler. In secure mode it
 * deletes all stored certificates and then runs the common step; in insecure mode it runs only the
 * common step. The common step resets credential storage through the enterprise manager only when
 * a preference says a credential storage certificate was installed, and it clears that preference.
 * Failures are logged and the chain still continues.
 */
package com.lanrilor.workspace.command.handlers.mdm.wipe;

import com.lanrilor.bizlib.db.CertificateDbAdapter;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.enterprise.BaseEnterpriseManager;

public class CertificateWipeHandler extends WipeHandler {
    public CertificateWipeHandler(WipeHandler next) {
        super(next);
    }

    @Override
    public boolean wipeSecure(BaseEnterpriseManager enterpriseManager) {
        try {

            // A failure here also skips processCommon, since both sit in the same try.
            final CertificateDbAdapter certDbAdapter =  new CertificateDbAdapter(WorkspaceApp.getInstance());
            certDbAdapter.deleteAll();

            processCommon(enterpriseManager);
            Logger.debug("CertificateWipeHandler handleWipe code completed");
        } catch (Exception e) {
            Logger.error("CertificateWipeHandler -- exception ", e);
        }

        return wipeNext(enterpriseManager);
    }

    private void processCommon(BaseEnterpriseManager enterpriseManager) {
        try {

            // The flag is reset before resetCredentialStorage runs, so a throw there leaves it
            // false and storage is not cleared on a later wipe.
            if(consumeWipeFlag()) {
                enterpriseManager.resetCredentialStorage();
            }

            Logger.debug("CertificateWipeHandler processCommon code completed");
        } catch (Exception e) {
            Logger.error("CertificateWipeHandler -- processCommonCode :exception ", e);
        }
    }

    @Override
    public boolean wipeInsecure(BaseEnterpriseManager enterpriseManager) {
        processCommon(enterpriseManager);
        return wipeNext(enterpriseManager);
    }

    /**
     * Reads the installed flag and sets it false in one step, so a stored true gives true on this
     * wipe and false on the next until something sets it again.
     */
    private static boolean consumeWipeFlag() {
        WorkspacePreferences workspacePreferences = WorkspacePreferences.getInstance();
        final boolean isCredentialStorageCertInstalled = workspacePreferences.isCredentialStorageCertInstalled();
        workspacePreferences.setCredentialStorageCertInstalled(false);
        return isCredentialStorageCertInstalled;
    }
}

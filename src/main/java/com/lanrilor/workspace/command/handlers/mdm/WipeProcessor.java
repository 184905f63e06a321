/*
 * Runs an enterprise wipe by passing one enterprise manager through a fixed chain of wipe
 * handlers: profiles, then notifications, then SDK apps, then certificates, and finally the data
 * clear that unenrolls the device. The secure or insecure mode for every handler is fixed when the
 * processor is constructed, from whether the application state is locked at that moment. A static
 * lock and the shared wipeInProgress flag keep concurrent or repeated calls to process from
 * starting a second wipe.
 */
package com.lanrilor.workspace.command.handlers.mdm;

import com.lanrilor.util.Logger;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.command.handlers.mdm.wipe.CertificateWipeHandler;
import com.lanrilor.workspace.command.handlers.mdm.wipe.ClearDataWipeHandler;
import com.lanrilor.workspace.command.handlers.mdm.wipe.NotificationWipeHandler;
import com.lanrilor.workspace.command.handlers.mdm.wipe.ProfileWipeHandler;
import com.lanrilor.workspace.command.handlers.mdm.wipe.SdkAppWipeHandler;
import com.lanrilor.workspace.command.handlers.mdm.wipe.WipeHandler;
import com.lanrilor.workspace.enterprise.BaseEnterpriseManager;
import com.lanrilor.workspace.enterprise.EnterpriseManagerFactory;
import com.lanrilor.workspace.state.ApplicationStateManager;
import com.lanrilor.workspace.ui.wizard.WizardStage;

import java.util.concurrent.locks.ReentrantLock;

public class WipeProcessor {

    /**
     * Static, so one lock guards every processor instance.
     */
    private static ReentrantLock lock = new ReentrantLock();
    /**
     * Public and static; while it is true, process only logs and returns.
     */
    public static boolean wipeInProgress = false;

    private final WipeHandler chain;

    public WipeProcessor() {
        // Each handler calls the next through wipeNext, so this nesting order is the run order,
        // and ClearDataWipeHandler, having no next, ends the chain.
        chain = new ProfileWipeHandler(new NotificationWipeHandler(new SdkAppWipeHandler(new CertificateWipeHandler(new ClearDataWipeHandler(null)))));
        chain.setSecureWipe(ApplicationStateManager.getInstance().isLocked());
    }

    public void process() {
        // If the lock cannot be acquired, another wipe is running and the request is ignored.
        if(lock.tryLock()) {
            try {
                if(wipeInProgress) {
                    Logger.debug("BreakMdmProcessor", "EnterpriseWipe is already in progress ignore request , return!!");
                } else {
                    wipeInProgress = true;
                    // The wizard stage is reset before any handler runs.
                    WorkspacePreferences.getInstance().setPostEnrollWizardStage(WizardStage.Unknown);

                    BaseEnterpriseManager enterpriseManager = EnterpriseManagerFactory.create();
                    chain.handle(enterpriseManager);
                }
            } finally {
                lock.unlock();
            }
        }
    }

}

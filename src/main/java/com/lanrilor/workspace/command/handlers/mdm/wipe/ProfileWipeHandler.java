/*
 * Removes configuration profiles during a wipe and then passes control to the next handler. Secure
 * mode disables the profiles through ProfileManager and then removes them all. Insecure mode reads
 * profile groups from an insecure database adapter, has each group wipe itself, and then deletes
 * all rows. Exceptions in either mode are logged and the chain continues.
 */
package com.lanrilor.workspace.command.handlers.mdm.wipe;

import com.lanrilor.bizlib.insecuredb.InsecureDbAdapterFactory;
import com.lanrilor.bizlib.insecuredb.InsecureProfileGroupDbAdapter;
import com.lanrilor.bizlib.profile.ProfileGroup;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.enterprise.BaseEnterpriseManager;
import com.lanrilor.workspace.profile.ProfileGroupFactory;
import com.lanrilor.workspace.profile.ProfileManager;

public class ProfileWipeHandler extends WipeHandler {
    public ProfileWipeHandler(WipeHandler next) {
        super(next);
    }

    @Override
    public boolean wipeSecure(BaseEnterpriseManager enterpriseManager) {
        try {
            // Profiles are disabled before they are removed; if disabling throws, removal is
            // skipped and the chain continues.
            ProfileManager.getInstance().disableProfiles(WorkspaceApp.getInstance(), ProfileGroupFactory.getInstance(), null, null);
            ProfileManager.getInstance().removeAllProfiles(ProfileGroupFactory.getInstance());
            Logger.debug("ProfileWipeHandler  -> secure wipe completed ");
        } catch (Exception e) {
            Logger.error("ProfileWipeHandler -- exception ", e);
        }
        return wipeNext(enterpriseManager);
    }

    @Override
    public boolean wipeInsecure(BaseEnterpriseManager enterpriseManager) {
        try {
            // A result of another type throws ClassCastException, which the catch below logs
            // before the chain continues.
            InsecureProfileGroupDbAdapter db = (InsecureProfileGroupDbAdapter) InsecureDbAdapterFactory.create(0, WorkspaceApp.getInstance(), ProfileGroupFactory.getInstance());
            if(db == null) {
                return wipeNext(enterpriseManager);
            }

            for (ProfileGroup profileGroup : db.getProfileGroups()) {
                profileGroup.wipeInsecure();
            }
            // Rows are deleted only after every group has run its own wipeInsecure.
            db.deleteAll();
            Logger.debug("ProfileWipeHandler  -> insecure wipe completed ");
        } catch (Exception e) {
            Logger.error("ProfileWipeHandler -- exception ", e);
        }
        return wipeNext(enterpriseManager);
    }
}

/*
 * Lazily created single ProfileAdapter built over the workspace app and the profile group factory;
 * WorkspaceDatabaseManager hands it out as the upgrade handler of the workspace database. When a
 * group is linked to a profile, Exchange email groups are left untouched, and every other group is
 * passed to its own shouldReplace.
 */
package com.lanrilor.workspace.database;

import com.lanrilor.bizlib.db.ProfileAdapter;
import com.lanrilor.bizlib.profile.ProfileConfig;
import com.lanrilor.bizlib.profile.ProfileGroup;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.workspace.profile.ProfileGroupFactory;
import com.lanrilor.workspace.profile.group.EmailExchangeProfileGroup;

public class ProfileDatabaseManager extends ProfileAdapter {

    private static ProfileDatabaseManager instance;

    public static ProfileDatabaseManager getInstance() {
        if (instance == null) {
            instance = new ProfileDatabaseManager();
        }
        return instance;
    }

    private ProfileDatabaseManager() {
        super(WorkspaceApp.getInstance(), ProfileGroupFactory.getInstance());
    }

    @Override
    public void linkGroupToProfile(ProfileConfig profile, ProfileGroup group) {
        if (group instanceof EmailExchangeProfileGroup) {
            //Nothing to be done
        } else {
            group.shouldReplace(group);
        }
    }

}

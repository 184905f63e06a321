/*
 * Bookmark payload group: installing only sets the refresh-from-cloud preference and reports
 * success, matches always answers true, and an upgrade is allowed whenever shouldReplace says the
 * new group replaces this one.
 */
package com.lanrilor.workspace.profile.group;

import com.lanrilor.bizlib.profile.ProfileGroup;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspacePreferences;

import java.util.HashSet;
import java.util.Set;

public class BookmarkProfileGroup extends ProfileGroup
{
	public BookmarkProfileGroup()
	{
		super("Bookmark", "com.lanrilor.android.bookmarks");
	}
	
	public BookmarkProfileGroup(String actionId, int status, String uuid)
	{
		super("Bookmark", "com.lanrilor.android.bookmarks", actionId, status, uuid);
	}

    @Override
    public CharSequence getSummary()
    {
        return getDescription();
    }
	
	private static Set<String> bookmarkSet = new HashSet<String>();
	@Override
	public boolean isInstallable() {
        // The flag is set on every install call with no check of the group's settings, and install
        // always succeeds.
        WorkspacePreferences.getInstance().setRefreshFromCloud(true);
        return true;
    }

	@Override
	public boolean matches(ProfileGroup arg0)
	{
        return true;
	}
	
	// compare with existing group
	@Override
	public boolean canUpgradeTo(ProfileGroup newGroup)
	{
		return shouldReplace(newGroup);
	}

	public String getDescription()
	{
		return WorkspaceApp.getInstance().getResources().getString(R.string.bookmarks_profile_description);
	}

	@Override
	public String getDisplayName()
    {
    	return WorkspaceApp.getInstance().getResources().getString(R.string.bookmarks_profile_name);
    }

	
}

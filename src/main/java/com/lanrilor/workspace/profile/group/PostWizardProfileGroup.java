/*
 * Base class for profile groups tied to the post-enrollment wizard. Subclasses report a
 * ProfileType, isStageReached compares the stored wizard stage code with a given stage, and
 * getActiveProfileGroup picks which stored group, if any, is active.
 */
package com.lanrilor.workspace.profile.group;

import com.lanrilor.bizlib.profile.ProfileGroup;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.database.ProfileDatabaseManager;
import com.lanrilor.workspace.ui.wizard.WizardStage;
import com.lanrilor.workspace.utility.EasInboxUtility;

import java.util.Vector;

/**
 * A profile group whose handling depends on the stage reached in the post enrollment wizard.
 */
public abstract class PostWizardProfileGroup extends ProfileGroup {

    public enum ProfileType
    {
        AWEmailProfileGroup, EmailLotusClientProfileGroup, IGNORE
    }

    public PostWizardProfileGroup(String groupName, String groupType)
    {
        super(groupName, groupType);
    }

    public PostWizardProfileGroup(String groupName, String groupType, String payloadUuid, int profileId, String profileUuid)
    {
        super(groupName, groupType, payloadUuid, profileId, profileUuid);
    }

    /**
     * Equal codes count as reached; for example, a stored code 3 with a given code 2 or 3 gives
     * true.
     */
    public boolean isStageReached(WizardStage stage)
    {
        return WorkspacePreferences.getInstance().getPostEnrollWizardStage().code >= stage.code;
    }

    public abstract ProfileType getProfileType();

    /**
     * Returns the first group of the first list whose condition holds, or null if neither list
     * qualifies. The cast throws ClassCastException if the stored group is not a
     * PostWizardProfileGroup.
     */
    public static PostWizardProfileGroup getActiveProfileGroup()
    {
        Vector<ProfileGroup> lotusClient = ProfileDatabaseManager.getInstance().getGroupsByProfile("com.lanrilor.android.eas.lanrilor");
        Vector<ProfileGroup> blackberry = ProfileDatabaseManager.getInstance().getGroupsByProfile("com.lanrilor.android.eas.lotusnotes");

        // The first list is used only when isLanriLorInboxSupported is true; otherwise the second
        // list is checked with its own condition.
        if (lotusClient.size() > 0 && EasInboxUtility.isLanriLorInboxSupported())
        {
            return (PostWizardProfileGroup) lotusClient.get(0);
        }
        else if (blackberry.size() > 0 && EasInboxUtility.disableLotusNotesInbox())
        {
            return (PostWizardProfileGroup) blackberry.get(0);
        }

        return null;
    }
}

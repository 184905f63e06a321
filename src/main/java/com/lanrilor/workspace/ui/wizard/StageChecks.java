/*
 * Static tests of the stage stored in WorkspacePreferences, one for Completed and one for
 * EmailSetup; each reads the stored value again on every call.
 */
package com.lanrilor.workspace.ui.wizard;

import com.lanrilor.workspace.WorkspacePreferences;

public class StageChecks
{
    public static boolean isCompleted()
    {
        return WorkspacePreferences.getInstance().getPostEnrollWizardStage().equals(WizardStage.Completed);
    }

    public static boolean isEmailSetup()
    {
        return WorkspacePreferences.getInstance().getPostEnrollWizardStage().equals(WizardStage.EmailSetup);
    }
}

/*
 * Handles LOCK_SSO by locking the session; lockSession is protected so that
 * ClearSsoPasscodeHandler can reuse it.
 */
package com.lanrilor.workspace.command.handlers;

import android.content.Intent;

import com.lanrilor.bizlib.command.CommandStatusType;
import com.lanrilor.bizlib.command.CommandType;
import com.lanrilor.bizlib.command.dispatch.CommandHandler;
import com.lanrilor.launcher.Launcher;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.sdk.SDKManager;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.sso.SsoUtility;

public class LockSsoHandler extends CommandHandler
{
    public LockSsoHandler(CommandHandler handler)
    {
        super(handler);
    }

    @Override
    public CommandStatusType handle(CommandType commandType, String params)
    {
        CommandStatusType status;

        if (commandType == CommandType.LOCK_SSO)
        {
            lockSession();
            status = CommandStatusType.SUCCESS;
        }
        else
        {
            status = handleNext(commandType, params);
        }
        return status;
    }

    /**
     * Steps run in this order: exit mode set to 0, SDK reset, SSO session for this app's package
     * cleared, then the Launcher shown only if the app is active. These are LockHandler's steps
     * without its version check.
     */
    protected void lockSession()
    {
        WorkspacePreferences.getInstance().setWorkspaceExitMode(0);
        SDKManager.reset();
        SsoUtility.getInstance().clearSessionForPackage(WorkspaceApp.getAppContext().getPackageName());

        if (WorkspaceApp.isActive())
        {
            Intent launcherIntent = new Intent(WorkspaceApp.getAppContext(), Launcher.class);
            launcherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            WorkspaceApp.getAppContext().startActivity(launcherIntent);
        }
    }
}

/*
 * Handles LOCK while the reported device service version is below 7.0: it sets exit mode 0, resets
 * the SDK, clears the SSO session for this package and, if the app is active, brings up the
 * Launcher.
 */
package com.lanrilor.workspace.command.handlers;

import android.content.Context;
import android.content.Intent;

import com.lanrilor.bizlib.command.CommandStatusType;
import com.lanrilor.bizlib.command.CommandType;
import com.lanrilor.bizlib.command.dispatch.CommandHandler;
import com.lanrilor.launcher.Launcher;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.sdk.SDKManager;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.sso.SsoUtility;
import com.lanrilor.workspace.utility.SamplerTypes;

public class LockHandler extends CommandHandler
{
    public LockHandler(CommandHandler next)
    {
        super(next);
    }

    @Override
    public CommandStatusType handle(CommandType commandType, String params)
    {
        CommandStatusType status;
        // At 7.0 or above LOCK is passed on, and no later handler in this chain checks for LOCK.
        if (commandType == CommandType.LOCK
                && SamplerTypes.getDeviceServiceVersion() < 7.0f)
        {
            Context context = WorkspaceApp.getAppContext();
            WorkspacePreferences.getInstance().setWorkspaceExitMode(0);
            SDKManager.reset();
            SsoUtility.getInstance().clearSessionForPackage(context.getPackageName());

            // The Launcher opens only when the app is active; otherwise the session is still
            // cleared and SUCCESS is returned.
            if (WorkspaceApp.isActive())
            {
                Intent launcherIntent = new Intent(context, Launcher.class);
                launcherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launcherIntent);
            }
            status = CommandStatusType.SUCCESS;
        }
        else
        {
            status = handleNext(commandType, params);
        }

        return status;
    }
}

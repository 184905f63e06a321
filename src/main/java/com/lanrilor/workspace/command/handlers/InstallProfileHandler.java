/*
 * Handles INSTALL_PROFILE by passing the parameter string to ProfileManager and, when installation
 * succeeds, sending an APPLY_PROFILES broadcast inside the app.
 */
package com.lanrilor.workspace.command.handlers;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lanrilor.bizlib.command.CommandStatusType;
import com.lanrilor.bizlib.command.CommandType;
import com.lanrilor.bizlib.command.dispatch.CommandHandler;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.workspace.profile.ProfileManager;

public class InstallProfileHandler extends CommandHandler
{
    public InstallProfileHandler(CommandHandler next)
    {
        super(next);
    }

    @Override
    public CommandStatusType handle(CommandType commandType, String params)
    {
        CommandStatusType status;
        if (commandType == CommandType.INSTALL_PROFILE)
        {
            boolean success = ProfileManager.getInstance().installProfile(params);
            if (success)
            {
                // The broadcast goes out only after a successful install and stays within this
                // process through LocalBroadcastManager; a failed install reports FAILURE and
                // sends nothing.
                Intent intent = new Intent("com.lanrilor.workspace.action.APPLY_PROFILES");
                LocalBroadcastManager.getInstance(WorkspaceApp.getAppContext()).sendBroadcast(intent);
                status = CommandStatusType.SUCCESS;
            }
            else
            {
                status = CommandStatusType.FAILURE;
            }
        }
        else
        {
            status = handleNext(commandType, params);
        }

        return status;
    }
}

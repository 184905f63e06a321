/*
 * Handles REMOVE_PROFILE: it has ProfileManager check the Wi-Fi profile, removes the profile XML
 * and, on success, sends a REMOVE_PROFILES broadcast inside the app.
 */
package com.lanrilor.workspace.command.handlers;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lanrilor.bizlib.command.CommandStatusType;
import com.lanrilor.bizlib.command.CommandType;
import com.lanrilor.bizlib.command.dispatch.CommandHandler;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.workspace.profile.ProfileManager;

public class RemoveProfileHandler extends CommandHandler
{
    public RemoveProfileHandler(CommandHandler next)
    {
        super(next);
    }

    @Override
    public CommandStatusType handle(CommandType commandType, String params)
    {
        CommandStatusType status;
        if (commandType == CommandType.REMOVE_PROFILE)
        {
            // The Wi-Fi check runs before the removal, whether or not the removal then succeeds.
            ProfileManager.getInstance().checkWifiProfile(params);
            boolean success = ProfileManager.getInstance().removeProfileXml(params);
            if (success)
            {
                Intent removeProfile = new Intent("com.lanrilor.workspace.action.REMOVE_PROFILES");
                LocalBroadcastManager.getInstance(WorkspaceApp.getAppContext()).sendBroadcast(removeProfile);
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

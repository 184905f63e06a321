/*
 * Handles CLEAR_PASSCODE by opening the Launcher with a clear extra, but only while the reported
 * device service version is below 7.0.
 */
package com.lanrilor.workspace.command.handlers;

import android.content.Context;
import android.content.Intent;

import com.lanrilor.bizlib.command.CommandStatusType;
import com.lanrilor.bizlib.command.CommandType;
import com.lanrilor.bizlib.command.dispatch.CommandHandler;
import com.lanrilor.launcher.Launcher;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.workspace.utility.SamplerTypes;

public class ClearPasscodeHandler extends CommandHandler
{
    public ClearPasscodeHandler(CommandHandler handler)
    {
        super(handler);
    }

    @Override
    public CommandStatusType handle(CommandType commandType, String params)
    {
        CommandStatusType status;

        // At 7.0 or above the command is passed on, and no later handler in this chain checks for
        // CLEAR_PASSCODE.
        if (commandType == CommandType.CLEAR_PASSCODE
                && SamplerTypes.getDeviceServiceVersion() < 7.0f)
        {
            Context context = WorkspaceApp.getAppContext();
            Intent launcherIntent = new Intent(context, Launcher.class);
            // The Launcher is signalled by the presence of the extra; its value is empty.
            launcherIntent.putExtra("clear", "");
            launcherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launcherIntent);
            status = CommandStatusType.SUCCESS;
        }
        else
        {
            status = handleNext(commandType, params);
        }
        return status;
    }
}

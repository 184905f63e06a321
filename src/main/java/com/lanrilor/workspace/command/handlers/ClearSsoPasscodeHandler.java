/*
 * Handles CLEAR_SSO_PASSCODE, extending LockSsoHandler only to reuse lockSession; because handle
 * is overridden, LOCK_SSO passes on to the real LockSsoHandler later in the chain.
 */
package com.lanrilor.workspace.command.handlers;

import android.content.Context;
import android.content.Intent;

import com.lanrilor.bizlib.command.CommandStatusType;
import com.lanrilor.bizlib.command.CommandType;
import com.lanrilor.bizlib.command.dispatch.CommandHandler;
import com.lanrilor.launcher.Launcher;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.workspace.sso.SSOPreferences;

public class ClearSsoPasscodeHandler extends LockSsoHandler
{
    public ClearSsoPasscodeHandler(CommandHandler handler)
    {
        super(handler);
    }

    @Override
    public CommandStatusType handle(CommandType commandType, String params)
    {
        CommandStatusType status;
        if (commandType == CommandType.CLEAR_SSO_PASSCODE)
        {
            // When the app is active the Launcher clears at once; otherwise a flag is stored in
            // SSOPreferences and the session is locked. Both branches report SUCCESS.
            if (WorkspaceApp.isActive())
            {
                Context context = WorkspaceApp.getAppContext();
                Intent launcherIntent = new Intent(context, Launcher.class);
                launcherIntent.putExtra("clear", "");
                launcherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launcherIntent);
            }
            else
            {
                SSOPreferences.getInstance().setClearPasscodeCommand(true);
                lockSession();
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

/*
 * Handles REMOTE_VIEW by handing the parameters to AppWrapperSettings.parseRemoteViewConfig.
 */
package com.lanrilor.workspace.command.handlers;

import com.lanrilor.bizlib.command.CommandStatusType;
import com.lanrilor.bizlib.command.CommandType;
import com.lanrilor.bizlib.command.dispatch.CommandHandler;
import com.lanrilor.workspace.appwrapper.AppWrapperSettings;

public class RemoteViewHandler extends CommandHandler
{
    public RemoteViewHandler(CommandHandler next)
    {
        super(next);
    }

    @Override
    public CommandStatusType handle(CommandType commandType, String params)
    {
        CommandStatusType status;
        if (commandType == CommandType.REMOTE_VIEW)
        {
            AppWrapperSettings.parseRemoteViewConfig(params);
            // Success is not tied to what the parse produces; any normal return counts.
            status = CommandStatusType.SUCCESS;
        }
        else
        {
            status = handleNext(commandType, params);
        }

        return status;
    }
}

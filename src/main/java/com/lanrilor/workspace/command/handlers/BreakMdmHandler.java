/*
 * Handles BREAK_MDM by running a WipeProcessor and, when the parameters ask for it, showing an
 * unenrollment notification; any other command moves down the chain.
 */
package com.lanrilor.workspace.command.handlers;

import com.lanrilor.bizlib.command.CommandStatusType;
import com.lanrilor.bizlib.command.CommandType;
import com.lanrilor.bizlib.command.dispatch.CommandHandler;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.command.handlers.mdm.WipeProcessor;
import com.lanrilor.workspace.notification.NotificationHelper2;

public class BreakMdmHandler extends CommandHandler
{
    public BreakMdmHandler(CommandHandler next)
    {
        super(next);
    }

    @Override
    public CommandStatusType handle(CommandType commandType, String params)
    {
        CommandStatusType status;
        if (commandType == CommandType.BREAK_MDM)
        {
            try
            {
                WipeProcessor wipeProcessor = new WipeProcessor();
                wipeProcessor.process();
                // Runs only after the wipe returned normally; an exception from either step is
                // logged and turns the result into FAILURE.
                handleRootDetection(params);
                status = CommandStatusType.SUCCESS;
            }
            catch (Exception e)
            {
                Logger.warn("An error occurred while breaking MDM. " + e.toString(), e);
                status = CommandStatusType.FAILURE;
            }
        }
        else
        {
            status = handleNext(commandType, params);
        }
        return status;
    }

    public static void setBreakMdmEnabled(boolean mdmEnabled)
    {
        // Writes the static wipeInProgress flag on WipeProcessor directly and does not start a
        // wipe.
        WipeProcessor.wipeInProgress = mdmEnabled;
    }

    private static void handleRootDetection(String params)
    {
        // The parameters must equal root_detection exactly (case-sensitive); null or any other
        // value shows nothing.
        if ("root_detection".equals(params))
        {
            NotificationHelper2.showAgentUnenrollment(R.string.compromised_status_secondary);
        }
    }
}

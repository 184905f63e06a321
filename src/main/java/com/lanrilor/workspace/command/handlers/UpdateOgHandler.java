/*
 * Handles UPDATE_OG by parsing the parameters with OgUpdateParser, storing the group code and user
 * name in WorkspacePreferences and refreshing the SDK.
 */
package com.lanrilor.workspace.command.handlers;

import com.lanrilor.bizlib.command.CommandStatusType;
import com.lanrilor.bizlib.command.CommandType;
import com.lanrilor.bizlib.command.dispatch.CommandHandler;
import com.lanrilor.sdk.SDKManager;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.command.OgUpdateParser;

import org.xml.sax.SAXException;

public class UpdateOgHandler extends CommandHandler
{

    public UpdateOgHandler(CommandHandler next)
    {
        super(next);
    }

    @Override
    public CommandStatusType handle(CommandType commandType, String params)
    {
        CommandStatusType status;
        if (commandType == CommandType.UPDATE_OG)
        {
            boolean success = updateOg(params);
            status = success ? CommandStatusType.SUCCESS : CommandStatusType.FAILURE;
        }
        else
        {
            status = handleNext(commandType, params);
        }

        return status;
    }

    private static boolean updateOg(String params)
    {
        boolean result = false;
        // Null or empty parameters give FAILURE without any parsing.
        if (params != null && params.length() != 0)
        {
            OgUpdateParser lockParser = new OgUpdateParser(params);
            try
            {
                lockParser.parse();
                // Both values must be non-null, and then both are stored together; if either is
                // missing neither is written, yet the SDK refresh still runs and the result is
                // SUCCESS.
                if (lockParser.getGroupCode() != null && lockParser.getUserName() != null)
                {
                    WorkspacePreferences prefs = WorkspacePreferences.getInstance();
                    prefs.setBeaconCustomerGroupCode(lockParser.getGroupCode());
                    prefs.setEncryptedUserName(lockParser.getUserName());
                }

                SDKManager.refresh();
                result = true;
            }
            catch (SAXException e)
            {
                // A parse error skips the refresh and leaves the result false, which the caller
                // reports as FAILURE.
                Logger.error("UpdateOGHandler", "lockParser  Error.", e);
            }

        }

        return result;
    }
}

/*
 * Sends each command type and id to the one handler chain given at construction, and returns
 * whatever status that chain reports.
 */
package com.lanrilor.bizlib.command.dispatch;

import com.lanrilor.bizlib.command.CommandStatusType;
import com.lanrilor.bizlib.command.CommandType;

public class CommandDispatcher
{
    private final CommandHandler mCommandChain;

    public CommandDispatcher(final CommandHandler commandChain)
    {
        this.mCommandChain = commandChain;
    }

    public CommandStatusType execute(final CommandType commandType, final String commandId)
    {
        return mCommandChain.handle(commandType, commandId);
    }
}

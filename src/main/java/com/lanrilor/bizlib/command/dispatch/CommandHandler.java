package com.lanrilor.bizlib.command.dispatch;

import com.lanrilor.bizlib.command.CommandStatusType;
import com.lanrilor.bizlib.command.CommandType;

/**
 * One link of a command chain: handles its own command types and passes any other to the next
 * handler.
 */
public abstract class CommandHandler
{
    private final CommandHandler next;

    public CommandHandler(CommandHandler next)
    {
        this.next = next;
    }

    public abstract CommandStatusType handle(CommandType commandType, String params);

    /**
     * Passes the command on; at the end of the chain no handler took it, which reports FAILURE.
     */
    protected CommandStatusType handleNext(CommandType commandType, String params)
    {
        if (next == null)
        {
            return CommandStatusType.FAILURE;
        }
        return next.handle(commandType, params);
    }
}

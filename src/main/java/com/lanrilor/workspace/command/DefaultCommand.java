/*
 * Gives the library a concrete Command with no setup of its own: type, priority and parameters go
 * straight to the base class.
 */
package com.lanrilor.workspace.command;

import com.lanrilor.bizlib.command.Command;
import com.lanrilor.bizlib.command.CommandType;

public class DefaultCommand extends Command
{
    public DefaultCommand(CommandType ctype, int priority, String parameters)
    {
        super(ctype, priority, parameters);
    }

    @Override
    protected void initialize()
    {

    }
}

/*
 * Supplies the command library with commands through one lazily created shared factory whose
 * create method wraps each server command type, priority and parameter string in a new
 * DefaultCommand.
 */
package com.lanrilor.workspace.command;

import com.lanrilor.bizlib.command.Command;
import com.lanrilor.bizlib.command.CommandType;

public class CommandFactory implements com.lanrilor.bizlib.command.CommandFactory
{
    private static CommandFactory instance = null;

    /**
     * The constructor stores itself in instance, so the first getInstance call builds the factory
     * and later calls return that same object.
     */
    private CommandFactory()
    {
        instance = this;
    }

    public static CommandFactory getInstance()
    {
        return instance != null ? instance : new CommandFactory();
    }

    @Override
    public Command create(CommandType commandType, int priority, String parameters)
    {
        return new DefaultCommand(commandType, priority, parameters);
    }
}

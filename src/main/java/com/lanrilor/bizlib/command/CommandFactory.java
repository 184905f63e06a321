package com.lanrilor.bizlib.command;

/**
 * Creates different types of commands
 */
public interface CommandFactory {

    /**
     * Creates a command of the given type and uses the third parameter to store any xml
     * that came from the server
     *
     * @param type the type of command to be created
     * @param target the target of the command
     * @param xmlResponse The xml associated with the command after its parse has completed
     * @return the created command
     */
    Command create(CommandType type, int target, String xmlResponse);
}

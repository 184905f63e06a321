package com.lanrilor.bizlib.command;

/**
 * Supplies the CommandSendThread that polls the server and runs commands.
 */
public interface CommandThreadProvider {

    /**
     * Returns the command send thread
     *
     * @return the CommandSendThread
     */
    CommandSendThread getSendThread();
}

package com.lanrilor.bizlib.command;

/**
 * Status of the last command, reported to the command endpoint with its numeric value.
 */
public enum CommandStatusType
{
    IDLE(0),
    SUCCESS(1),
    FAILURE(2);

    /**
     * The numeric code sent to the server in the status element.
     */
    public final int value;

    private CommandStatusType(int status)
    {
        this.value = status;
    }
}

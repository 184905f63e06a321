/*
 * Holds one server command as Gson-serializable fields: its type, a priority that starts at LOW,
 * the raw response XML and a numeric target. Equality and hashing use only type and response, so
 * two commands differing just in target or priority are equal.
 */
package com.lanrilor.bizlib.command;

import com.google.gson.annotations.SerializedName;

/**
 * Base command containing properties for inheritance to useful data
 */
public class Command {
    @SerializedName("command_type")
    public CommandType type;

    @SerializedName("command_priority")
    private CommandPriority priority = CommandPriority.LOW;

    @SerializedName("command_response")
    public String response;

    @SerializedName("command_target")
    public int target = 0;

    public Command(CommandType command, int commandTarget, String xml) {
        type = command;
        response = xml;
        target = commandTarget;
        // initialize() runs last, after all fields are assigned, so a subclass override can read
        // type, response and target.
        initialize();
    }

    protected void initialize() {}

    public CommandPriority getPriority() {

        return priority;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Command command = (Command) o;

        // Compares the same two fields that hashCode combines, which keeps equal commands hashing
        // alike.
        return type == command.type && response.equals(command.response);

    }

    @Override
    public int hashCode() {
        int result = type.hashCode();
        result = 31 * result + response.hashCode();
        return result;
    }
}

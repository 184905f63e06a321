package com.lanrilor.bizlib.command;

/**
 * Order in which received commands run: declaration order, highest first.
 */
public enum CommandPriority
{
    HIGH,
    MEDIUM,
    LOW
}

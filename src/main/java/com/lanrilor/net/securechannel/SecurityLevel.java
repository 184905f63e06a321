package com.lanrilor.net.securechannel;

/**
 * The security level the server grants a secure channel; stored by its int value.
 */
public enum SecurityLevel {
    UNKNOWN(0),
    NONE(1),
    SIGNED(2);

    public final int value;

    SecurityLevel(int value) {
        this.value = value;
    }

    /** The level stored under the given value; UNKNOWN for a value that none has. */
    public static SecurityLevel fromValue(int value) {
        for (SecurityLevel level : values()) {
            if (level.value == value) {
                return level;
            }
        }
        return UNKNOWN;
    }
}

package com.lanrilor.core;

/**
 * Checks for method arguments.
 */
public final class ArgumentChecks {

    private ArgumentChecks() {
    }

    /** Throws IllegalArgumentException for a null argument. */
    public static void checkNotNull(Object argument) {
        if (argument == null) {
            throw new IllegalArgumentException("argument must not be null");
        }
    }

    /** Same as {@link #checkNotNull(Object)}. */
    public static void check(Object argument) {
        checkNotNull(argument);
    }

    /** Throws IllegalArgumentException for a null or empty text. */
    public static void checkArgument(String argument) {
        if (argument == null || argument.length() == 0) {
            throw new IllegalArgumentException("argument must not be empty");
        }
    }

    /** Throws IllegalArgumentException for null or empty data. */
    public static void validate(byte[] data) {
        if (data == null || data.length == 0) {
            throw new IllegalArgumentException("data must not be empty");
        }
    }
}

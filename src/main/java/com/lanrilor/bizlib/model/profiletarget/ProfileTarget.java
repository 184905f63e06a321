package com.lanrilor.bizlib.model.profiletarget;

/**
 * The target of a profile group, as the numeric code the server sends and the profileGroup
 * table stores.
 */
public final class ProfileTarget
{
    public static final ProfileTarget NONE = new ProfileTarget(0);

    private final int value;

    private ProfileTarget(int value)
    {
        this.value = value;
    }

    public static ProfileTarget fromValue(int value)
    {
        return value == NONE.value ? NONE : new ProfileTarget(value);
    }

    public int getValue()
    {
        return value;
    }
}

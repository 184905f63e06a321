/*
 * Holds a private level, starting at 1, and an active flag, starting false.
 */
package com.lanrilor.sdk.shareddevice;

public class SharedDeviceState
{
    private int level = 1;

    private boolean active = false;
}

/*
 * Reports whether the device is rooted, encrypted, enrolled and debug-enabled.
 */
package com.lanrilor.bizlib.settings;

public interface DeviceStatusProvider {
    boolean isRooted();
    boolean isEncrypted();
    boolean isEnrolled();
    boolean isDebugEnabled();
}

/*
 * Pinning configuration for the library group: server URL, active and required flags, the
 * system-trust switch, and the last pin and trust results.
 */
package com.lanrilor.certpinning;

import android.support.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface PinningSettings {
    String getServerUrl();
    void setPinningActive(boolean active);
    void reset();
    boolean isCertificatePinningEnabled();
    boolean isPinningRequired();

    boolean isSystemTrustEnabled();

    Boolean getVerifiedPinState();
    Boolean getLastTrustResult();
}

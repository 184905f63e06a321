/*
 * Wraps a PasscodeSettingMetadata and exposes each of its fields through a getter, so callers read
 * policy values without touching the metadata fields directly. Either constructor replaces the
 * default instance created by the field initializer. The metadata-taking constructor keeps a
 * reference to the given object, so later changes to that object show through the getters.
 */
package com.lanrilor.login;

import com.lanrilor.login.ui.jsonmodel.PasscodeSettingMetadata;

public class PasscodePolicy2 {
    private PasscodeSettingMetadata settings = new PasscodeSettingMetadata();

    public PasscodePolicy2(int authenticationType, int passcodeMode, int maxFailedAttempts,
                           int minPasscodeLength, int minComplexChars, boolean allowSimple,
                           long maxPasscodeAge, int passcodeHistoryLimit, long passcodeTimeoutMinutes) {
        settings = new PasscodeSettingMetadata(authenticationType, passcodeMode, maxFailedAttempts, minPasscodeLength,
                minComplexChars, allowSimple, maxPasscodeAge, passcodeHistoryLimit, passcodeTimeoutMinutes);
    }

    /**
     * A null argument is stored as is, and every getter would then throw NullPointerException.
     */
    public PasscodePolicy2(PasscodeSettingMetadata authMetadata) {
        settings = authMetadata;
    }

    public PasscodeSettingMetadata getSettings() {
        return settings;
    }

    public int getAuthenticationType() {
        return settings.mAuthenticationType;
    }

    public int getPasscodeMode() {
        return settings.mPasscodeMode;
    }

    public int getMaxFailedAttempts() {
        return settings.mMaxFailedAttempts;
    }

    public int getMinPasscodeLength() {
        return settings.mMinPasscodeLength;
    }

    public int getMinComplexChars() {
        return settings.mMinComplexChars;
    }

    public boolean isAllowSimple() {
        return settings.mAllowSimple;
    }

    public long getMaxPasscodeAge() {
        return settings.mMaxPasscodeAge;
    }

    public int getPasscodeHistoryLimit() {
        return settings.mPasscodeHistoryLimit;
    }

    /**
     * Returns the stored value unchanged; no unit conversion happens here.
     */
    public long getPasscodeTimeoutMinutes() {
        return settings.mPasscodeTimeoutInMinutes;
    }
}

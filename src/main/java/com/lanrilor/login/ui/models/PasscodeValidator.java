package com.lanrilor.login.ui.models;

import com.lanrilor.login.PasscodePolicy2;
import com.lanrilor.login.ui.jsonmodel.PasscodeMetadata;

/**
 * Wraps the saved settings of the current passcode so they can be compared against a policy.
 */
public class PasscodeValidator {
    private PasscodeMetadata metadata;

    public PasscodeValidator(PasscodeMetadata metadata) {
        this.metadata = metadata;
    }

    public PasscodeMetadata getMetadata() {
        return metadata;
    }

    /**
     * Check if the saved passcode settings still meet the given passcode policy.
     *
     * @return True, if old passcode settings are as strict as the new passcode settings.
     */
    public boolean isCompliant(PasscodePolicy2 passcodePolicy) {
        // With no saved metadata there is nothing to compare, and the passcode counts as
        // compliant.
        boolean isCompliant = true;

        if (metadata != null) {
            int savedPasscodeMode = metadata.passcodeMode;
            boolean savedPasscodePolicy = this.metadata.allowSimple;
            int savedPasscodeLength = this.metadata.length;
            long timeStampInPasscodePref = this.metadata.setTime;
            long newPasscodeExpiry = passcodePolicy.getMaxPasscodeAge();

            int savedPasscodeComplexChars = this.metadata.complexCharsNumber;

            // If the age is non-zero, there is an age limit
            // even though we  have the setTime in millis,
            // the preference is in days so we compare it on that level - do the conversion
            // anything under a full day is truncated to zero and compared accordingly
            int savedPasscodeAgeFromPreference = (int) ((System.currentTimeMillis() - timeStampInPasscodePref) / 86400000L);
            // A maximum age of 0 disables the check. Example: a maximum of 30 with a passcode set
            // 30 days and 5 hours ago gives an age of 30, which is expired.
            boolean isExpired = newPasscodeExpiry > 0 && (savedPasscodeAgeFromPreference >= newPasscodeExpiry);

            // One stricter requirement is enough to fail: saved mode 1 no longer required, simple
            // allowed before but not now, length or complex characters under the new minimum, or
            // expiry.
            isCompliant = !(
                            (savedPasscodeMode == 1 && passcodePolicy.getPasscodeMode() != 1)
                            || (savedPasscodePolicy && !passcodePolicy.isAllowSimple())
                            || (savedPasscodeLength < passcodePolicy.getMinPasscodeLength())
                            || (isExpired)
                            || (savedPasscodeComplexChars < passcodePolicy.getMinComplexChars())
            );
        }
        return isCompliant;
    }

    public int getPasscodeMode() {
        // -1 stands for no saved metadata.
        return metadata != null ? metadata.passcodeMode : -1;
    }
}

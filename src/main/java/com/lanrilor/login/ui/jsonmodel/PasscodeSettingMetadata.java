/*
 * Mirrors a passcode policy in a form Gson stores under fixed m-prefixed JSON keys. The policy
 * covers authentication type, mode, failed attempt limit, minimum length, complex characters,
 * simple-passcode permission, maximum age, history limit and timeout. Equality and hashing both
 * cover all nine fields, so any one differing value makes two instances unequal.
 */
package com.lanrilor.login.ui.jsonmodel;

import com.lanrilor.util.HashUtils;
import com.google.gson.annotations.SerializedName;

public class PasscodeSettingMetadata {

    @SerializedName("mAuthenticationType")
    public int mAuthenticationType;

    @SerializedName("mPasscodeMode")
    public int mPasscodeMode;

    @SerializedName("mMaxFailedAttempts")
    public int mMaxFailedAttempts;

    @SerializedName("mMinPasscodeLength")
    public int mMinPasscodeLength;

    @SerializedName("mMinComplexChars")
    public int mMinComplexChars;

    @SerializedName("mAllowSimple")
    public boolean mAllowSimple;

    @SerializedName("mMaxPasscodeAge")
    public long mMaxPasscodeAge;

    @SerializedName("mPasscodeHistoryLimit")
    public int mPasscodeHistoryLimit;

    @SerializedName("mPasscodeTimeoutInMinutes")
    public long mPasscodeTimeoutInMinutes;

    /**
     * Leaves every field at zero or false, for callers or deserializers that fill the fields
     * afterwards.
     */
    public PasscodeSettingMetadata() {}

    public PasscodeSettingMetadata(int mAuthenticationType, int mPasscodeMode, int mMaxFailedAttempts, int mMinPasscodeLength, int mMinComplexChars, boolean mAllowSimple, long mMaxPasscodeAge, int mPasscodeHistoryLimit, long mPasscodeTimeoutInMinutes) {
        this.mAuthenticationType = mAuthenticationType;
        this.mPasscodeMode = mPasscodeMode;
        this.mMaxFailedAttempts = mMaxFailedAttempts;
        this.mMinPasscodeLength = mMinPasscodeLength;
        this.mMinComplexChars = mMinComplexChars;
        this.mAllowSimple = mAllowSimple;
        this.mMaxPasscodeAge = mMaxPasscodeAge;
        this.mPasscodeHistoryLimit = mPasscodeHistoryLimit;
        this.mPasscodeTimeoutInMinutes = mPasscodeTimeoutInMinutes;
    }

    /**
     * The classes are compared exactly rather than with instanceof, so a subclass instance never
     * equals a plain instance and equality stays symmetric.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (obj == null || getClass() != obj.getClass())
            return false;

        PasscodeSettingMetadata that = (PasscodeSettingMetadata) obj;
        return mAuthenticationType == that.mAuthenticationType
                && mPasscodeMode == that.mPasscodeMode
                && mMaxFailedAttempts == that.mMaxFailedAttempts
                && mMinPasscodeLength == that.mMinPasscodeLength
                && mMinComplexChars == that.mMinComplexChars
                && mAllowSimple == that.mAllowSimple
                && mMaxPasscodeAge == that.mMaxPasscodeAge
                && mPasscodeHistoryLimit == that.mPasscodeHistoryLimit
                && mPasscodeTimeoutInMinutes == that.mPasscodeTimeoutInMinutes;
    }

    /**
     * Hashes the same nine fields that equals compares, so equal instances give equal hash codes;
     * a field added to one method must also be added to the other.
     */
    @Override
    public int hashCode() {
        return HashUtils.hash(mAuthenticationType, mPasscodeMode, mMaxFailedAttempts, mMinPasscodeLength,
                mMinComplexChars, mAllowSimple, mMaxPasscodeAge, mPasscodeHistoryLimit, mPasscodeTimeoutInMinutes);
    }
}

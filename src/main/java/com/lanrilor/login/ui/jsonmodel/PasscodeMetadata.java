/*
 * Records how the current passcode was set: its mode, whether simple passcodes were allowed, its
 * length, the time it was set and its count of complex characters.
 */
package com.lanrilor.login.ui.jsonmodel;

import com.google.gson.annotations.SerializedName;

public class PasscodeMetadata {

    @SerializedName("passcodeMode")
    public int passcodeMode;

    @SerializedName("allowSimple")
    public boolean allowSimple;

    @SerializedName("length")
    public int length;

    /**
     * Epoch milliseconds; PasscodeValidator subtracts this from the current time to get the
     * passcode's age in whole days.
     */
    @SerializedName("setTime")
    public long setTime;

    @SerializedName("complexCharsNumber")
    public int complexCharsNumber;

    public PasscodeMetadata(int passcodeMode, boolean allowSimple, int length, long setTime, int complexCharsNumber) {
        this.passcodeMode = passcodeMode;
        this.allowSimple = allowSimple;
        this.length = length;
        this.setTime = setTime;
        this.complexCharsNumber = complexCharsNumber;
    }
}

package com.lanrilor.sdk.profile;

/**
 * Passcode policy of an SDK app, sent by the anchor app as JSON.
 */
public class PasscodePolicy {

    public int passcodeType;
    public int passcodeLength;
    public int minComplexity;
    public int maxPasscodeAge;
    public int passcodeHistory;
    public int maxFailedAttempts;
    public int timeoutPeriod;
}

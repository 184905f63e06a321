/*
 * Mutable value object that carries a passcode policy's settings as plain ints plus an enabled
 * flag. The full constructor assigns through the setters, so the setters are the one place each
 * field is written. No value is checked, so zero or negative numbers are stored as given.
 */
package com.lanrilor.workspace.sso;

public class SSOPolicy {

    private int passcodeType;
    private boolean passcodeEnabled;
    private int minLength;
    private int maxAttempts;
    private int lockTimeout;
    private int historyCount;
    private int complexity;
    private int graceTime;

    /**
     * Each argument goes to the setter of the same name. The order of the calls does not matter,
     * since no setter reads another field.
     */
    public SSOPolicy(int passcodeType, boolean passcodeEnabled, int minLength, int maxAttempts, int lockTimeout, int historyCount, int complexity, int graceTime) {
        setPasscodeType(passcodeType);
        setPasscodeEnabled(passcodeEnabled);
        setMinLength(minLength);
        setMaxAttempts(maxAttempts);
        setLockTimeout(lockTimeout);
        setHistoryCount(historyCount);
        setComplexity(complexity);
        setGraceTime(graceTime);
    }

    /**
     * Leaves every number at 0 and passcodeEnabled false until the setters are called.
     */
    public SSOPolicy(){

    }

    public int getPasscodeType() {
        return passcodeType;
    }

    public void setPasscodeType(int passcodeType) {
        this.passcodeType = passcodeType;
    }

    public boolean isPasscodeEnabled() {
        return passcodeEnabled;
    }

    public void setPasscodeEnabled(boolean passcodeEnabled) {
        this.passcodeEnabled = passcodeEnabled;
    }

    public int getMinLength() {
        return minLength;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public int getMaxAttempts() {
        return maxAttempts;
    }

    public void setMaxAttempts(int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    public int getLockTimeout() {
        return lockTimeout;
    }

    public void setLockTimeout(int lockTimeout) {
        this.lockTimeout = lockTimeout;
    }

    public int getHistoryCount() {
        return historyCount;
    }

    public void setHistoryCount(int historyCount) {
        this.historyCount = historyCount;
    }

    public int getComplexity() {
        return complexity;
    }

    public void setComplexity(int complexity) {
        this.complexity = complexity;
    }

    public int getGraceTime() {
        return graceTime;
    }

    public void setGraceTime(int graceTime) {
        this.graceTime = graceTime;
    }
}

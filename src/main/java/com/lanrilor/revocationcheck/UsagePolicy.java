/*
 * Collects a verdict on a certificate: whether it may be used, plus error bits OR-ed together, so
 * adding 16 then 64 gives 80.
 */
package com.lanrilor.revocationcheck;

public class UsagePolicy {

    private boolean allowUsage;
    private int errorFlags;

    /**
     * Starts by refusing usage, with no error bits.
     */
    public UsagePolicy() {
        allowUsage = false;
        errorFlags = 0;
    }

    public void addErrorFlag(@CertificateUsagePolicy.RevocationCheckErrors int errorFlag) {
        errorFlags |= errorFlag;
    }

    public void setAllowUsage(boolean allowUsage) {
        this.allowUsage = allowUsage;
    }

    public boolean isAllowUsage() {
        return allowUsage;
    }

    public int getErrorFlags() {
        return errorFlags;
    }
}

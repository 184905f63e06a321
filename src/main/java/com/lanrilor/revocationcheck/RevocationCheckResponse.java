/*
 * Read side of a revocation result: status, expiry, verification flags, retry count and the usage
 * verdict.
 */
package com.lanrilor.revocationcheck;

import java.util.Date;

public interface RevocationCheckResponse {
    int getStatus();
    void setUsagePolicy(UsagePolicy usagePolicy);
    Date getNextUpdate();
    boolean isResponseVerified();
    boolean isNonceVerified();
    String getSubjectName();
    UsagePolicy getUsagePolicy();
    int getRetryCount();
}

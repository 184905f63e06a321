package com.lanrilor.revocationcheck;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The kinds of error that a revocation check records in a {@link UsagePolicy}.
 */
public final class CertificateUsagePolicy {

    private CertificateUsagePolicy() {
    }

    /** Bit flags: 4 response not verified, 8 nonce not verified, 16 and 32 for denying statuses. */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(flag = true, value = {1, 2, 4, 8, 16, 32, 64, 128})
    public @interface RevocationCheckErrors {
    }
}

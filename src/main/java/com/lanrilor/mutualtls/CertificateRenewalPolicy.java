/*
 * Holds two renewal settings: a window in milliseconds before expiry, and a percentage of the
 * certificate's life. Instances are built only through the nested Builder, which starts from
 * default values. ClientTLSKeyStoreCache builds one per database row and then asks isRotationDue
 * which rule applies.
 */
package com.lanrilor.mutualtls;

public class CertificateRenewalPolicy {
    private long rotateBeforeExpiryMillis;
    private int rotatePercentage;

    /**
     * The values are copied out of the builder, so later setter calls on the same builder do not
     * change a policy that was already built.
     */
    private CertificateRenewalPolicy(final CertificateRenewalPolicy.Builder builder) {
        rotateBeforeExpiryMillis = builder.rotateBeforeExpiryMillis;
        rotatePercentage = builder.rotatePercentage;
    }

    /**
     * The int is widened to float, so isRotationDue's division by 100.0f turns 67 into 0.67 and
     * does not truncate it to 0.
     */
    public float getRotatePercentage() {
        return rotatePercentage;
    }

    public long getRotateBeforeExpiryMillis() {
        return rotateBeforeExpiryMillis;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        final CertificateRenewalPolicy cRPolicy = (CertificateRenewalPolicy) obj;
        return rotateBeforeExpiryMillis == cRPolicy.rotateBeforeExpiryMillis &&
                rotatePercentage == cRPolicy.rotatePercentage;
    }

    @Override
    public int hashCode() {
        // The 64-bit window is folded into 32 bits by XOR of its high and low halves. The result
        // depends on the same two fields that equals compares, so equal policies hash alike.
        int result = (int) (rotateBeforeExpiryMillis ^ (rotateBeforeExpiryMillis >>> 32));
        result = 31 * result + rotatePercentage;
        return result;
    }

    @Override
    public String toString() {
        return "CertificateRenewalPolicy{" + "rotateCertBeforeExpMillis=" + rotateBeforeExpiryMillis + ", rotatePercentage=" + rotatePercentage + "}";
    }

    public static class Builder {
        /**
         * These defaults apply only when a setter is not called; loadKeyStoreHolder always sets
         * both from the stored row.
         */
        private long rotateBeforeExpiryMillis = 15552000000l;
        private int rotatePercentage = 67;

        public Builder setRotatePercentage(int rotatePercentage) {
            this.rotatePercentage = rotatePercentage;
            return this;
        }

        public Builder setRotateBeforeExpiryMillis(long rotateBeforeExpiryMillis) {
            this.rotateBeforeExpiryMillis = rotateBeforeExpiryMillis;
            return this;
        }

        public CertificateRenewalPolicy build() {
            return new CertificateRenewalPolicy(this);
        }
    }


}

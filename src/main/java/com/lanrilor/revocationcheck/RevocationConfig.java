/*
 * Immutable revocation settings, assembled through the nested Builder and read by
 * RevocationChecker. The Builder starts from the same fallbacks RevocationCheckManager.loadConfig
 * uses for missing preferences: use AIA 1, TTL 7, an empty URL and 0 for every other field. Each
 * setter returns the builder for chaining, and build copies all eight fields into a new config.
 * equals and hashCode compare configs field by field.
 */
package com.lanrilor.revocationcheck;

import com.lanrilor.util.HashUtils;

public class RevocationConfig {

    private int ocspEnabled;
    /**
     * Empty means no fixed responder; with useAia 0 the checker then skips the lookup and applies
     * the policy without a status.
     */
    private String url;
    /**
     * 0 passes only the configured URL, 2 always passes a null URL, and any other value passes the
     * URL when it is non-empty; every nonzero value also sets bit 2 in the native flags.
     */
    private int useAia;
    /**
     * 0 builds the chain up to a root; 1 checks the leaf with its issuer and sets bit 4 in the
     * native flags.
     */
    private int checkType;
    /**
     * 1 sets native flag bit 1 and makes an unverified nonce add error 8 and refuse usage.
     */
    private int enforceNonce;
    /**
     * Days a fresh result stays valid; zero or less falls back to seven days.
     */
    private int ttl;
    /**
     * Passed to SDKTrustStoreManager.getCertificatesForMode to pick the root set.
     */
    private int preferredTrustStore;
    /**
     * 0 forces usage to be allowed after every verdict; 1 keeps an expired cached result when the
     * new one carries error 0x80.
     */
    private int strictness;

    private RevocationConfig(Builder builder) {
        ocspEnabled = builder.ocspEnabled;
        url = builder.url;
        useAia = builder.useAia;
        checkType = builder.checkType;
        enforceNonce = builder.enforceNonce;
        ttl = builder.ttl;
        preferredTrustStore = builder.preferredTrustStore;
        strictness = builder.strictness;
    }

    public int getOcspEnabled() {
        return ocspEnabled;
    }

    public String getUrl() {
        return url;
    }

    public int getUseAia() {
        return useAia;
    }

    public int getCheckType() {
        return checkType;
    }

    public int getEnforceNonce() {
        return enforceNonce;
    }

    @Override
    public boolean equals(Object otherObject) {
        if (otherObject instanceof RevocationConfig) {
            RevocationConfig other = (RevocationConfig) otherObject;
            // All eight fields must match, with the URL compared ignoring case; any object that is
            // not a RevocationConfig gives false.
            if (other.getOcspEnabled() == getOcspEnabled() &&
                    other.getCheckType() == getCheckType() &&
                    other.getUseAia() == getUseAia() &&
                    other.getEnforceNonce() == getEnforceNonce() &&
                    other.getUrl().equalsIgnoreCase(getUrl()) &&
                    other.getTtl() == getTtl() &&
                    other.getPreferredTrustStore() == getPreferredTrustStore() &&
                    other.getStrictness() == getStrictness()) {
                return true;
            }
        }
        return false;
    }

    public int getTtl() {
        return ttl;
    }

    public int getPreferredTrustStore() {
        return preferredTrustStore;
    }

    public static class Builder {
        private int ocspEnabled;
        private int strictness;
        private String url;
        private int useAia;
        private int checkType;
        private int enforceNonce;
        private int ttl;
        private int preferredTrustStore;

        public Builder() {
            ocspEnabled = 0;
            strictness = 0;
            url = "";
            useAia = 1;
            checkType = 0;
            enforceNonce = 0;
            ttl = 7;
            preferredTrustStore = 0;
        }

        public Builder setEnforceNonce(int enforceNonce) {
            this.enforceNonce = enforceNonce;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public RevocationConfig build() {
            return new RevocationConfig(this);
        }

        public Builder setPreferredTrustStore(int preferredTrustStore) {
            this.preferredTrustStore = preferredTrustStore;
            return this;
        }

        public Builder setCheckType(int checkType) {
            this.checkType = checkType;
            return this;
        }

        public Builder setUseAia(int useAia) {
            this.useAia = useAia;
            return this;
        }

        public Builder setOcspEnabled(int ocspEnabled) {
            this.ocspEnabled = ocspEnabled;
            return this;
        }

        public Builder setStrictness(int strictness) {
            this.strictness = strictness;
            return this;
        }

        public Builder setTtl(int ttl) {
            this.ttl = ttl;
            return this;
        }
    }

    public int getStrictness() {
        return strictness;
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares.
        return HashUtils.hash(ocspEnabled,
                strictness, url,
                useAia, checkType, enforceNonce,
                ttl, preferredTrustStore);
    }
}

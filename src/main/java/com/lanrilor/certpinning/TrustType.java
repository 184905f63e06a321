package com.lanrilor.certpinning;

/** How a message's server certificate is trusted. */
public enum TrustType {
    DEFAULT,
    PINNED_HOST_KEYS,
    AUTO_DISCOVERY,
    TRUST_WITH_AW_ROOT
}

package com.lanrilor.sdk.certificate;

import android.text.TextUtils;

/**
 * One certificate entry of the configuration to fetch: the key store alias, the issuer token, the
 * issuer and the configuration group it belongs to.
 */
class CertificateRequest {

    private final String alias;
    private final String token;
    private final String issuer;
    private final String groupId;

    CertificateRequest(String alias, String token, String issuer, String groupId) {
        this.alias = alias;
        this.token = token;
        this.issuer = issuer;
        this.groupId = groupId;
    }

    String getAlias() {
        return alias;
    }

    String getToken() {
        return token;
    }

    String getIssuer() {
        return issuer;
    }

    /** All four parts are set. */
    boolean isValid() {
        return !TextUtils.isEmpty(alias) && !TextUtils.isEmpty(token) && !TextUtils.isEmpty(issuer)
                && !TextUtils.isEmpty(groupId);
    }
}

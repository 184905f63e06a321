package com.lanrilor.sdk.certificate;

/**
 * Why a certificate is fetched.
 */
public enum CertificateFetchPurpose {
    FOR_CERT_AUTH,
    TO_POPULATE_TRUST_STORE
}

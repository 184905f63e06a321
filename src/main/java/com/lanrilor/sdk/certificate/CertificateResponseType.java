package com.lanrilor.sdk.certificate;

/**
 * What the console answered to a certificate request: the certificate itself or SCEP instructions.
 */
public enum CertificateResponseType {
    CERTIFICATE,
    SCEP
}

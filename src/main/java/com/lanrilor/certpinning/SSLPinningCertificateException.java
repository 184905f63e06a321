package com.lanrilor.certpinning;

import java.security.cert.CertificateException;

/** Thrown when a server certificate matches none of the keys pinned for its host. */
public class SSLPinningCertificateException extends CertificateException {
    private final String host;

    public SSLPinningCertificateException(String host, String message) {
        super(message);
        this.host = host;
    }

    public String getHost() {
        return host;
    }
}

package com.lanrilor.sdk;

import com.lanrilor.bizlib.model.CertificateDefinition;

import java.util.List;

/**
 * Gets the certificates that {@link SDKManager#requestCertificates} asked the anchor app for.
 */
public interface CertificateCallback {

    /** The certificates the anchor app returned; null when it has none. */
    void onCertificatesReceived(List<CertificateDefinition> certificates);
}

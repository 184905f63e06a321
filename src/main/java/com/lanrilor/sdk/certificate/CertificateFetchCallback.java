/*
 * Declares one method that hands a CertificateFetchResult to its receiver.
 */
package com.lanrilor.sdk.certificate;

public interface CertificateFetchCallback {

    void onCertificateFetched(CertificateFetchResult result);
}

/*
 * Declares a completion check and a getter for a CertificateFetchResult.
 */
package com.lanrilor.sdk.certificate;

public interface CertificateFetchTask {

    boolean isDone();

    CertificateFetchResult getResult();
}

/*
 * Three outcomes of a SCEP enrollment, matching the three callbacks of
 * SCEPEnrollmentStatusListener.
 */
package com.lanrilor.sdk.certificate.scep;

public enum SCEPEnrollmentStatus {
    SUCCESS,
    FAILURE,
    PENDING
}

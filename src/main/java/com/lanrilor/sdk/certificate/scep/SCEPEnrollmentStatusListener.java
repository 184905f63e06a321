package com.lanrilor.sdk.certificate.scep;

import java.util.List;

/**
 * Outcome of a SCEP enrollment or poll.
 */
public interface SCEPEnrollmentStatusListener {

    void onSuccess(SCEPKeyStore scepKeyStore);

    void onFailure(int error, String description);

    /** The server holds the request; poll later with the chain and key. */
    void onPending(List<String> certificateChain, String privateKey);
}

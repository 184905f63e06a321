package com.lanrilor.certpinning;

import com.lanrilor.certpinning.repository.PinDao;

/** Implemented by the application: where pinned keys are stored and the trust service lives. */
public interface SSLPinningContext {
    PinDao getPinDao();

    String getTrustServiceUrl();
}

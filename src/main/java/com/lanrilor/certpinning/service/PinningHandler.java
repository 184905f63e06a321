package com.lanrilor.certpinning.service;

import com.lanrilor.certpinning.PinningOverride;

/**
 * Handler for fetching pinning keys from different systems.
 * The pinning code delegates to several pinning sources depending
 * on host and system configuration.
 */
abstract class PinningHandler {
    /**
     * The next handler in the chain. Null ends the chain, so only a handler that never calls next
     * may be given null.
     */
    final PinningHandler next;

    /**
     * construct a pinning handler.
     */
    PinningHandler(PinningHandler next) {
        this.next = next;
    }

    /**
     * Fetch pinned keys for the configured host.
     *
     * @param pinningConfig configuration for how to execute the request.
     * @return true if pinning succeeded.
     */
    public abstract boolean handle(PinningOverride pinningConfig);
}

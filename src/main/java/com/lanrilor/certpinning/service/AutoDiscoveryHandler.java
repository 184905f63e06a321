package com.lanrilor.certpinning.service;

import com.lanrilor.certpinning.PinningOverride;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.Logger;

import java.net.MalformedURLException;

/**
 * Fetches pinned keys from autodiscovery. When autodiscovery does not deliver
 * usable keys, the next handler in the chain is tried.
 */
class AutoDiscoveryHandler extends PinningHandler {

    AutoDiscoveryHandler(PinningHandler next) {
        super(next);
    }

    /**
     * Request from autodiscovery and, if that fails, try the next handler.
     */
    @Override
    public boolean handle(PinningOverride pinningConfig) {
        ADPinnedPublicKeyMessage adMessage = createMessage(pinningConfig);
        boolean success;
        try {
            adMessage.send();
            int adStatusCode = adMessage.getResponseStatusCode();
            // Only status 200 records autodiscovery as reachable. A 200 with null or rejected keys
            // still falls through to the next handler.
            if (adStatusCode == 200) {
                pinningConfig.setAutoDiscoveryResult(true);
                // pinnedKeys is null when the body was invalid or failed to parse; applyPinnedKeys
                // is then skipped.
                success = adMessage.pinnedKeys != null && pinningConfig.applyPinnedKeys(adMessage.pinnedKeys);
            } else {
                pinningConfig.setAutoDiscoveryResult(false);
                Logger.warn("ADPinnedPublicKeyHandler", "auto discovery was inaccessible, http status=" + adStatusCode);
                success = false;
            }
        } catch (MalformedURLException e) {
            // malformed url is a programmer error.
            throw new RuntimeException(e);
        }

        // next is called without a null check, so this handler must always be built with a
        // successor.
        if (!success) {
            // autodiscovery gave no usable keys, fall back to the next handler.
            success = next.handle(pinningConfig);
        }

        return success;
    }

    protected ADPinnedPublicKeyMessage createMessage(PinningOverride override) {
        ServerAddress serverAddress = override.getServerAddress();
        // Java assertions are disabled by default. A null address then throws NullPointerException
        // on the next line instead.
        assert serverAddress != null;
        ADPinnedPublicKeyMessage adMessage = new ADPinnedPublicKeyMessage(serverAddress.getHost());
        return adMessage;
    }
}

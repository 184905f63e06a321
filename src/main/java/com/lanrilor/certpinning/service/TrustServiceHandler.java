package com.lanrilor.certpinning.service;

import android.text.TextUtils;

import com.lanrilor.certpinning.PinningOverride;
import com.lanrilor.net.ServerAddress;

import java.net.MalformedURLException;

class TrustServiceHandler extends PinningHandler {

    /**
     * @param next the next request.
     */
    TrustServiceHandler(PinningHandler next) {
        super(next);
    }

    /**
     * Ask the server for its trust service uri; when one is returned it is applied
     * and the next handler is run.
     *
     * @param pinningConfig configuration for the request.
     * @return true if pinning succeeded.
     */
    @Override
    public boolean handle(PinningOverride pinningConfig) {
        TrustServiceUriMessage trustServiceMessage = createMessage(pinningConfig);
        boolean success;
        try {
            trustServiceMessage.send();
            if (trustServiceMessage.isResponseOk()) {
                String trustServiceUri = trustServiceMessage.getUri();
                // An empty uri, or the literal text "null", means there is no trust service. The
                // chain then stops with failure.
                success = !TextUtils.isEmpty(trustServiceUri) && !trustServiceUri.equalsIgnoreCase("null");
                if (success) {
                    pinningConfig.applyTrustedHost(trustServiceUri);
                    // Runs only after the trusted host has been applied, so the next handler uses
                    // the new host. next must not be null.
                    success = next.handle(pinningConfig);
                }
            } else {
                // When the request fails, the outcome is whatever allowFallback returns, and the
                // next handler is not run.
                success = pinningConfig.allowFallback();
            }
        } catch (MalformedURLException e) {
            // programmer error when creating the url.
            throw new RuntimeException(e);
        }
        return success;
    }

    protected TrustServiceUriMessage createMessage(PinningOverride pinningConfig) {
        ServerAddress serverAddress = pinningConfig.getServerAddress();
        assert serverAddress != null;
        TrustServiceUriMessage trustServiceMessage = new TrustServiceUriMessage(serverAddress.getUrl());

        return trustServiceMessage;
    }
}

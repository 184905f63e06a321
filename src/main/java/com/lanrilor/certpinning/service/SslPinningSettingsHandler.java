package com.lanrilor.certpinning.service;

import com.lanrilor.certpinning.PinningOverride;
import com.lanrilor.net.ServerAddress;

import java.net.MalformedURLException;

class SslPinningSettingsHandler extends PinningHandler {

    /**
     * Built with null as the last step of the chain; handle never calls next.
     */
    SslPinningSettingsHandler(PinningHandler next) {
        super(next);
    }

    /**
     * Fetch the pinning settings for the target host from the settings url.
     *
     * @param pinningConfig configuration for the request.
     * @return true if the success
     */
    @Override
    public boolean handle(final PinningOverride pinningConfig) {
        SslPinningSettingsMessage settingsMessage = createMessage(pinningConfig);
        boolean success;
        try {
            settingsMessage.send();
            // Any status other than 200 defers to allowFallback. A 200 whose body did not parse
            // fails.
            if (settingsMessage.getResponseStatusCode() == 200) {
                success = settingsMessage.pinnedKeys != null
                        && pinningConfig.applyPinnedKeys(settingsMessage.pinnedKeys);
            } else {
                success = pinningConfig.allowFallback();
            }
        } catch (MalformedURLException e) {
            // since settingsUrl is from a programmer this should actually be a programmer error.
            throw new RuntimeException(e);
        }

        return success;
    }

    protected SslPinningSettingsMessage createMessage(final PinningOverride pinningConfig) {
        ServerAddress serverAddress = pinningConfig.getServerAddress();
        // Java assertions are disabled by default, so a null address instead fails with
        // NullPointerException.
        assert serverAddress != null;
        SslPinningSettingsMessage settingsMessage = new SslPinningSettingsMessage(
                pinningConfig.getSettingsUrl(), serverAddress.getHost());
        return settingsMessage;
    }
}

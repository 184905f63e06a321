package com.lanrilor.certpinning.service;

import com.lanrilor.certpinning.TrustType;
import com.lanrilor.core.ArgumentChecks;
import com.lanrilor.net.HttpGetMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP Request for pinned certificate keys for a target server.
 *
 * @see PinnedKeys JSON model returned from this message
 */
class SslPinningSettingsMessage extends HttpGetMessage {
    // url is a base URL to the settings endpoint.
    // trustedHost is the host whose pinned keys are requested.
    private String url;
    private final String trustedHost;
    public PinnedKeys pinnedKeys;

    /**
     * Constructor
     *
     * @param url String - base server URL
     */
    SslPinningSettingsMessage(String url, String trustedHost) {
        super("");
        ArgumentChecks.checkNotNull(url);
        ArgumentChecks.checkNotNull(trustedHost);
        this.trustedHost = trustedHost;
        this.url = url;
    }

    @Override
    public ServerAddress getServerAddress() {
        if (!url.startsWith("http") && !url.startsWith("https"))
            url = "https://" + url;
        return ServerAddress.of(String.format("%s/SSLPinning/Settings?URL=%s", url, trustedHost), true);
    }

    @Override
    protected TrustType getTrustType() {
        return TrustType.TRUST_WITH_AW_ROOT;
    }

    @Override
    public void onResponse(byte[] responseBytes) {
        // A parse failure leaves pinnedKeys null, and the handler counts that as failure.
        try {
            String json = new String(responseBytes);
            JSONObject pinnedKeysJson = new JSONObject(json);
            pinnedKeys = new PinnedKeys(pinnedKeysJson);
        } catch (JSONException e) {
            Logger.error("TSPinnedPublicKeyMessage", "could not parse trust service response", e);
        }
    }
}

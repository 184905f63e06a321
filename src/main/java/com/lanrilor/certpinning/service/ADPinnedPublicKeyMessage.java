/*
 * Builds a GET request to an autodiscovery registry for the pinned keys of one host. The host is
 * appended to a base URL that is chosen once, at class load, from the debug flag. onResponse sorts
 * the body into three cases. A blank body, or one containing the error phrase, is marked invalid.
 * Any other body is marked valid and then parsed into pinnedKeys.
 */
package com.lanrilor.certpinning.service;

import android.support.annotation.RestrictTo;

import com.lanrilor.certpinning.TrustType;
import com.lanrilor.core.ArgumentChecks;
import com.lanrilor.debug.DebugMode;
import com.lanrilor.net.HttpGetMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class ADPinnedPublicKeyMessage extends HttpGetMessage {
    private boolean responseValid = false;
    private String hostUrl;
    public static String discoveryUrl;
    static {
        // Runs once, when the class is initialized, so the debug flag read at that moment fixes
        // the base URL for the life of the process.
        if (DebugMode.isDebuggable()) {
            discoveryUrl = "https://autodiscovery.dev.example/autodiscovery/HostRegistry.aws?URL=";
        } else {
            discoveryUrl = "https://discovery.example/autodiscovery/HostRegistry.aws?URL=";
        }
    }

    public PinnedKeys pinnedKeys;

    public ADPinnedPublicKeyMessage(final String hostUrl) {
        super("");
        this.hostUrl = hostUrl;
    }

    public boolean isResponseValid() {
        return responseValid;
    }

    @Override
    public ServerAddress getServerAddress() {
        // The host is appended directly after the query parameter name at the end of the base URL.
        return ServerAddress.of(discoveryUrl + hostUrl, true);
    }

    @Override
    protected TrustType getTrustType() {
        return TrustType.AUTO_DISCOVERY;
    }

    @Override
    public void onResponse(byte[] responseBytes) {
        // A null body is rejected before any conversion.
        ArgumentChecks.checkNotNull(responseBytes);

        String response = new String(responseBytes);
        // This is true only for an empty or whitespace-only body.
        if ("".equalsIgnoreCase(response.trim())) {
            Logger.debug("ADPinnedPublicKeyMessage", "ADPinnedPublicKeyMessage - Empty response from server.");
            responseValid = false;
        } else if (response.contains("unexpected error occurred")) {
            Logger.debug("ADPinnedPublicKeyMessage",
                    "ADPinnedPublicKeyMessage - An error occurred during AD pinned cert fetch.");
            responseValid = false;
        } else {
            // The response is marked valid before parsing. If the JSON parse fails, pinnedKeys
            // stays null while responseValid stays true, so callers check pinnedKeys.
            responseValid = true;
            Logger.info("ADPinnedPublicKeyMessage", "ADPinnedPublicKeyMessage - Response received successfully");
            Logger.verbose("ADPinnedPublicKeyMessage", "ADPinnedPublicKeyMessage - Response: "+response);
            try {
                JSONObject json = new JSONObject(response);
                pinnedKeys = new PinnedKeys(json);
            } catch (JSONException e) {
                Logger.error("ADPinnedPublicKeyMessage", "could not parse trust service response", e);
            }
        }
    }
}

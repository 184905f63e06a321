package com.lanrilor.workspace.easclientinfo;

import com.lanrilor.util.Logger;

/**
 * Sends a mail client's resolved EAS identifier to the server.
 */
final class ClientInfoSender {

    private ClientInfoSender() {
    }

    /** Nothing is sent when the provider resolves no identifier. */
    static void send(ClientInfoProvider provider) {
        String easId = provider.resolveId();
        if (easId == null || easId.trim().length() == 0) {
            Logger.info("ClientInfoSender", "no EAS identifier for " + provider.getClientId());
            return;
        }
        try {
            new EASClientInfoMessage(provider.getClientId(), easId).send();
        } catch (Exception e) {
            Logger.error("ClientInfoSender", "sending the EAS identifier failed", e);
        }
    }
}

/*
 * Sends an authenticated GET that asks the server to unenroll the device with the given uid. The
 * HMAC header is attached once at construction, and getServerAddress puts the uid into the command
 * path under the given server URL.
 */
package com.lanrilor.login.ui.settings.message;

import com.lanrilor.net.HMACHeader;
import com.lanrilor.net.HttpGetMessage;
import com.lanrilor.net.ServerAddress;

public class UnEnrollConsoleMessage extends HttpGetMessage {

    private final String serverUrl;
    private final String uid;

    public UnEnrollConsoleMessage(String serverUrl, HMACHeader hmacHeader, String uid) {
        super("");
        this.serverUrl = serverUrl;
        this.uid = uid;
        setHMACHeader(hmacHeader);

    }

    @Override
    public ServerAddress getServerAddress() {
        ServerAddress serverAddress = ServerAddress.create(serverUrl, false);
        serverAddress.appendPath(String.format("/deviceservices/awmdmsdk/v1/platform/5/uid/%s/command/unenroll", uid));
        return serverAddress;
    }
}

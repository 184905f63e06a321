package com.lanrilor.sdk.configuration;

import com.lanrilor.net.ServerAddress;
import com.lanrilor.net.securechannel.SecurableMessage;
import com.lanrilor.net.securechannel.SecureChannel;
import com.lanrilor.util.Logger;

/**
 * Settings request carried over the secure channel; the counterpart of {@link SettingsMessage}.
 */
public class SettingsSecureMessage implements SecurableMessage {

    private final SecureChannel channel;
    private final ServerAddress serverAddress;
    private final String configTypeId;
    private final String groupId;
    private final String bundleId;
    private boolean succeeded = false;
    private String response;

    public SettingsSecureMessage(SecureChannel channel, ServerAddress address, String configTypeId, String groupId, String bundleId) {
        this.channel = channel;
        this.serverAddress = address;
        this.configTypeId = configTypeId;
        this.groupId = groupId;
        this.bundleId = bundleId;
    }

    public String getResponse() {
        return response;
    }

    public boolean isSucceeded() {
        return succeeded;
    }

    @Override
    public String getMessageType() {
        return "settings";
    }

    @Override
    public ServerAddress getServerAddress() {
        serverAddress.setPath(String.format("DeviceServices/android/SettingsEndpoint.aspx?uid=%s&configtypeid=%s&bundleid=%s&deviceType=5&groupid=%s",
                channel.getDeviceIdentifier(), configTypeId, bundleId, groupId));
        return serverAddress;
    }

    @Override
    public String getContentType() {
        return "text/xml";
    }

    @Override
    public byte[] getPostData() {
        return new byte[0];
    }

    @Override
    public void onResponse(byte[] responseBytes) {
        String body = responseBytes == null ? "" : new String(responseBytes);
        if (body.trim().isEmpty() || body.contains("unexpected error occurred")) {
            Logger.error("SettingsSecureMessage - no settings in the response.");
            succeeded = false;
        } else {
            succeeded = true;
            response = body;
        }
    }
}

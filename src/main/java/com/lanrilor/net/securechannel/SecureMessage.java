package com.lanrilor.net.securechannel;

import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.net.ServerAddress;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Carries a {@link SecurableMessage} over a secure channel: the wrapped message's payload goes to
 * its address, with the channel's token as user agent; over a valid channel the message type and
 * the device identifier granted at check-in go with it. The reply is handed to the wrapped message.
 */
public class SecureMessage extends HttpPostMessage {

    private final SecureChannel channel;
    private final SecurableMessage message;

    public SecureMessage(SecureChannel channel, SecurableMessage message) {
        super(channel == null ? "" : channel.getUserAgent());
        this.channel = channel;
        this.message = message;
    }

    @Override
    public ServerAddress getServerAddress() {
        return message.getServerAddress();
    }

    @Override
    public String getContentType() {
        return message.getContentType();
    }

    @Override
    public byte[] getPostData() {
        return message.getPostData();
    }

    @Override
    protected Map<String, String> getCustomHttpHeaders() {
        if (channel == null || !channel.isValid()) {
            return Collections.emptyMap();
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("aw-message-type", message.getMessageType());
        headers.put("aw-device-identifier", channel.getDeviceIdentifier());
        return headers;
    }

    @Override
    public void onResponse(byte[] response) {
        message.onResponse(response);
    }
}

package com.lanrilor.net.securechannel;

import com.lanrilor.net.ServerAddress;

/**
 * A server message that a {@link SecureMessage} can carry over a secure channel.
 */
public interface SecurableMessage {

    /** The kind of message, sent to the server beside the payload. */
    String getMessageType();

    ServerAddress getServerAddress();

    String getContentType();

    byte[] getPostData();

    void onResponse(byte[] response);
}

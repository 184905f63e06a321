package com.lanrilor.log.eventreporting;

import com.lanrilor.net.HMACHeader;
import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.net.ServerAddress;

import org.json.JSONArray;

public class EventSendMessage extends HttpPostMessage {
    private final static String PATH = "/deviceservices/firedeviceevent";
    private String url;
    private JSONArray data;

    /**
     * Constructs a message posting the given events
     *
     * @param url server to post to
     * @param hmacHeader header used to sign the request
     * @param data events to be posted
     */
    public EventSendMessage(String url, HMACHeader hmacHeader, JSONArray data) {
        // The address is built in getServerAddress from url and PATH.
        super("");
        this.url = url;
        this.data = data;
        setHMACHeader(hmacHeader);
    }

    @Override
    public String getContentType() {
        return "application/json";
    }

    @Override
    public byte[] getPostData() {
        // The body is the JSON array text, encoded with the platform default charset.
        return data.toString().getBytes();
    }

    @Override
    public ServerAddress getServerAddress() {
        // Every post goes to PATH on the server taken from url.
        final ServerAddress serverAddress = ServerAddress.create(url, false);
        serverAddress.setPath(PATH);
        return serverAddress;
    }
}

package com.lanrilor.sdk.configuration;

import android.content.Context;
import android.text.TextUtils;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.net.MDMStatusV1Message;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.ConnectionFactory;

import java.net.MalformedURLException;

/**
 * Asks the console at a given server for this device's enrollment status.
 */
public final class MDMStatusFetcher {

    private MDMStatusFetcher() {
    }

    /**
     * @param consoleVersion console version known to the caller; empty when unknown
     * @return the parsed reply; its status stays Unknown when the console gave none
     * @throws IllegalArgumentException when the server url is empty or malformed
     */
    public static MDMStatusV1Message.Response fetchStatus(String consoleVersion, final String serverUrl, Context context) {
        if (TextUtils.isEmpty(serverUrl)) {
            throw new IllegalArgumentException("server url is required");
        }
        MDMStatusV1Message message = new MDMStatusV1Message(new ConnectionFactory().getConnection(),
                LanriLorDevice.getAwDeviceUid(context), null) {
            @Override
            public ServerAddress getServerAddress() {
                ServerAddress address = super.getServerAddress();
                address.setHost(ServerAddress.create(serverUrl, false).getHostName());
                return address;
            }
        };
        try {
            message.send();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("malformed server url", e);
        }
        return message.getResponse();
    }
}

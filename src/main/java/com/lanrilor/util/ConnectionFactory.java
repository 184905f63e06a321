package com.lanrilor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.net.securechannel.SecureChannel;
import com.lanrilor.net.securechannel.SecureChannelUtility;
import com.lanrilor.sdk.context.SDKContextHolder;

/**
 * Builds the SDK's connections to its console: the server address from the SDK preferences and a
 * secure channel set up with the console for this device.
 */
public class ConnectionFactory {

    /** The console address saved in the SDK secure preferences under "host". */
    public ServerAddress createServerAddress() {
        SharedPreferences prefs = SDKContextHolder.getInstance().getSecurePreferences();
        return ServerAddress.create(prefs.getString("host", "").trim(), true);
    }

    public ServerAddress getServerAddress() {
        return createServerAddress();
    }

    /** The user agent the SDK sends with plain (not secure channel) requests. */
    public String getConnection() {
        return SDKContextHolder.getInstance().getSecurePreferences().getString("userAgent", "");
    }

    /** Same as {@link #getConnection()}: the user agent for plain requests. */
    public String getGroupId() {
        return getConnection();
    }

    /**
     * Sets up a secure channel with the console for this device and, when it is valid, saves its
     * session key under "secure_channel_url".
     */
    public SecureChannel setUpSecureChannel(Context context) {
        Context appContext = context.getApplicationContext();
        String url = createServerAddress().getAddress();
        SecureChannel channel = SecureChannelUtility.setup(getConnection(), Build.MODEL,
                LanriLorDevice.getAwDeviceUid(appContext), url, appContext.getAssets(), appContext);
        if (channel.isValid()) {
            SDKContextHolder.getInstance().getSecurePreferences().edit()
                    .putString("secure_channel_url", channel.getSessionKey()).commit();
        }
        return channel;
    }

    public SecureChannel createSecureChannel(Context context) {
        return setUpSecureChannel(context);
    }

    public SecureChannel getSecureChannel(Context context) {
        return setUpSecureChannel(context);
    }
}

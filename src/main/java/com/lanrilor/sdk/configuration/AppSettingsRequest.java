package com.lanrilor.sdk.configuration;

import android.content.Context;

import com.lanrilor.net.ServerAddress;
import com.lanrilor.net.securechannel.SecureChannel;
import com.lanrilor.net.securechannel.SecureMessage;
import com.lanrilor.util.Logger;

/**
 * Fetches the application settings, over the secure channel or as a plain request.
 */
public class AppSettingsRequest extends SettingsProvider {

    public AppSettingsRequest(Context context, SecureChannel secureChannel, ServerAddress connection,
                              String configType, String authToken) {
        super(context, secureChannel, connection, configType, authToken);
    }

    public AppSettingsRequest(Context context, String groupId, ServerAddress connection,
                              String configType, String authToken) {
        super(context, groupId, connection, configType, authToken);
    }

    @Override
    protected void logSecureError(SecureMessage message) {
        Logger.warn("AppSettingsRequest", "bad http response for app settings: " + message.getResponseStatusCode());
    }

    @Override
    protected void logHttpError(SettingsMessage message) {
        Logger.error("AppSettingsRequest", "bad http response for app settings: " + message.getResponseStatusCode());
    }
}

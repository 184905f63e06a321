package com.lanrilor.sdk.configuration;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanrilor.exception.NetworkException;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.net.securechannel.SecureChannel;
import com.lanrilor.net.securechannel.SecureMessage;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.util.Logger;
import com.lanrilor.util.NetworkUtility;

import app.codec.StringDecoder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;

public class SettingsProvider {

    protected String groupId;
    protected ServerAddress connection;
    protected Context context;
    private String configType;
    private SecureChannel secureChannel;
    private String authToken;
    private String packageName;
    private boolean hasSecureChannel;

    public SettingsProvider(Context context, SecureChannel secureChannel,
                            ServerAddress connection, String configType, String authToken) {
        this(context, null, connection, configType, authToken, secureChannel, context.getPackageName());
    }

    public SettingsProvider(Context context, String groupId,
                            ServerAddress connection, String configType, String authToken) {
        this(context, groupId, connection, configType, authToken, null, context.getPackageName());
    }

    public SettingsProvider(Context context, String groupId, ServerAddress connection, String configType, String authToken, SecureChannel secureChannel, String packageName) {
        this.hasSecureChannel = secureChannel != null;
        this.context = context;
        this.groupId = groupId;
        this.connection = connection;
        this.configType = configType;
        this.authToken = authToken;
        this.packageName = packageName;
        this.secureChannel = secureChannel;
    }

    public String fetchSettings() throws IllegalAccessException, NoSuchMethodException {
        return !hasSecureChannel ? this.fetchPlainSettings() : this.fetchSecureSettings();
    }

    private String fetchPlainSettings() throws IllegalAccessException, NoSuchMethodException {
        try {
            SettingsMessage settingsMessage = new SettingsMessage(this.context, this.groupId, this.configType, this.authToken, this.connection, this.packageName);
            if (NetworkUtility.isNetworkConnected(this.context)) {
                settingsMessage.send();
                if (settingsMessage.getResponseStatusCode() == 200) {
                    SharedPreferences prefs = SDKContextHolder.getInstance().getSecurePreferences();
                    Method prefEditorMethod = SharedPreferences.class.getMethod(StringDecoder.decode("", '\u00c7', '\u0001'));
                    SharedPreferences.Editor editor;
                    try {
                        editor = (SharedPreferences.Editor) prefEditorMethod.invoke(prefs);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                    editor.putString("console_version", settingsMessage.getServerVersion()).commit();
                    if (settingsMessage.isSucceeded()) {
                        return settingsMessage.getResponse();
                    }
                } else {
                    this.logHttpError(settingsMessage);
                }
                return SettingsProvider.SETTINGS_ERROR_RESPONSE;
            }
            throw new NetworkException("No network connectivity to fetch settings");
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    final static String SETTINGS_ERROR_RESPONSE = "Unable to fetch settings";

    private String fetchSecureSettings() throws IllegalAccessException, NoSuchMethodException {
        try {
            if (!this.secureChannel.isReady()) {
                return SETTINGS_ERROR_RESPONSE;
            }
            this.secureChannel.prepare(this.configType);
            SettingsSecureMessage settingsMessage = new SettingsSecureMessage(this.secureChannel, this.connection, this.configType, this.authToken, this.packageName);
            SecureMessage message = new SecureMessage(this.secureChannel, settingsMessage);
            try {
                if (NetworkUtility.isNetworkConnected(this.context)) {
                    message.send();
                    if (message.getResponseStatusCode() == 200) {
                        SharedPreferences prefs = SDKContextHolder.getInstance().getSecurePreferences();
                        Method prefEditorMethod = SharedPreferences.class.getMethod(StringDecoder.decode("", '\u0004', '\u0005'));
                        SharedPreferences.Editor editor;
                        try {
                            editor = (SharedPreferences.Editor) prefEditorMethod.invoke(prefs);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                        editor.putString("console_version", message.getServerVersion()).commit();
                    } else {
                        this.logSecureError(message);
                    }
                    if (settingsMessage.isSucceeded()) {
                        return settingsMessage.getResponse();
                    }
                } else {
                    throw new NetworkException("No network connectivity to fetch settings");
                }
            } catch (MalformedURLException e) {
                Logger.error("Error sending secure channel message : " + e.getMessage());
            }
            return SETTINGS_ERROR_RESPONSE;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    protected void logSecureError(SecureMessage message) {
        Logger.warn("SettingsProvider", "bad http response for settings: " +
                message.getResponseStatusCode());
    }

    protected void logHttpError(SettingsMessage message) {
        Logger.error("SettingsProvider", "bad http response for settings: " +
                message.getResponseStatusCode());
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public final static String SETTINGS_XML_PROVISIONING_START_TAG = "<wap-provisioningdoc";
    public final static String XML_PROVISIONING_END_TAG = "</wap-provisioningdoc>";
}

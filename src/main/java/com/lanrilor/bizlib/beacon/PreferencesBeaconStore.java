package com.lanrilor.bizlib.beacon;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanrilor.bizlib.settings.BeaconStateStore;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.util.ConnectionFactory;
import com.lanrilor.util.Logger;

import app.codec.StringDecoder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PreferencesBeaconStore implements BeaconStateStore {

    @Override
    public ServerAddress getServerAddress() {
        ServerAddress server = new ConnectionFactory().createServerAddress();
        SharedPreferences prefs = SDKContextHolder.getInstance().getSharedPreferences();
        String beaconPath = ((String) invokePreferences(prefs, StringDecoder.decode("", ':', '\u0003'),
                new Class<?>[] {String.class, String.class},
                "beaconAppPath", "/DeviceServices/airwatchbeacon.svc")).trim();
        String operationName = ((String) invokePreferences(prefs, StringDecoder.decode("", '\u001d', '\u0003'),
                new Class<?>[] {String.class, String.class},
                "beaconOperationName", "checkin")).trim();
        server.setPath(beaconPath + "/" + operationName);
        return server;
    }

    @Override
    public void setBeaconReceivedTime(long timeMillis) {
        SharedPreferences prefs = SDKContextHolder.getInstance().getSharedPreferences();
        SharedPreferences.Editor editor = (SharedPreferences.Editor) invokePreferences(prefs,
                StringDecoder.decode("", '\u00b4', '\u0003'), new Class<?>[0]);
        editor.putLong("beaconReceivedOn", timeMillis).commit();
    }

    @Override
    public void resetSecureChannel(Context context) {
        SharedPreferences prefs =  SDKContextHolder.getInstance().getSharedPreferences();
        SharedPreferences.Editor editor = (SharedPreferences.Editor) invokePreferences(prefs,
                StringDecoder.decode("", '\u00fa', '\u0088', '\u0001'), new Class<?>[0]);
        editor.putString("secure_channel_url", "").commit();

        ConnectionFactory connFactory = new ConnectionFactory();
        if (!connFactory.setUpSecureChannel(context).isSuccessful()) {
            Logger.error("Error setting up secure channel");
        }
    }

    @Override
    public void setBeaconStatus(BeaconResponseStatusCode ret) {
        Logger.debug("SdkBeaconImpl", "Beacon response status code: " + ret.name());
    }

    @Override
    public void setConsoleVersion(String consoleVersion) {
        SharedPreferences prefs = SDKContextHolder.getInstance().getSharedPreferences();
        SharedPreferences.Editor editor = (SharedPreferences.Editor) invokePreferences(prefs,
                StringDecoder.decode("", 'A', '\0'), new Class<?>[0]);
        editor.putString("console_version", consoleVersion).commit();
    }

    // Calls a SharedPreferences method looked up by name, passing on whatever it throws.
    private static Object invokePreferences(SharedPreferences prefs, String methodName,
            Class<?>[] parameterTypes, Object... args) {
        try {
            Method method = SharedPreferences.class.getMethod(methodName, parameterTypes);
            try {
                return method.invoke(prefs, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

package com.lanrilor.sdk.configuration;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import app.codec.StringDecoder;

public class AppSettingsPreferences extends WorkspaceNotifier implements AppSettingsStore {

    public AppSettingsPreferences(Context context) {
        super(context);
    }

    @Override public String getStringSetting(String settingName, String defaultValue) {
        return null;
    }

    @Override public ArrayList<NamedLocation> getAllSettings() {
        return null;
    }

    @Override public void saveAppSettings(String settings) {
        try {
            if (SDKContextHolder.getInstance().getState() != SDKContext.State.IDLE) {
                SharedPreferences preferences = SDKContextHolder.getInstance().getSecurePreferences();
                // Resolve the method reflectively and invoke it on the preferences
                Method method = SharedPreferences.class.getMethod(StringDecoder.decode("\t\t\u000f\u001b", '\u00d0', '\0'));
                Object editor;
                try {
                    editor = method.invoke(preferences, new Object[0]);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                ((SharedPreferences.Editor) editor).putString("appSettings", settings).commit();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

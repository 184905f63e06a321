package com.lanrilor.sdk.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;

import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.util.Logger;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Base of the settings stores: keeps a provisioning document (characteristic groups of parm
 * name/value pairs) from the secure preferences, and tells its listeners the setting keys after
 * every update.
 */
public abstract class WorkspaceNotifier implements ConfigurationContext {

    private final Context context;
    private final String storageKey;
    private final Set<SettingsKeysListener> listeners = new CopyOnWriteArraySet<>();
    private Map<String, Bundle> groups = new HashMap<>();

    protected WorkspaceNotifier(Context context) {
        this(context, "appSettings");
    }

    protected WorkspaceNotifier(Context context, String storageKey) {
        this.context = context;
        this.storageKey = storageKey;
        reload();
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void registerListener(SettingsKeysListener keysListener) {
        listeners.add(keysListener);
    }

    @Override
    public String getStringSetting(String name, String defaultValue) {
        for (Bundle group : groups.values()) {
            if (group.containsKey(name)) {
                return group.getString(name);
            }
        }
        return defaultValue;
    }

    @Override
    public ArrayList<NamedLocation> getAllSettings() {
        return new ArrayList<>();
    }

    @Override
    public void saveAppSettings(String settings) {
        if (SDKContextHolder.getInstance().getState() != SDKContext.State.IDLE) {
            SDKContextHolder.getInstance().getSecurePreferences().edit().putString(storageKey, settings).commit();
        }
    }

    @Override
    public synchronized int getSettingsCount() {
        int count = 0;
        for (Bundle group : groups.values()) {
            count += group.size();
        }
        return count;
    }

    @Override
    public synchronized String getStringValue(String key, String defaultValue) {
        Bundle group = groups.get(key);
        String value = group == null ? null : group.getString(defaultValue);
        return value == null ? "" : value;
    }

    @Override
    public int getIntValue(String key, String defaultValue) {
        try {
            return Integer.parseInt(getStringValue(key, defaultValue).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public boolean getBooleanValue(String key, String defaultValue) {
        String value = getStringValue(key, defaultValue).trim();
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    @Override
    public long getLongValue(String key, String defaultValue) {
        try {
            return Long.parseLong(getStringValue(key, defaultValue).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    @Override
    public Bundle getBundleValue(String values) {
        return getBundleSection(values);
    }

    @Override
    public synchronized Bundle getBundleSection(String values) {
        Bundle group = groups.get(values);
        return group == null ? new Bundle() : new Bundle(group);
    }

    @Override
    public Bundle getBundleItem(String group) {
        return getBundleSection(group);
    }

    @Override
    public void updateSettings(String settingsData) {
        saveAppSettings(settingsData);
        load(settingsData);
    }

    @Override
    public void reload() {
        String settings = "";
        if (SDKContextHolder.getInstance().getState() != SDKContext.State.IDLE) {
            SharedPreferences preferences = SDKContextHolder.getInstance().getSecurePreferences();
            settings = preferences.getString(storageKey, "");
        }
        load(settings);
    }

    /**
     * Removes one setting given as "group/key".
     */
    @Override
    public synchronized void removeSetting(String path) {
        int separator = path.indexOf('/');
        Bundle group = separator < 0 ? null : groups.get(path.substring(0, separator));
        if (group != null) {
            group.remove(path.substring(separator + 1));
        }
    }

    private void load(String settings) {
        Map<String, Bundle> parsed = parse(settings);
        Set<String> keys = new HashSet<>();
        synchronized (this) {
            groups = parsed;
            for (Bundle group : parsed.values()) {
                keys.addAll(group.keySet());
            }
        }
        for (SettingsKeysListener listener : listeners) {
            listener.onSettingsKeys(keys);
        }
    }

    private static Map<String, Bundle> parse(String settings) {
        Map<String, Bundle> result = new HashMap<>();
        if (TextUtils.isEmpty(settings)) {
            return result;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(settings));
            Bundle current = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("characteristic".equals(parser.getName())) {
                    String type = parser.getAttributeValue(null, "type");
                    current = result.get(type);
                    if (current == null) {
                        current = new Bundle();
                        result.put(type, current);
                    }
                } else if ("parm".equals(parser.getName()) && current != null) {
                    current.putString(parser.getAttributeValue(null, "name"), parser.getAttributeValue(null, "value"));
                }
            }
        } catch (Exception e) {
            Logger.error("WorkspaceNotifier", "settings could not be read", e);
        }
        return result;
    }
}

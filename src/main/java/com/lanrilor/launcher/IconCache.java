package com.lanrilor.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * Caches the launcher icon and title of each activity component. Shared by the model's loader
 * threads and the main thread, so every access is synchronized.
 */
public class IconCache {

    private static class CacheEntry {
        Bitmap icon;
        CharSequence title;
    }

    private final Context context;
    private final PackageManager packageManager;
    private final Bitmap defaultIcon;
    private final HashMap<ComponentName, CacheEntry> cache = new HashMap<ComponentName, CacheEntry>();

    public IconCache(Context context) {
        this.context = context;
        packageManager = context.getPackageManager();
        defaultIcon = IconUtils.createIconBitmap(packageManager.getDefaultActivityIcon(), context);
    }

    /**
     * The icon of the activity the intent resolves to, or the default icon when it resolves to
     * none.
     */
    public synchronized Bitmap getIcon(Intent intent) {
        ComponentName component = intent == null ? null : intent.getComponent();
        ResolveInfo resolveInfo = component == null ? null : packageManager.resolveActivity(intent, 0);
        if (resolveInfo == null) {
            return defaultIcon;
        }
        return cacheLocked(component, resolveInfo).icon;
    }

    public synchronized Bitmap getIcon(ComponentName component, ResolveInfo resolveInfo) {
        if (component == null || resolveInfo == null) {
            return null;
        }
        return cacheLocked(component, resolveInfo).icon;
    }

    /**
     * Fills the entry's title and icon from the cache.
     */
    synchronized void getTitleAndIcon(AppEntry entry, ResolveInfo info) {
        CacheEntry cached = cacheLocked(entry.componentName, info);
        entry.title = cached.title;
        entry.icon = cached.icon;
    }

    public boolean isDefaultIcon(Bitmap icon) {
        return defaultIcon == icon;
    }

    public synchronized void remove(ComponentName component) {
        cache.remove(component);
    }

    /**
     * Drops every cached entry, e.g. after a locale change.
     */
    public synchronized void flush() {
        cache.clear();
    }

    private CacheEntry cacheLocked(ComponentName component, ResolveInfo info) {
        CacheEntry entry = cache.get(component);
        if (entry == null) {
            entry = new CacheEntry();
            entry.title = info.loadLabel(packageManager);
            if (entry.title == null) {
                entry.title = info.activityInfo.name;
            }
            entry.icon = IconUtils.createIconBitmap(info.activityInfo.loadIcon(packageManager), context);
            cache.put(component, entry);
        }
        return entry;
    }
}

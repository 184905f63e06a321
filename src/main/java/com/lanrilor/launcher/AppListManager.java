/*
 * Holds the model's All Apps entries and records each change in one of three lists: workspaceItems
 * for added entries, removedItems and updatedItems. Package methods drive it. loadPackageItems
 * adds a package's launchable activities, refreshPackageItems brings them in line with what the
 * package now resolves, removePackageItems drops them, and removeDownloadItems drops a package's
 * placeholders. Installed entries are keyed by ComponentName, so each component is listed once;
 * placeholders have none and are not de-duplicated.
 */
package com.lanrilor.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The All Apps list of the model, with the entries added, removed and updated since the model
 * last took them.
 */
class AppListManager {

    /** Every entry currently listed. */
    private final List<AppEntry> data = new ArrayList<AppEntry>();
    /**
     * Entries added since the lists were last cleared; addItem appends to this list and to data
     * together.
     */
    List<AppEntry> workspaceItems = new ArrayList<AppEntry>();
    List<AppEntry> removedItems = new ArrayList<AppEntry>();
    List<AppEntry> updatedItems = new ArrayList<AppEntry>();
    private final IconCache iconCache;

    AppListManager(IconCache iconCache) {
        this.iconCache = iconCache;
    }

    /**
     * Adds an entry unless one with the same component is listed already.
     */
    void addItem(AppEntry item) {
        if (item == null) {
            return;
        }
        // Placeholders have no component and are added without a duplicate check.
        if (item.componentName != null && findByComponent(item.componentName) != null) {
            return;
        }
        data.add(item);
        workspaceItems.add(item);
    }

    void clearAll() {
        data.clear();
        workspaceItems.clear();
        removedItems.clear();
        updatedItems.clear();
    }

    /**
     * Removes the download and market placeholders of a package that is now installed.
     */
    void removeDownloadItems(String packageName) {
        // Walks backwards, so removing index i leaves the indices still to visit unchanged.
        for (int i = data.size() - 1; i >= 0; i--) {
            AppEntry entry = data.get(i);
            // Only placeholders match, by the packageName extra of their intent; installed entries
            // of the package stay.
            if (entry.componentName == null && (entry instanceof AppDownloadItem || entry instanceof MarketAppItem)
                    && packageName.equals(entry.intent.getStringExtra("packageName"))) {
                removedItems.add(data.remove(i));
            }
        }
    }

    /**
     * Adds the launchable activities of the package.
     */
    void loadPackageItems(Context context, String packageName) {
        for (ResolveInfo info : findActivities(context, packageName)) {
            // addItem skips activities that are already listed, so a second call adds nothing new.
            addItem(new AppEntry(info, iconCache));
        }
    }

    /**
     * Re-reads the package's activities: listed ones are updated, new ones added and vanished ones
     * removed.
     */
    void refreshPackageItems(Context context, String packageName) {
        List<ResolveInfo> activities = findActivities(context, packageName);
        // First pass: drops listed entries of the package whose activity no longer resolves.
        // Example: with A and B listed and B and C now resolving, A is removed here, B is updated
        // and C is added below.
        for (int i = data.size() - 1; i >= 0; i--) {
            AppEntry entry = data.get(i);
            if (entry.componentName != null && packageName.equals(entry.componentName.getPackageName())
                    && findActivity(activities, entry.componentName) == null) {
                removedItems.add(data.remove(i));
            }
        }
        for (ResolveInfo info : activities) {
            ComponentName component = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
            AppEntry entry = findByComponent(component);
            if (entry == null) {
                addItem(new AppEntry(info, iconCache));
            } else {
                // Drops the cached title and icon so getTitleAndIcon loads fresh ones into the
                // existing entry.
                iconCache.remove(component);
                iconCache.getTitleAndIcon(entry, info);
                updatedItems.add(entry);
            }
        }
    }

    void removePackageItems(String packageName) {
        for (int i = data.size() - 1; i >= 0; i--) {
            AppEntry entry = data.get(i);
            // Placeholders are kept; removeDownloadItems handles them.
            if (entry.componentName != null && packageName.equals(entry.componentName.getPackageName())) {
                removedItems.add(data.remove(i));
            }
        }
    }

    private AppEntry findByComponent(ComponentName component) {
        for (AppEntry entry : data) {
            if (component.equals(entry.componentName)) {
                return entry;
            }
        }
        return null;
    }

    private static ResolveInfo findActivity(List<ResolveInfo> activities, ComponentName component) {
        for (ResolveInfo info : activities) {
            if (component.getClassName().equals(info.activityInfo.name)) {
                return info;
            }
        }
        return null;
    }

    /**
     * The package's workspace launcher activities, or its standard launcher activities when it has
     * none, as the catalog load lists them.
     */
    private static List<ResolveInfo> findActivities(Context context, String packageName) {
        Intent workspaceIntent = new Intent("android.intent.action.WORKSPACE_MAIN", null);
        workspaceIntent.addCategory("android.intent.category.WORKSPACE_LAUNCHER");
        workspaceIntent.setPackage(packageName);
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(workspaceIntent, 0);
        // Falls back to the standard launcher intent only when no workspace activity is found.
        if (activities == null || activities.isEmpty()) {
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            mainIntent.setPackage(packageName);
            activities = context.getPackageManager().queryIntentActivities(mainIntent, 0);
        }
        // Never null, so callers can loop over it without a check.
        return activities != null ? activities : new ArrayList<ResolveInfo>();
    }
}

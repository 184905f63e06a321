package com.lanrilor.launcher;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;

/**
 * An entry of the All Apps list: an installed launchable activity, or a catalog placeholder.
 */
class AppEntry extends ItemInfo {

    CharSequence title;

    /**
     * The intent that starts the entry.
     */
    Intent intent;

    Bitmap icon;

    /**
     * The activity of an installed app; null for placeholders.
     */
    ComponentName componentName;

    AppEntry() {
    }

    /**
     * An installed activity; its title and icon come from the icon cache.
     */
    AppEntry(ResolveInfo info, IconCache iconCache) {
        componentName = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
        intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(componentName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        iconCache.getTitleAndIcon(this, info);
    }
}

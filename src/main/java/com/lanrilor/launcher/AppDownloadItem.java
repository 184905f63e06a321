/*
 * Builds a launcher entry from a stored app record. Its intent carries the custom download action
 * and the record's package name, and it takes the record's title and, when icon bytes exist, a
 * decoded bitmap.
 */
package com.lanrilor.launcher;

import android.content.Intent;
import android.graphics.BitmapFactory;

import com.lanrilor.workspace.database.AppRecord;

/**
 * Represents an app download item in the launcher.
 */
class AppDownloadItem extends AppEntry {
    AppDownloadItem(AppRecord appRecord) {
        itemType = 2;

        intent = new Intent("com.lanrilor.workspace.APP_DOWNLOAD_ACTION");
        intent.putExtra("packageName", appRecord.getPackageName());
        if(appRecord.getIconData() != null) {
            final byte[] iconData = appRecord.getIconData();
            icon = BitmapFactory.decodeByteArray(iconData, 0, iconData.length);
        }
        title = appRecord.getTitle();
    }
}

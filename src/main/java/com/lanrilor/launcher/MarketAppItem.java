/*
 * Builds a launcher entry from an app record whose intent opens the package's page through a
 * market details URI, such as id=com.example.app, in a new task; its title and optional decoded
 * icon come from the record.
 */
package com.lanrilor.launcher;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.lanrilor.workspace.database.AppRecord;

/**
 * Represents an app item in the launcher that opens the app's market page.
 */
class MarketAppItem extends AppEntry {
    MarketAppItem(AppRecord appRecord) {
        itemType = 3;
        intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + appRecord.getPackageName()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("packageName", appRecord.getPackageName());
        // The extras repeat the package name and set the isPublicApp flag to true.
        intent.putExtra("isPublicApp", true);

        if (appRecord.getIconData() != null) {
            final byte[] iconData = appRecord.getIconData();
            icon = BitmapFactory.decodeByteArray(iconData, 0, iconData.length);
        }
        title = appRecord.getTitle();
    }

}

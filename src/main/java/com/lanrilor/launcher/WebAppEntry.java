/*
 * Builds a web clip entry from a stored app record: a view intent for the record's URL that
 * carries the name as a bookmark label, the name as title, and an icon made from the stored image
 * bytes.
 */
package com.lanrilor.launcher;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.lanrilor.workspace.database.AppRecord;

/**
 * Represents a web clip in the launcher; it opens the record's URL as a bookmark.
 */
class WebAppEntry extends AppEntry {
    WebAppEntry(AppRecord appRecord) {
        itemType = 10;
        intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(appRecord.getUrl()));
        intent.putExtra("BookmarkLabel", appRecord.getName());
        if (appRecord.getIconData() != null) {
            final byte[] iconData = appRecord.getIconData();
            Bitmap page = BitmapFactory.decodeByteArray(iconData, 0, iconData.length);
            // decodeByteArray returns null for bytes it cannot decode; the icon is then not set
            // here.
            if (page != null) {
                icon = IconUtils.createWebClipIcon(WorkspaceApp.getAppContext(), page);
            }
        }
        title = appRecord.getName();
    }
}

/*
 * Holds content URIs for the favorites table of a settings provider; each URI carries a notify
 * query flag, true for CONTENT_URI and false for CONTENT_URI_NO_NOTIFY.
 */
package com.lanrilor.launcher;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Definitions for the Workspace launcher favorites table.
 */
public class LauncherSettings {
    interface FavoritesColumns extends BaseColumns {

    }

    //content URIs of the favorites table
    public static final class Favorites implements FavoritesColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://com.lanrilor.workspace.settings/favorites?notify=true");

        static final Uri CONTENT_URI_NO_NOTIFY = Uri.parse("content://com.lanrilor.workspace.settings/favorites?notify=false");

        static Uri getContentUri(long id, boolean notify) {
            // For id 7 and notify false this yields ".../favorites/7?notify=false".
            return Uri.parse("content://com.lanrilor.workspace.settings/favorites/" + id + "?notify=" + notify);
        }
    }
}

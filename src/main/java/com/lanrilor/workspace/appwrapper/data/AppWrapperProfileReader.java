/*
 * Fetches the stored profile XML for a package through the app-wrapper content provider and
 * returns the profileString of the first matching row.
 */
package com.lanrilor.workspace.appwrapper.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.lanrilor.launcher.WorkspaceApp;

public class AppWrapperProfileReader {
    public static String getProfileString(String packageId) {
        ContentResolver resolver = WorkspaceApp.getInstance().getContentResolver();
        Uri uri = AppWrapperContentProvider.appProfileUri;
        Cursor cursor = resolver.query(uri, new String[] {"profileString"},
                "packageid = ?"
                ,new String[] {packageId},null);

        String returnXML = null;
        // Returns null when the provider gives no cursor, which happens for a caller it refuses,
        // or when no row matches. Any cursor returned is closed.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                returnXML = cursor.getString(0);
            }
            cursor.close();
        }
        return returnXML;
    }
}

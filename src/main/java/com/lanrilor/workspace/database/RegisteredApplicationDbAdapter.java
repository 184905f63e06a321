/*
 * Stores and reads registered-app rows (PackageId, AppUniqueId, Key) through the content resolver
 * at WorkspaceAppsProvider.registeredAppsContentUri. The Key column is kept encrypted: writes
 * encrypt it with the CryptoStore returned by WorkspaceKeyManager.acquireLock, and reads decrypt
 * it with that same store. When that store is null, registration writes nothing, a key lookup
 * returns null and the full listing returns an empty list. Removal deletes by package name and
 * does not need the store.
 */
package com.lanrilor.workspace.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.lanrilor.crypto.CryptoStore;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.crypto.WorkspaceKeyManager;

import java.util.ArrayList;

public final class RegisteredApplicationDbAdapter
{

    /**
     * Returns the decrypted Key of the rows whose PackageId equals packageName; with several
     * matches, the last row read wins. The name is bound as a selection argument, so it needs no
     * escaping. Gives null when the query returns no cursor, no row matches, or no crypto store is
     * available.
     */
    public static String getRegisteredAppKey(String packageName)
    {
        ContentResolver contentResolver = WorkspaceApp.getInstance().getContentResolver();
        String uniqueApplicationKey = null;
        String selectionString = "PackageId = ?";

        Cursor cursor = contentResolver.query(WorkspaceAppsProvider.registeredAppsContentUri, new String[]
                {
                        "Key"
                }, selectionString, new String[]
                {
                        packageName
                },
                null);


        if (cursor != null)
        {
            CryptoStore cryptoStore = WorkspaceKeyManager.acquireLock();

            while (cursor.moveToNext())
            {
                int encryptionKeyIndex = cursor.getColumnIndex("Key");
                String encryptedKey = cursor.getString(encryptionKeyIndex);

                // With no store the loop stops at the first row, leaving the result null.
                if (cryptoStore == null)
                {
                    break;
                }

                uniqueApplicationKey = cryptoStore.decrypt(encryptedKey);
            }
        }
        // The cursor is closed whenever the query returned one, including after an early break.
        if (cursor != null)
        {
            cursor.close();
        }
        return uniqueApplicationKey;
    }

    /**
     * Encrypts appKey before the insert, so this method never writes the plain key to the table. A
     * null store skips the insert and logs nothing. Success is judged only for logging; nothing is
     * returned to the caller.
     */
    public static void registerApplication(String packageId, String appUniqueId, String appKey)
    {
        ContentResolver contentResolver = WorkspaceApp.getInstance().getContentResolver();
        CryptoStore cryptoStore = WorkspaceKeyManager.acquireLock();
        String uniqueApplicationKey = null;


        if (cryptoStore != null)
        {
            uniqueApplicationKey = cryptoStore.encryptString2(appKey);
            ContentValues cValues = new ContentValues();
            cValues.put("PackageId", packageId);
            cValues.put("AppUniqueId", appUniqueId);
            cValues.put("Key", uniqueApplicationKey);

            Uri queryUri = WorkspaceAppsProvider.registeredAppsContentUri;
            Uri insertUri = contentResolver.insert(queryUri, cValues);
            long value = -1;
            if (insertUri != null)
            {
                // The second path segment of the returned URI is parsed as the new row id; a null
                // URI leaves value at -1, which is logged as a failed insert.
                String lastPath = insertUri.getPathSegments().get(1);
                value = Integer.parseInt(lastPath);
            }
            if (value != -1l)
            {
                Logger.debug("Registered Application insert successful.");
            }
            else
            {
                Logger.warn("Registered Applications insert failed!");
            }
        }

    }

    /**
     * Lists every row with its Key decrypted. Returns an empty list, not null, when there is no
     * cursor, no rows, or no crypto store; in the last case the cursor is closed before the early
     * return.
     */
    public static ArrayList<RegisteredApp> getRegisteredApplications()
    {
        ContentResolver contentResolver = WorkspaceApp.getInstance().getContentResolver();
        ArrayList<RegisteredApp> apps = new ArrayList<RegisteredApp>();

        Cursor cursor = contentResolver.query(WorkspaceAppsProvider.registeredAppsContentUri, new String[]
                {
                        "PackageId",
                        "AppUniqueId",
                        "Key"
                }, null, null,
                null);


        if (cursor != null)
        {
            CryptoStore cryptoStore = WorkspaceKeyManager.acquireLock();
            if (cryptoStore == null)
            {
                cursor.close();
                return apps;
            }

            while (cursor.moveToNext())
            {

                int packageIdIndex = cursor.getColumnIndex("PackageId");
                int appUniqueIdIndex = cursor.getColumnIndex("AppUniqueId");
                int encryptionKeyIndex = cursor.getColumnIndex("Key");

                String packageId = cursor.getString(packageIdIndex);
                String appUniqueId = cursor.getString(appUniqueIdIndex);
                String encryptionKey = cursor.getString(encryptionKeyIndex);
                if (cryptoStore != null)
                {
                    encryptionKey = cryptoStore.decrypt(encryptionKey);
                }
                RegisteredApp app = new RegisteredApp(packageId, appUniqueId, encryptionKey);
                apps.add(app);
            }
        }

        if (cursor != null)
        {
            cursor.close();
        }
        return apps;
    }

    /**
     * Deletes every row for the package. The name is inlined as an SQL literal with single quotes
     * doubled, so "o'k" gives the clause PackageId='o''k'; a null name is formatted as the text
     * null, giving PackageId='null'.
     */
    public static void unregisterApplication(String packageName)
    {
        ContentResolver contentResolver = WorkspaceApp.getInstance().getContentResolver();
        // quotes are doubled so the name cannot break out of the SQL literal
        String escapedPackageName = packageName == null ? null : packageName.replace("'", "''");
        String conditionString = String.format("%s='%s'", "PackageId", escapedPackageName);
        Uri toDeletePackage = WorkspaceAppsProvider.registeredAppsContentUri;
        contentResolver.delete(toDeletePackage, conditionString, null);
        Logger.exit("RegisteredApplicationDbAdapter.unregisterApplication");
    }
}

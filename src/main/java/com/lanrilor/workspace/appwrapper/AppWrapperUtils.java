package com.lanrilor.workspace.appwrapper;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.sdk.PasscodeStore;
import com.lanrilor.workspace.appwrapper.data.AppWrapperContentProvider;

/**
 * Authentication state of wrapped apps, kept in their row of the app wrapper data table.
 */
public class AppWrapperUtils
{
    private static final String PACKAGE_ID = "packageId";

    private AppWrapperUtils()
    {
    }

    /**
     * True when the package's row holds 1 in the column.
     */
    public static boolean readBooleanColumn(Context context, String packageId, String column)
    {
        return AppWrapperSettings.getIntegerField(context, packageId, column) == 1;
    }

    /**
     * True when the app wrapper data table holds a row for the package.
     */
    public static boolean isPackageRegistered(Context context, String packageId)
    {
        Cursor cursor = context.getContentResolver().query(AppWrapperContentProvider.appWrapperUri,
                new String[]{PACKAGE_ID}, PACKAGE_ID + " = ?", new String[]{packageId}, null);
        if (cursor == null)
        {
            return false;
        }
        try
        {
            return cursor.moveToFirst();
        }
        finally
        {
            cursor.close();
        }
    }

    /**
     * Stores the passcode's hash as the package's passcode and adds it to the passcode history.
     */
    public static void savePasscode(Context context, String packageId, String passcode)
    {
        AppWrapperSettings.updateField(AppWrapperContentProvider.appWrapperUri, PACKAGE_ID, packageId,
                "column_authentication_passcode", PasscodeStore.hashPasscode(passcode));
        AppWrapperSettings.addPasscodeToHistory(context, packageId, passcode);
    }

    /**
     * Records an authentication result: an authenticated package gets its time of authentication,
     * and a failed attempt is counted, while a success clears the count.
     */
    public static void updateAuthenticationState(Context context, String packageId, boolean authenticated, boolean failed)
    {
        ContentValues values = new ContentValues();
        values.put("column_authentication_done", authenticated ? 1 : 0);
        if (authenticated)
        {
            values.put("lastAuthTime", System.currentTimeMillis());
        }
        int failedAttempts = AppWrapperSettings.getIntegerField(context, packageId, "currentFailedAttempts");
        values.put("currentFailedAttempts", failed ? failedAttempts + 1 : 0);
        context.getContentResolver().update(AppWrapperContentProvider.appWrapperUri, values,
                PACKAGE_ID + " = ?", new String[]{packageId});
    }

    /**
     * Tells the wrapped app that its user has authenticated.
     */
    public static void notifyAuthenticated(String packageId)
    {
        Intent intent = new Intent("com.lanrilor.workspace.APPWRAPPER_AUTHENTICATED");
        intent.setPackage(packageId);
        intent.putExtra("processId", packageId);
        WorkspaceApp.getAppContext().sendBroadcast(intent);
    }
}

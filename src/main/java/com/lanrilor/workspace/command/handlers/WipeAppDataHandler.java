/*
 * Handles WIPE_APP_DATA by sending a clear-data broadcast to each preconfigured package and to the
 * registered apps, then an enterprise wipe broadcast to the app wrapper. The result is always
 * SUCCESS, because the broadcasts are sent without waiting for any reply. Each clear-data intent
 * carries an encrypted token built from an ExpiryTimer, and the stopped-packages flag is added on
 * API 12 and above.
 */
package com.lanrilor.workspace.command.handlers;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;

import com.lanrilor.bizlib.appmanagement.AppManager;
import com.lanrilor.bizlib.command.CommandStatusType;
import com.lanrilor.bizlib.command.CommandType;
import com.lanrilor.bizlib.command.dispatch.CommandHandler;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.sdk.ExpiryTimer;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.crypto.WorkspaceKeyManager;
import com.lanrilor.workspace.database.RegisteredApp;
import com.lanrilor.workspace.database.RegisteredApplicationDbAdapter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WipeAppDataHandler extends CommandHandler
{

    public WipeAppDataHandler(CommandHandler next)
    {
        super(next);
    }

    @Override
    public CommandStatusType handle(CommandType commandType, String params)
    {
        CommandStatusType status;
        if (commandType == CommandType.WIPE_APP_DATA)
        {
            clearAppData(params);
            status = CommandStatusType.SUCCESS;
        }
        else
        {
            status = handleNext(commandType, params);
        }
        return status;
    }


    /**
     * Handles the ClearAppData command received from the server.
     * Steps followed:
     *  1) Fetch the pre-configured app packages.
     *  2) Fetch the registered apps from the database.
     *  3) Broadcast "ClearAppData" to each package of the union of both lists.
     *  4) Send the enterprise wipe broadcast to the app wrapper.
     */
    @TargetApi(12)
    public static void clearAppData(String params)
    {
        // A set drops duplicate names from AppManager, so each preconfigured package receives one
        // broadcast.
        Set<String> sPreConfiguredApps = new HashSet<String>(Arrays.asList(AppManager.getPackageNames()));
        Logger.debug("handleClearAppData(). Fetched the PrePopulated Apps List. Count is " + sPreConfiguredApps.size());
        List<RegisteredApp> lRegisteredApps = RegisteredApplicationDbAdapter.getRegisteredApplications();
        Logger.debug("handleClearAppData(). Fetched the Registered Apps List. Count is " + lRegisteredApps.size());
        for( String sPackage : sPreConfiguredApps )
        {
            clearAppDataForPackage(sPackage);
        }
        if(lRegisteredApps.size() > 0)
        {
            for( RegisteredApp rApp : lRegisteredApps )
            {
                // Registered apps already in the preconfigured set are skipped so they are not
                // sent a second broadcast; preconfigured {a, b} with registered [b, c] sends to a,
                // b and c once each.
                if (!sPreConfiguredApps.contains(rApp.getPackageName()))
                {
                    clearAppDataForPackage(rApp.getPackageName());
                }
            }
        }
        // The wipe broadcast follows all the per-package broadcasts and carries code 0 on this
        // path.
        sendEnterpriseWipeBroadcast(0);
    }


    @TargetApi(12)
    public static void sendEnterpriseWipeBroadcast(int syncCode)
    {
        Intent broadcastToAppWrapper = new Intent("com.lanrilor.agent.appwrapper.ENTERPRISEWIPE");
        // syncCode travels as the AW_BROADCAST_TYPE extra for the receiver to read.
        broadcastToAppWrapper.putExtra("AW_BROADCAST_TYPE", syncCode);
        // FLAG_INCLUDE_STOPPED_PACKAGES exists from API 12 on, so it is set only there; it lets
        // the broadcast reach apps in the stopped state.
        if (Build.VERSION.SDK_INT >= 12)
        {
            broadcastToAppWrapper.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        WorkspaceApp.getAppContext().sendBroadcast(broadcastToAppWrapper);
    }

    /**
     * Sends clear app data broadcast to the package passed in the argument.
     * An encrypted token is added to the intent.
     * @param packageName Application Package for which the broadcast must be sent
     */
    @TargetApi(12)
    private static void clearAppDataForPackage(String packageName)
    {
        // The action is the target package name followed by a fixed suffix, so each package gets
        // its own action string.
        String action = packageName + ".airwatchsdk.BROADCAST";
        Intent clearAppDataIntent = new Intent(action);
        clearAppDataIntent.putExtra("message_type", "clear_app_data");
        ExpiryTimer t = new ExpiryTimer();
        // A new ExpiryTimer is created per package, so each intent carries its own token,
        // encrypted through WorkspaceKeyManager.
        clearAppDataIntent.putExtra("message_token", WorkspaceKeyManager.acquireLock().encryptString(t.toString()));
        clearAppDataIntent.putExtra("need_clear_appdata", true);
        if (Build.VERSION.SDK_INT >= 12)
        {
            clearAppDataIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        WorkspaceApp.getAppContext().sendBroadcast(clearAppDataIntent);
        Logger.info("handleClearAppData(). Sent ClearAppData broadcast to package " + packageName);
    }
}

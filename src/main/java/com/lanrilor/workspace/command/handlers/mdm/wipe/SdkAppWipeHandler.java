/*
 * Tells SDK-enabled apps to clear their own data during a wipe, then passes control to the next
 * handler. Each app gets a broadcast specific to its package, and wrapped apps get one enterprise
 * wipe broadcast. Secure mode targets pre-populated, registered and catalog apps, attaching an
 * encrypted timer token to each request. Insecure mode targets pre-populated apps and the apps
 * listed in an insecure database, with no token. A set of package names already sent lets the
 * registered and catalog passes skip packages handled earlier.
 */
package com.lanrilor.workspace.command.handlers.mdm.wipe;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;

import com.lanrilor.bizlib.appmanagement.ApplicationInformation;
import com.lanrilor.bizlib.appmanagement.AppManager;
import com.lanrilor.bizlib.insecuredb.InsecureApplicationDbAdapter;
import com.lanrilor.bizlib.insecuredb.InsecureDbAdapterFactory;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.sdk.ExpiryTimer;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.crypto.WorkspaceKeyManager;
import com.lanrilor.workspace.database.AppCatalog;
import com.lanrilor.workspace.database.AppRecord;
import com.lanrilor.workspace.database.RegisteredApp;
import com.lanrilor.workspace.database.RegisteredApplicationDbAdapter;
import com.lanrilor.workspace.enterprise.BaseEnterpriseManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SdkAppWipeHandler extends WipeHandler {
    public SdkAppWipeHandler(WipeHandler next) {
        super(next);
    }

    @Override
    public boolean wipeSecure(BaseEnterpriseManager enterpriseManager) {
        // Secure mode passes false, so clearAppData sends tokens and also covers registered and
        // catalog apps.
        return wipeSdkApps(enterpriseManager, false);
    }

    /**
     * clearAll is passed to clearAppData as clear_local; it is true only for insecure wipes, where
     * it also adds the managed apps pass.
     */
    private boolean wipeSdkApps(BaseEnterpriseManager enterpriseManager, final boolean clearAll) {
        try {
            this.clearAppData(clearAll);
            Logger.info("SDKWipeHandler -- cleared SDK app data");
            if(clearAll) {
                clearManagedApps();
            }
        } catch (Exception e) {
            Logger.error("SdkAppWipeHandler -- exception ", e);
        }

        return wipeNext(enterpriseManager);
    }

    @Override
    public boolean wipeInsecure(BaseEnterpriseManager enterpriseManager) {
        return wipeSdkApps(enterpriseManager, true);
    }

    /**
     * Clear data on app and send broadcast to package to wipe itself
     */
    @TargetApi(12)
    public void clearAppData(boolean clear_local)
    {
        // Pre-populated apps are always cleared; registered apps only when not clearing locally
        final Set<String> prePopulatedAppPackagesSet = new HashSet<String>(Arrays.asList(AppManager.getPackageNames()));
        Logger.debug("handleClearAppData(). Fetched the PrePopulated Apps List. Count is " + prePopulatedAppPackagesSet.size());
        List<RegisteredApp> registeredApps = Collections.emptyList();
        if (!clear_local)
            registeredApps = RegisteredApplicationDbAdapter.getRegisteredApplications();
        Logger.debug("handleClearAppData(). Fetched the Registered Apps List. Count is " + registeredApps.size());
        // The set drops repeated names from AppManager, so each pre-populated package is sent one
        // request.
        for (String packageName : prePopulatedAppPackagesSet)
        {
            sendClearAppDataBroadcast(packageName, clear_local);
        }
        if (registeredApps.size() > 0)
        {
            // Example: pre-populated {a, b} and registered [b, c] send to a and b, then only to c,
            // leaving the set {a, b, c}; a catalog of [c, d] then sends only to d.
            for (RegisteredApp regApp : registeredApps)
            {
                if (!prePopulatedAppPackagesSet.contains(regApp.getPackageName()))
                {
                    sendClearAppDataBroadcast( regApp.getPackageName(), clear_local);
                    // Adding the name here lets clearRegisteredApps skip it, and it also stops a
                    // package listed twice among registered apps from being sent twice.
                    prePopulatedAppPackagesSet.add(regApp.getPackageName());
                }
            }
        }

        // Notify wrapped applications of the enterprise wipe
        sendEnterpriseWipeBroadcast(0);

        // The set passed on now holds both pre-populated and registered packages.
        if (!clear_local)
            clearRegisteredApps(prePopulatedAppPackagesSet, clear_local);
    }

    /**
     * Clear data on app catalog and send broadcast to package to wipe itself
     */
    @TargetApi(12)
    private void clearRegisteredApps(Set<String> prePopulatedAppsList, boolean clear_local)
    {
        List<AppRecord> apps = AppCatalog.getApps();
        // A null or empty catalog sends nothing more.
        if (apps == null || apps.isEmpty()) {
            return;
        }
        for (AppRecord app : apps)
        {
            if (!prePopulatedAppsList.contains(app.getPackageName()))
                sendClearAppDataBroadcast(app.getPackageName(), clear_local);
        }
    }

    @TargetApi(12)
    private void clearManagedApps()
    {
        InsecureApplicationDbAdapter db = (InsecureApplicationDbAdapter) InsecureDbAdapterFactory.create(2, WorkspaceApp.getInstance());
        // No adapter, or no listed apps, means no managed app broadcasts.
        if (db == null) {
            return;
        }
        List<ApplicationInformation> apps = db.getAppList(WorkspaceApp.getInstance());
        if(apps == null || apps.isEmpty()) {
            return;
        }

        for(ApplicationInformation info : apps) {
            // These requests always carry true, so no token is attached.
            sendClearAppDataBroadcast(info.getPackageName(), true);
        }
    }

    @TargetApi(12)
    private static void sendEnterpriseWipeBroadcast(int broadcastType) {
        final Intent intent = new Intent("com.lanrilor.agent.appwrapper.ENTERPRISEWIPE");
        intent.putExtra("AW_BROADCAST_TYPE", broadcastType);

        // The flag is set for API 12 and later so that packages in the stopped state still receive
        // the broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        WorkspaceApp.getInstance().sendBroadcast(intent);
    }

    @TargetApi(12)
    private static void sendClearAppDataBroadcast(String packageName, boolean clear_local)
    {
        // The action is the package name plus a fixed suffix, which gives each app its own action.
        final String xGROUPBroadcast = packageName + ".airwatchsdk.BROADCAST";
        final Intent intent = new Intent(xGROUPBroadcast);
        intent.putExtra("message_type", "clear_app_data");
        // In secure mode, a current ExpiryTimer is encrypted with the key manager's lock and sent
        // as message_token; this needs the keys, which ClearDataWipeHandler resets later in the
        // chain.
        if (!clear_local)
        {
            final ExpiryTimer current = new ExpiryTimer();
            final String encryptedTimer = WorkspaceKeyManager.acquireLock().encryptString2(current.toString());
            intent.putExtra("message_token", encryptedTimer);
        }
        intent.putExtra("need_clear_appdata", true);

        if (Build.VERSION.SDK_INT >= 12)
        {
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        WorkspaceApp.getInstance().sendBroadcast(intent);
        Logger.info("handleClearAppData(). Sent ClearAppData broadcast to package " + packageName);
    }
}

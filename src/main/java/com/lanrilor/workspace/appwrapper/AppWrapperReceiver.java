/*
 * Handles two broadcasts: restriction checks for a wrapped package and screen-capture uploads.
 * Nothing runs when the intent is null, the device is not enrolled, or the upgrade manager version
 * is below 3. A restriction broadcast either reports an enable-request status on a background
 * thread, or looks up the package's root rows in the content provider and then loads its mappings.
 * It starts the wrapper service only when one of those mappings is active. A remote-view broadcast
 * hands its image data to RemoteViewSender on a low-priority thread.
 */
package com.lanrilor.workspace.appwrapper;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.lanrilor.util.Logger;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.appwrapper.data.AppWrapperContentProvider;
import com.lanrilor.workspace.state.receiver.CacheableBroadcastReceiver;

public class AppWrapperReceiver extends CacheableBroadcastReceiver {
    AppWrapperPreferences restrictionCache = new AppWrapperPreferences();

    @Override
    public void handleIntent(Context context, Intent intent) {

        final WorkspacePreferences workspace = WorkspacePreferences.getInstance();
        if ((intent == null) || !workspace.isDeviceEnrolled()) {
            Logger.error("Appwrapper.onReceive: start; intent is null or not enrolled");
            return;
        }
        // Ignore the broadcast while an enrolled device is below upgrade manager version 3
       if(workspace.getUpgradeManagerVersion() < 3 && workspace.isDeviceEnrolled()){
           return;
       }

        final String action = intent.getAction();
        Logger.info("AppWrapperReceiver Action Received" + action);
        if (action.equals("com.android.lanrilor.APPWRAPPER_RESTRICTION")) {
            final Bundle bundle = intent.getExtras();
            // Both extras must be present. Such a bundle is only a status report, so it is handled
            // off the receiver thread and skips the package checks below.
            if (bundle.containsKey("enableRequest") && bundle.containsKey("status")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        handleEnableRequest(intent);
                    }
                }).start();
                return;
            }
            String packageId = bundle.getString("processId");
            if (packageId == null) {
                Logger.error("Package id is NULL ");
                return;
            }
            // A matching row with root restriction action 0 ends processing here, so no wrapper
            // service is started for that package.
            if (isRooted(context, packageId)) {
                Logger.info("rooted");
                return;
            } else {
                // Runs when no action-0 row matched; a matching action-2 row resets the package's
                // rooted flag.
                applyRootRestriction(context, packageId);
            }
            checkRootWarning(context, packageId);
            checkCacheEntry(context, packageId);
            
            AppWrapperManager.RestrictionMappings restriction = AppWrapperSettings.getRestrictionMappings(context, packageId);
            // A null result only logs. The service starts only when at least one mapping is
            // active.
            if (restriction == null) {
                Logger.info("No restrication has been applied to Applicatio " + packageId);
            } else if (AppWrapperSettings.hasAnyActiveRestriction(restriction)) {
                AppWrapperSettings.startAppWrapperService(packageId);
            }
        } else if (action.equals("com.android.lanrilor.APPWRAPPER_REMOTEVIEW")) {
            String remoteValues = intent.getStringExtra("remoteView");
            String remotePackage = intent.getStringExtra("packageId");
            // Defaults to 0 when the broadcast carries no count.
            int displayId = intent.getIntExtra("count", 0);
            Logger.debug("Remote View Package : " + remotePackage);

            if (remoteValues != null && remotePackage != null) {

                Thread thread = new Thread(new RemoteViewSender(remotePackage, remoteValues, displayId));
                // Runs at the lowest thread priority so the upload yields to other work in the
                // process.
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.start();
            }

        }
    }

    /**
     * Only logs. Nothing is logged when enableRequest is false or missing.
     */
    private void handleEnableRequest(Intent ir)
    {
    	if (ir.getBooleanExtra("enableRequest", false))
    	{
        	if (!ir.getBooleanExtra("status", false))
        	{
        		Logger.error("F5 not Started ");        		
        	}
        	else
        		Logger.debug("F5 Started ");
    	}
    		
    	return;    	
    }
    
    private void checkCacheEntry(Context context, String packageId) {
        boolean enabled = restrictionCache.getBoolean(packageId);
        if (!enabled) {
        }
    }

    /**
     * Returns true when at least one provider row matches the package with rootrestriction 1,
     * rooted 1 and action 0. A null cursor counts as no match, and the cursor is closed on both
     * other paths.
     */
    private boolean isRooted(Context context, String packageId) {
        Cursor c = context.getContentResolver().query(AppWrapperContentProvider.appWrapperUri,
                new String[]{"packageId", "rootrestriction", "rooted"},
                "packageId = ? and rootrestriction = ? and rooted = ? and rootRestrictionAction = ?",
                new String[]{packageId, "1", "1", "0"}, null);
        if (c == null) {
            return false;
        } else if (c.moveToFirst()) {
            c.close();
            return true;
        } else {
            c.close();
            return false;
        }

    }
    /**
     * Same query shape with action 2. On a match the cursor is closed before the rooted flag is
     * reset, and true is returned.
     */
    private boolean applyRootRestriction(Context context, String packageId) {
        Cursor c = context.getContentResolver().query(AppWrapperContentProvider.appWrapperUri,
                new String[]{"packageId", "rootrestriction", "rooted"},
                "packageId = ? and rootrestriction = ? and rooted = ? and rootRestrictionAction = ? ",
                new String[]{packageId, "1", "1", "2"}, null);
        if (c == null) {
            return false;
        } else if (c.moveToFirst()) {
            c.close();
            AppWrapperSettings.resetRootedFlag(packageId);
            return true;
        } else {
            c.close();
            return false;
        }

    }
    /**
     * Same query shape with action 1; it only reports whether such a row exists.
     */
    private boolean checkRootWarning(Context context, String packageId) {
        Cursor c = context.getContentResolver().query(AppWrapperContentProvider.appWrapperUri,
                new String[]{"packageId", "rootrestriction", "rooted"},
                "packageId = ? and rootrestriction = ? and rooted = ? and rootRestrictionAction = ? ",
                new String[]{packageId, "1", "1", "1"}, null);
        if (c == null) {
            return false;
        } else if (c.moveToFirst()) {
            c.close();
            return true;
        } else {
            c.close();
            return false;
        }

    }

}

/*
 * Final step of the wipe chain: clears local data, marks the device unenrolled, then cancels
 * scheduled events. clearData is public and static, and its informServer argument is the handler's
 * secureWipe flag. When it is true, an unenroll message is sent on a background thread, the
 * databases are removed through their content providers and the SDK context is rebuilt with
 * crypto. When false, the database files are deleted directly and the context is only reset. The
 * remaining steps (broadcasts, preference clearing, key and token resets) run in both modes.
 */
package com.lanrilor.workspace.command.handlers.mdm.wipe;

import android.content.Context;
import android.content.Intent;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.data.content.LanrilorProvider;
import com.lanrilor.launcher.LauncherProvider;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.net.HMACHeader;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.AWService;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.appcatalog.AppDownloader;
import com.lanrilor.workspace.appwrapper.AppWrapperPreferences;
import com.lanrilor.workspace.appwrapper.data.AppWrapperContentProvider;
import com.lanrilor.workspace.crypto.WorkspaceKeyManager;
import com.lanrilor.workspace.data.access.AppStatePreferences;
import com.lanrilor.workspace.database.WorkspaceAppsProvider;
import com.lanrilor.workspace.WorkspaceNotifier;
import com.lanrilor.workspace.enterprise.BaseEnterpriseManager;
import com.lanrilor.workspace.settings.UnenrollInformMessage;
import com.lanrilor.workspace.sso.SSOPreferences;
import com.lanrilor.workspace.sso.SsoUtility;
import com.lanrilor.workspace.state.ApplicationStateManager;
import com.lanrilor.workspace.state.launch.pending.ActivityLaunchHandler;
import com.lanrilor.workspace.ui.wizard.WelcomeEnrollmentWizard;
import com.lanrilor.workspace.utility.UiUtils;
import com.lanrilor.keymanagement.KeyUtils;

public class ClearDataWipeHandler extends WipeHandler {
    public ClearDataWipeHandler(WipeHandler next) {
        super(next);
    }

    @Override
    public boolean wipeSecure(BaseEnterpriseManager enterpriseManager) {
        return wipeAndUnenroll(enterpriseManager);
    }

    @Override
    public boolean wipeInsecure(BaseEnterpriseManager enterpriseManager) {
        return wipeAndUnenroll(enterpriseManager);
    }

    /**
     * Both modes share this path; the mode reaches clearData through secureWipe instead.
     */
    private boolean wipeAndUnenroll(BaseEnterpriseManager enterpriseManager) {
        try {
            ClearDataWipeHandler.clearData(secureWipe);
        } catch (Exception e) {
            Logger.error("ClearDataWipeHandler -- exception ", e);
        }
        // This is outside the try, so scheduled events are cancelled even when clearData throws
        // partway.
        AWService.getInstance().getScheduler().cancelEvents();
        // With no next handler, wipeNext returns true here.
        return wipeNext(enterpriseManager);
    }


    public static void clearData(final boolean informServer) {
        if (informServer) {
            // The header is built on the calling thread, before clearPreservingIdentity below. The HMAC
            // token comes from those preferences and may be gone when the thread runs.
            final HMACHeader hmacHeader = new HMACHeader(WorkspacePreferences.getInstance().getUserName(),
                    "com.lanrilor.workspace", LanriLorDevice.getAwDeviceUid(WorkspaceApp.getInstance()));
            // The send runs off the calling thread and its failures are only logged, so the wipe
            // neither waits on nor fails from the network call.
            Thread informThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        UnenrollInformMessage message = new UnenrollInformMessage(WorkspaceApp.getInstance(), hmacHeader);
                        message.send();
                    } catch (Exception e) {
                        Logger.warn("Exception in Informing about Unenrollment");
                    }
                }
            });
            informThread.start();
        }
        // Mark the device as no longer enrolled
        (WorkspacePreferences.getInstance()).setDeviceEnrolled(false);
        WorkspaceNotifier.unhideAllApps();
        // On platform versions where this check fails, the download cancel step is skipped.
        if (UiUtils.isIceCreamSandwichOrNewer())
            AppDownloader.getInstance().cancelRunningDownloads();
        Context context = WorkspaceApp.getInstance();
        Intent unenroll = new Intent("lanrilor.intent.action.UNENROLLING");
        context.sendBroadcast(unenroll);
        // The enrollment wizard is started as a new, cleared task unless the preferences mark this
        // as a normal unenrollment.
        if (!WorkspacePreferences.getInstance().isNormalUnEnrollment()) {
            Intent i = new Intent(WorkspaceApp.getInstance(), WelcomeEnrollmentWizard.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(i);
        }

        // Unenrolling is set true after the UNENROLLING broadcast and the wizard start, and before
        // the UNENROLLED broadcast.
        WorkspacePreferences.getInstance().setDeviceUnenrolling(true);

        Intent unenrolled = new Intent("lanrilor.intent.action.UNENROLLED");
        // The broadcast is sticky, so receivers registered after this point still get it.
        context.sendStickyBroadcast(unenrolled);
        context.getPackageManager().clearPackagePreferredActivities(context.getPackageName());
        SsoUtility.getInstance().clearSessionForPackage(context.getPackageName());
        new SSOPreferences().clear();
        new AppWrapperPreferences().clearAll();
        final Context appContext = WorkspaceApp.getInstance();
        // In secure mode, database removal goes through each content provider's delete uri rather
        // than deleting the files directly.
        if (informServer) {
            appContext.getContentResolver().delete(LanrilorProvider.deleteDbFilesUri, null, null);
            appContext.getContentResolver().delete(WorkspaceAppsProvider.deleteDbFilesUri, null, null);
            appContext.getContentResolver().delete(AppWrapperContentProvider.deleteDbFilesUri, null, null);
            appContext.getContentResolver().delete(LauncherProvider.deleteDbFilesUri, null, null);
        } else {
            appContext.deleteDatabase("LanriLorDB");
            appContext.deleteDatabase("LanriLorWorkspace2.db");
            appContext.deleteDatabase("appwrapper2.db");
            appContext.deleteDatabase("launcher2.db");
        }
        // This database is deleted in both modes.
        appContext.deleteDatabase("LanrilorOpenDb");

        // Clear all preferences except the favourite home app
        Logger.debug("Clear Data UnsecurePreference --key clear");
        final WorkspacePreferences workspacePreferences = WorkspacePreferences.getInstance();
        // Read before clearPreservingIdentity and written back after it, or the value would be lost.
        String personalFavouriteHomeAppId = workspacePreferences.getPersonalFavouriteHomeAppId();
        workspacePreferences.clearPreservingIdentity();
        workspacePreferences.setPersonalFavouriteHomeAppId(personalFavouriteHomeAppId);
        new AppStatePreferences(WorkspaceApp.getInstance()).clearAll();

        //Reset SDK Application data
        WorkspaceKeyManager.resetKeys();
        SDKContextHolder.reset();

        // Only in secure mode is the freshly reset context reinitialised and given crypto from the
        // key manager's lock.
        if (informServer) {
            SDKContext ctx = SDKContextHolder.getInstance();
            ctx.reset(WorkspaceApp.getInstance());
            ctx.configureCrypto(WorkspaceApp.getInstance(), WorkspaceKeyManager.acquireLock());
        }

        // Unlocks application state only after the keys and SDK context have been reset.
        ApplicationStateManager.getInstance().unlock((Context) WorkspaceApp.getInstance());
        // Queued launches are started before the queue is cleared, so pending intents run once and
        // are then dropped.
        ActivityLaunchHandler.getInstance().startPendingIntents();
        ActivityLaunchHandler.getInstance().clearPendingIntents();
        KeyUtils.clearTokenStorage(WorkspaceApp.getInstance());

        // The controller and PIN settings are reset last, after the stored data is gone.
        WorkspaceApp.getInstance().getController().reset();
        WorkspaceApp.getInstance().getPinState().getSettings().reset();
    }
}

/*
 * On boot completion, resets session state and, for enrolled devices, warns about hidden apps and
 * starts AWService. It then runs the MDM check and resets the app-wrapper rooted flag.
 */
package com.lanrilor.workspace.intent.download;

import android.content.Context;
import android.content.Intent;

import com.lanrilor.launcher.IconUtils;
import com.lanrilor.launcher.Launcher;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.sdk.SDKManager;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.AWService;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspaceNotifier;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.appwrapper.AppWrapperSettings;
import com.lanrilor.workspace.notification.NotificationHelper2;
import com.lanrilor.workspace.sso.SsoUtility;
import com.lanrilor.workspace.state.key.KeyUtils;

public class BootCompletedHandler implements IntentHandler
{
    @Override
    public void handle(Context context, Intent intent)
    {
        // Through AwIntent the action is always non-empty; any action other than boot is ignored.
        switch(intent.getAction())
        {

            case  Intent.ACTION_BOOT_COMPLETED :
                handleBoot(context);
                // The rooted flag is reset only after the boot handling is done.
                AppWrapperSettings.resetRootedFlag(context);
                break;

            default:
                break;
        }
    }

    private void handleBoot(Context context)
    {

        // Session reset runs before the enrollment check, so it also happens on unenrolled
        // devices.
        resetSessionState();
        if(WorkspacePreferences.getInstance().isDeviceEnrolled())
        {
            int hiddenAppCount = IconUtils.getHiddenAppCount();
            // For example, 3 hidden apps gives an admin message with 3 filled into the string; 0
            // gives no message.
            if (hiddenAppCount > 0)
            {
                String notificationMessage = context.getString(R.string.notification_on_reboot, hiddenAppCount);
                NotificationHelper2.showAdminMessage(notificationMessage);
            }

            pokeService(context);
        }
        // This runs whether or not the device is enrolled.
        WorkspaceNotifier.breakMdmIfRequired();
    }


    private void resetSessionState()
    {
        // In secure user PIN mode, the exit mode, SDK session and SSO session are all kept.
        if (!KeyUtils.isSecureUserPinMode())
        {
            WorkspacePreferences.getInstance().setWorkspaceExitMode(0);
            SDKManager.resetSession();
            clearSsoSession();
        }

        //If workspace was in foreground then open launcher
        if (WorkspaceApp.isInForeground())
        {
            // The launcher is started from the application context, so it needs
            // FLAG_ACTIVITY_NEW_TASK.
            Intent launcherLaunchIntent = new Intent(WorkspaceApp.getInstance(), Launcher.class);
            launcherLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            WorkspaceApp.getInstance().startActivity(launcherLaunchIntent);
        }
    }

    public void clearSsoSession()
    {
        SsoUtility ssoUtility = SsoUtility.getInstance();
        String packageName = WorkspaceApp.getInstance().getPackageName();
        // Clears the SSO session only for this app's own package.
        ssoUtility.clearSessionForPackage(packageName);
    }

    private static void pokeService(Context context)
    {
        Logger.enter("Receiver.pokeService");
        Intent i = new Intent(context, AWService.class);
        context.startService(i);
        Logger.exit("Receiver.pokeService");
    }

}

/*
 * Notification that the Lotus email configuration is ready. Its action, also reachable through the
 * static applyDefaults, checks for Lotus server settings. When some exist, it calls
 * NotificationHelper2.cancelNotification897, removes stored notifications of both Lotus
 * configuration types and launches the app with the fixed package name.
 */
package com.lanrilor.workspace.notification;

import android.content.Intent;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.workspace.profile.group.LotusNotesProfileGroup;

import java.util.Date;
import java.util.List;

public class EmailLotusConfigurationReadyNotification extends BaseNotification {
    public EmailLotusConfigurationReadyNotification(String title, String description, Date receivedDate, String uniqueId,
            String payload, int readState) {
        super(title, description, receivedDate, uniqueId, payload, readState);
    }

    @Override
    public NotificationType getType() {
        return NotificationType.EMAIL_LOTOUS_CONFIGURATION_READY;
    }

    @Override
    public void takeAction() {
        applyDefaults();
    }

    /**
     * If Lotus server settings exist, clears the Lotus configuration notifications and launches the Lotus Traveler app.
     */
    public static void applyDefaults() {
        List<String> responses = LotusNotesProfileGroup.getServerSettings();
        // Null or empty settings make the call do nothing, so the notification stays in the list.
        if (responses != null && responses.size() > 0) {
            NotificationHelper2.cancelNotification897();
            NotificationHelper.removeByType(NotificationType.EMAIL_LOTOUS_CONFIGURATION_READY);
            NotificationHelper.removeByType(NotificationType.EMAIL_LOTOUS_CONFIGURATION_PROFILE_REAPPLY);
            // PackageManager.getLaunchIntentForPackage returns null when the package is not
            // installed or has no launcher activity.
            Intent launchIntent= WorkspaceApp.getAppContext().getPackageManager().getLaunchIntentForPackage("com.pelrara.sync.traveler");
            WorkspaceApp.getAppContext().startActivity(launchIntent);
        }
    }
}

/*
 * Turns a cached broadcast into a status-bar notification through NotificationHelper2.
 * handleIntent reads a serialized NotificationType under type and a text under message. When both
 * are present it dispatches on the type and drops types it does not list. When either is missing,
 * it falls back to a packageName extra and shows the ready-to-install notification for that
 * package.
 */
package com.lanrilor.workspace.notification;

import android.content.Context;
import android.content.Intent;

import com.lanrilor.workspace.state.receiver.CacheableBroadcastReceiver;

/**
 * This class is used to handle broadcast messages.
 */
public class MessageReceiver extends CacheableBroadcastReceiver
{

    /**
     * Method to act on message received generates appropriate notification.
     * @param context Context of the intent.
     * @param intent notification intent
     */
    @Override
    public void handleIntent(Context context, Intent intent)
    {
        NotificationType type = (NotificationType)intent.getSerializableExtra("type");
        String message = intent.getStringExtra("message");

        // Several cases ignore message, yet it must still be non-null to reach them. A type sent
        // without a message goes to the packageName path instead.
        if (message != null && type != null) {
            switch(type)
            {
                case EMAIL_LOTOUS_INSTALL:
                    NotificationHelper2.showEmailLotusInstall();
                    break;

                case AWEMAIL_INSTALL_NOTIFICATION:
                    NotificationHelper2.showAdminNotification(message);
                    break;

                case AWEMAIL_CONTAINER_CONFIGURATION_READY:
                    NotificationHelper2.showEnrollmentNotification(message);
                    break;

                case MESSAGE_RECEIVED:
                    NotificationHelper2.showAdminMessageReplacing(message);
                    break;

                case APPS_UPDATE_AVAILABLE_NOTIFICATION:
                    NotificationHelper2.showAppsUpdateAvailable(message);
                    break;

                case NEW_APPLICATION_DOWNLOAD:
                    NotificationHelper2.showAppsDownloadAvailable(message);
                    break;

                case DOWNLOAD_FAILED_NETWORK_ERROR:
                    NotificationHelper2.showApplicationNotification(message);
                    break;

                case APPLICATION_ICON_UPDATE_FAILED_STORAGE_PERMISSION:
                    NotificationHelper2.showIconsUpdateFailed();
                    break;

                case EMAIL_LOTOUS_CONFIGURATION_PROFILE_REAPPLY:
                    NotificationHelper2.showLotusProfileApplyFailed();
                    break;
                default:
                    break;

            }
        }
        else // notification from download complete
        {
            String packageName = intent.getStringExtra("packageName");
            // With neither a complete type and message nor a package name, the intent is ignored.
            if (packageName != null) {
                NotificationHelper2.showAppReadyToInstall(packageName);
            }
        }
    }
}

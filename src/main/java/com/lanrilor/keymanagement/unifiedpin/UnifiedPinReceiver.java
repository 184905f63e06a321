package com.lanrilor.keymanagement.unifiedpin;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lanrilor.keymanagement.KeyUtils;
import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinAppContext;
import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinNotifier;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.p2p.ChannelRegistry;
import com.lanrilor.util.BroadcastUtil;
import com.lanrilor.util.Logger;

/**
 * PBEReceiver
 * </p>
 * handles sending/receiving broadcasts for unifiedpin notifications and other intents
 *
 */
public class UnifiedPinReceiver extends BroadcastReceiver {

    // saved context for use outside receiver logic
    private Context appContext = null;

    /*
     * The user has rebooted the device, so re-trigger a notification to get user input
     */
    private void handleReboot() throws IllegalAccessException, NoSuchMethodException {

        UnifiedPinNotifier notifier = getNotificationTracker();
        int notificationId = notifier.showNotification();
        Logger.debug("PBENotificationSync", "reboot broadcast received... broadcasting notification " + notificationId);

        KeyUtils.getTokenStorage(this.appContext.getApplicationContext(), Looper.getMainLooper());

        if (isChannelReady())
            broadcastSyncNotification(appContext, notificationId);
    }

    /**
     * Cancel the notification displayed to show the keychain dialog, as long as it's an older one than what
     * we're currently waiting for; otherwise broadcast the local notification ID.
     *
     * @param notificationId sync notification ID sent by one of the channels.
     */
    private void cancelNotification(final int notificationId) {
        if (notificationId > 0) {

            UnifiedPinNotifier notifier = getNotificationTracker();
            Integer localId = notifier.getNotificationId();

            if (localId != null && notificationId >= localId) {
                notifier.cancelUserInput();
            }
            else if (localId != null) {
                broadcastSyncNotification(appContext, localId);
            }

        }
    }

    /**
     * Notify other apps that we need to credentials
     *
     * @param context        The context from which to retrieve the component name of service and broadcast the
     *                       notification.
     * @param notificationId The {@code int} Notification ID
     */
    static void broadcastSyncNotification(final Context context, final int notificationId) {
        Intent intent =
                new Intent("com.lanrilor.unifiedpin.intent.action.SYNC_NOTIFICATION").putExtra(
                        "service",
                        ((UnifiedPinAppContext) context.getApplicationContext())
                                .getController()
                                .getServiceComponent(context));

        if (notificationId > 0)
            intent.putExtra("notification_id", notificationId);

        BroadcastUtil.sendToReceivers(context.getApplicationContext(), intent);
    }

    private void handleClearNotification(final Context context, final Intent intent) {
        ComponentName intentService = intent.getParcelableExtra("service");

        if (!((UnifiedPinAppContext) context.getApplicationContext())
                .getController().getServiceComponent(context).equals(intentService) && isChannelReady()) {
            Logger.debug("PBENotificationSync", "canceling user input notification received from channel");
            UnifiedPinNotifier notifier = getNotificationTracker();
            notifier.cancelUserInput();
        }
    }

    private void handleSyncNotification(final Context context, final Intent intent) {

        ComponentName intentService = intent.getParcelableExtra("service");

        // only do work if it's from a different app and the channel is available
        if (!((UnifiedPinAppContext) context.getApplicationContext())
                .getController().getServiceComponent(context).equals(intentService) && isChannelReady()){
            Logger.debug("PBENotificationSync", "cancelling local notification");
            int notificationId = intent.getIntExtra("notification_id", 0);
            cancelNotification(notificationId);
        }

    }

    private boolean isChannelReady() {
        return appContext instanceof ChannelRegistry && ((ChannelRegistry) appContext).isAvailable2();
    }

    private UnifiedPinNotifier getNotificationTracker() {
        return ((UnifiedPinAppContext) appContext).getNotifier();
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        appContext = context.getApplicationContext();

        Logger.debug("PBEChannelToken", intent.getAction() + " " + context.getPackageName());

        if (!(appContext instanceof UnifiedPinAppContext)) {
            Logger.info("PBEChannelToken", "PBE: context " + appContext.getClass() + " must implement UnifiedPinContext");
        }
        else {
            String action = intent.getAction();

            if ("com.lanrilor.unifiedpin.intent.action.SYNC_NOTIFICATION".equals(action)) {
                handleSyncNotification(context, intent);
            }
            else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                if (SDKContextHolder.getInstance().getState() == SDKContext.State.IDLE) {
                    try {
                        handleReboot();
                    }
                    catch (Exception e) {
                        Logger.error("UnifiedPinReceiver", "reboot broadcast Exception", e);
                    }
                }
            }
            else if ("com.lanrilor.unifiedpin.intent.action.CLEAR_NOTIFICATION".equals(action)) {
                handleClearNotification(context, intent);
            }
        }
    }
}

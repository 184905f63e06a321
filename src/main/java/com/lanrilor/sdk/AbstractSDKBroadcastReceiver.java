/*
 * Routes broadcasts received by the app. SDK actions are forwarded to the app's own
 * LanriLorSDKIntentService, a clear-data request goes to clearAppData, and anything else is
 * treated as a package event for the enrolled anchor app. Package events can re-enable launcher
 * activities, ask the service to clear app data, or refresh the SDK binding on a worker thread and
 * then tell the service the anchor app was upgraded. The service name and the package-specific
 * broadcast action are both derived from the app's package name.
 */
package com.lanrilor.sdk;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;

import com.lanrilor.sdk.shareddevice.ClearReasonCode;

import java.util.List;

public class AbstractSDKBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.v("LanriLorSDK", "Received broadcast for action:" + action);

        // Only the local variable changes; the intent keeps its original action but gains the
        // extras that mark it as an enrollment-complete message.
        if("com.lanrilor.enrollment.NOTIFYENROLLCOMPLETE".equals(action)) {
            intent.putExtra("message_type", "enrollment_complete")
                    .putExtra("broadcast_from", "com.lanrilor.androidagent");
            action = "com.lanrilor.sdk.BROADCAST";
        }

        if (this.isSdkAction(context, action)) {

            String serviceName = this.getServiceAction(context);

            // Intents routed here are flagged false, whereas the clear-data intent built in
            // handlePackageEvent sets the flag to true.
            intent.putExtra("is_local_broadcast", false);

            String messageType = intent.getStringExtra("message_type");
            if ("clear_app_data".equals(messageType)) {
                AbstractSDKBroadcastReceiver.clearAppData(context.getApplicationContext(), intent);
            } else {
                LanriLorSDKBaseIntentService.startServiceByName(context, intent, serviceName);
            }

            Log.v("LanriLorSDK", "Delegated broadcast to IntentService: " + serviceName);
        } else {
            this.handlePackageEvent(context, intent);
        }
    }

    /**
     * Points the given intent at the app's own LanriLorSDKIntentService class and sets
     * need_clear_appdata. It is public and static, so it can run without a receiver instance. From
     * Android O the service is started directly by class; on older versions it is started by name.
     */
    public static void clearAppData(Context context, Intent intent) {
        Log.d("LanriLorSDK", "sending intent to service to clear app data");

        intent.setClassName(context, context.getPackageName() + ".LanriLorSDKIntentService");
        intent.putExtra("need_clear_appdata", true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
            context.startService(intent);
        } else {
            String serviceName = context.getPackageName() + ".LanriLorSDKIntentService";
            LanriLorSDKBaseIntentService.startServiceByName(context, intent, serviceName);
        }
    }

    private boolean isSdkAction(Context context, String action) {
        // The first accepted action is built from the app's package name and the other two are
        // fixed strings; the rewritten enrollment-complete action matches the last one.
        return action.equals(getBroadcastAction(context)) || action.equals("com.lanrilor.sdk.PROFILE_BROADCAST_ACTION") || action.equals("com.lanrilor.sdk.BROADCAST");
    }

    private void sendAnchorAppUpgraded(Context context, boolean isUpgrade) {
        Log.v("LanriLorSDK", "Send broadcast to inform apps about the AnchorApp upgrade. isUpgrade : " + isUpgrade);
        Intent intent = new Intent("com.lanrilor.sdk.INTENT_ANCHORAPP_UPGRADED");
        intent.putExtra("message_type", "anchor_app_upgraded");
        intent.putExtra("is_anchorapp_upgrade", isUpgrade);
        // Although the intent carries a broadcast-style action, it is delivered only to this app's
        // service and is not broadcast.
        LanriLorSDKBaseIntentService.startServiceByName(context, intent, getServiceAction(context));
    }

    private String getServiceAction(Context context) {
        return getServiceName(context);
    }

    private static final String getBroadcastAction(Context context) {
        return context.getPackageName() + ".airwatchsdk.BROADCAST";
    }

    private static final String getServiceName(Context context) {
        return context.getPackageName() + ".LanriLorSDKIntentService";
    }

    private void handlePackageEvent(final Context context, Intent intent) {
        final String action = intent.getAction();

        // React when the enrolled anchor app package is added, replaced or removed.
        if (Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REMOVED.equalsIgnoreCase(action)) {
            // The data URI has the form package:<name>, so its scheme-specific part is the package
            // name.
            String packageName = intent.getData().getSchemeSpecificPart();
            final boolean isUpgrading = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            boolean refreshBinding = false;

            Log.v("LanriLorSDK", "Handling package action intent. Package name: " + packageName + "; Action is: " + action + "; isReplacing: " + isUpgrading);

            if (SDKManager.isEnrolledAnchorAppPackage(context, packageName)) {

                if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                    // A removal with EXTRA_REPLACING is the first half of an update; it is skipped
                    // here, and the ADDED broadcast that follows handles the update.
                    if (!isUpgrading) {
                        sendAnchorAppUpgraded(context, isUpgrading);
                    }

                    // Re-enable the launcher activities and clear the app data if the
                    // Workspace or VMWorkspace package is fully uninstalled.
                    if (!isUpgrading && (packageName.equalsIgnoreCase("com.lanrilor.workspace") || packageName.equalsIgnoreCase("com.lanrilor.vmworkspace"))) {
                        String appPackageName = context.getPackageName();
                        Intent startIntent = new Intent();
                        startIntent.putExtra("message_type", "clear_app_data");
                        startIntent.putExtra("need_clear_appdata", true);
                        startIntent.putExtra("is_local_broadcast", true);
                        startIntent.putExtra("clear_app_request_code", ClearReasonCode.ANCHOR_APP_UN_INSTALLED);

                        List<ResolveInfo> resolvedActivities = AppIconHideService.queryWorkspaceActivities(context, appPackageName);

                        for (ResolveInfo info : resolvedActivities) {
                            PackageManager packageManager = context.getPackageManager();
                            // replace strips every "_WS" from the queried activity name (for
                            // example MainActivity_WS becomes MainActivity), and that component of
                            // this app is enabled.
                            packageManager.setComponentEnabledSetting(new ComponentName(appPackageName,
                                    info.activityInfo.name.replace("_WS", "")), 1, 1);
                        }

                        // The clear-data request goes straight to the service with
                        // need_clear_appdata already set, instead of through clearAppData.
                        LanriLorSDKBaseIntentService.startServiceByName(context, startIntent, getServiceAction(context));
                    }

                }
                else { // Package added or replaced
                    // Only a replacing ADDED broadcast refreshes the binding; a fresh install of
                    // the anchor app does nothing here.
                    refreshBinding = isUpgrading;
                }

                if (refreshBinding) {

                    // onReceive runs on the main thread, so the binding refresh runs on a new
                    // thread; if refreshBinding throws, the upgrade notice is not sent.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Log.v("LanriLorSDK", "Refreshing the binding now.");
                                SDKManager.refreshBinding(context.getApplicationContext());
                                AbstractSDKBroadcastReceiver.this.sendAnchorAppUpgraded(context, isUpgrading);
                            } catch (LanriLorSDKException exception) {
                                Log.e("LanriLorSDK", "Exception while refreshing the binding for action " + action, exception);
                            }

                        }
                    }).start();
                }

            }

        }

    }
}

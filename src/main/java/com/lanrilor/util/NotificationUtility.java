package com.lanrilor.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.lanrilor.core.AppResources;

public final class NotificationUtility {

    /**
     * Returns an int that represents the drawable resource of the notification icon: the application's
     * icon, or the SDK default icon if the application has none.
     *
     */
    public static int getNotificationIcon(Context context) {
        final String logCategory = "NotificationUtility";
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch ( PackageManager.NameNotFoundException e ) {
            Logger.error(logCategory, "Package name not found using default notification icon");
        }
        if ((applicationInfo != null) && (applicationInfo.icon != 0)) {
            return applicationInfo.icon;
        } else {
            return AppResources.DrawableResources.defaultNotificationIcon;
        }
    }

    /**
     * Creates notification channels. This method only runs on Android 8.0 and above and can be called
     * multiple times since Android will not let users create duplicate channels.
     *
     */
    public static void createNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel adminChannel = new NotificationChannel("sdk_framework_admin",
                    context.getString(AppResources.ComplianceErrorCodes.adminNotificationChannelName), NotificationManager.IMPORTANCE_DEFAULT);

            NotificationChannel rotationChannel = new NotificationChannel("sdk_framework_sso",
                    context.getString(AppResources.ComplianceErrorCodes.ssoNotificationChannelName), NotificationManager.IMPORTANCE_DEFAULT);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(adminChannel);
            notificationManager.createNotificationChannel(rotationChannel);
        }
    }

}

package com.lanrilor.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpful utilities for broadcast actions
 */
public class BroadcastUtil
{
    /**
     * Sends the broadcast to all known receiver of the action
     *
     * @param context
     *      the context to use for sending the broadcast
     * @param intent
     *      an intent that must have an action
     */
    public static void sendToReceivers(Context context, Intent intent)
    {
        if (intent != null && intent.getAction() != null)
        {
            final List<String> packages = findReceiverPackages(context, intent.getAction());
            for (final String receiverPackage : packages)
            {
                intent.setPackage(receiverPackage);
                context.sendBroadcast(intent);
            }
        }
        else
        {
            Log.e("SDK Broadcast", "Unable to send broadcast with null intent or null action");
        }
    }

    /**
     * Find all apps which have receivers for a given action
     *
     * @param context
     *      the context on which to search
     * @param action
     *      the action we are searching for receivers
     * @return
     *      a list of packages of receivers
     */
    public static List<String> findReceiverPackages(Context context, String action)
    {
        final PackageManager packageManager = context.getPackageManager();
        final Intent findIntent = new Intent(action, null);
        final List<String> receiverPackages = new ArrayList<String>();

        final List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(findIntent, 0);

        if (receivers == null)
        {
            Log.w("SDK Broadcast", "No application can resolve the action");
        }
        else
        {
            for (ResolveInfo resolveInfo : receivers)
            {
                if (resolveInfo != null && resolveInfo.activityInfo != null
                        && resolveInfo.activityInfo.applicationInfo!=null && resolveInfo.activityInfo.applicationInfo.packageName
                        != null)
                {
                    receiverPackages.add(resolveInfo.activityInfo.applicationInfo.packageName);
                }
            }
        }

        return receiverPackages;
    }
}

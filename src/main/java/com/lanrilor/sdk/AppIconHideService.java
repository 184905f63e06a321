/*
 * Switches this app's launcher entry points on or off through the package manager when it gets a
 * hide or unhide action built from its own package name. The hide path looks up the package's
 * MAIN/LAUNCHER activities and disables each one. The unhide path looks up the package's
 * WORKSPACE_MAIN/WORKSPACE_LAUNCHER activities and enables the component named like each of them
 * with "_WS" removed. The two static query helpers swap a null result for an empty list, so the
 * loops need no null check.
 */
package com.lanrilor.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class AppIconHideService extends AWJobIntentService
{



    @Override
    protected void handleIntent(@Nullable Intent intent)
    {
        String packageName = getApplicationContext().getPackageName();
        // Actions are per package: for a package a.b the service answers a.b.HIDE_ICON and
        // a.b.UNHIDE_ICON, matched without regard to case. Any other action, or a null intent,
        // changes nothing.
        String hideAppIconAction = packageName+".HIDE_ICON";
        String showAppIconAction = packageName+".UNHIDE_ICON";
        if(intent != null)
        {
            if (intent.getAction().equalsIgnoreCase(showAppIconAction))
            {
                    List<ResolveInfo> intentResInfos = queryWorkspaceActivities(getApplicationContext(), packageName);
                    for (ResolveInfo intentResInfo : intentResInfos)
                    {
                        // String.replace removes every occurrence of "_WS", not only a suffix, so
                        // a workspace activity a.b.MainActivity_WS enables a.b.MainActivity.
                        ComponentName componentName = new ComponentName(packageName,
                                intentResInfo.activityInfo.name.replace("_WS", ""));
                        // DONT_KILL_APP changes the component state without stopping the app's
                        // running process, so this service keeps running through the loop.
                        getPackageManager().setComponentEnabledSetting(componentName,
                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                PackageManager.DONT_KILL_APP);
                    }
            }
            else if(intent.getAction().equalsIgnoreCase(hideAppIconAction))
            {

                    List<ResolveInfo> intentResInfos = queryLauncherActivities(getApplicationContext(), packageName);
                    for (ResolveInfo intentResInfo : intentResInfos)
                    {
                        ComponentName componentName = new ComponentName(packageName,
                                intentResInfo.activityInfo.name);
                        getPackageManager().setComponentEnabledSetting(componentName,
                                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                PackageManager.DONT_KILL_APP);
                    }
            }
        }
    }
    public static List<ResolveInfo> queryWorkspaceActivities(Context context, String packageName)
    {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent("android.intent.action.WORKSPACE_MAIN", null);
        intent.addCategory("android.intent.category.WORKSPACE_LAUNCHER");
        intent.setPackage(packageName);

        // Flags 0 applies no extra match flags, and setPackage limits the results to this app's
        // own activities.
        List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
        if (apps == null)
        {
            apps = new ArrayList<ResolveInfo>();
        }
        return apps;
    }


    public static List<ResolveInfo> queryLauncherActivities(Context context, String packageName)
    {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(packageName);

        List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
        if (apps == null)
        {
            apps = new ArrayList<ResolveInfo>();
        }
        return apps;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        // Returns null, so clients cannot bind to this service.
        return null;
    }
}

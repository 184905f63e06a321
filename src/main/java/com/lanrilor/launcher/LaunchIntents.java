package com.lanrilor.launcher;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.lanrilor.workspace.WorkspaceNotifier;

import java.util.List;

/**
 * Builds the intents that start an app, or a home app, from its package name.
 */
public final class LaunchIntents
{
    private static final int LAUNCH_FLAGS = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;

    private LaunchIntents()
    {
    }

    /**
     * The workspace launch intent when the package has one, else the system launch intent; null
     * when the package has neither.
     */
    public static Intent createLaunchIntent(String packageName)
    {
        if (WorkspaceNotifier.hasWorkspaceLauncher(packageName))
        {
            return getWorkspaceLaunchIntent(packageName);
        }
        return WorkspaceApp.getAppContext().getPackageManager().getLaunchIntentForPackage(packageName);
    }

    /**
     * Starts the package's workspace entry activity (action WORKSPACE_MAIN, category
     * WORKSPACE_LAUNCHER); null when it has none.
     */
    public static Intent getWorkspaceLaunchIntent(String packageName)
    {
        Intent intent = new Intent("android.intent.action.WORKSPACE_MAIN");
        intent.addCategory("android.intent.category.WORKSPACE_LAUNCHER");
        return resolve(intent, packageName);
    }

    public static Intent getLaunchIntent(String packageName)
    {
        return getWorkspaceLaunchIntent(packageName);
    }

    public static Intent getInternalLaunchIntent(String packageName)
    {
        return getWorkspaceLaunchIntent(packageName);
    }

    /**
     * Starts the home activity of the given package; null when it has none.
     */
    public static Intent createHomeIntent(String packageName)
    {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        return resolve(intent, packageName);
    }

    private static Intent resolve(Intent intent, String packageName)
    {
        intent.setPackage(packageName);
        PackageManager packageManager = WorkspaceApp.getAppContext().getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        if (activities == null || activities.isEmpty())
        {
            return null;
        }
        ResolveInfo info = activities.get(0);
        intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        intent.setFlags(LAUNCH_FLAGS);
        return intent;
    }
}

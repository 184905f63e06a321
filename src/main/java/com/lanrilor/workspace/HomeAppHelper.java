package com.lanrilor.workspace;

import android.app.Activity;
import android.content.Intent;

import com.lanrilor.workspace.ui.ClearDefaultLauncherActivity;
import com.lanrilor.workspace.utility.UiUtils;

/**
 * Helps the user release a personal home app chosen earlier.
 */
public final class HomeAppHelper
{
    private HomeAppHelper()
    {
    }

    /**
     * When packageName still holds the home role, sends the user through the clear-defaults
     * screen for it; does nothing otherwise.
     */
    public static void resetHomeApp(Activity activity, String packageName)
    {
        if (activity == null || packageName == null || packageName.length() == 0)
        {
            return;
        }
        if (packageName.equalsIgnoreCase(UiUtils.getHomePackageName(activity)))
        {
            Intent intent = new Intent(activity, ClearDefaultLauncherActivity.class);
            intent.putExtra("pkgName", packageName);
            activity.startActivity(intent);
        }
    }
}

/*
 * Gathers stateless static helpers: API-level checks, tablet and density checks, the default home
 * app, whether Quick Start is on top, down-sampled image decoding, toolbar setup and alert
 * dialogs. The two shorter dialog forms and showAlertDialog all call the nine-argument
 * showSimpleDialog, which adds only the buttons whose text is not null.
 */
package com.lanrilor.workspace.utility;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.ui.activity.QuickStartActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Screen, dialog and platform-level helpers.
 */
public final class UiUtils
{
    /**
     * The private constructor stops instances being made; only the static methods are used.
     */
    private UiUtils()
    {
    }

    /**
     * True only below API 11, the exact opposite of isHoneycombOrNewer.
     */
    public static boolean isPreHoneycomb()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isHoneycombOrNewer()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * True from API 13 on, not only on that release.
     */
    public static boolean isHoneycombMr2()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2;
    }

    public static boolean isIceCreamSandwichOrNewer()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean isLollipopOrNewer()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isMarshmallowOrNewer()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /** Large and extra-large screens count as tablets. */
    public static boolean isTablet(Context context)
    {
        // The mask keeps only the size bits of screenLayout. The size constants rise from small to
        // extra large, so a value of at least LARGE covers both large and extra-large screens.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int dpToPx(int dp)
    {
        // Uses the system display density, not that of a given context, and truncates. At density
        // 1.5, 3 dp gives 4.5 and returns 4.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /** Today as yyyy-MM-dd. */
    public static String getCurrentDate()
    {
        // Locale.US keeps the digits Western whatever the device language. The date follows the
        // device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /**
     * The package that answers the home intent by default, or "" when none is chosen (the system
     * resolver answers then).
     */
    public static String getHomePackageName(Context context)
    {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo info = context.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        // The chooser that answers when no default is set comes from the "android" package, which
        // is how that case is told apart from a real launcher.
        if (info == null || info.activityInfo == null || "android".equals(info.activityInfo.packageName))
        {
            return "";
        }
        return info.activityInfo.packageName;
    }

    /** True while the Quick Start guide is the top activity of one of this app's tasks. */
    public static boolean isGettingStartedShowing()
    {
        ActivityManager am = (ActivityManager) WorkspaceApp.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        // getAppTasks exists from API 21, but this check returns false below API 23 as well. Below
        // Marshmallow the guide is never reported as showing.
        if (am == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return false;
        }
        // getAppTasks lists only this app's tasks, so activities of other apps cannot match.
        List<ActivityManager.AppTask> tasks = am.getAppTasks();
        for (ActivityManager.AppTask task : tasks)
        {
            // Only the class name is compared; the package of the top activity is not checked.
            ComponentName top = task.getTaskInfo().topActivity;
            if (top != null && QuickStartActivity.class.getName().equals(top.getClassName()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Decodes an image no larger than needed for width x height (sampled by powers of two); null
     * when it cannot be read. name only labels the log.
     */
    public static Bitmap decodeSampledBitmap(InputStream input, int width, int height, String name)
    {
        try
        {
            // The whole stream is read into memory first because the bounds pass and the real
            // decode each need the data from its start. The stream is not closed here, so closing
            // it is left to the caller.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = input.read(chunk)) != -1)
            {
                buffer.write(chunk, 0, read);
            }
            byte[] data = buffer.toByteArray();

            BitmapFactory.Options options = new BitmapFactory.Options();
            // In the first pass only outWidth and outHeight are filled and no pixels are
            // allocated. For unreadable data they are set to -1, so the loop below does not run
            // and the final decode returns null.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int sample = 1;
            // The sample doubles while halving once more still leaves both sides at least the
            // asked size. For a 4000x3000 image asked at 1000x700, the sample becomes 2
            // (2000x1500), then 4 (1000x750). At 8 the width would be 500, below 1000, so 4 is
            // used. A width or height of zero or less keeps 1, the full size.
            while (width > 0 && height > 0 && options.outWidth / (sample * 2) >= width
                    && options.outHeight / (sample * 2) >= height)
            {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            // The loop only yields powers of two, which is what the decoder uses for inSampleSize.
            options.inSampleSize = sample;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        }
        catch (IOException e)
        {
            Logger.error("Could not read image " + name, e);
            return null;
        }
    }

    /**
     * Only sets the layout; it does nothing beyond setContentView.
     */
    public static void setContentViewWithTitleBar(Activity activity, int layoutId)
    {
        activity.setContentView(layoutId);
    }

    /** Sets the layout and makes its toolbar the action bar, with or without up button and title. */
    public static void setContentViewWithToolbar(AppCompatActivity activity, int layoutId, int toolbarId,
            boolean showHomeAsUp, boolean showTitle)
    {
        activity.setContentView(layoutId);
        // If the layout has no view with that id, no support action bar is set and the method
        // returns without changing anything else.
        Toolbar toolbar = (Toolbar) activity.findViewById(toolbarId);
        if (toolbar == null)
        {
            return;
        }
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
            actionBar.setDisplayShowTitleEnabled(showTitle);
        }
    }

    public static void showSimpleDialog(Context context, String title, String message, String positiveText)
    {
        // Single-button form: only a positive button, which just closes the dialog, and no key
        // listener.
        showSimpleDialog(context, title, message, positiveText, null, null, null, null, null);
    }

    /**
     * Shows a dialog with the buttons whose text is given; a null listener just closes the dialog.
     * The neutral button closes it too.
     */
    public static void showSimpleDialog(Context context, String title, String message, String positiveText,
            String negativeText, String neutralText, DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnClickListener negativeListener, DialogInterface.OnKeyListener keyListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message);
        if (positiveText != null)
        {
            builder.setPositiveButton(positiveText, positiveListener);
        }
        if (negativeText != null)
        {
            builder.setNegativeButton(negativeText, negativeListener);
        }
        if (neutralText != null)
        {
            builder.setNeutralButton(neutralText, null);
        }
        if (keyListener != null)
        {
            builder.setOnKeyListener(keyListener);
        }
        // The dialog needs a context that can show windows, such as a running activity.
        builder.show();
    }

    public static void showDialogWithNegativeButton(Context context, String title, String message, String positiveText,
            String negativeText, DialogInterface.OnClickListener positiveListener)
    {
        // No neutral button and no key listener; the negative button only closes the dialog.
        showSimpleDialog(context, title, message, positiveText, negativeText, null, positiveListener, null, null);
    }

    /** Like showSimpleDialog, but shows nothing once the activity is finishing. */
    public static void showAlertDialog(Activity activity, String title, String message, String positiveText,
            String negativeText, String neutralText, DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnClickListener negativeListener, DialogInterface.OnKeyListener keyListener)
    {
        // Returns before any builder is created, so nothing is shown once the activity is
        // finishing.
        if (activity.isFinishing())
        {
            return;
        }
        showSimpleDialog(activity, title, message, positiveText, negativeText, neutralText, positiveListener,
                negativeListener, keyListener);
    }
}

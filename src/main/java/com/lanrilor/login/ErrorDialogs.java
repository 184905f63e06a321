/*
 * Static helpers that build dialog fragments for error messages and show them through the given
 * activity's fragment manager, plus a check of device hardware features. The dialog variants
 * differ in title source, button listeners, cancelability and whether a LockView callback is
 * attached. The two generic error variants take their title from the compliance error title
 * resource.
 */
package com.lanrilor.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.lanrilor.core.AppResources;
import com.lanrilor.login.ui.views.LockView;
import com.lanrilor.login.ui.enrollment.ConfirmDialogFragment;
import com.lanrilor.login.ui.enrollment.InfoDialogFragment;

public class ErrorDialogs
{
    private static final String LOG_TAG = ErrorDialogs.class.getSimpleName();


    /**
     * Shows an error info dialog with the given Title and Message.
     */
    public static void showErrorInfoDialog(String title, String message, Activity activity){
        InfoDialogFragment dialog = new InfoDialogFragment(title, message);
        // The string is the fragment manager tag under which the dialog is added.
        dialog.show(activity.getFragmentManager(), "error_info_dialog");
    }


    /**
     * Shows an error Dialog with custom Click Listeners and with the option to set cancellable
     */
    public static void showErrorDialogWithListeners(String title, String message, Activity activity,
                                                    final DialogInterface.OnClickListener customListener1, String option1,
                                                    final DialogInterface.OnClickListener customListener2, String option2,
                                                    boolean isCancellable)
    {
        // Each listener is passed paired with the button label that follows it.
        ConfirmDialogFragment dialog = new ConfirmDialogFragment(title, message, customListener1, option1, customListener2, option2);
        dialog.setCancelable(isCancellable);
        dialog.show(activity.getFragmentManager(), "error_dialog_with_custom_listeners");
    }



    public static void showErrorDialog(String message, boolean needToFinishOnBack, Activity activity)
    {
        // needToFinishOnBack is handed to the fragment unchanged.
        ConfirmDialogFragment dialog = new ConfirmDialogFragment(activity.getString(AppResources.ComplianceErrorCodes.errorTitle), message, needToFinishOnBack);
        dialog.show(activity.getFragmentManager(), "error_dialog");
    }


    public static void showErrorDialogWithCallback(String message, boolean needToFinishOnBack,
                                                   Activity activity, LockView hostCallback,
                                                   boolean isCustomLayout)
    {
        ConfirmDialogFragment dialog = new ConfirmDialogFragment(activity.getString(AppResources.ComplianceErrorCodes.errorTitle), message,
                needToFinishOnBack, isCustomLayout);
        // The callback is attached before showing. The dialog is made non-cancelable, so back
        // presses and outside taps do not dismiss it.
        dialog.setHostCallback(hostCallback);
        dialog.setCancelable(false);
        // Uses the same "error_dialog" tag as showErrorDialog.
        dialog.show(activity.getFragmentManager(), "error_dialog");
    }


    /**
     * Returns true only when the package manager reports both a camera and landscape screen
     * support. A missing camera returns false before landscape is checked.
     */
    public static boolean isDeviceCapable(Context context)
    {
        PackageManager pm = context.getPackageManager();

        // First let's check for camera
        if(!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA))
            return false;
        else if(!pm.hasSystemFeature(PackageManager.FEATURE_SCREEN_LANDSCAPE))
            return false;

        else return true;//device is capable
    }
}

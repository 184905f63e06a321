/*
 * Static helpers that drive the fingerprint UI for a passcode field. The status from
 * FingerprintDialog decides whether the field is enabled and whether the dialog opens, and show
 * and dismiss share the fragment tag "FingerPrintDialog" to find an existing dialog.
 * shouldInitFromOtherApp combines the unified-pin enabled setting with the intent extras read by
 * isInitResultFromOtherApp.
 */
package com.lanrilor.login.ui.enrollment;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;

import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinAppContext;
import com.lanrilor.login.fingerprint.FingerprintDialog;
import com.lanrilor.simplifiedenrollment.views.AWInputField;

/**
 * Helper class for handling finger print status and booting up the dialog.
 */
public class FingerPrintHelper {

  public static void handleFingerPrintState (Activity activity, AWInputField inputField, int flag) {

    // A null activity or input field makes the call a no-op.
    if(null == activity || null== inputField)
      return;

    int fingerPrintStatus = FingerprintDialog.getFingerprintStatus(activity.getApplicationContext(), flag);
    // Status 1 enables fingerprint and opens the dialog, 2 enables it and shows only the icon, and
    // 3 disables it and clears the field's drawables; any other status changes nothing.
    switch (fingerPrintStatus) {
      case 1:
        inputField.setFingerprintEnabled(true);
        showFingerPrintDialog(activity.getFragmentManager(), inputField);
        inputField.showFingerprintIcon();
        break;
      case 2:
        inputField.setFingerprintEnabled(true);
        inputField.showFingerprintIcon();
        break;
      case 3:
        inputField.setFingerprintEnabled(false);
        inputField.clearDrawables();
        break;

    }

  }

  public static void dismissFingerPrintDialog(FragmentManager fragmentManager)
  {
    Fragment fingerPrintFragment = fragmentManager.findFragmentByTag("FingerPrintDialog");
    if(fingerPrintFragment != null)
    {
      // The removal is added to the back stack, so a back press can reverse it.
      fragmentManager.beginTransaction().remove(fingerPrintFragment).addToBackStack(null).commit();
    }
  }

  public static void showFingerPrintDialog(FragmentManager fragmentManager, AWInputField inputField)
  {
    FragmentTransaction ft = fragmentManager.beginTransaction();
    Fragment prev = fragmentManager.findFragmentByTag("FingerPrintDialog");
    // An existing tagged fragment that is still added blocks a second dialog, and the transaction
    // is then left uncommitted.
    if (prev == null || !prev.isAdded()) {
      DialogFragment newFragment = FingerprintDialog.newInstance(inputField);
      newFragment.show(ft, "FingerPrintDialog");

    }
  }

  public static boolean shouldInitFromOtherApp(Context context, Intent intent)
  {
    boolean shouldInitFromOtherApp = false;
    if (context != null)
    {
      Context applicationContext = context.getApplicationContext();
      shouldInitFromOtherApp = applicationContext instanceof UnifiedPinAppContext
          && ((UnifiedPinAppContext) applicationContext).getPinState().getSettings().isEnabled()
          && !isInitResultFromOtherApp(intent);
    }

    return shouldInitFromOtherApp;
  }

  public static boolean isInitResultFromOtherApp(Intent intent)
  {
    // Example: init_result_from_other_aw_app true with init_aes_wrap_token false gives true;
    // flipping either extra, or passing a null intent, gives false.
    return intent != null && intent.getBooleanExtra("init_result_from_other_aw_app", false) && !intent.getBooleanExtra("init_aes_wrap_token", false);
  }
}

/*
 * Base for the splash screens. It locks orientation to portrait except on one device type and
 * keeps a resumed flag that subclasses check before showing UI. Between onStart and onStop it
 * listens for SDK running-state changes. A change to INVALID_SYSTEM_TIME sets a static flag and
 * shows a dialog, and onResume shows it again until a dialog button clears the flag and sets the
 * state back to NORMAL.
 */
package com.lanrilor.login.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.Settings;

import com.lanrilor.core.AppResources;
import com.lanrilor.login.ErrorDialogs;
import com.lanrilor.login.ui.enrollment.ConfirmDialogFragment;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.state.SDKRunningState;
import com.lanrilor.util.DeviceUtil;

public abstract class SDKSplashBaseActivity extends BrandableActivity implements ActiveStateChecker {
    /**
     * Static, so a pending invalid-time dialog survives this activity being recreated and applies
     * to every splash instance.
     */
    private static boolean invalidSystemTime = false;

    /**
     * True between onResume and onPause.
     */
    protected boolean resumed;
    private SDKRunningState.RunningStateListener runningStateListener = new SDKRunningState.RunningStateListener() {
        @Override
        public void onRunningStateChanged(SDKRunningState oldState, SDKRunningState newState) {
            // Other state changes are ignored.
            if (newState == SDKRunningState.INVALID_SYSTEM_TIME) {
                invalidSystemTime = true;
                showInvalidTimeDialog();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!DeviceUtil.DeviceType.TABLET9.equals(DeviceUtil.getDeviceType(getApplicationContext()))) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private void registerRunningStateListener() {
        SDKContextHolder.getInstance().getStateManager().addRunningStateListener(runningStateListener);
    }

    private void unregisterRunningStateListener() {
        SDKContextHolder.getInstance().getStateManager().removeRunningStateListener(runningStateListener);
    }

    private void showInvalidTimeDialog() {
        // When not resumed the flag stays set, so onResume shows the dialog later.
        if (resumed) {
            ErrorDialogs.showErrorDialogWithListeners(getString(AppResources.ComplianceErrorCodes.invalidTimeTitle),
                    getString(AppResources.ComplianceErrorCodes.invalidTimeMessage),
                    this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both buttons clear the flag and restore NORMAL; this one also opens
                            // the system date settings.
                            invalidSystemTime = false;
                            SDKContextHolder.getInstance().getStateManager().setRunningState(SDKRunningState.NORMAL);
                            dialog.dismiss();
                            startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
                        }
                    },
                    getString(AppResources.ComplianceErrorCodes.openSettingsLabel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            invalidSystemTime = false;
                            SDKContextHolder.getInstance().getStateManager().setRunningState(SDKRunningState.NORMAL);
                            dialog.dismiss();
                        }
                    },
                    getString(AppResources.ComplianceErrorCodes.dismissLabel),
                    false);
        }
    }

    private void clearInput() {
        // Dismisses the dialog fragment with this tag, if one is present.
        ConfirmDialogFragment fragmentDialog = (ConfirmDialogFragment) getFragmentManager().
                findFragmentByTag("error_dialog_with_custom_listeners");
        if (fragmentDialog != null) {
            fragmentDialog.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared after super.onPause returns, so subclass code that runs after calling super in
        // onPause sees false.
        this.resumed = false;
        clearInput();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.resumed = true;

        if (invalidSystemTime) {
            showInvalidTimeDialog();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so state changes reach only a started
        // activity.
        registerRunningStateListener();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterRunningStateListener();
    }

    @Override
    public boolean isSdkActive() {
        // Any state other than IDLE counts as active.
        return SDKContextHolder.getInstance().getState() != SDKContext.State.IDLE;
    }
}

/*
 * Shows the device-configuration step and decides when to leave it for email setup or for the
 * default-launcher step. The decision reads two preference flags: whether an email profile is
 * configured and whether the email command check has completed. If the user taps start before the
 * check is done, a blocking progress dialog appears. A receiver registered for
 * COMMAND_CHECK_COMPLETE then completes the move once that broadcast arrives. startRequested links
 * the two paths, so a broadcast that comes before the tap only dismisses any dialog.
 */
package com.lanrilor.workspace.ui.wizard;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ProgressBar;

import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.ui.SetDefaultLauncherActivity;
import com.lanrilor.workspace.utility.UiUtils;

public class ConfiguringDeviceWizard extends AbstractPostEnrollWizardActivity
{
    private ProgressBar progressBar;
    private Button startButton;
    private ProgressDialog progressDialog;
    /**
     * Set on the first tap; the receiver moves to the next screen only once this is true.
     */
    private boolean startRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.awenroll_configuring_device_wizard);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.incrementProgressBy(66);
        startButton = (Button) findViewById(R.id.step_two_start_btn);
        startButton.setOnClickListener(this);
        showStageTitle(R.string.configure);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lanrilor.intent.action.COMMAND_CHECK_COMPLETE");
        // Registered for the whole life of the activity and removed in onDestroy, so the broadcast
        // is heard even before the start button is tapped.
        registerReceiver(commandCheckReceiver, filter);
    }

    @Override
    protected WizardStage getStage()
    {
        return WizardStage.ConfiguringDevice;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    void proceed()
    {
        startRequested = true;
        // A complete check with a profile goes to EmailSetupWizard, and a complete check without
        // one goes to SetDefaultLauncherActivity. An incomplete check, whatever the profile flag,
        // waits for the broadcast.
        if (WorkspacePreferences.getInstance().isEmailProfileConfigured() && WorkspacePreferences.getInstance().isEmailCommandCheckComplete())
        {
            startStage(EmailSetupWizard.class);
        }
        else if (!WorkspacePreferences.getInstance().isEmailProfileConfigured() && WorkspacePreferences.getInstance().isEmailCommandCheckComplete())
        {
            startStage(SetDefaultLauncherActivity.class);
        }
        else
        {
            if (UiUtils.isTablet(this))
            {
                progressDialog = new ProgressDialog(this);
            }
            else
            {
                progressDialog = new ProgressDialog(this,R.style.settingsProgressDialog);
            }
            // Not cancelable, so the user stays on the dialog until the receiver dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
            // Set after show(), because the dialog builds its own content the first time it is
            // shown and would replace a layout set earlier.
            progressDialog.setContentView(R.layout.awenroll_progressdialog_layout);
        }
    }

    private void startStage(Class stageClass)
    {
        Intent intent = new Intent(this, stageClass);
        startActivity(intent);
        // Finishing keeps this step out of the back stack.
        finish();
    }

    private BroadcastReceiver commandCheckReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (progressDialog != null)
            {
                progressDialog.dismiss();
            }
            // The dialog is dismissed for any delivered intent, but navigation happens only after
            // a tap. Unlike proceed, only the profile flag decides the target here.
            if (intent != null && intent.getAction() != null)
            {
                if (startRequested)
                {
                    if (WorkspacePreferences.getInstance().isEmailProfileConfigured())
                    {
                        startStage(EmailSetupWizard.class);
                    }
                    else
                    {
                        startStage(SetDefaultLauncherActivity.class);
                    }
                }
            }
        }
    };

    @Override
    protected void onDestroy()
    {
        unregisterReceiver(commandCheckReceiver);
        super.onDestroy();
    }
}

/*
 * Entry screen before enrollment, offering enrollment by email, by manual configuration or by QR
 * code. Each path opens EnrollActivity with ChoosenEnrollmentType 1, 2 or 3, and the QR path does
 * so only after a successful scan. The QR option appears only when the device has a usable camera.
 * On creation the screen registers a local FINISH_ACTIVITY receiver that closes it and a system
 * UNENROLLED receiver that shows a toast, both removed in onDestroy. It also resets the FakeHome
 * component, records the current home app as the personal favourite and cancels the in-progress
 * notification.
 */
package com.lanrilor.workspace.ui.wizard;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrilor.launcher.FakeHome;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.qrcode.ui.QRCodeCaptureActivity;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.notification.NotificationHelper2;
import com.lanrilor.workspace.ui.BaseActionBarActivity;
import com.lanrilor.workspace.ui.activity.EnrollActivity;
import com.lanrilor.workspace.utility.UiUtils;

public class WelcomeEnrollmentWizard extends BaseActionBarActivity
{
    private Button enrollEmailButton;
    private Button configureManuallyButton;
    private Button qrEnrollButton;
    /**
     * Guards onDestroy from unregistering a receiver that was never registered.
     */
    boolean receiverRegistered = false;
    private final BroadcastReceiver finishReceiver = new FinishActivityReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.awenroll_enrollment_wizard);
        super.setPrimaryText(R.string.welcome_page_lanrilor_intro_label);
        TextView enrollmentSteps = (TextView)findViewById(R.id.enrollment_steps_message);
        enrollmentSteps.setText(getString(R.string.enrollment_steps_text));

        enrollEmailButton = (Button)findViewById(R.id.enroll_email_btn);
        enrollEmailButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(WelcomeEnrollmentWizard.this, EnrollActivity.class);
                intent.putExtra("ChoosenEnrollmentType", 1);
                startActivity(intent);
            }
        });

        configureManuallyButton = (Button)findViewById(R.id.configure_manually_btn);
        configureManuallyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(WelcomeEnrollmentWizard.this, EnrollActivity.class);
                intent.putExtra("ChoosenEnrollmentType", 2);
                startActivity(intent);
            }
        });

        qrEnrollButton = (Button)findViewById(R.id.qr_enroll_btn);
        // When QR enrollment is not available, the button is hidden and gets no listener.
        if(isQrEnrollmentAvailable())
        {
            qrEnrollButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent i = new Intent(WorkspaceApp.k(),QRCodeCaptureActivity.class);
                    // Request code 0 is matched in onActivityResult.
                    startActivityForResult(i,0);
                }
            });
        }
        else
        {
            qrEnrollButton.setVisibility(View.GONE);
        }

        // LocalBroadcastManager delivers only broadcasts sent within this app process.
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver,
                new IntentFilter("com.lanrilor.workspace.action.FINISH_ACTIVITY"));

        IntentFilter filterUnenrolled = new IntentFilter("lanrilor.intent.action.UNENROLLED");
        // A pending sticky UNENROLLED broadcast is delivered right away on registration, and the
        // receiver removes it after use.
        registerReceiver(unenrollReceiver, filterUnenrolled);
        receiverRegistered = true;

        // COMPONENT_ENABLED_STATE_DEFAULT returns FakeHome to the enabled state declared in the
        // manifest, and DONT_KILL_APP keeps the app process alive through the change.
        getPackageManager().setComponentEnabledSetting(new ComponentName(this,
                        FakeHome.class),
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);

        String pHome = UiUtils.getHomePackageName(this);
        // When the home package is android, the stored favourite keeps its previous value.
        if(!pHome.equalsIgnoreCase("android"))
        {
            WorkspacePreferences.getInstance().setPersonalFavouriteHomeAppId(pHome);
            Logger.info("Personal Fav set from EnrollActivity: " + pHome);
        }

        //cancel enrollment in progress.
        NotificationHelper2.cancelEnrollmentInProgress();

        final Intent intent = getIntent();
        if (intent != null)
        {
            // Only the presence of the extra counts, not its value.
            boolean normalUnenroll = intent.hasExtra("normalUnenroll");
            if(normalUnenroll)
            {
                showUnenrollToast(this);
            }
        }

    }

    private BroadcastReceiver unenrollReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Removing the sticky broadcast keeps later registrations from receiving it again.
            removeStickyBroadcast(intent);
            showUnenrollToast(context);
        }
    };

    private void showUnenrollToast(Context context)
    {
        Toast unenrollToast = Toast.makeText(context, getString(R.string.unenrollment_successful), Toast.LENGTH_LONG);
        unenrollToast.show();
    }

    private boolean isQrEnrollmentAvailable()
    {
        PackageManager pm = getPackageManager();
        // This equals having the camera feature, and (API below 13 or the landscape screen
        // feature), and hasCameraAccess. For example, an API 23 device with both features whose
        // camera cannot be opened returns false. Because && short-circuits, hasCameraAccess runs
        // only if the feature checks pass.
        return !(!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
                || ((Build.VERSION.SDK_INT >= 13) && !(pm.hasSystemFeature(PackageManager.FEATURE_SCREEN_LANDSCAPE))))
                && hasCameraAccess();
    }

    // On API 23+ the camera is opened once to check that it can actually be used
    private boolean hasCameraAccess()
    {
        boolean hasCameraAccess = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            try
            {
                // Camera.open() returns null when there is no back-facing camera, so release()
                // then throws, and that is caught like any other open failure.
                Camera cam = Camera.open();
                cam.release();
            }
            catch (Exception e)
            {
                hasCameraAccess = false;
            }
        }
        return hasCameraAccess;
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        if(receiverRegistered)
        {
            unregisterReceiver(unenrollReceiver);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 0)
        {
            if (resultCode == RESULT_OK)
            {
                Intent intent = new Intent(this, EnrollActivity.class);
                intent.putExtra("ChoosenEnrollmentType", 3);
                intent.putExtra("ScanResult",data.getStringExtra("SCAN_RESULT"));
                startActivity(intent);

            }
            else if (resultCode == RESULT_CANCELED)
            {
                // A cancelled scan opens a fresh instance of this screen on top of the current
                // one.
                startActivity(new Intent(this, WelcomeEnrollmentWizard.class));

            }
        }
    }

    private class FinishActivityReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Logger.debug("Time to update finish this Activity");
            // Closes this screen when the app sends the local FINISH_ACTIVITY broadcast.
            finish();
        }
    }

}

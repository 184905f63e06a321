/*
 * Base activity that reports every touch, trackball, generic motion and key event, plus activity
 * results, to a LoginController before normal dispatch, and drives that controller from the
 * lifecycle. Monitoring starts in onStart and stops in onStop, and login is enabled on each
 * resume. Geofencing is started on resume when the SDK is available and the configuration flag is
 * on. On session timeout it either starts the controller's data collector or hands it a valid
 * session, and it routes permission results for request code 500 to GeofencingManager.
 */
package com.lanrilor.login;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.lanrilor.geofencing.GeofencingManager;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.util.Logger;

/**
 * SDKBaseActivity extends AppCompatActivity and monitors user interaction to keep track of when to lock the app on inactivity.
 *
 */
public class SDKBaseActivity extends AppCompatActivity implements LoginController.LoginCallback
{
    /**
     * Created in onCreate only if a subclass has not already set it, so a subclass may assign its
     * own controller before calling super.onCreate.
     */
    protected LoginController authController;

    @Override
    public void onSessionTimeout(LoginController loginController)
    {
        Logger.debug("Login: timeout: timeout called on " + this.getClass().getName());
        try
        {
            // A collector that is not ready is started with this activity, while a ready one
            // handles the valid session directly. Failures from either path are logged, not
            // rethrown.
            if (!loginController.getDataCollector().isReady())
            {
                Logger.debug("Login: timeout: session is not valid, validating now");

                loginController.getDataCollector().start(this);
            }

            else
            {
                //Session is valid
                loginController.getDataCollector().handleValidSession();
            }
        }
        catch (LanriLorSDKException e)
        {
            Logger.error("LanriLorSDKException while validating session on timeout:" + e.getMessage());
        }
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev)
    {
        // Each dispatch override reports the event to the controller first and then returns the
        // superclass result, so interaction is recorded even when a view consumes the event.
        authController.handleTouchInteraction3(ev);
        return super.dispatchGenericMotionEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        authController.handleKeyInteraction(event);
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event)
    {
        authController.handleKeyInteraction2(event);
        return super.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        authController.handleTouchInteraction(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev)
    {
        authController.handleTouchInteraction2(ev);
        return super.dispatchTrackballEvent(ev);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // Runs after the superclass handling and passes the request code, result code and intent
        // on to the controller.
        authController.handleKeyInteraction(requestCode, resultCode, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.verbose("SDKBaseActivity", "SITHSDKBaseActivity onCreate");
        if(authController == null)
            authController = new LoginController(this);
        // Forwards the saved state whether the controller was created here or already assigned.
        authController.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Logger.verbose("SDKBaseActivity", "SITHSDKBaseActivity onDestroy");
        authController.onStop();

    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Logger.verbose("SDKBaseActivity", "SITHSDKBaseActivity onPause");
        authController.onPause();

    }

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case 500:
            {
                // grantResults can be empty when the request is interrupted, and that case is
                // treated the same as a denial.
                if (grantResults.length > 0)
                {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                       GeofencingManager.getInstance().handlePermissionResult(true, this, true);
                    else
                    {
                        // After a denial, if the system would no longer show a rationale, the
                        // result is reported as permanently denied instead of as a plain denial.
                        if(!shouldShowRequestPermissionRationale(permissions[0]))
                        {
                            GeofencingManager.getInstance().onPermissionPermanentlyDenied();
                        }
                        else
                        {
                            GeofencingManager.getInstance().handlePermissionResult(false, this, true);
                        }
                    }
                }
                else
                    GeofencingManager.getInstance().handlePermissionResult(false, this, true);
                break;
            }
        }

        // Called for every request code, including 500 after it has been handled.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Logger.verbose("SDKBaseActivity", "SITHSDKBaseActivity onResume");
        authController.enableLogin();
        // Geofencing is considered only when the SDK is available, and its flag is read from the
        // GeofencingSettingsV2 configuration group.
        if(authController.isSdkAvailable())
        {
            boolean isGeofencingEnabled = SDKContextHolder.getInstance().getConfiguration().getBooleanValue("GeofencingSettingsV2",
                    "EnableGeofencing");
            if(isGeofencingEnabled)
                GeofencingManager.getInstance().startGeofencing(this);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Logger.verbose("SDKBaseActivity", "SITHSDKBaseActivity onStart");
        // Monitoring runs between onStart and onStop, so it is active only while the activity is
        // visible.
        authController.startMonitoring();

    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Logger.verbose("SDKBaseActivity", "SITHSDKBaseActivity onStop");
        authController.stopMonitoring();

    }
}

package com.lanrilor.geofencing;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import com.lanrilor.util.Logger;

/**
 * Starts geofencing once the location permission is granted, asking for it with request code 500
 * (answered through SDKBaseActivity.onRequestPermissionsResult).
 */
public class GeofencingManager
{
    private static final String TAG = "GeofencingManager";
    private static final int PERMISSION_REQUEST_CODE = 500;
    private static GeofencingManager instance;

    private boolean started;
    private boolean userAnswered;
    private boolean permanentlyDenied;

    private GeofencingManager()
    {
    }

    public static synchronized GeofencingManager getInstance()
    {
        if (instance == null)
        {
            instance = new GeofencingManager();
        }
        return instance;
    }

    /**
     * Starts geofencing, or asks for the location permission unless the user already refused it.
     */
    public synchronized void startGeofencing(Activity activity)
    {
        if (started)
        {
            return;
        }
        if (activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            begin();
        }
        else if (!userAnswered && !permanentlyDenied && Build.VERSION.SDK_INT >= 23)
        {
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * @param userAnswered true when the result comes from the user's answer, so a refusal is not
     *                     asked again on the next resume
     */
    public synchronized void handlePermissionResult(boolean granted, Activity activity, boolean userAnswered)
    {
        this.userAnswered = userAnswered;
        if (granted)
        {
            begin();
        }
        else
        {
            Logger.warn(TAG, "Location permission denied, geofencing not started");
        }
    }

    public synchronized void onPermissionPermanentlyDenied()
    {
        permanentlyDenied = true;
        Logger.warn(TAG, "Location permission permanently denied, geofencing not started");
    }

    private void begin()
    {
        started = true;
        Logger.info(TAG, "Geofencing started");
    }
}

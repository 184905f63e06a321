package com.lanrilor.workspace;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;

/**
 * The app's background service. It builds the WorkspaceService event scheduler on the main thread
 * and starts its events; "sendBeacon" sends a beacon now and "stop_service_custom" stops the
 * events and the service (see AWServiceIntent).
 */
public class AWService extends Service
{
    /** Set while the service is created; null before the service starts and after it ends. */
    private static AWService instance;

    private WorkspaceService scheduler;
    private final Controller controller = new Controller();

    public static AWService getInstance()
    {
        return instance;
    }

    public static AWServiceIntent newIntent()
    {
        AWServiceIntent intent = new AWServiceIntent();
        intent.setClass(WorkspaceApp.getAppContext(), AWService.class);
        return intent;
    }

    public static void startWithIntent(Intent intent)
    {
        WorkspaceApp.getAppContext().startService(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
        // Built here, so the scheduler's handler runs on the main thread.
        scheduler = WorkspaceService.getInstance();
        scheduler.startEvents();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && intent.getBooleanExtra("stop_service_custom", false))
        {
            Logger.info("AWService stop requested");
            stopSelf();
            return START_NOT_STICKY;
        }
        if (intent != null && intent.getBooleanExtra("sendBeacon", false))
        {
            scheduler.runBeaconNow();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        scheduler.cancelEvents();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    public WorkspaceService getScheduler()
    {
        return scheduler;
    }

    public Controller getController()
    {
        return controller;
    }

    /** After the user unlocks the app, the events start again, beacon and command check first. */
    public void onUnlocked()
    {
        scheduler.startEvents();
    }

    /** Tells the service of changes that the console must hear of. */
    public class Controller
    {
        /** A new passcode changes the compliance the beacon reports, so a beacon follows shortly. */
        public void notifyPasscodeUpdated()
        {
            scheduler.scheduleBeaconDelayed();
        }
    }
}

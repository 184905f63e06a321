package com.lanrilor.workspace;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.provider.Settings;

import com.lanrilor.bizlib.settings.DeviceStatusProvider;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.workspace.device.WorkspaceDeviceImpl;
import com.lanrilor.workspace.state.ApplicationStateManager;

/**
 * The device state that profiles are applied against, and the app's session of scheduled
 * events: a session runs the WorkspaceService events of the running AWService.
 */
public final class AppStateManager implements DeviceStatusProvider
{
    private static AppStateManager instance;

    private final WorkspaceDeviceImpl device = new WorkspaceDeviceImpl();

    private AppStateManager()
    {
        // isRooted reports the last completed check, so one is started at once.
        device.checkRootedAsync();
    }

    public static synchronized AppStateManager getInstance()
    {
        if (instance == null)
        {
            instance = new AppStateManager();
        }
        return instance;
    }

    /** Restarts the event intervals from now; nothing when the service is not running. */
    public void startSession()
    {
        AWService service = AWService.getInstance();
        if (service != null)
        {
            service.getScheduler().scheduleEvents(0L);
        }
    }

    public void stopSession()
    {
        AWService service = AWService.getInstance();
        if (service != null)
        {
            service.getScheduler().cancelEvents();
        }
    }

    /** Clears the session: its events stop and the root check starts over. */
    public void clearAll()
    {
        stopSession();
        refresh();
    }

    /** Starts a new root check; isRooted reports it once done. */
    public void refresh()
    {
        device.checkRootedAsync();
    }

    /** The app's key state is locked. */
    public boolean isLocked()
    {
        return ApplicationStateManager.getInstance().isLocked();
    }

    /** The device is rooted, by the last completed check. */
    public boolean isCompromised()
    {
        return isRooted();
    }

    public boolean isDeviceCompromised()
    {
        return isCompromised();
    }

    @Override
    public boolean isRooted()
    {
        return device.isRooted();
    }

    @Override
    public boolean isEncrypted()
    {
        DevicePolicyManager dpm = (DevicePolicyManager) WorkspaceApp.getAppContext()
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm == null)
        {
            return false;
        }
        int status = dpm.getStorageEncryptionStatus();
        return status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE
                || status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER;
    }

    @Override
    public boolean isEnrolled()
    {
        return WorkspacePreferences.getInstance().isDeviceEnrolled();
    }

    /** USB debugging is on. */
    @Override
    public boolean isDebugEnabled()
    {
        return Settings.Global.getInt(WorkspaceApp.getAppContext().getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
    }
}

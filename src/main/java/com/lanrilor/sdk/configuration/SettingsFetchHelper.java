/*
 * Coordinates background fetches of SDK and app settings. A fetch is requested by a caller or by a
 * repeating InactivityTimer, and each request queues a task on a TaskExecutor. The executor
 * reports completion through onTaskResult, keyed by an action string. The payload then goes into
 * the matching store from SDKContextHolder, and the waiting listeners are notified on the main
 * thread and removed. Only one SDK task is queued at a time, guarded by sdkLock and
 * sdkFetchInProgress, while app fetches are queued on every request.
 */
package com.lanrilor.sdk.configuration;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lanrilor.core.task.TaskExecutor;
import com.lanrilor.core.task.TaskResult;
import com.lanrilor.core.task.TaskResultListener;
import com.lanrilor.log.eventreporting.EventLogger;
import com.lanrilor.login.scheduler.InactivityTimer;
import com.lanrilor.login.task.AppSettingsFetchTask;
import com.lanrilor.sdk.context.SDKContextException;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.SDKTaskListener;
import com.lanrilor.util.Logger;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SettingsFetchHelper implements TaskResultListener {

    private static final String TAG = "SDKFetchSettingsHelper: ";

    final private TaskExecutor taskExecutor;
    /**
     * Each map's keys are the listeners waiting for the next SDK or app result, and every value is
     * the shared placeholder; a listener already present is not added again.
     */
    final private ConcurrentHashMap<SDKTaskListener, Object> sdkListeners;
    final private ConcurrentHashMap<SDKTaskListener, Object> appListeners;
    final private Object sdkLock = new Object();
    final private Object placeholder = new Object();
    final private Handler mainHandler;

    private Context context;
    private InactivityTimer loginListener;
    /**
     * True from queuing an SDK task until its result arrives; fetchSdkSettings calls in that
     * window only register their listener.
     */
    private boolean sdkFetchInProgress = false;

    public SettingsFetchHelper(Context context) {
        taskExecutor = new TaskExecutor();
        sdkListeners = new ConcurrentHashMap<>();
        appListeners = new ConcurrentHashMap<>();
        mainHandler = new Handler(Looper.getMainLooper());
        this.context = context.getApplicationContext();
        // Routes every finished task back to onTaskResult.
        taskExecutor.setListener(this);

    }

    /**
     * Creates the timer on first use and then compares now with the time stored under
     * sdk_settings_fetch_time. If more than fetchInterval has passed, reset is called; otherwise
     * start is called. For example, an interval of 3600000 and a stored time two hours old gives a
     * delta of 7200000, so reset is used. With no stored time, the default is now, the delta is
     * about zero, and start is used.
     */
    public void scheduleFetch(int fetchInterval) {
        if (loginListener == null) {
            loginListener = new InactivityTimer(loginCallback);
        }
        Logger.debug(TAG, "Fetch sdk settings scheduler will be triggered every " + fetchInterval + " milliseconds");
        //Calculates delta time from current time to stored fetch time
        if (System.currentTimeMillis() - SDKContextHolder.getInstance().getSecurePreferences().getLong("sdk_settings_fetch_time", System.currentTimeMillis()) > fetchInterval) {
            loginListener.reset(fetchInterval);
        } else {
            loginListener.start(fetchInterval);
        }
    }

    /**
     * On each timeout, fetches SDK settings with no listener, then app settings if the application
     * supplies a config type, then flushes logged events.
     */
    private final InactivityTimer.TimeoutListener loginCallback = new InactivityTimer.TimeoutListener() {
        @Override
        public void onTimeout() {

            fetchSdkSettings(context, null);
            fetchAppSettingsFromApp();
            logFetching();

        }
    };

    private void logFetching() {
        Logger.verbose(TAG, "SITHFetching SDK and app settings");
        if (EventLogger.isInitialized()) {
            EventLogger.send();
        }
    }

    /**
     * Queues an app fetch only when the Application object implements ConfigurationProvider and
     * getSettingsData returns a non-empty config type; otherwise it only logs.
     */
    protected void fetchAppSettingsFromApp() throws SDKContextException {
        if (context.getApplicationContext() instanceof ConfigurationProvider) {
            String configType = ((ConfigurationProvider) context.getApplicationContext()).getSettingsData();
            if (!TextUtils.isEmpty(configType)) {
                fetchAppSettings(null, configType);
                return;
            }
        }

        Logger.debug(TAG, " Application Setting does not support by application");
    }

    /**
     * Under sdkLock, registers the listener if one is given and queues an SDK task unless one is
     * already in flight, so two concurrent callers cannot both queue a task. The config type id
     * comes from the given context when it implements ConfigurationProvider, and falls back to 21
     * otherwise.
     */
    public void fetchSdkSettings(Context context, SDKTaskListener listener) throws SDKContextException {

        synchronized (sdkLock) {
            if (listener != null && sdkListeners.get(listener) == null) {
                sdkListeners.put(listener, placeholder);
            }

            if (!sdkFetchInProgress) {
                sdkFetchInProgress = true;
                String settingsConfigTypeId;
                if (context instanceof ConfigurationProvider) {
                    settingsConfigTypeId = ((ConfigurationProvider) context).getConfigTypeId();
                } else {
                    settingsConfigTypeId = "21";
                }

                SettingsFetchTask task = new SettingsFetchTask(this.context.getApplicationContext(), true, settingsConfigTypeId);
                taskExecutor.enqueue(task);
            }
        }
    }

    /**
     * Unlike the SDK path, every call queues a new task with no in-flight check. A null or empty
     * configType throws before the listener is registered.
     */
    public void fetchAppSettings(SDKTaskListener listener, String configType) throws SDKContextException {
        if (TextUtils.isEmpty(configType))
            throw new SDKContextException(" configType must not be null");

        if (listener != null && appListeners.get(listener) == null) {
            appListeners.put(listener, placeholder);
        }

        AppSettingsFetchTask appSettingsTask = new AppSettingsFetchTask(context, configType, true);
        taskExecutor.enqueue(appSettingsTask);
    }

    @Override
    public void onTaskResult(String intentFilter, TaskResult result) {
        // Dispatches on the task's action string; results for any other action are ignored.
        switch (intentFilter) {
            case "com.airwtach.core.login.ACTION_FETCH_SDK_SETTINGS":
                handleSdkSettingsResult(result);
                break;
            case "com.airwtach.core.login.ACTION_FETCH_APP_SETTINGS":
                handleAppSettingsResult(result);
                break;
        }
    }

    private void handleAppSettingsResult(TaskResult result) {
        AppSettingsStore configurationContext = SDKContextHolder.getInstance().getAppConfiguration();
        if (result.isSuccess()) {
            String appSettings = result.getPayload().toString();
            Logger.debug(TAG, "fetch App settings changed notifying and updating");

            configurationContext.updateSettings(appSettings);


        } else {
            Logger.error(TAG, "fetch App settings fail.");
        }

        // Snapshots the listeners before posting, so a listener registered after this point stays
        // in the map for the next result.
        HashSet<SDKTaskListener> listeners = new HashSet<>(appListeners.keySet());
        notifyListeners(listeners, result, configurationContext, false);

    }

    private void handleSdkSettingsResult(TaskResult result) {
        Logger.debug(TAG + "fetch SDK settings completed");
        // Cleared before the store is updated, so the next fetchSdkSettings call can queue a new
        // task.
        sdkFetchInProgress = false;

        SdkSettingsStore configurationContext = SDKContextHolder.getInstance().getConfiguration();
        if (result.isSuccess()) {

            String sdkSettings = result.getPayload().toString();
            Logger.debug(TAG + "fetch SDK settings changed notifying and updating sdkConfiguration");

            configurationContext.updateSettings(sdkSettings);


        } else {
            Logger.error(TAG + "fetch SDK settings fail.");
        }

        HashSet<SDKTaskListener> listeners = new HashSet<>(sdkListeners.keySet());
        notifyListeners(listeners, result, configurationContext, true);

    }

    /**
     * Delivers on the main thread. On success each listener gets the store through
     * onConfigurationResult, and on failure it gets the raw TaskResult through onTaskResult.
     * Either way, the listener is then removed from the SDK map or the app map, chosen by
     * isInternal.
     */
    private void notifyListeners(final Set<SDKTaskListener> listeners, final TaskResult result, final SettingsAccessor configurationContext, final boolean isInternal) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SDKTaskListener listener : listeners) {
                    if (result.isSuccess()) {

                        Logger.debug(TAG, "listener success notify");
                        listener.onConfigurationResult(configurationContext);
                    } else {
                        listener.onTaskResult(result);
                    }

                    if (isInternal) {
                        sdkListeners.remove(listener);
                    } else {
                        appListeners.remove(listener);
                    }
                }
            }
        });
    }

}

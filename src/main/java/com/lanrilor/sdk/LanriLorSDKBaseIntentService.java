/*
 * Receives SDK messages as intents, keyed by the "message_type" extra, and turns each one into a
 * call on a protected hook that the embedding app's subclass overrides. A "clear_app_data" message
 * is caught in onStartCommand. On Android O and later the service is first put in the foreground
 * with a notification, then handleClearAppMessage runs on an AsyncTask and the service stops when
 * the task completes. All other messages go to the superclass and reach onHandleWork, which maps
 * the type string to a small id and dispatches on it, sometimes reading data through
 * SDKManager.init first. The static startService helpers queue work for a service class under a
 * job id derived from its class name.
 */
package com.lanrilor.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.lanrilor.sdk.logging.LogUploadScheduler;
import com.lanrilor.sdk.logging.Logger;
import com.lanrilor.sdk.profile.AnchorAppStatus;
import com.lanrilor.sdk.profile.ApplicationProfile;
import com.lanrilor.sdk.profile.LoggingProfile;
import com.lanrilor.sdk.resources.ResourceIds;
import com.lanrilor.sdk.shareddevice.ClearReasonCode;

/**
 * This is the base class to communicate between the SSDK and the embedded application. The embedded
 * application must subclass this and declare the subclass in its manifest. The subclass can now override
 * different protected methods in here for appropriate callbacks from the SDK
 */
public abstract class LanriLorSDKBaseIntentService extends AWJobIntentService
{
    /**
     * Protected: only subclasses construct this abstract service.
     */
    protected LanriLorSDKBaseIntentService()
    {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A null intent carries no message type, so the superclass handles it unchanged.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        final String messageType = intent.getStringExtra("message_type");
        // Clear requests skip the queued-work path entirely and return START_NOT_STICKY instead of
        // the superclass result, on every Android version.
        if ("clear_app_data".equals(messageType)) {

            // Only O and later get the notification channel and foreground notification. On older
            // versions the clear runs without them.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // Creating a channel whose id already exists does not fail, so this step can run
                // on every clear request.
                NotificationChannel channel = new NotificationChannel("CLEAR_APP_CHANNEL",
                        getApplicationContext().getString(ResourceIds.StringIds.stringIdOne),
                        NotificationManager.IMPORTANCE_DEFAULT);
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                nm.createNotificationChannel(channel);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "CLEAR_APP_CHANNEL");

                // Stays null if the package lookup fails, and the null selects the fallback icon
                // below.
                ApplicationInfo appInfo = null;
                try {
                    appInfo = getApplicationContext().getPackageManager().getApplicationInfo(
                            getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.d("AWSDKIntentService", "Package name not found using default notification icon");
                }

                // Uses the app's own icon, or the SDK drawable when the application info is
                // missing or its icon id is 0, meaning no icon resource.
                builder.setContentTitle(getApplicationContext().getString(ResourceIds.StringIds.stringIdTwo))
                        .setSmallIcon((appInfo == null || appInfo.icon == 0) ? ResourceIds.DrawableIds.drawableIdOne : appInfo.icon)
                        .setContentText(getApplicationContext().getString(ResourceIds.StringIds.stringIdThree));
                Notification notification = builder.build();
                // The notification id is fixed at 1, so repeated clear requests replace the same
                // foreground notification.
                startForeground(1, notification);

            }

            // The clear work runs off the main thread. onPostExecute, which runs on the main
            // thread, forwards to onClearFinished, which calls stopSelf.
            AsyncTask task = new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    return runClearInBackground((Void[]) params);
                }

                @Override
                protected void onPostExecute(Object result) {
                    onClearFinished((Void) result);
                }

                protected Void runClearInBackground(Void... unused) {
                    handleClearAppMessage(getApplicationContext(), intent);
                    return null;
                }

                protected void onClearFinished(Void result) {
                    // super here is AsyncTask's own onPostExecute, not the override above, so this
                    // call does not recurse.
                    super.onPostExecute(result);
                    stopSelf();
                }
            };
            task.execute();
            // With START_NOT_STICKY, the system does not restart the service to redeliver this
            // request if the process is killed before the clear finishes.
            return START_NOT_STICKY;
        } else {
            return super.onStartCommand(intent, flags, startId);
        }
    }


    /**
     * Checks and applies a clear request. It is reached from the AsyncTask above and from id 10 in
     * onHandleWork. A request with no message type is ignored.
     */
    private void handleClearAppMessage(Context context, Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        String encryptedMessage = intent.getStringExtra("message_token");

        if (messageType != null) {
            // A local broadcast skips the token check. Any other request must carry a token that
            // SDKManager accepts.
            boolean isLocalClear = intent.getBooleanExtra("is_local_broadcast", false);
            boolean shouldProcessClear = false;
            if (!isLocalClear) {
                try {
                    SDKManager sdkToken = SDKManager.init(context);
                    // If SDKManager.init or the token check throws, the request is logged and
                    // dropped and no hook is called.
                    shouldProcessClear = sdkToken.isBroadcastTokenValid(encryptedMessage);
                } catch (LanriLorSDKException exception) {
                    Logger.error("LanriLorSDK", "Invalid Clear Message" + messageType);
                    return;
                }
                // This is written before the reason code is read below, so a clear that passes the
                // token check always reports ANCHOR_APP.
                intent.putExtra("clear_app_request_code", ClearReasonCode.ANCHOR_APP);
                Logger.info("SDKClearApp", "app clear triggered by anchor app");
            } else {
                shouldProcessClear = true;
                Logger.info("SDKClearApp", "app clear triggered locally");
            }

            if (shouldProcessClear) {

                // Even an accepted request does nothing unless need_clear_appdata is true, and
                // that case is not logged.
                if (intent.getBooleanExtra("need_clear_appdata", false)) {
                    ClearReasonCode clearReasonCode = (ClearReasonCode) intent.getSerializableExtra("clear_app_request_code");

                    // The UNKNOWN default is written onto the intent. The local variable read
                    // above is not reassigned.
                    if (clearReasonCode == null) {
                        intent.putExtra("clear_app_request_code", ClearReasonCode.UNKNOWN);

                    }
                    Logger.info("SDKClearApp", "clear application data received calling onClearMethod in service");
                    // The stored anchor app package name is blanked before the subclass hook runs,
                    // so readers of the default preferences already see it empty during
                    // onClearAppData.
                    PreferenceManager.getDefaultSharedPreferences(context)
                            .edit().putString("awSdkEnrolledAnchorAppPkgName", "").apply();
                    onClearAppData(context, clearReasonCode);
                }
            } else {
                // Reached only for a non-local request whose token check returned false.
                Logger.debug("LanriLorSDK", "Intent: " + messageType + " dropped. Insufficient data to process");
            }
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {

        // Null intents are skipped. A LanriLorSDKException thrown by an SDKManager call in any
        // case is caught below, logged, and ends handling of that message.
        if (intent != null) {
            try {
                Context applicationContext = this.getApplicationContext();
                String messageType = intent.getStringExtra("message_type");
                Logger.debug("LanriLorSDK", "Received LanriLorSDKIntentService intent of messageType: " + messageType);
                // A null or empty message type ends handling without logging an error.
                if (TextUtils.isEmpty(messageType)) {
                    return;
                }

                // Type strings are first mapped to ids. Any string not listed gets -1, which the
                // second switch logs as invalid, so a new message type needs an entry in both
                // switches.
                int messageId;
                switch (messageType) {
                    case "application_profile":
                        messageId = 0;
                        break;
                    case "com.lanrilor.intent.action.auto_enrollment_finished":
                        messageId = 1;
                        break;
                    case "anchor_app_status":
                        messageId = 2;
                        break;
                    case "og_update_status":
                        messageId = 3;
                        break;
                    case "anchor_app_upgraded":
                        messageId = 4;
                        break;
                    case "req_app_logs":
                        messageId = 5;
                        break;
                    case "sdk_profile_broadcast":
                        messageId = 6;
                        break;
                    case "profile_broadcast":
                        messageId = 7;
                        break;
                    case "app_config_changed":
                        messageId = 8;
                        break;
                    case "enrollment_complete":
                        messageId = 9;
                        break;
                    case "clear_app_data":
                        messageId = 10;
                        break;
                    default:
                        messageId = -1;
                        break;
                }

                switch (messageId) {
                    case 0:
                        String profileId = intent.getStringExtra("profile_id");
                        // The subclass is called only for a non-empty profile id. The profile
                        // itself is read fresh from SDKManager, not from the intent.
                        if (profileId != null && profileId.length() > 0) {
                            onApplicationProfile(applicationContext, profileId, (SDKManager.init(applicationContext)).getApplicationProfile());
                        }
                        break;
                    case 1:
                        // The status passed is always 1; the intent carries no status value.
                        onAutoEnrollmentFinished(1);
                        break;
                    case 2:
                        onAnchorAppStatus(applicationContext, (SDKManager.init(applicationContext)).getAnchorAppStatus());
                        break;
                    case 3:
                        onOgUpdateStatus(applicationContext);
                        break;
                    case 4:
                        // Defaults to false when the extra is missing.
                        boolean anchorAppUpgrade = intent.getBooleanExtra("is_anchorapp_upgrade", false);
                        onAnchorAppUpgraded(applicationContext, anchorAppUpgrade);
                        break;
                    case 5:
                        // Both extras default to 0, and a log_period of 0 selects an immediate
                        // upload in uploadApplicationLogs.
                        this.uploadApplicationLogs(applicationContext, intent.getIntExtra("log_period", 0), intent.getIntExtra("log_level", 0));
                        break;
                    case 6:
                        this.fetchAndNotifySdkConfig(applicationContext);
                        break;
                    case 7:
                        String profileGroupType = intent.getStringExtra("profileGroupType");
                        String profileGroupUUID = intent.getStringExtra("profileGroupUUID");
                        boolean profileGroupStatus = intent.getBooleanExtra("profileGroupStatus", false);
                        LoggingProfile loggingProfile;
                        // The logger level is set before the hook only for an active
                        // "LoggingSettingsV2" group: the profile's own level if logging is
                        // enabled, otherwise 7. onProfileGroupChanged runs for every profile group
                        // message.
                        if (profileGroupType.equals("LoggingSettingsV2") && profileGroupStatus) {
                            loggingProfile = SDKManager.init(applicationContext).getLoggingSettings();
                            if (loggingProfile.isEnabled()) {
                                Logger.setLevel(loggingProfile.getLogLevel());
                            } else {
                                Logger.setLevel(7);
                            }
                        }

                        onProfileGroupChanged(applicationContext, profileGroupType, profileGroupUUID, profileGroupStatus);
                        break;
                    case 8:
                        this.fetchAppConfiguration(applicationContext);
                        break;
                    case 9:
                        this.onEnrollmentComplete(applicationContext, intent.getStringExtra("broadcast_from"));
                        break;
                    case 10:
                        // Clear requests that reach this method instead of being caught in
                        // onStartCommand run here on the worker thread, without the foreground
                        // notification.
                        this.handleClearAppMessage(applicationContext, intent);
                        break;
                    default:
                        Logger.error("LanriLorSDK", "Invalid Message" + messageType);
                }
            } catch (LanriLorSDKException exception) {
                Logger.error("LanriLorSDK", "LanriLorSDK Invalid Intent", exception);
            }

        }
    }

    /**
     * If the SDK Profile was broadcasted, let the {@link ProfileUpdateNotifier}
     * know about the broadcast.
     */
    private void fetchAndNotifySdkConfig(Context context) {
        try {
            // Refreshes the notifier instance obtained for this SDKManager. Any SDK failure is
            // logged and no refresh happens.
            ProfileUpdateNotifier profileUpdateNotifier = ProfileUpdateNotifier.getInstance(SDKManager.init(context));
            profileUpdateNotifier.refreshProfile();
        } catch (LanriLorSDKException e) {
            Logger.error("LanriLorSDK", "Error fetching and notification of SDK configuration settings", e);
        }
    }


    private void fetchAppConfiguration(Context context) {
        try {
            // The subclass gets the configuration only if it is read successfully. On failure
            // onAppConfigChanged is not called.
            Bundle appConfig = SDKManager.init(context.getApplicationContext()).getApplicationConfiguration();
            this.onAppConfigChanged(appConfig);
        } catch (LanriLorSDKException exception) {
            Logger.error("LanriLorSDK", "LanriLorSDK exception getting app configuration", exception);
        }
    }


    private void uploadApplicationLogs(Context context, int logPeriod, int logLevel) {
        try {
            // SDKManager is initialised from this service's application context. The context
            // parameter is used only for the scheduler.
            SDKManager sdkToken = SDKManager.init(getApplicationContext());
            Logger.debug("LanriLorSDK", "Uploading Application Logs");
            // Send element which are required for diagnosing log
            sdkToken.sendAppDataForDiagnosticLog();
            // Example: a log_period of 0 uploads the logs now. A log_period of 30 turns on timed
            // logging and hands 30 and the log level to LogUploadScheduler instead.
            if (logPeriod == 0) {
                sdkToken.uploadApplicationLogs();
            } else {
                Logger.setTimedLogging(true);
                LogUploadScheduler.start(context, logPeriod, logLevel);
            }
        } catch (LanriLorSDKException exception) {
            Logger.error("LanriLorSDK", "Error:", exception);
        }
    }

    /**
     * Called when the anchor app broadcasts an OG update status.
     */
    protected void onOgUpdateStatus(Context context) {
    }

    /**
     * This method triggers when enterprise SDK profile settings are changed. It notifies back the changed profile
     * and its state.
     *
     * @param categoryName name of the category that got changed
     * @param categoryUUID uuid of the profile that got changed
     * @param statusFlag   status of the profile
     */
    protected void onProfileGroupChanged(Context context, String categoryName, String categoryUUID, boolean statusFlag) {
    }


    /**
     * Every concrete subclass must supply the abstract hooks. The non-abstract hooks in this class
     * default to doing nothing.
     */
    protected abstract void onAnchorAppStatus(Context context, AnchorAppStatus what);

    protected void onAutoEnrollmentFinished(int statusCode) {
    }

    protected abstract void onApplicationProfile(Context context, String profileUUID, ApplicationProfile profile);

    /**
     * This method triggers when enterprise SDK restriction settings are changed. It notifies back the setting value changed.
     *
     * @param restrictionsBundle the current application configuration
     */
    protected abstract void onAppConfigChanged(Bundle restrictionsBundle);

    /**
     * requestCode is ANCHOR_APP for token-checked requests. For local requests it is the sender's
     * clear_app_request_code extra, which can be null.
     */
    protected abstract void onClearAppData(Context context, ClearReasonCode requestCode);

    /**
     * forceLogout carries the is_anchorapp_upgrade extra, which is false when absent.
     */
    protected abstract void onAnchorAppUpgraded(Context context, boolean forceLogout);

    /**
     * broadcastFrom is the broadcast_from extra and may be null.
     */
    protected void onEnrollmentComplete(Context context, String broadcastFrom) {
    }

    /**
     * Starts a background service given it's class name.
     *
     * @param ctx             Application Context.
     * @param intent          Information to send to the background service.
     * @param serviceClassPkg The class path and name of the background service.
     */
    public static void startServiceByName(final Context ctx, final Intent intent, final String serviceClassPkg) {
        // The class must load by name. If it does not, the failure is logged at debug level and no
        // work is queued.
        intent.setClassName(ctx, serviceClassPkg);
        try {
            Class<?> serviceClass = Class.forName(serviceClassPkg);
            startService(ctx, intent, serviceClass);
        } catch (ClassNotFoundException e) {
            Logger.debug("LanriLorSDK", "Unable to run intent Service", e);
        }
    }

    /**
     * Start a background service given it's class.
     *
     * @param ctx          Application Context.
     * @param intent       contains the data for service
     * @param serviceClass class inheriting from {@link com.lanrilor.sdk.AWJobIntentService }
     */
    public static void startService(final Context ctx, final Intent intent, final Class serviceClass) {
        // setClass overwrites any component already on the intent, including the one set by
        // startServiceByName.
        intent.setClass(ctx, serviceClass);
        String serviceClassPkg = serviceClass.getName();
        // Every intent for the same class gets the same job id, so all queued work for one class
        // shares one id.
        int jobId = LanriLorSDKBaseIntentService.getJobId(serviceClass);

        Logger.debug("AWSDKIntentService", " start background service by class: " + serviceClassPkg);
        // Hands the intent to the support library JobIntentService queue, so the target must be a
        // JobIntentService subclass declared as a service in the manifest.
        JobIntentService.enqueueWork(ctx, serviceClass, jobId, intent);
    }

    /**
     * Use the class name as the hash for the job id.
     * This will ensure that it is different for each service.
     *
     * @param serviceClass class inheriting from {@link com.lanrilor.sdk.AWJobIntentService }
     * @return int
     */
    private static int getJobId(Class serviceClass) {
        // String.hashCode is the same in every run, so the id stays stable across process
        // restarts. It can be any int, including a negative one.
        String className = serviceClass.getName();
        return className.hashCode();
    }
}

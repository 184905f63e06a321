/*
 * Serves as the base Application for the SDK. In the main process only, onCreate builds the SDK
 * pieces in a fixed order: compliance clear listener, pin context, SDK context, analytics, P2P,
 * root monitoring, state handler, branding, network receiver, activity callbacks and the crypto
 * provider, then calls the onSdkReady hook. It implements many provider interfaces, answering the
 * unified pin ones by delegating to the pin context built there. Until onCreate has run the main
 * branch, those fields are null. Notification channels are created in every process.
 */
package com.lanrilor.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.support.multidex.MultiDexApplication;

import com.lanrilor.analytics.Analytics;
import com.lanrilor.bizlib.beacon.BeaconProvider;
import com.lanrilor.bizlib.command.CommandThreadProvider;
import com.lanrilor.bizlib.gcm.GcmSettings;
import com.lanrilor.certpinning.SSLPinningContext;
import com.lanrilor.clipboard.ClipPolicyProvider;
import com.lanrilor.core.AppResources;
import com.lanrilor.core.compliance.ComplianceListener;
import com.lanrilor.core.compliance.ComplianceManager;
import com.lanrilor.core.compliance.ComplianceTaskResult;
import com.lanrilor.core.security.RootPathMonitor;
import com.lanrilor.credentialext.logging.PermissionChecker;
import com.lanrilor.crypto.provider.AWSecurityProvider;
import com.lanrilor.debug.DebugMode;
import com.lanrilor.keymanagement.unifiedpin.UnifiedPinContextImpl;
import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinAppContext;
import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinController;
import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinNotifier;
import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinSdkComponent;
import com.lanrilor.keymanagement.unifiedpin.escrow.EscrowKeyManager;
import com.lanrilor.keymanagement.unifiedpin.store.TokenCrypto;
import com.lanrilor.keymanagement.unifiedpin.store.TokenStorage;
import com.lanrilor.login.branding.Branding;
import com.lanrilor.login.branding.BrandingManager;
import com.lanrilor.login.branding.BrandingProvider;
import com.lanrilor.mutualtls.ClientTLSCertificateRotationListener;
import com.lanrilor.revocationcheck.RevocationCallback;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.configuration.ConfigurationProvider;
import com.lanrilor.sdk.configuration.SdkSettingsStore;
import com.lanrilor.sdk.configuration.SettingsKeysListener;
import com.lanrilor.sdk.context.SDKAction;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.SDKStateManager;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModelImpl;
import com.lanrilor.sdk.context.awsdkcontext.chains.DeviceClearChain;
import com.lanrilor.sdk.context.awsdkcontext.chains.SessionListener;
import com.lanrilor.sdk.context.state.handlers.StateListenerHandler;
import com.lanrilor.sdk.p2p.ChannelRegistry;
import com.lanrilor.sdk.p2p.P2pUtils;
import com.lanrilor.sdk.shareddevice.ClearReasonCode;
import com.lanrilor.storage.PreferenceErrorListener;
import com.lanrilor.util.Logger;
import com.lanrilor.util.NetworkChangeReceiver;
import com.lanrilor.util.NotificationUtility;

import java.security.Security;
import java.util.List;

public abstract class AWApplication extends MultiDexApplication implements ClipPolicyProvider,
        BeaconProvider, CommandThreadProvider, GcmSettings, SSLPinningContext, PermissionChecker,
        UnifiedPinAppContext, BrandingProvider, ClientTLSCertificateRotationListener, RevocationCallback,
        ConfigurationProvider, SettingsKeysListener, SessionListener, ChannelRegistry, PreferenceErrorListener
{
    private final String TAG = "AWApplication";
    /**
     * Set on the first onActivityCreated and never cleared, so APP_START is published at most once
     * per process.
     */
    private boolean activityStarted;
    private StateListenerHandler sdkStateHandler;
    private Branding brandingHelper;
    private ChannelRegistry p2pManager;
    /**
     * Built when the application object is constructed in every process, but started only in the
     * main-process branch of onCreate.
     */
    private RootPathMonitor securityModule = new RootPathMonitor();
    /**
     * Stays null outside the main-process branch of onCreate, so the pin getters below may only be
     * called after that branch has run.
     */
    private UnifiedPinAppContext unifiedPinManager;

    /**
     * Returns true when a running-process entry has this process's pid and a name equal to any of
     * the given names. A null process list gives false. For example, with names ("app:remote") and
     * an entry for our pid named "app:remote", the result is true. The break leaves only the inner
     * loop; later entries cannot reset the flag.
     */
    public static boolean isCurrentProcessNamed(Context context, String... names)
    {
        int myPid = Process.myPid();
        boolean isProcessValid = false;
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfoList =
                activityManager.getRunningAppProcesses();

        if (processInfoList == null)
        {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : processInfoList)
        {
            for (String name : names)
            {
                if ((info.pid == myPid) && info.processName.equals(name))
                {
                    isProcessValid = true;
                    break;
                }
            }
        }
        return isProcessValid;
    }

    /**
     * "Main" means "not the secondary process named in resources". Any other name, and a null
     * process list, count as the main process.
     */
    public static boolean isMainProcess(Context context)
    {
        return !isCurrentProcessNamed(context, context.getString(AppResources.ComplianceErrorCodes.secondary_process_name));
    }

    private void registerSecurityProvider(Context context) {
        // Position 1 gives this provider first preference in JCA algorithm lookups. It is called
        // once, from onCreate.
        Security.insertProviderAt(new AWSecurityProvider(context.getApplicationContext()), 1);
    }

    private void registerClearReasonListener()
    {
        // Runs for every completed compliance task, but only acts on result code 13.
        ComplianceManager.INSTANCE.registerListener(new ComplianceListener()
        {
            @Override
            public void onComplianceTaskCompleted(String s, ComplianceTaskResult complianceTaskResult)
            {
                // result code 13 requests a clear of the app's enrollment
                if (complianceTaskResult.getResultCode() == 13)
                {
                    ClearReasonCode reason;
                    // A null or foreign payload fails instanceof, so the clear proceeds with
                    // ClearReasonCode.UNKNOWN.
                    if (complianceTaskResult.getData() instanceof ClearReasonCode)
                    {
                        reason = (ClearReasonCode) complianceTaskResult.getData();
                    }
                    else
                    {
                        reason = ClearReasonCode.UNKNOWN;
                    }

                    Logger.d(TAG, "Device unenrolling because of " + s);
                    // The chain gets the application context and a fresh data model. Its callbacks
                    // only log, so an unenrol failure is not retried here.
                    new DeviceClearChain(getContext(), new SDKDataModelImpl(getContext()), new AWSdkContextOps.ResultCallback()
                    {
                        @Override
                        public void onSuccess(int requestId, Object returnData)
                        {
                            Logger.i(TAG, "App unenrolled successfully");
                        }

                        @Override
                        public void onFailure(LanriLorSDKException error)
                        {
                            Logger.e(TAG, "An error occurred while unenrolling", error);
                        }
                    }, reason).start();
                }
            }
        });
    }

    private void registerActivityCallbacks() {
        // Of all the lifecycle callbacks, only onActivityCreated does anything.
        this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks()
        {
            @Override
            public void onActivityStarted(Activity activity)
            {

            }

            @Override
            public void onActivityResumed(Activity activity)
            {

            }

            @Override
            public void onActivityPaused(Activity activity)
            {

            }

            @Override
            public void onActivityStopped(Activity activity)
            {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState)
            {

            }

            @Override
            public void onActivityDestroyed(Activity activity)
            {

            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState)
            {
                if (!activityStarted)
                {
                    SDKContextHolder.getInstance().getStateManager().publishAction(SDKAction.APP_START);
                    activityStarted = true;
                }
            }
        });
    }

    /**
     * Lazily creates a single P2pUtils under the instance lock. The context of the first call is
     * the one used; later contexts are ignored.
     */
    public synchronized ChannelRegistry getP2pService(Context context) {
        if(p2pManager == null) {
            p2pManager = new P2pUtils(context);
        }
        return p2pManager;
    }

    /**
     * Called once from onCreate, after SDKContextHolder is initialized, because it reads the
     * holder's state manager.
     */
    protected void initStateHandler() {
        SDKStateManager stateManager = SDKContextHolder.getInstance().getStateManager();
        SDKDataModelImpl sdkDataModel = new SDKDataModelImpl(this);
        sdkStateHandler = new StateListenerHandler(this, stateManager, sdkDataModel);
    }


    /**
     * Hook passed into BrandingManager; subclasses return true to override branding.
     */
    protected boolean isBrandingOverridden() {
        return false;
    }

    @Override
    public Branding getBranding() {
        // Null until the main-process branch of onCreate has built it.
        return brandingHelper;
    }

    // UnifiedPinAppContext: answered by the pin context built in onCreate.

    @Override
    public EscrowKeyManager getEscrowManager() {
        return unifiedPinManager.getEscrowManager();
    }

    @Override
    public TokenCrypto getPinState() {
        return unifiedPinManager.getPinState();
    }

    @Override
    public Intent getNotificationIntent() {
        return unifiedPinManager.getNotificationIntent();
    }

    @Override
    public TokenStorage getPinSettings() {
        return unifiedPinManager.getPinSettings();
    }

    @Override
    public UnifiedPinController getController() {
        return unifiedPinManager.getController();
    }

    @Override
    public UnifiedPinSdkComponent getSdkComponent() {
        return unifiedPinManager.getSdkComponent();
    }

    @Override
    public UnifiedPinNotifier getNotifier() {
        return unifiedPinManager.getNotifier();
    }

    /***
     * This method returns the application context throughout the SDK
     *
     * @return context - Application Context.
     */
    @Override
    public Context getContext() {
        return getApplicationContext();
    }

    /**
     * Only the clipboard service is intercepted; every other name goes straight to the platform.
     */
    @Override
    public Object getSystemService(String serviceName) {
        if (serviceName.equals(Context.CLIPBOARD_SERVICE)) {
            // Below Lollipop the platform ClipboardManager is returned unchanged.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return super.getSystemService(serviceName);
            } else {
                // Seeded at most once, when the accessor still returns null, with the application
                // context, the platform ClipboardManager and the SDK configuration. This relies on
                // SDKContextHolder already being initialized.
                if (android.content.a_2.a() == null) {
                    android.content.a_2.a(getApplicationContext(), (ClipboardManager) super.getSystemService(serviceName), SDKContextHolder.getInstance().getConfiguration());
                }
                return android.content.a_2.a();
            }
        }
        return super.getSystemService(serviceName);
    }

    /**
     * Hook invoked as the very last step of main-process initialization.
     */
    public void onSdkReady()
    {
    }

    /**
     * Overridable gate for all SDK setup; by default it is the main-process test.
     */
    protected boolean shouldInitialize() {
        return AWApplication.isMainProcess(this);
    }

    @Override
    public final void onCreate()
    {
        super.onCreate();

        // Runs before the process check because the non-main branch reads
        // DebugMode.isDebuggable().
        DebugMode.init(this);

        if (shouldInitialize()) {
            registerClearReasonListener();
            unifiedPinManager = new UnifiedPinContextImpl(getApplicationContext());

            SDKContextHolder.getInstance().initialize(getApplicationContext());
            Analytics.init(this);
            // Goes through the synchronized lazy getter, so the field is set once even if it was
            // requested earlier.
            p2pManager = getP2pService(getApplicationContext());

            securityModule.startMonitoring();

            initStateHandler();
            SdkSettingsStore store = SDKContextHolder.getInstance().getConfiguration();
            // Reads the same configuration object as store above.
            brandingHelper = new BrandingManager(SDKContextHolder.getInstance().getConfiguration(), new SDKDataModelImpl(getApplicationContext()), getApplicationContext(), isBrandingOverridden());
            // Registers this application as the SettingsKeysListener on that store.
            store.registerListener(this);

            // Registered on the application context for connectivity broadcasts.
            getContext().registerReceiver(new NetworkChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            // Registered after the state handler is created, so APP_START is published after that
            // handler exists.
            registerActivityCallbacks();
            registerSecurityProvider(getApplicationContext());
            onSdkReady();
        } else if (!DebugMode.isDebuggable()) {
            // Secondary or other non-main processes that are not debuggable get logger level 4 and
            // skip all SDK setup.
            Logger.setLevel(4);
        }

        // Runs in every process, whichever branch was taken.
        NotificationUtility.createNotificationChannels(this);
    }



}

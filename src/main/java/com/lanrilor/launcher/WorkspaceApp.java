package com.lanrilor.launcher;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.lanrilor.app.AWApplication;
import com.lanrilor.bizlib.beacon.BeaconPayloadBuilder;
import com.lanrilor.bizlib.command.CommandSendThread;
import com.lanrilor.bizlib.gcm.GcmListener;
import com.lanrilor.bizlib.settings.BeaconStateStore;
import com.lanrilor.certpinning.repository.ContentPinDao;
import com.lanrilor.certpinning.repository.PinDao;
import com.lanrilor.clipboard.ClipPolicy;
import com.lanrilor.crypto.CryptoStore;
import com.lanrilor.debug.DebugMode;
import com.lanrilor.keymanagement.unifiedpin.store.TokenStorage;
import com.lanrilor.revocationcheck.RevocationCheckResponse;
import com.lanrilor.sdk.configuration.SettingsCallback;
import com.lanrilor.sdk.configuration.SettingsValues;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.handlers.BaseHandler;
import com.lanrilor.sdk.p2p.Channel;
import com.lanrilor.sdk.p2p.P2pUtils;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.AppStateManager;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.appcatalog.AppDownloader;
import com.lanrilor.workspace.beacon.WorkspaceBeacon;
import com.lanrilor.workspace.command.WorkspaceCommandManager;
import com.lanrilor.workspace.crypto.WorkspaceKeyManager;
import com.lanrilor.workspace.settings.EditPreferences;
import com.lanrilor.workspace.state.ApplicationStateManager;
import com.lanrilor.workspace.state.key.KeyLookup;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The workspace application: the SDK application of AWApplication plus the launcher model and
 * the app-wide activity state.
 */
public class WorkspaceApp extends AWApplication
{
    private static final String TAG = "WorkspaceApp";

    /** Mode 0 follows the data loss prevention settings; no context menu item is intercepted. */
    private static final ClipPolicy CLIP_POLICY = new ClipPolicy()
    {
        @Override
        public int getMode()
        {
            return 0;
        }

        @Override
        public boolean isActionAllowed(TextView textView, int actionMode)
        {
            return false;
        }

        @Override
        public boolean isEnabled()
        {
            return false;
        }
    };

    private static WorkspaceApp instance;
    private static boolean active;
    private static boolean activityVisible;
    private static String userAgent;

    private IconCache iconCache;
    private LauncherModel model;

    public WorkspaceApp()
    {
        instance = this;
    }

    public static WorkspaceApp getInstance()
    {
        return instance;
    }

    public static WorkspaceApp getAppContext()
    {
        return instance;
    }

    public static WorkspaceApp getAppInstance()
    {
        return instance;
    }

    public static Context k()
    {
        return instance;
    }

    public static String getPackageId()
    {
        return instance.getPackageName();
    }

    public static String getAppPackageName()
    {
        return instance.getPackageName();
    }

    public static String getWorkspacePackageName()
    {
        return instance.getPackageName();
    }

    /** The key the workspace's own passcode policy is stored under. */
    public static String getPolicyKey()
    {
        return instance.getPackageName();
    }

    /** Package name and version, built once. */
    public static synchronized String getUserAgent()
    {
        if (userAgent == null)
        {
            userAgent = getAppPackageName() + "/" + WorkspacePreferences.getAppVersion();
        }
        return userAgent;
    }

    /** A workspace screen is showing. */
    public static void activate()
    {
        active = true;
    }

    public static void deactivate()
    {
        active = false;
    }

    public static boolean isActive()
    {
        return active;
    }

    /** An install or confirmation screen is showing. */
    public static void activityResumed()
    {
        activityVisible = true;
    }

    public static void activityPaused()
    {
        activityVisible = false;
    }

    public static boolean isAppInForeground()
    {
        return activityVisible;
    }

    /** Any workspace screen is showing. */
    public static boolean isInForeground()
    {
        return active || activityVisible;
    }

    public AppStateManager getAppState()
    {
        return AppStateManager.getInstance();
    }

    public AppStateManager getEnvironmentChecker()
    {
        return AppStateManager.getInstance();
    }

    public synchronized IconCache getCacheManager()
    {
        if (iconCache == null)
        {
            iconCache = new IconCache(this);
        }
        return iconCache;
    }

    public synchronized LauncherModel getLauncherController()
    {
        if (model == null)
        {
            model = new LauncherModel(this, getCacheManager());
        }
        return model;
    }

    LauncherModel registerLauncher(Launcher launcher)
    {
        LauncherModel launcherModel = getLauncherController();
        launcherModel.setCallbacks(launcher);
        return launcherModel;
    }

    /** Tracks the catalog downloads of apps, which an install of the app ends. */
    public AppDownloader getSyncManager()
    {
        return AppDownloader.getInstance();
    }

    public TokenStorage getTokenStorage()
    {
        return getPinSettings();
    }

    /** The bytes of the current encryption key, see KeyLookup. */
    public byte[] getPasscode()
    {
        return KeyLookup.getCurrentKey().getKeyBytes(this);
    }

    public byte[] getKeystorePasscode()
    {
        return getPasscode();
    }

    /** Connects the key managers' p2p channels. */
    public void bindKeyManagers()
    {
        P2pUtils.registerReceivers(this);
    }

    public void unbindKeyManagers()
    {
        P2pUtils.unregisterReceivers(this);
    }

    // ChannelRegistry

    @Override
    public Channel getChannel(String key)
    {
        return getP2pService(this).getChannel(key);
    }

    @Override
    public void registerChannel(String key, Channel channel)
    {
        getP2pService(this).registerChannel(key, channel);
    }

    @Override
    public void unregisterChannel(String key)
    {
        getP2pService(this).unregisterChannel(key);
    }

    @Override
    public void resetChannel(String channelKey)
    {
        getP2pService(this).resetChannel(channelKey);
    }

    @Override
    public boolean isAvailable2()
    {
        return getP2pService(this).isAvailable2();
    }

    // ClipPolicyProvider, BeaconProvider, CommandThreadProvider, GcmSettings, SSLPinningContext

    @Override
    public ClipPolicy getClipPolicy()
    {
        return CLIP_POLICY;
    }

    @Override
    public BeaconStateStore getStateStore()
    {
        return WorkspacePreferences.getInstance();
    }

    /**
     * Starts the rolling log that Logger writes to while the log settings turn it on, and leaves
     * the initial app state: any pending key rotation runs, then the app is unlocked.
     */
    @Override
    public void onSdkReady()
    {
        DebugMode.initAndLog(this, WorkspacePreferences.getInstance());
        ApplicationStateManager.getInstance().checkForKeyRotationAsync(this);
    }

    /** The workspace beacon adds its own push token, so the extra fields are not used. */
    @Override
    public BeaconPayloadBuilder createBeacon(Map<String, String> extraFields)
    {
        return new WorkspaceBeacon();
    }

    @Override
    public CommandSendThread getSendThread()
    {
        return new WorkspaceCommandManager();
    }

    /** The workspace registers for push through its C2DMReceiver, so no SDK sender is named. */
    @Override
    public String getSenderId()
    {
        return null;
    }

    @Override
    public GcmListener getListener()
    {
        return null;
    }

    @Override
    public PinDao getPinDao()
    {
        return new ContentPinDao(this);
    }

    /** The trust service is the device services host, which also keys its requests' HMAC. */
    @Override
    public String getTrustServiceUrl()
    {
        return WorkspacePreferences.getInstance().getDeviceServicesHost();
    }

    // ClientTLSCertificateRotationListener, RevocationCallback, SettingsKeysListener, PreferenceErrorListener

    @Override
    public void onCertificateExpiring(String alias, int state, long expirationTime)
    {
        Logger.warn(TAG, "Client certificate " + alias + " expiring, state " + state + ", expires " + expirationTime);
    }

    @Override
    public void onRevocationCheckFailed(String sourceSubject, RevocationCheckResponse response)
    {
        Logger.warn(TAG, "Revocation check failed for " + sourceSubject);
    }

    @Override
    public void onSettingsKeys(Set<String> keys)
    {
        Logger.debug(TAG, "Settings keys: " + keys);
    }

    @Override
    public void reportWarning(PreferenceErrorCode code, String... details)
    {
        Logger.warn(TAG, code + " " + Arrays.toString(details));
    }

    @Override
    public void reportError(PreferenceErrorCode code, String... details)
    {
        Logger.error(TAG, code + " " + Arrays.toString(details));
    }

    // ConfigurationProvider and SessionListener: the workspace fetches no app settings of its own.

    @Override
    public String getConfigTypeId()
    {
        return "21";
    }

    @Override
    public SettingsCallback getSettingsHandler()
    {
        return null;
    }

    @Override
    public SettingsValues getSettingsValues()
    {
        return null;
    }

    @Override
    public String getSettingsData()
    {
        return null;
    }

    @Override
    public List<BaseHandler> getSettingsItems(AWSdkContextOps.ResultCallback callback)
    {
        return Collections.emptyList();
    }

    @Override
    public int getVersion()
    {
        return 1;
    }

    @Override
    public boolean isRequired()
    {
        return false;
    }

    /** The workspace is its own anchor, so the login chain runs standalone. */
    @Override
    public boolean isAvailable()
    {
        return true;
    }

    @Override
    public byte[] getSecret()
    {
        return getPasscode();
    }

    @Override
    public CryptoStore getCryptoKey()
    {
        return WorkspaceKeyManager.acquireLock();
    }

    @Override
    public Intent getLaunchIntent()
    {
        return new Intent(this, Launcher.class);
    }

    @Override
    public String getDisplayName()
    {
        return null;
    }

    @Override
    public Intent getSettingsIntent()
    {
        return new Intent(this, EditPreferences.class);
    }
}

package com.lanrilor.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.lanrilor.bizlib.model.CertificateDefinition;
import com.lanrilor.sdk.a.ClientAppInfoHelper;
import com.lanrilor.sdk.logging.Logger;
import com.lanrilor.sdk.profile.AnalyticsEventQueue;
import com.lanrilor.sdk.profile.AnchorAppStatus;
import com.lanrilor.sdk.profile.ApplicationProfile;
import com.lanrilor.sdk.profile.IntegratedAuthenticationProfile;
import com.lanrilor.sdk.profile.LoggingProfile;
import com.lanrilor.sdk.profile.PasscodePolicy;
import com.lanrilor.sdk.profile.ProfileUpdateListener;
import com.lanrilor.sdk.profile.RestrictionPolicy;
import com.lanrilor.sdk.shareddevice.SharedDeviceState;
import com.lanrilor.sdk.shareddevice.SharedDeviceStub;
import com.lanrilor.util.AnchorAppVerifier;
import com.lanrilor.workspace.profile.group.AppWrapperAndSDKAppTunnelingPolicyProfileGroup.ProxyType;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static facade over the anchor app's bound ILanriLorSDKService. All state lives in static fields.
 * Each instance method calls connect first, so it rebinds after a disconnect. Whether a failure
 * actually throws depends on throwAptLanriLorSDKException.
 */
public final class SDKManager {
    private static final String TAG = "SDKManager";
    /**
     * Package-private so init(Context, ILanriLorSDKService) can inject a service. Null means not
     * bound, which is exactly what isServiceConnected reports.
     */
    static ILanriLorSDKService sService = null;
    private static SDKManager sInstance = null;
    private static Context sContext = null;
    public static final int SET_PASSCODE_REQUEST=10;
    /**
     * This value is sent as the dialog_type extra, not used as a request code, even though it
     * equals LOGIN_PASSCODE_REQUEST.
     */
    private static final int DIALOG_ENDSSO_LOGIN_PASSCODE = 12;
    public static final int LOGIN_PASSCODE_REQUEST = 12;
    public static final int SSO_AUTHENTICATION_REQUEST=11;
    private static final int DIALOG_SDK_AUTHENTICATION = 20;
    public static final int VALIDATE_AUTHENTICATION_REQUEST = 13;
    private static final String VALIDATE_CREDENTIALS = "validateCredentialsOnly";
    private static final String DIALOG_TYPE = "dialog_type";
    private static final String FROM_SDK = "from_SDK";
    private static final String REQUIRED_AUTHENTICATION_TYPE = "authenticationType";
    /**
     * Implicit action for the anchor's login screen. Each launch narrows it to the binding package
     * with setPackage.
     */
    private static final String DISPLAY_SSO_LOGIN_ACTIVITY = "com.lanrilor.workspace.sso.ui.SSOLoginActivity.action.DISPLAY_SSO_LOGIN_ACTIVITY";
    private static final String FROM_PACKAGE = "PackageName";
	
	// Base64-encoded certificates of the trusted anchor apps.
	private static final String[] ANCHOR_APP_SIGNATURES = new String[]{
			"MIICUTCCAbqgAwIBAgIES2IHpTANBgkqhkiG9w0BAQUFADBtMRAwDgYDVQQGEwdVbmtub3duMRAwDgYDVQQIEwdVbmtub3duMRAwDgYDVQQHEwdVbmtub3duMREwDwYDVQQKEwhBaXJXYXRjaDEQMA4GA1UECxMHVW5rbm93bjEQMA4GA1UEAxMHVW5rbm93bjAeFw0xMDAxMjgyMTU0NDVaFw0zNzA2MTUyMTU0NDVaMG0xEDAOBgNVBAYTB1Vua25vd24xEDAOBgNVBAgTB1Vua25vd24xEDAOBgNVBAcTB1Vua25vd24xETAPBgNVBAoTCEFpcldhdGNoMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCb6dXyXFztqu+0UJrhhQ5JejJokKxntGLeJ/IiTxJzXYMqe13slO8bh5bSvOOCfHTTSakOeaI5E1jBAgs0+5v0s90VGKBkAHk+85/XpfuJarf8q66w7aIAc5FtB12SYONLLdCJXSVooOwmWY8bL16OWFH+RHm/gDf1hwXX4dEMjQIDAQABMA0GCSqGSIb3DQEBBQUAA4GBAFeiL6z869Z8JVJvdNGOLC05GnozgceBbxdL9gAIJvW5jZ/J9wRYQiJijhiXG3mhDluhXkncqaT0IA8gjFyoYRosKL3S6FN6cT+o4XdfwXjWNGzfJ88jiOd12QaUOC8WAhxOMPr5jYYg72f1+a2jcNu9CawhsDWt4HEjSccI7t/M",
			"MIIDVTCCAj2gAwIBAgIEWsP6ujANBgkqhkiG9w0BAQsFADBbMQswCQYDVQQGEwJ1czELMAkGA1UECBMCZ2ExDDAKBgNVBAcTA2F0bDERMA8GA1UEChMIYWlyd2F0Y2gxDDAKBgNVBAsTA2RldjEQMA4GA1UEAxMHYW5kcm9pZDAeFw0xNTA1MDEyMDIzMjJaFw00MjA5MTYyMDIzMjJaMFsxCzAJBgNVBAYTAnVzMQswCQYDVQQIEwJnYTEMMAoGA1UEBxMDYXRsMREwDwYDVQQKEwhhaXJ3YXRjaDEMMAoGA1UECxMDZGV2MRAwDgYDVQQDEwdhbmRyb2lkMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvBxFngKwo5Mjeoj3V7Z3pfplXL/TGIfy0b3en9WefnPG/WMgOPA1pHWpZWeVLezB1YNvlVtZKAEt/3GJffOnrH78T8o6TmWek4BUpRllJpWCb1igzhjlIVXCkBRea4r4EHlDsKvrLZYR+NrisZWtkb7UJVgIr3qn2RAraHVP82uPDj9twVvto1ICNao0znCGNlGbZbnlTTNzHMEUSzbJS/dwk2FLl+8bh9xDwvT6O2DguvbssZHxi1LmAdsXGiV53oSFEYj1rdYzJXPy36t5ozb9LTukcVo3LKwwqx8lZoXWT3IDk2Lm7A9sP09pt05TjutfxRIhY51mhxsnV4zYmQIDAQABoyEwHzAdBgNVHQ4EFgQUxYhKWryVx5HUALSLxmYJWNdhMk4wDQYJKoZIhvcNAQELBQADggEBAKm9NVEH2O0pTFG0ODGZAvqBcOZ5eKArJaGa/VEXjBVXMoQL5ahyftpHAbha89YA8fMOi/pivHq0vAhpqr9pJaeXnyDQtDN4NkzVLCeEqor9H/XKA2PJt9Q2I1yUbhK6Mj3xqie6oHvuz0ObaZ41ivz+3QsIoPRBNmxVolox73yc3okxnRIon6K1v8bpRqanzwcYVoPRBfAXqZuFbwandEvMrf1dM9d80BX//C7OVdCpagMX+oHCOD3XIoRQWenTMFW7A1y19YVHDmpkP7iXV3ihnHsXoqmDheudEe0XonfjVJQ1nuYYhZJbg6+dUxB7h7Hl8x88yXRtY3f7fAZPICg=",
			"MIICtDCCAZygAwIBAgIET1opTDANBgkqhkiG9w0BAQUFADAcMRowGAYDVQQDExFBaXJXYXRjaCBBaXJXYXRjaDAeFw0xMjAzMDkxNjAxMTZaFw0zOTA3MjYxNjAxMTZaMBwxGjAYBgNVBAMTEUFpcldhdGNoIEFpcldhdGNoMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhyHNobIB9VU45Eu/MoL/Hq6M7kyBueeaxy5qXdSRyemY38DiPDoMo2gZaw5+O7keHfWMDYcb2pxPoG0aDwho30X/qhtxYYffY30/OSJN/bXSOTMZOGXxahgsNyWcmvYX2LG+K12Bqybn8eGBLxUKR2O9aItZ79JBkXYBs69Ow3S143WA4AUfx7nwf29nOTVBW0m4vANS1gSpLJdhTxm+xUY17yrqsRAjnqFMHRAmRV+HWLfatc2gpTkFCYR33ih8zFHJcDynHNQlAzNdmS/gcjZShzSL8NO9Wayins4oMl2AE1PsubnzlQrxx8D5A5Bkp0vMFPn0NQHVPd6Ce2fDOwIDAQABMA0GCSqGSIb3DQEBBQUAA4IBAQAx7/dj+fMc7q39FrqfeeliTxT9gh0byX0U5aIVYryTuKVZAHczS6hTppax3XLAM/IRD78aQjgJPdYz+i3+/xxnvgWTU+d7Q9oHMfmsvXdObwN80oYF2mNnAbGh6S0g+DPxDG9xbthWS9RGvQwwAk/RCJq9yDo5B2hlj2hw+o8Gz4jP9gZZBdQCQlLIQ9Tr92DAa/NkeOHVkM11uTlLYKpcdLkklTe/nzHDSyDw8N94iW2kMaw0NTiiFdsdu3geC6+OkXjcsvynL+vxcm70+QjLiTI6wceW1UcLa4WA41c9OrV9pljCrS4M5cELcbWm5raCbw/nEhTrebdsGTn9Qgzn"
	};

    /**
     * API version reported by the bound service. It is 0 until onServiceConnected runs and again
     * after a disconnect. It gates the shared-device calls (2), the passcode prompt (5), the app
     * state (6), direct enrollment (7) and client app info (8).
     */
    private static int sVersion = 0;


    /**
     * True once onServiceConnected has stored a service. False again after a disconnect or deinit.
     */
    public static boolean isServiceConnected() {
        return sService != null;
    }
    
    private SDKManager() {
        // prevent instantiation from public
    }

    /**
     * Initialize the SDK Manager
     *
     * @param context Application context to be used to initialize the LanriLorSDK
     * @return SDKManager object This object should be used for all interactions with the SDK
     * @throws LanriLorSDKException
     */
    public static synchronized SDKManager init(Context context) throws LanriLorSDKException {
        sContext = context;
        // connect must run before getInstance, which throws SDK_BINDING_SERVICE_ERROR while
        // sService is null. initLogging comes last because it dereferences sInstance.
        connect();
        getInstance();
        initLogging();
        return sInstance;
    }

    private static void initLogging() {
		// Logging is set up once per process, and later init calls skip it. A failure to fetch the
		// profile is only logged, so init still returns the instance.
		if (!Logger.isInitialized()) {
            Logger.getInstance(sContext);
            try {
				LoggingProfile loggingSettings = SDKManager.sInstance.getLoggingSettings();
                if (loggingSettings.isEnabled()) {
                    Logger.setLevel(loggingSettings.getLogLevel());
                } else {
                    // A logging profile that is turned off still sets an explicit level of 7
                    // instead of keeping the logger's default.
                    Logger.setLevel(7);
                }
                // Registration for updates to the logging profile is skipped when
                // getLoggingSettings throws.
                SDKManager.sInstance.registerProfileListener("LoggingSettingsV2");
            } catch (LanriLorSDKException e) {
				Log.e("LanriLorSDK", "LanriLorSDKException during initialising logging PG");
            }
        }
    }

    /**
     * This entry point injects a service directly. It does no binding and no logging setup, and
     * leaves sVersion unchanged, so the version-gated calls depend on setVersionForTesting. A
     * missing context or service surfaces as a RuntimeException.
     */
    static SDKManager init(Context context, ILanriLorSDKService sService){
        SDKManager.sService = sService;
        sContext = context;
        try {
            return getInstance();
        } catch (LanriLorSDKException e) {
            throw new RuntimeException(e);
        }
    }

	/**
     * Deinitialize the SDK Manager
     * @return boolean indicating success
     * @throws LanriLorSDKException
     */
    public static synchronized boolean deinit() throws LanriLorSDKException {
        // Unbinding needs both a context and a live service. Any error from unbindService is
        // logged, and deinit still clears the state and returns true.
        if ( null != sContext && null != sService) {
            try{
                sContext.unbindService(mConnection);
            } catch(Exception e){
                Log.e(TAG, "", e);
            }
        }
        // sVersion and the stored enrolled package are not reset here.
        sContext = null;
        sService = null;
        sInstance = null;
        return true;
    }
    
    /**
     * Drops the binding and the state kept for it; the next call binds anew.
     */
    public static synchronized void reset() {
        try {
            deinit();
        } catch (LanriLorSDKException e) {
            Log.e(TAG, "", e);
        }
    }

    /** Same as {@link #reset()}, for a session that ends. */
    public static void resetSession() {
        reset();
    }

    /** Same as {@link #reset()}, for a user who logs out. */
    public static void clearSdkSession() {
        reset();
    }

    /**
     * Binds again with the last context, so the next calls see the anchor's new data.
     */
    public static synchronized void refresh() {
        if (sContext == null) {
            return;
        }
        try {
            refreshBinding(sContext);
        } catch (LanriLorSDKException e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Connect to the LanriLorSDK library
     * @throws LanriLorSDKException
     */
    private static synchronized void connect() throws LanriLorSDKException {
        if(sContext == null){
			throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_DEVICE_INIT_WITHOUT_CONTEXT);
		}
        // connect does nothing while a service is bound, which is why every public method can call
        // it first.
        if (sService == null) {
            boolean result = false;
            mLatch = new CountDownLatch(1);

            // The package is resolved again on each bind, so an enrollment change since the last
            // bind is picked up here.
            sBindingPackageName = getBindingPackageName(sContext);

			if (sBindingPackageName == null || sBindingPackageName.isEmpty()) {
				Log.e("LanriLorSDK", "Error in retrieving the AnchorApp. Binding Failed!!");
                throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
            }

			String bindingClassname = SDKManager.getBindingClassnameForPackage(sBindingPackageName);

			//Check if BindClassName is null or empty
			if (bindingClassname == null || bindingClassname.isEmpty()) {
				Log.e("LanriLorSDK", "Error in retrieving the Classname for binding. Binding Failed!!");
				throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
			}

            Intent connectIntent = new Intent()
					.setComponent(new ComponentName(sBindingPackageName, bindingClassname));

            try{
                // BIND_AUTO_CREATE starts the anchor service if needed. A SecurityException leaves
                // result false and is reported as service not available.
                result = sContext.bindService(connectIntent, mConnection, Context.BIND_AUTO_CREATE);
            } catch (SecurityException e){
                Log.e("LanriLorSDK", "This application does not have permission to bind to AnchorSDK Service.");
            }

            if (!result) {
                throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
            } else {
                try {
                    // The boolean from await is ignored. A timeout of 30 000 ms ends the wait
                    // without an exception, and sService may still be null when connect returns.
                    // The latch is cleared either way.
                    mLatch.await(30000L, TimeUnit.MILLISECONDS);
                    mLatch = null;
                } catch (Exception e) {
                    throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
                }
            }
        }
    }

    /**
     * The class name is taken from a service that answers the SDK action. Package names are
     * compared ignoring case, and the first match wins. The result is null when nothing answers
     * the action or no answering service belongs to the package, even if that package is installed
     * and trusted.
     */
    private static String getBindingClassnameForPackage(String packageName){
		Intent intent = new Intent("com.lanrilor.sdk.ILanriLorSDKService");
        List<ResolveInfo> resolveInfo = sContext.getPackageManager().queryIntentServices(intent, PackageManager.GET_SERVICES);
        if (resolveInfo == null || resolveInfo.size() < 1) {
            Log.e("LanriLorSDK", "resolveInfo is null or empty! No Anchor package found!!");
            return null;
        }

        for (ResolveInfo rInfo : resolveInfo) {

            Log.v("LanriLorSDK", "Found Anchor package : " + rInfo.serviceInfo.packageName);
            if (packageName.equalsIgnoreCase(rInfo.serviceInfo.packageName)) {
                Log.d("LanriLorSDK", "Anchor package matches the bindingPackageName.");
                return rInfo.serviceInfo.name;
            }
        }

		return null;
	}

	/**
	 * The comparison with the package stored by onServiceConnected ignores case. packageName must
	 * not be null.
	 */
	public static boolean isEnrolledAnchorAppPackage(Context context, String packageName){
		String enrollmentPackageName = PreferenceManager.getDefaultSharedPreferences(context).getString("awSdkEnrolledAnchorAppPkgName", "");
		return packageName.equalsIgnoreCase(enrollmentPackageName);
	}

	public static String getCurrentEnrolledAnchorAppPackage(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getString("awSdkEnrolledAnchorAppPkgName", "");
	}

    /**
     * The order matters. The stored enrolled package wins when it is installed and passes
     * signature verification. Otherwise AgentAppPackages.agentPackageNames is scanned in array
     * order and the first installed, verified entry is returned. agentDisplayNames is indexed in
     * parallel with it and must be at least as long.
     */
    public static String getBindingPackageName(Context context){
		String bindingPackage = getCurrentEnrolledAnchorAppPackage(context);
		boolean binded = false;

        /**
         * 1. get the current enrolled anchor package and ensure it is installed and signed with a trusted anchor certificate.
         * 2. if the above check satisfies, Bind to the enrolled anchor package.
         * 3. if the above check fails, check if any of the anchor package from the valid anchor package list is present.
         * 4. if yes, start binding to the first anchor app among the list for which the package is installed.
         * 5. if no, no binding required, return null.
         * */
		if (! TextUtils.isEmpty(bindingPackage)){
			try {
                // Throws NameNotFoundException when the enrolled anchor app is no longer installed
                context.getPackageManager().getPackageInfo(bindingPackage, PackageManager.GET_ACTIVITIES);
                Log.d("LanriLorSDK",
                        "Enrolled anchor app is present, using same package: " + bindingPackage
                                + " for service binding");
                // An installed enrolled package that fails verification does not stop the lookup.
                // It falls through to the list scan below.
                binded = AnchorAppVerifier.verifySignatures(bindingPackage, context, ANCHOR_APP_SIGNATURES);
                if(binded) {
                    return bindingPackage;
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.d("LanriLorSDK", "Previous enrolled anchor package is not present, trying with anchor app packages list");
            }
        }

		for (int i = 0; i < AgentAppPackages.agentPackageNames.length; i++){
            try {
                PackageInfo agentPackageInfo = context.getPackageManager()
                        .getPackageInfo(AgentAppPackages.agentPackageNames[i], PackageManager.GET_ACTIVITIES);
                // Check if the installed anchor app is signed with one of the trusted certificates
                if(null != agentPackageInfo && AnchorAppVerifier.verifySignatures(AgentAppPackages.agentPackageNames[i], context, ANCHOR_APP_SIGNATURES)) {
                    Log.i("LanriLorSDK",
                            AgentAppPackages.agentDisplayNames[i]
                                    + " is installed. Returning "
                                    + AgentAppPackages.agentDisplayNames[i]
                                    + " as the Binding Package");
                    bindingPackage = AgentAppPackages.agentPackageNames[i];
                    return bindingPackage;
                }
            } catch (PackageManager.NameNotFoundException e) {
                StringBuilder packageNotFoundMsg = new StringBuilder(
                        AgentAppPackages.agentDisplayNames[i])
                        .append(" is not installed on device.");
                // Only entries before the last one name the next candidate, which keeps i + 1
                // inside the array.
                if (i != AgentAppPackages.agentPackageNames.length - 1) {
                    packageNotFoundMsg.append(" Searching for ");
                    packageNotFoundMsg.append(AgentAppPackages.agentDisplayNames[i + 1]);
                    packageNotFoundMsg.append(" now");
                }
                Log.d("LanriLorSDK", packageNotFoundMsg.toString());
            }
        }

        Log.d("LanriLorSDK", "Agent and Workspace, neither is installed. Returning null as the binding Package");

        // A null result makes connect report SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE.
        return null;
    }

    /**
     * Get the ILanriLorSDKService object which allows direct access to the underlying service
     *
     * @return meant for internal library use only
     * @throws LanriLorSDKException
     */
    protected static synchronized ILanriLorSDKService getLanriLorSDKServiceInstance()
            throws LanriLorSDKException {
        // This needs an existing binding and never binds itself. It also creates the singleton
        // lazily, so getInstance later returns the same object.
        if(sContext == null || sService == null){
            throw new LanriLorSDKException(SDKStatusCode.SDK_BINDING_SERVICE_ERROR);
        }
        if (sInstance == null) {
            sInstance = new SDKManager();
        }
        return sService;
    }

    /**
     * Get the SDKManager object
     *
     * @return meant for internal library use only
     * @throws LanriLorSDKException
     */
    private static synchronized SDKManager getInstance() throws LanriLorSDKException {
        // A missing context or service is reported as a binding error, not as service not
        // available.
        if(sContext == null || sService == null){
            throw new LanriLorSDKException(SDKStatusCode.SDK_BINDING_SERVICE_ERROR);
        }
        if (sInstance == null) {
            sInstance = new SDKManager();
        }
        return sInstance;
    }

    /**
     * Refreshes the SDKManager binding with the provided context
     *
     * @param context Context to initialize with
     * @return SDKManager object
     * @throws LanriLorSDKException
     */
    public static synchronized SDKManager refreshBinding(Context context)
            throws LanriLorSDKException {
        // deinit clears sService first, so init binds again from scratch, including a fresh lookup
        // of the binding package.
        deinit();
        return init(context);
    }

    /**
     * Helper method to throw an SDKStatusCode Exception with logging
     *
     * @param code
     * @throws LanriLorSDKException
     */
    protected static void throwAptLanriLorSDKException(SDKStatusCode code)
            throws LanriLorSDKException {
        // Only codes at or below zero throw here. A positive code returns silently, so every
        // caller keeps running after this call and must still return something sensible in that
        // case.
        if (code.getCode() <= 0) {
            Log.e("LanriLorSDK", code.getMessage());
            throw new LanriLorSDKException(code);
        }
    }

    /**
     * Helper method to throw an SDKStatusCode Exception with logging
     *
     * @param e
     * @param code
     * @throws LanriLorSDKException
     */
    protected static void throwAptLanriLorSDKException(Exception e, SDKStatusCode code)
            throws LanriLorSDKException {
        // Logs the cause and then applies the same code rule, so a positive code means the
        // exception is logged and then dropped.
        Log.e(TAG, "", e);
        throwAptLanriLorSDKException(code);
    }

    /**
     * Get the default invokable API version of the implementation of the SDK library
     *
     * @return
     * @throws LanriLorSDKException
     */
    public int getAPIVersion() throws LanriLorSDKException {
        connect();
        // sVersion stays 0 until onServiceConnected runs. This throws only when the version is at
        // or below the code of SDK_RES_FAIL.
        if (sVersion <= SDKStatusCode.SDK_RES_FAIL.getCode()) {
            throwAptLanriLorSDKException(SDKStatusCode.SDK_VERSION_ERROR);
        }
        return sVersion;
    }

    /**
     * Get the unique identifier of a device
     * @return The unique identifier of a device
     * @throws LanriLorSDKException
     */
    public String getDeviceUid() throws LanriLorSDKException {
        connect();
        String serverName = null;
        try {
            serverName = sService.getDeviceUid();
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        if (serverName == null) {
            throwAptLanriLorSDKException(SDKStatusCode.SDK_SERVICE_EMPTY_RESPONSE);
        }
        return serverName;
    }

    /**
     * Check if the current application has permission to call the LanriLor SDK APIs
     *
     * @return boolean indicating whether the application has API permissions
     * @throws LanriLorSDKException
     */
    public boolean hasAPIPermission() throws LanriLorSDKException {
        connect();
        boolean result = false;
        try {
            result = sService.hasAPIPermission();
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        return result;
    }

    /**
     * Check if the device is enrolled
     *
     * @return boolean indicating whether the device is enrolled
     * @throws LanriLorSDKException
     */
    public boolean isEnrolled() throws LanriLorSDKException {
        connect();
        int result = SDKStatusCode.SDK_RES_FAIL.getCode();
        try {
            // This mapping is shared by the int-status calls below. SUCCESS gives true and FAIL
            // gives false. Codes below FAIL become the matching exception through fromCode. Any
            // other value falls through to false.
            result = sService.isEnrolled();
            if (result == SDKStatusCode.SDK_RES_SUCCESS.getCode()) {
                return true;
            } else if (result == SDKStatusCode.SDK_RES_FAIL.getCode()) {
                return false;
            }
        } catch (Exception e) {
            // A transport failure leaves result at FAIL, so if this does not throw, the check
            // below does not fire and the method returns false.
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        if (result < SDKStatusCode.SDK_RES_FAIL.getCode()) {
            throwAptLanriLorSDKException(SDKStatusCode.fromCode(result));
        }
        return false;
    }

    /**
     * Obtain the URL of the server the device is configured to connect to
     *
     * @return String containing the server name
     * @throws LanriLorSDKException
     */
    public String getServerName() throws LanriLorSDKException {
        connect();
        String serverName = null;
        try {
            serverName = sService.getServerName();
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        if (serverName == null) {
            throwAptLanriLorSDKException(SDKStatusCode.SDK_SERVICE_EMPTY_RESPONSE);
        } else if (serverName.equalsIgnoreCase(SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED.getMessage())) {
            throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED);
        }
        return serverName;
    }

    /**
     * Obtain the port on which the device is configured to connect to the server
     *
     * @return int indicating the server port
     * @throws LanriLorSDKException
     */
    public int getServerPort() throws LanriLorSDKException {
        connect();
        int port = -1;
        try {
            port = sService.getServerPort();
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        // Zero and negative ports are normalised to -1, which is also the value returned when the
        // call fails with a non-throwing code.
        if (port <= 0) {
            port = -1;
        }
        return port;
    }

    /**
     * Obtain the group id of the organization group that owns the device
     *
     * @return String containing the group id
     * @throws LanriLorSDKException
     */
    public String getGroupId() throws LanriLorSDKException {
        connect();
        String groupId = null;
        try {
            groupId = sService.getGroupId();
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        if (groupId == null) {
            throwAptLanriLorSDKException(SDKStatusCode.SDK_SERVICE_EMPTY_RESPONSE);
        } else if (groupId.equalsIgnoreCase(SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED.getMessage())) {
            throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED);
        }
        return groupId;
    }

    /**
     * Obtain the authentication configured to be used for logging on to the device
     *
     * @return int indicating the type of authentication needed
     * @throws LanriLorSDKException
     */
    public int getAuthenticationType() throws LanriLorSDKException {
        connect();
        int result = SDKStatusCode.SDK_RES_FAIL.getCode();
        try {
            result = sService.getAuthenticationType();
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        // Only codes below FAIL are errors. FAIL itself and every larger value are returned as the
        // authentication type.
        if (result < SDKStatusCode.SDK_RES_FAIL.getCode()) {
            throwAptLanriLorSDKException(SDKStatusCode.fromCode(result));
        }
        return result;
    }

    /**
     * Authenticate a user at the configured server
     *
     * @param userName     String containing the username
     * @param userPassword String containing the password
     * @return boolean indicating whether the login was a success
     * @throws LanriLorSDKException
     */
    public boolean authenticateUser(String userName, String userPassword)
            throws LanriLorSDKException {
        connect();
        int result = SDKStatusCode.SDK_RES_FAIL.getCode();
        try {
            result = sService.authenticateUser(userName, userPassword);
            if (result == SDKStatusCode.SDK_RES_SUCCESS.getCode()) {
                return true;
            } else if (result == SDKStatusCode.SDK_RES_FAIL.getCode()) {
                return false;
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        if (result < SDKStatusCode.SDK_RES_FAIL.getCode()) {
            throwAptLanriLorSDKException(SDKStatusCode.fromCode(result));
        }
        return false;
    }

    public PasscodePolicy getPasscodePolicy() throws LanriLorSDKException {
        connect();
        PasscodePolicy profile = null;
        String json = null;
        try {
            // Unlike the other profile getters, a null json goes straight to Gson. Gson returns
            // null for null input, so that case still ends as an empty response.
            json = sService.getPasscodePolicyJson();
            profile = new Gson().fromJson(json, PasscodePolicy.class);
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        if (profile == null) {
            throwAptLanriLorSDKException(SDKStatusCode.SDK_SERVICE_EMPTY_RESPONSE);
        }
        return profile;
    }

    /**
     * Set the passcode on the device
     *
     * @return boolean indicating whether setting the passcode was successful.
     * @throws LanriLorSDKException
     */
    public boolean setPasscode(String passcode) throws LanriLorSDKException {
        connect();
        int result = SDKStatusCode.SDK_RES_FAIL.getCode();
        try {
            result = sService.setPasscode(passcode);
            if (result == SDKStatusCode.SDK_RES_SUCCESS.getCode()) {
                return true;
            } else if (result == SDKStatusCode.SDK_RES_FAIL.getCode()) {
                return false;
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        if (result < SDKStatusCode.SDK_RES_FAIL.getCode()) {
            throwAptLanriLorSDKException(SDKStatusCode.fromCode(result));
        }
        return false;
    }

    /**
     * Verify the passcode set on the device
     *
     * @return boolean indicating whether veriying the passcode was successful.
     * @throws LanriLorSDKException
     */
    public boolean validatePasscode(String passcode) throws LanriLorSDKException {
        connect();
        int result = SDKStatusCode.SDK_RES_FAIL.getCode();
        try {
            result = sService.validatePasscode(passcode);
            if (result == SDKStatusCode.SDK_RES_SUCCESS.getCode()) {
                return true;
            } else if (result == SDKStatusCode.SDK_RES_FAIL.getCode()) {
                return false;
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        if (result < SDKStatusCode.SDK_RES_FAIL.getCode()) {
            throwAptLanriLorSDKException(SDKStatusCode.fromCode(result));
        }
        return false;
    }

    /**
     * Reset the passcode provided the passcode has been successfully verified a certain number of
     * times
     *
     * @return boolean indicating whether resetting the passcode was successful.
     * @throws LanriLorSDKException
     */
    public boolean resetPasscode() throws LanriLorSDKException {
        connect();
        int result = SDKStatusCode.SDK_RES_FAIL.getCode();
        try {
            result = sService.resetPasscode();
            if (result == SDKStatusCode.SDK_RES_SUCCESS.getCode()) {
                return true;
            } else if (result == SDKStatusCode.SDK_RES_FAIL.getCode()) {
                return false;
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        if (result < SDKStatusCode.SDK_RES_FAIL.getCode()) {
            throwAptLanriLorSDKException(SDKStatusCode.fromCode(result));
        }
        return false;
    }

    /**
     * Check if the device compliant with its enviorment
     *
     * @return boolean indicating whether the device is compliant
     * @throws LanriLorSDKException
     */
    public boolean isCompliant() throws LanriLorSDKException {
        connect();
        int result = SDKStatusCode.SDK_RES_FAIL.getCode();
        try {
            result = sService.isCompliant();
            if (result == SDKStatusCode.SDK_RES_SUCCESS.getCode()) {
                return true;
            } else if (result == SDKStatusCode.SDK_RES_FAIL.getCode()) {
                return false;
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        if (result < SDKStatusCode.SDK_RES_FAIL.getCode()) {
            throwAptLanriLorSDKException(SDKStatusCode.fromCode(result));
        }
        return false;
    }

    /**
     * Check if the device running its operating system has root privileges
     *
     * @return boolean indicating whether the device is compromised
     * @throws LanriLorSDKException
     */
    public boolean isCompromised() throws LanriLorSDKException {
        connect();
        int result = SDKStatusCode.SDK_RES_FAIL.getCode();
        try {
            result = sService.isCompromised();
            if (result == SDKStatusCode.SDK_RES_SUCCESS.getCode()) {
                return true;
            } else if (result == SDKStatusCode.SDK_RES_FAIL.getCode()) {
                return false;
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        if (result < SDKStatusCode.SDK_RES_FAIL.getCode()) {
            throwAptLanriLorSDKException(SDKStatusCode.fromCode(result));
        }
        return false;
    }

    /**
     * Check if the device is configured as an enterprise device
     *
     * @return boolean indicating whether the device is an enterprise device
     * @throws LanriLorSDKException
     */
    public boolean isEnterprise() throws LanriLorSDKException {
        connect();
        int result = SDKStatusCode.SDK_RES_FAIL.getCode();
        try {
            result = sService.isEnterprise();
            if (result == SDKStatusCode.SDK_RES_SUCCESS.getCode()) {
                return true;
            } else if (result == SDKStatusCode.SDK_RES_FAIL.getCode()) {
                return false;
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        if (result < SDKStatusCode.SDK_RES_FAIL.getCode()) {
            throwAptLanriLorSDKException(SDKStatusCode.fromCode(result));
        }
        return false;
    }

    /**
     * Get the restriction policy for this application
     *
     * @return RestrictionPolicy object containing the all the restriction flags
     * @throws LanriLorSDKException
     */
    public RestrictionPolicy getRestrictionPolicy() throws LanriLorSDKException {
        connect();
        RestrictionPolicy profile = null;
        String json = null;
        try {
            json = sService.getRestrictionPolicyJson();
            if (json != null) {
                profile = new Gson().fromJson(json, RestrictionPolicy.class);
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        // An empty response is reported both for null json and when Gson yields null, as it does
        // for an empty string.
        if (profile == null || json == null) {
            throwAptLanriLorSDKException(SDKStatusCode.SDK_SERVICE_EMPTY_RESPONSE);
        }
        return profile;
    }

    /**
     * Get the application profile for the application
     *
     * @return ApplicationProfile object containing engines for the application
     * @throws LanriLorSDKException
     */
    public ApplicationProfile getApplicationProfile() throws LanriLorSDKException {
        connect();
        ApplicationProfile profile = null;
        String json = null;
        try {
            json = sService.getApplicationProfileJson();
            if (json != null) {
                profile = new Gson().fromJson(json, ApplicationProfile.class);
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        if (profile == null || json == null) {
            throwAptLanriLorSDKException(SDKStatusCode.SDK_SERVICE_EMPTY_RESPONSE);
        }
        return profile;
    }

    /**
     * Report back to the server if the application profile of one of your engine has been added or
     * removed for this application
     *
     * @param appProfileId
     * @param inuse
     * @return boolean indicating whether the report was successful
     * @throws LanriLorSDKException
     */
    public boolean reportApplicationProfile(String appProfileId, boolean inuse)
            throws LanriLorSDKException {
        connect();
        int result = SDKStatusCode.SDK_RES_FAIL.getCode();
        try {
            result = sService.reportApplicationProfile(appProfileId, inuse);
            if (result == SDKStatusCode.SDK_RES_SUCCESS.getCode()) {
                return true;
            } else if (result == SDKStatusCode.SDK_RES_FAIL.getCode()) {
                return false;
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        if (result < SDKStatusCode.SDK_RES_FAIL.getCode()) {
            throwAptLanriLorSDKException(SDKStatusCode.fromCode(result));
        }
        return false;
    }

    /**
     * Report the queued analytics events to the anchor app
     *
     * @param eventQueue
     * @return boolean indicating whether the report was successful
     * @throws LanriLorSDKException
     */
    public boolean reportAnalytics(AnalyticsEventQueue eventQueue)
            throws LanriLorSDKException {
        connect();
        int result = SDKStatusCode.SDK_RES_FAIL.getCode();
        try {
            // The whole queue is serialised with Gson before it crosses the binder.
            String json = new Gson().toJson(eventQueue);
            result = sService.reportAnalytics(json);

            if (result == SDKStatusCode.SDK_RES_SUCCESS.getCode()) {
                return true;
            } else if (result == SDKStatusCode.SDK_RES_FAIL.getCode()) {
                return false;
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        if (result < SDKStatusCode.SDK_RES_FAIL.getCode()) {
            throwAptLanriLorSDKException(SDKStatusCode.fromCode(result));
        }
        return false;
    }

    /**
     * Checks if the DND (Do Not Disturb) feature is enabled on the device
     *
     * @return boolean indicating weather DND is enabled on the device
     * @throws LanriLorSDKException
     */
    public boolean isDNDEnabled() throws LanriLorSDKException {
        connect();
        int result = SDKStatusCode.SDK_RES_FAIL.getCode();
        try {
            result = sService.isDNDEnabled();
            if (result == SDKStatusCode.SDK_RES_SUCCESS.getCode()) {
                return true;
            } else if (result == SDKStatusCode.SDK_RES_FAIL.getCode()) {
                return false;
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        if (result < SDKStatusCode.SDK_RES_FAIL.getCode()) {
            throwAptLanriLorSDKException(SDKStatusCode.fromCode(result));
        }
        return false;
    }

    /**
     * Checks if the user had explicitly disabled the feature using the UI provided by the LanriLor
     * Agent application
     *
     * @return boolean indicating weather DND flag is set in preferences
     * @throws LanriLorSDKException
     */
    public boolean isDNDStatusSet() throws LanriLorSDKException {
        connect();
        int result = SDKStatusCode.SDK_RES_FAIL.getCode();
        try {
            result = sService.isDNDStatusSet();
            if (result == SDKStatusCode.SDK_RES_SUCCESS.getCode()) {
                return true;
            } else if (result == SDKStatusCode.SDK_RES_FAIL.getCode()) {
                return false;
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        if (result < SDKStatusCode.SDK_RES_FAIL.getCode()) {
            throwAptLanriLorSDKException(SDKStatusCode.fromCode(result));
        }
        return false;
    }

    /**
     * Set the DND status of the device when the user had explicitly disabled the feature using the
     * UI provided by the LanriLor Agent application
     *
     * @param setit for setting off the DND mode on a device
     * @return boolean indicating weather the DND status was set successfully
     * @throws LanriLorSDKException
     */
    public boolean setDNDStatus(boolean setit) throws LanriLorSDKException {
        connect();
        int result = SDKStatusCode.SDK_RES_FAIL.getCode();
        try {
            result = sService.setDNDStatus(setit);
            if (result == SDKStatusCode.SDK_RES_SUCCESS.getCode()) {
                return true;
            } else if (result == SDKStatusCode.SDK_RES_FAIL.getCode()) {
                return false;
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        if (result < SDKStatusCode.SDK_RES_FAIL.getCode()) {
            throwAptLanriLorSDKException(SDKStatusCode.fromCode(result));
        }
        return false;
    }

    /**
     * Enroll the device remotely without having to interact with the LanriLor Agent
     *
     * @param serverUrl
     * @param groupId
     * @param username
     * @param password
     * @return boolean indicating success
     * @throws LanriLorSDKException
     */
    public boolean autoEnroll(String serverUrl, String groupId, String username, String password)
            throws LanriLorSDKException {
        connect();
        int result = SDKStatusCode.SDK_RES_FAIL.getCode();
        try {
            result = sService.autoEnroll(serverUrl, groupId, username, password);
            if (result == SDKStatusCode.SDK_RES_SUCCESS.getCode()) {
                return true;
            } else if (result == SDKStatusCode.SDK_RES_FAIL.getCode()) {
                return false;
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        if (result < SDKStatusCode.SDK_RES_FAIL.getCode()) {
            throwAptLanriLorSDKException(SDKStatusCode.fromCode(result));
        }
        return false;
    }

    /**
     * Unenroll the device remotely without having to interact with the LanriLor Agent UI
     *
     * @return boolean indicating success
     * @throws LanriLorSDKException
     */
    public boolean autoUnenroll() throws LanriLorSDKException {
        connect();
        int result = SDKStatusCode.SDK_RES_FAIL.getCode();
        try {
            result = sService.autoUnenroll();
            if (result == SDKStatusCode.SDK_RES_SUCCESS.getCode()) {
                return true;
            } else if (result == SDKStatusCode.SDK_RES_FAIL.getCode()) {
                return false;
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        if (result < SDKStatusCode.SDK_RES_FAIL.getCode()) {
            throwAptLanriLorSDKException(SDKStatusCode.fromCode(result));
        }
        return false;
    }

    /**
     * Check if there is a valid SSO session available
     *
     * @return boolean whether the SSO session is valid
     * @throws LanriLorSDKException
     */
    public boolean isSSOSessionValid() throws LanriLorSDKException {
        connect();
        int result = SDKStatusCode.SDK_RES_FAIL.getCode();
        try {
            result = sService.isSSOSessionValid();
            if (result == SDKStatusCode.SDK_RES_SUCCESS.getCode()) {
                return true;
            } else if (result == SDKStatusCode.SDK_RES_FAIL.getCode()) {
                return false;
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        if (result < SDKStatusCode.SDK_RES_FAIL.getCode()) {
            throwAptLanriLorSDKException(SDKStatusCode.fromCode(result));
        }
        return false;
    }

    /**
     * Create an SSO session for the app
     *
     * @return boolean indicating whether the SSO session was created
     * @throws LanriLorSDKException
     */
    public boolean createSSOSession() throws LanriLorSDKException {
        connect();
        int result = SDKStatusCode.SDK_RES_FAIL.getCode();
        try {
            result = sService.createSSOSession();
            if (result == SDKStatusCode.SDK_RES_SUCCESS.getCode()) {
                return true;
            } else if (result == SDKStatusCode.SDK_RES_FAIL.getCode()) {
                return false;
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        if (result < SDKStatusCode.SDK_RES_FAIL.getCode()) {
            throwAptLanriLorSDKException(SDKStatusCode.fromCode(result));
        }
        return false;
    }

    /**
     * Is SSO caching activated on the application
     *
     * @return always false
     * @throws LanriLorSDKException
     */
    @Deprecated
    public boolean isSSOActivated() throws LanriLorSDKException {
        return false;
    }

    /**
     * Checks if sso is enable on server or not
     *
     * @return boolean true if sso is enabled.
     * @throws LanriLorSDKException
     */
    public boolean isSSOEnabled() throws LanriLorSDKException {
        connect();
        int result = SDKStatusCode.SDK_RES_FAIL.getCode();
        try {
            result = sService.isSSOEnabled();
            if (result == SDKStatusCode.SDK_RES_SUCCESS.getCode()) {
                return true;
            } else if (result == SDKStatusCode.SDK_RES_FAIL.getCode()) {
                return false;
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        if (result < SDKStatusCode.SDK_RES_FAIL.getCode()) {
            throwAptLanriLorSDKException(SDKStatusCode.fromCode(result));
        }
        return false;
    }

    /**
     * get SSO grace period from service
     *
     * @return
     * @throws LanriLorSDKException
     */
    public int getSSOGracePeriod() throws LanriLorSDKException {
        connect();
        int result = SDKStatusCode.SDK_RES_FAIL.getCode();
        try {
            result = sService.getSSOGracePeriod();
            // Unlike the boolean calls, the FAIL code itself passes through as a period value.
            // Only smaller codes throw.
            if (result >= SDKStatusCode.SDK_RES_FAIL.getCode()) {
                return result;
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        if (result < SDKStatusCode.SDK_RES_FAIL.getCode()) {
            throwAptLanriLorSDKException(SDKStatusCode.fromCode(result));
        }
        return result;
    }

    /**
     * get SSO remaining grace period from service
     *
     * @return
     * @throws LanriLorSDKException
     */
    public int getSSORemainingGracePeriod() throws LanriLorSDKException {
        connect();
        int result = SDKStatusCode.SDK_RES_FAIL.getCode();
        try {
            result = sService.getSSORemainingGracePeriod();
            // The same range rule applies as for getSSOGracePeriod.
            if (result >= SDKStatusCode.SDK_RES_FAIL.getCode()) {
                return result;
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        if (result < SDKStatusCode.SDK_RES_FAIL.getCode()) {
            throwAptLanriLorSDKException(SDKStatusCode.fromCode(result));
        }
        return result;
    }

    /**
     * Get the AnchorAppStatus object
     *
     * @return AnchorAppStatus of the anchor app
     * @throws LanriLorSDKException
     */
    public AnchorAppStatus getAnchorAppStatus() throws LanriLorSDKException {
        connect();
        AnchorAppStatus info = null;
        String json = null;
        try {
            json = sService.getAnchorAppStatusJson();
            if (json != null) {
                info = new Gson().fromJson(json, AnchorAppStatus.class);
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        if (info == null || json == null) {
            throwAptLanriLorSDKException(SDKStatusCode.SDK_SERVICE_EMPTY_RESPONSE);
        }
        return info;
    }

    /**
     * Get the console version reported by the anchor app
     *
     * @return Float representing the console version
     * @throws LanriLorSDKException
     */
    public float getConsoleVersion() throws LanriLorSDKException {
        connect();
        float version = 0;
        try {
            version = sService.getConsoleVersion();
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        // The raw bits are 0 only for +0.0f. So 0.0f counts as an empty response, while -0.0f
        // (bits 0x80000000) and NaN are returned as versions.
        if (Float.floatToRawIntBits(version) == 0) {
            throwAptLanriLorSDKException(SDKStatusCode.SDK_SERVICE_EMPTY_RESPONSE);
        }
        return version;
    }

    /**
     * Get the integrated authentication profile
     *
     * @return IntegratedAuthenticationProfile
     * @throws LanriLorSDKException
     */
    public IntegratedAuthenticationProfile getIntegratedAuthenticationProfile() throws LanriLorSDKException {
        connect();
        IntegratedAuthenticationProfile profile = null;
        String json = null;
        try {
            json = sService.getIntegratedAuthenticationProfileJson();
            if (json != null) {
                profile = new Gson().fromJson(json, IntegratedAuthenticationProfile.class);
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        if (profile == null || json == null) {
            throwAptLanriLorSDKException(SDKStatusCode.SDK_SERVICE_EMPTY_RESPONSE);
        }
        return profile;
    }

    /**
     * Validate SSO session for the application. If session is not available authentication activity
     * in the broker is started
     *
     * @param context
     * @return AUTH_IN_PROGRESS if the authentication activity is started
     */
    public static SsoSessionReturnCode validateSSOSession(Activity context) {
        try {
            connect();
            // connect can succeed while sInstance is still null if neither init nor
            // getLanriLorSDKServiceInstance has run. That case is reported as FAIL.
            if (sInstance == null) {
                Log.i("LanriLorSDK", "Instance is NULL. Returning FAIL!");
                return SsoSessionReturnCode.FAIL;
            }
            if (!sInstance.isSSOEnabled()) {
                Log.i("LanriLorSDK", "SSO Mode is Disabled. Returning SSO_MODE_DISABLED!!!");
                return SsoSessionReturnCode.SSO_MODE_DISABLED;
            }
            if (sInstance.isSSOSessionValid()) {
                Log.i("LanriLorSDK", "Session is valid. Returning SUCCESS!!!");
                return SsoSessionReturnCode.SUCCESS;
            } else {
                Log.i("LanriLorSDK", "Session is invalid. Showing the App Authentication!!!");
            }
        } catch (LanriLorSDKException e) {
            int code = e.getStatus().getCode();
            Log.e("LanriLorSDK", "Caught Exception in validateSSOSession(). Error code : " + code + ". Message is " + e.getMessage(), e);
            // Status codes other than the three below fall through to launching the login
            // activity, the same as an invalid session.
            if (code == SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE.getCode()) {
                return SsoSessionReturnCode.BROKER_APP_NOT_AVAILABLE;
            } else if (code == SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED.getCode()) {
                return SsoSessionReturnCode.BROKER_APP_NOT_ENROLLED;
            } else if (code == SDKStatusCode.SDK_RES_DEVICE_INIT_WITHOUT_CONTEXT.getCode()) {
                return SsoSessionReturnCode.FAIL;
            }
        }
        //check for anchor app presence
        try {
            // Any exception from this lookup ends as BROKER_APP_NOT_AVAILABLE. Exceptions from the
            // launch itself are handled in getSsoSessionReturnCode and give FAIL.
            PackageInfo currentPackageInfo = context.getPackageManager()
                    .getPackageInfo(SDKManager.getBindingPackageName(sContext), PackageManager.GET_ACTIVITIES);

            if (currentPackageInfo != null) {
                // The extras tell the anchor's login screen that it was opened by the SDK for this
                // package. setPackage keeps the implicit action from resolving to another app.
                Intent dialog = new Intent(DISPLAY_SSO_LOGIN_ACTIVITY);
                dialog.putExtra(DIALOG_TYPE, DIALOG_SDK_AUTHENTICATION);
                dialog.putExtra(FROM_SDK, true);
                dialog.putExtra(FROM_PACKAGE, context.getPackageName());
                dialog.setPackage(SDKManager.getBindingPackageName(context));

                return getSsoSessionReturnCode(context, dialog);
            } else {
                Log.i("LanriLorSDK", "Anchor app not found. Returning BROKER_APP_NOT_AVAILABLE!!!");
                return SsoSessionReturnCode.BROKER_APP_NOT_AVAILABLE;
            }
        } catch (Exception ex) {
            Log.i("LanriLorSDK",
                    "Caught exception when trying to launch SSOLoginActivity. Returning BROKER_APP_NOT_AVAILABLE!!!",
                    ex);
            return SsoSessionReturnCode.BROKER_APP_NOT_AVAILABLE;
        }
    }

    private static SsoSessionReturnCode getSsoSessionReturnCode(Activity context, Intent dialog) {
        try {
            // The activity is resolved first, so an anchor without this activity returns FAIL
            // instead of throwing. The result comes back with request code LOGIN_PASSCODE_REQUEST.
            ResolveInfo mResolveInfo = context.getPackageManager().resolveActivity(dialog,
                    PackageManager.MATCH_DEFAULT_ONLY);
            if (mResolveInfo != null) {
                context.startActivityForResult(dialog, SDKManager.LOGIN_PASSCODE_REQUEST);
                Log.i("LanriLorSDK", "Starting SSOLoginActivity. Returning AUTH_IN_PROGRESS!!!");
                return SsoSessionReturnCode.AUTH_IN_PROGRESS;
            } else {
                Log.i("LanriLorSDK", "SSOLoginActivity not found. Please check the Anchor App version!!!");
                return SsoSessionReturnCode.FAIL;
            }
        } catch (Exception e) {
            Log.i("LanriLorSDK", "Failed to start SSOLoginActivity. Please check the Anchor App version!!!",
                    e);
            return SsoSessionReturnCode.FAIL;
        }
    }

    /**
     * Validate whether the Authentication requirements are met in the provided context by starting
     * the Authentication activity in the broker; the result will be notified in the calling Activity.
     *
     * @param context------------------ for displaying the UI
     * @param authenticationType------ for showing appropriate UI
     * @return result with request success or failure
     */
    public static SsoSessionReturnCode validateSSOAuthentication(Context context, int authenticationType) {
        // Every path that does not start the activity returns BROKER_APP_NOT_AVAILABLE. That
        // includes an anchor without the activity, which validateSSOSession reports as FAIL
        // instead.
        try {
            PackageInfo currentPackageInfo = context.getPackageManager()
                    .getPackageInfo(SDKManager.getBindingPackageName(sContext), PackageManager.GET_ACTIVITIES);

            if (currentPackageInfo != null) {
                Intent dialog = new Intent(DISPLAY_SSO_LOGIN_ACTIVITY);
                dialog.putExtra(DIALOG_TYPE, DIALOG_SDK_AUTHENTICATION);
                dialog.putExtra(FROM_SDK, true);
                dialog.putExtra(FROM_PACKAGE, context.getPackageName());
                // Asks the login screen to check credentials only, for the requested
                // authentication type.
                dialog.putExtra(VALIDATE_CREDENTIALS, true);
                dialog.putExtra(REQUIRED_AUTHENTICATION_TYPE, authenticationType);
                dialog.setPackage(SDKManager.getBindingPackageName(context));

                if (startActivityResolver(context, dialog))
                    return SsoSessionReturnCode.AUTH_IN_PROGRESS;

            } else {
                Log.i("LanriLorSDK", "Anchor app not found. Returning BROKER_APP_NOT_AVAILABLE!!!");
            }
        } catch (Exception ex) {
            Log.i("LanriLorSDK",
                    "Caught exception when trying to launch SSOLoginActivity. Returning BROKER_APP_NOT_AVAILABLE!!!",
                    ex);
        }
        Log.i("LanriLorSDK", "Reached the end of validateSSOAuthentication. Returning BROKER_APP_NOT_AVAILABLE!!!");
        return SsoSessionReturnCode.BROKER_APP_NOT_AVAILABLE;
    }

    public static SsoSessionReturnCode endSSOSessionAndPromptPasscod(Context context) {
        try {
            PackageInfo currentPackageInfo = context.getPackageManager()
					.getPackageInfo(SDKManager.getBindingPackageName(sContext), PackageManager.GET_ACTIVITIES);

            if (currentPackageInfo != null) {
                Intent dialog = new Intent(DISPLAY_SSO_LOGIN_ACTIVITY);
                // Uses the end-session dialog type with credential validation turned off and
                // authentication type 0.
                dialog.putExtra(DIALOG_TYPE, DIALOG_ENDSSO_LOGIN_PASSCODE);
                dialog.putExtra(FROM_SDK, true);
                dialog.putExtra(FROM_PACKAGE, context.getPackageName());
                dialog.putExtra(VALIDATE_CREDENTIALS, false);
                dialog.putExtra(REQUIRED_AUTHENTICATION_TYPE, 0);
                dialog.setPackage(SDKManager.getBindingPackageName(context));

                if (startActivityResolver(context, dialog))
                    return SsoSessionReturnCode.AUTH_IN_PROGRESS;

            } else {
                Log.i("LanriLorSDK", "Anchor app not found. Returning BROKER_APP_NOT_AVAILABLE!!!");
            }
        } catch (Exception ex) {
            Log.i("LanriLorSDK", "Caught exception when trying to launch SSOLoginActivity. Returning BROKER_APP_NOT_AVAILABLE!!!", ex);
        }
        Log.i("LanriLorSDK", "Reached the end of endSSOSessionAndPromptPasscod. Returning BROKER_APP_NOT_AVAILABLE!!!");
        return SsoSessionReturnCode.BROKER_APP_NOT_AVAILABLE;
    }

    /**
     * Starts the activity represented by the {@code intent} and checks if the activity has been found else returns false
     *
     * @param context
     * @param intent
     * @return true if the activity started and false if the activity was not found
     */
    private static boolean startActivityResolver(Context context, Intent intent) {
        try {
            ResolveInfo mResolveInfo = context.getPackageManager().resolveActivity(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            if (mResolveInfo != null) {
                // An Activity receives the result with VALIDATE_AUTHENTICATION_REQUEST. Any other
                // context starts the activity without a result.
                if (context instanceof Activity)
                    ((Activity) context).startActivityForResult(intent, VALIDATE_AUTHENTICATION_REQUEST);
                else if (context instanceof Context) {
                    ((Context) context).startActivity(intent);
                }
                Log.i("LanriLorSDK", "Starting SSOLoginActivity. Returning AUTH_IN_PROGRESS!!!");
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
            return false;
        }
        return false;
    }

    /**
     * Activate SSO caching on the application
     *
     * @param isChecked
     * @return always false
     * @throws LanriLorSDKException
     * @deprecated use {@link com.lanrilor.sdk.SDKManager#validateSSOSession(Activity context)}
     */
    @Deprecated
    public boolean setSSOActivated(boolean isChecked) throws LanriLorSDKException {
        return false;
    }

    /**
     * Checkout shared devices for a particular user.
     *
     * @param username  User name
     * @param password  Password
     * @param groupCode Group ID
     * @return result of the checkout
     * @throws LanriLorSDKException
     */
    public SharedDeviceStub checkOutDevice(String username, String password, String groupCode)
            throws LanriLorSDKException {
        connect();
        // Shared-device calls need service API version 2 or higher.
        if (sVersion < 2) throwAptLanriLorSDKException(SDKStatusCode.SDK_VERSION_NOT_SUPPORT);
        SharedDeviceStub stub = null;
        String json = null;
        try {
            json = sService.checkOutDevice(username, password, groupCode);
            if (json != null) {
                stub = new Gson().fromJson(json, SharedDeviceStub.class);
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        if (stub == null || json == null)
            throwAptLanriLorSDKException(SDKStatusCode.SDK_SERVICE_EMPTY_RESPONSE);
        return stub;
    }

    /**
     * Checkin this device for shared device.
     *
     * @return Checkin status
     * @throws LanriLorSDKException
     */
    public int checkInDevice() throws LanriLorSDKException {
        connect();
        if (sVersion < 2)
            throwAptLanriLorSDKException(SDKStatusCode.SDK_VERSION_NOT_SUPPORT);
        // This fallback is returned only when the service call throws and neither status code
        // below throws.
        int result = -100;
        try {
            result = sService.checkInDevice();
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
            // The second status covers the case where the first code does not throw.
            throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION);
        }
        return result;
    }

    /**
     * Get current shared device state.
     *
     * @return Current shared device state
     * @throws LanriLorSDKException
     */
    public SharedDeviceState getSharedDeviceStatus() throws LanriLorSDKException {
        connect();
        if (sVersion < 2) throwAptLanriLorSDKException(SDKStatusCode.SDK_VERSION_NOT_SUPPORT);
        SharedDeviceState status = null;
        String json = null;
        try {
            json = sService.getSharedDeviceStatusJson();
            if (json != null) {
                status = new Gson().fromJson(json, SharedDeviceState.class);
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        if (status == null || json == null) {
            throwAptLanriLorSDKException(SDKStatusCode.SDK_SERVICE_EMPTY_RESPONSE);
        }
        return status;
    }

    /**
     * accept license settings for checkout
     *
     * @param licenseId
     * @param isAccepted
     * @return stub
     * @throws LanriLorSDKException
     */
    public SharedDeviceStub acceptCheckoutEULA(String licenseId, boolean isAccepted)
            throws LanriLorSDKException {
        connect();
        if (sVersion < 2) throwAptLanriLorSDKException(SDKStatusCode.SDK_VERSION_NOT_SUPPORT);
        SharedDeviceStub stub = null;
        String json = null;
        try {
            json = sService.acceptCheckoutEula(licenseId, isAccepted);
            if (json != null) {
                stub = new Gson().fromJson(json, SharedDeviceStub.class);
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        if (stub == null || json == null)
            throwAptLanriLorSDKException(SDKStatusCode.SDK_SERVICE_EMPTY_RESPONSE);
        return stub;
    }

    /**
     * Allows access to the objects that hold the application specific credentials
     *
     * @return the SDKDataProvider instance to access the required property
     * @throws LanriLorSDKException
     */
    public SDKDataProvider getSecureAppInfo() throws LanriLorSDKException {
        connect();
        return SDKDataProvider.getInstance();
    }

    /**
     * Obtains the session token for the priovided ProxyType
     *
     * @param proxyCode {@link ProxyType}
     * @return the session token
     * @throws LanriLorSDKException
     */
    public String getSessionToken(ProxyType proxyCode) throws LanriLorSDKException {
        connect();
        String sessionToken = null;
        try {
            // A null token from the service is returned unchecked.
            sessionToken = sService.getSessionToken(proxyCode.getValue());
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        return sessionToken;
    }

    /**
     * Set the session token from the F5 server response
     *
     * @param proxyCode    {@link ProxyType}
     * @param sessionToken the cookie value returned by F5
     * @return
     * @throws LanriLorSDKException
     */
    public int setF5SessionToken(ProxyType proxyCode, String sessionToken)
            throws LanriLorSDKException {
        connect();
        int result = -1;
        try {
            result = sService.setF5SessionToken(proxyCode.getValue(), sessionToken);
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        return result;
    }

    /**
     * Get the {@link java.security.KeyStore} containing the auth certificate to use for hostname
     * verification
     *
     * @param hostname the destination hostname that corresponds to the auth cert being requested
     * @return {@link java.security.KeyStore} containing the certificate and private key
     * @throws LanriLorSDKException
     */
    public KeyStore getAuthCertificate(String hostname) throws LanriLorSDKException {
        KeyStore keyStore = null;
        connect();
        try {
            // The PKCS12 store is loaded from the decoded definition data with the definition's
            // password. Any failure, including a missing definition, is reported as service not
            // available. If that code does not throw, the returned store may be unloaded or null.
            keyStore = KeyStore.getInstance("PKCS12");
            CertificateDefinition certInfo = sService.getCertificateDefinition(hostname);
            byte[] certChain = certInfo.getDecodedData();
            keyStore.load(new ByteArrayInputStream(certChain), certInfo.getPassword()
                    .toCharArray());
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        return keyStore;
    }

    /**
     * Retrieve the custom settings potentially applied to this application
     *
     * @return custom settings in JSON format
     * @throws LanriLorSDKException
     */
    public String getCustomSettings() throws LanriLorSDKException {
        connect();
        String result = null;
        try {
            result = sService.getCustomSettings();
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        // A null result counts as an empty response. An empty string is returned as is.
        if (result == null) {
            throwAptLanriLorSDKException(SDKStatusCode.SDK_SERVICE_EMPTY_RESPONSE);
        }
        return result;
    }

    /**
     * Ask LanriLor Agent to attempt a remote enterprise wipe
     *
     * @throws LanriLorSDKException
     */
    public void requestEnterpriseWipe() throws LanriLorSDKException {
        connect();
        try {
            sService.requestEnterpriseWipe();
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
    }

    /**
     * Ask LanriLor Agent to attempt a remote enterprise reset
     *
     * @throws LanriLorSDKException
     */
    public void requestEnterpriseReset() throws LanriLorSDKException {
        connect();
        try {
            sService.requestEnterpriseReset();
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
    }

    /**
     * Registers the profile listener to get notified for updates on any profiles
     *
     * @param profileAction for which registration of listener is required
     * @return liststner is registered or not
     * @throws LanriLorSDKException
     */
    public boolean registerProfileListener(String profileAction) throws LanriLorSDKException {
        connect();
        boolean result = false;
        try {
            // The remaining pass-through calls return the service's value unchecked, so null or
            // false can mean either no data or no registration.
            result = sService.registerProfileListener(profileAction);
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        return result;
    }

    /**
     * Gets the profile JSON by passing profile type
     *
     * @param profileType profile type name
     * @return profile json list
     * @throws LanriLorSDKException
     */
    public List<String> getProfileJSONByType(String profileType) throws LanriLorSDKException {
        connect();
        List<String> result = null;
        try {
            result = sService.getProfileJsonByType(profileType);
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        return result;
    }

    /**
     * Gets the profile JSON by passing profile UUId
     *
     * @param profileUuid
     * @return profile json string
     * @throws LanriLorSDKException
     */
    public String getProfileJSONbyUUID(String profileUuid) throws LanriLorSDKException {
        connect();
        String result = null;
        try {
            result = sService.getProfileJsonByUuid(profileUuid);
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        return result;
    }

    /**
     * Asks LanriLor Agent to perform a factory reset operation
     *
     * @throws LanriLorSDKException
     */
    public void requestFactoryReset() throws LanriLorSDKException {
        connect();
        try {
            sService.requestFactoryReset();
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
    }

    /**
     * Retreives all the profile groups from the anchor app
     *
     * @return
     * @throws LanriLorSDKException
     */
    public List<String> getAllProfileGroups() throws LanriLorSDKException {
        connect();
        List<String> result = null;
        try {
            result = sService.getAllProfileGroups();
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        return result;
    }

    /**
     * Remove the profile group from secure storage
     *
     * @param profileGroupUuid
     * @return success if profile group is removed successfully
     * @throws LanriLorSDKException
     */
    public boolean removeProfileGroup(String profileGroupUuid) throws LanriLorSDKException {
        connect();
        boolean result = false;
        try {
            result = sService.removeProfileGroup(profileGroupUuid);
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        return result;
    }

    /**
     * This method will reboot the device
     *
     * @throws LanriLorSDKException
     */
    public void rebootDevice() throws LanriLorSDKException {
        connect();
        try {
            sService.rebootDevice();
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
    }

    public boolean uploadApplicationLogs() throws LanriLorSDKException {
        connect();
        int result = SDKStatusCode.SDK_RES_FAIL.getCode();
        ParcelFileDescriptor pfd = null;
        try {
            Log.i("LanriLorSDK", "Fetching the application logs");
            pfd = Logger.getLogFileDescriptor();
            if (null == pfd) {
                Log.i("LanriLorSDK", "pfd is null, returning false");
                return false;
            }

            // Timed logging is switched off before the descriptor is handed to the service, and it
            // stays off afterwards.
            if (Logger.isTimedLogging()) {
                Logger.setTimedLogging(false);
            }
            result = sService.uploadLogs(pfd);
            Log.i("LanriLorSDK", "Result of uploading the application logs to anchor app : " + (result == SDKStatusCode.SDK_RES_SUCCESS.getCode() ? "SUCCESS!!!" : "FAIL!!"));
            if (result == SDKStatusCode.SDK_RES_SUCCESS.getCode()) {
                return true;
            } else if (result == SDKStatusCode.SDK_RES_FAIL.getCode()) {
                return false;
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        } finally {
            // The descriptor is closed on every exit, including the early returns on SUCCESS and
            // FAIL.
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException e) {
                    Log.e("LanriLorSDK", "Exception while closing pfd during upload application logs");
                }
            }
        }
        if (result < SDKStatusCode.SDK_RES_FAIL.getCode()) {
            throwAptLanriLorSDKException(SDKStatusCode.fromCode(result));
        }
        return false;
    }

    public LoggingProfile getLoggingSettings() throws LanriLorSDKException {
        connect();
        String json = null;
        LoggingProfile result = null;
        try {
            json = sService.getLoggingSettingsJson();
            if (json != null) {
                result = new Gson().fromJson(json, LoggingProfile.class);
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        if (result == null || json == null) {
            throwAptLanriLorSDKException(SDKStatusCode.SDK_SERVICE_EMPTY_RESPONSE);
        }
        return result;
    }

	public boolean sendAppDataForDiagnosticLog() throws LanriLorSDKException {
		connect();
		int result = SDKStatusCode.SDK_RES_FAIL.getCode();
		String appIdentifier = "";
		try {
			Log.i("LanriLorSDK", "Fetching the application data for diagnostic logs");
			// Without an SDKBase instance an empty identifier is sent. Failures here map to
			// SDK_RES_UNEXPECTED_EXCEPTION, not service not available.
			if (SDKBase.getInstance() != null) {
				appIdentifier = SDKBase.getInstance().getIdentifier();
			}

			result = sService.sendAppDataLogs(appIdentifier);
			Log.i("LanriLorSDK", "Result of sending the application data logs to anchor app : " + (result == SDKStatusCode.SDK_RES_SUCCESS.getCode() ? "SUCCESS!!!" : "FAIL!!"));
			if (result == SDKStatusCode.SDK_RES_SUCCESS.getCode()) {
				return true;
			} else if (result == SDKStatusCode.SDK_RES_FAIL.getCode()) {
				return false;
			}
		} catch (Exception e) {
			throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION);
		}
		if (result < SDKStatusCode.SDK_RES_FAIL.getCode()) {
			throwAptLanriLorSDKException(SDKStatusCode.fromCode(result));
		}
		return false;
	}

    /**
     * @param spn SPN to retrieve token for (must be includes AD domain or realm)
     * @return always null
     * @throws LanriLorSDKException
     * @deprecated replaced by {@link com.lanrilor.sdk.SDKManager#getSecureAppInfo() }
     */
    @Deprecated
    public String getKerberosToken(String spn) throws LanriLorSDKException {
        return null;
    }

    /**
     * Get device last check in timestamp
     *
     * @return long value
     * @throws LanriLorSDKException
     */
    public long getDeviceLastCheckinTime() throws LanriLorSDKException {
        connect();
        // The result starts at the FAIL code as a long. Only values below it are errors, and they
        // are narrowed to int for fromCode.
        long result = SDKStatusCode.SDK_RES_FAIL.getCode();
        try {
            result = sService.getDeviceLastCheckinTime();
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        if (result < SDKStatusCode.SDK_RES_FAIL.getCode()) {
            throwAptLanriLorSDKException(SDKStatusCode.fromCode((int) result));
        }
        return result;
    }

    /**
     * Checks if WiFi SSID is Allowed.
     *
     * @return boolean true if ssid is allowed
     * @throws LanriLorSDKException
     */
    public boolean isAllowedWiFiSSID() throws LanriLorSDKException {
        connect();
        int result = SDKStatusCode.SDK_RES_FAIL.getCode();
        try {
            result = sService.isAllowedWiFiSSID();
            if (result == SDKStatusCode.SDK_RES_SUCCESS.getCode()) {
                return true;
            } else if (result == SDKStatusCode.SDK_RES_FAIL.getCode()) {
                return false;
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        if (result < SDKStatusCode.SDK_RES_FAIL.getCode()) {
            throwAptLanriLorSDKException(SDKStatusCode.fromCode(result));
        }
        return false;
    }

    /**
     * Request certificates from console
     *
     * @param issuerHash   issuer of the certificates
     * @param token        String containing the token value.
     * @param iCrc- Client Callback interface
     * @throws LanriLorSDKException
     */
    public boolean requestCertificates(String issuerHash, String token,
            CertificateCallback iCrc) throws LanriLorSDKException {
        connect();
        int result = SDKStatusCode.SDK_RES_FAIL.getCode();
        try {
            // Results from CertificateRequester are mapped with the same SUCCESS/FAIL rule as the
            // service calls.
            result = new CertificateRequester(issuerHash, token, iCrc).requestCertificate();
            if (result == SDKStatusCode.SDK_RES_SUCCESS.getCode()) {
                return true;
            } else if (result == SDKStatusCode.SDK_RES_FAIL.getCode()) {
                return false;
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        if (result < SDKStatusCode.SDK_RES_FAIL.getCode()) {
            throwAptLanriLorSDKException(SDKStatusCode.fromCode(result));
        }
        return false;
    }

    /**
     * Request certificate from Console
     *
     * @param iCrc- Client Callback interface
     * @throws LanriLorSDKException
     */
    public boolean requestCertificates(
            CertificateCallback iCrc) throws LanriLorSDKException {
        // The callback-only form passes null for both the issuer hash and the token.
        return requestCertificates(null, null, iCrc);
    }

    /**
     * Get the Kerberos Token using SPN, UserName and Password
     *
     * @param spn
     * @param userName
     * @param userPassword
     * @return always null
     * @throws LanriLorSDKException
     */
    public String getKerberosToken(String spn, String userName, String userPassword) throws LanriLorSDKException {
        return null;
    }

    /**
     * Returns list of whitelisted app package names for VPPN profile based on VPN profile uuid set
     * 
     * @param vpnProfileUUid
     * @return List of whitelisted package names
     * @throws LanriLorSDKException
     */
    public List<String> getWhitelistedAppsForVPNProfile(String vpnProfileUUid) throws LanriLorSDKException {
     	connect();
    	List<String> result = null;
    	try {
    		result = sService.getWhitelistedAppsForVpnProfile(vpnProfileUUid);
    	} catch (Exception e) {
    		throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
    	}
    	return result;
    }
    
    /**
     * To get the Sdk configuration set in console as a Key Value pair.
     * 
     * @param pkgId
     * @return Sdk configuration Json string
     * @throws LanriLorSDKException
     */
    public String getAppConfigJSONbyPkgId(String pkgId) throws LanriLorSDKException {
    	connect();
    	String result = null;
    	try {
    		result = sService.getAppConfigJsonByPkgId(pkgId);
    	} catch (Exception e) {
    		throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
    	}
    	return result;
    }
    
    /**
     * sVersion is static, so this moves the gates for every caller in the process until the next
     * connect or disconnect overwrites it.
     */
    protected void setVersionForTesting(int test_version){
    	sVersion = test_version;
    }

	/**
	 * Created fresh for each bind attempt in connect and released by onServiceConnected. connect
	 * holds the class lock, so only one wait is in progress at a time.
	 */
	private static CountDownLatch mLatch = null;
	/**
	 * Written by connect before bindService so that onServiceConnected can persist the package
	 * that was actually bound.
	 */
	private static String sBindingPackageName = null;

    /**
     * One static connection is shared by every bind and unbind, so unbindService in deinit matches
     * the bindService in connect.
     */
    private static ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iservice) {

            ILanriLorSDKService service = ILanriLorSDKService.Stub.asInterface(iservice);
            try {
                // If getAPIVersion or saveSharedUIDPackageName throws, the assignment and the
                // countDown below are both skipped. connect then keeps waiting until its 30 000 ms
                // timeout.
                int version = service.getAPIVersion();
                if (version > 3) {
                    service.saveSharedUIDPackageName(sContext.getPackageName());
                }
                // sService and sVersion are set before countDown so the thread waiting in connect
                // sees a bound service and its version as soon as it wakes.
                sService = service;

                sVersion = version;
                // mLatch is null once a connect call has finished waiting, for example when the
                // system reconnects an existing binding on its own. Hence the check.
                if (mLatch != null) mLatch.countDown();

				// Remember the bound anchor package only while the device is enrolled
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(sContext).edit();
				// The package is persisted after the latch is released, so the caller of connect
				// may continue before this write. An enrolled service keeps its package as the
				// first candidate in getBindingPackageName. Otherwise the key is blanked, which
				// TextUtils.isEmpty treats as no enrolled package, and the next lookup scans the
				// agent list instead.
				if(sService.isEnrolled() == SDKStatusCode.SDK_RES_SUCCESS.getCode()){
					editor.putString("awSdkEnrolledAnchorAppPkgName", sBindingPackageName).commit();
				}else{
					editor.putString("awSdkEnrolledAnchorAppPkgName", "").commit();
				}

                Log.i("LanriLorSDK", "Inside onServiceConnected(). Registering the DeathRecipient!!");
                // Register for the death of the binder in the Anchor App.
                iservice.linkToDeath(mDeathRecipient, 0);
            } catch (Exception e) {
				Log.e(TAG, "", e);
                Log.e("LanriLorSDK", "Exception during Service Connection");
			}

        }

        @Override
		public void onServiceDisconnected(ComponentName className) {
            Log.e("LanriLorSDK", "Inside onServiceDisconnected().");
            // The service connection was lost; callers have to bind again.
			sService = null;
            // A version of 0 makes the version-gated calls reject until a new onServiceConnected
            // sets it again. A null sService makes the next connect call bind anew.
            sVersion = 0; 
		}
    };

    /**
     * Triggered when the anchor app's binder dies; unregisters itself and tries to connect again.
     */
    private static IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {

            @Override
            public void binderDied() {

                Log.i("LanriLorSDK", "Inside DeathRecipient.binderDied(). Binder process is killed!! De-Registering the DeathRecipient!!");

                // Unregister for the death of the binder to avoid memory leaks.
                sService.asBinder().unlinkToDeath(mDeathRecipient, 0);
                try {
                    // Trying to connect again to the Anchor App service.
                    Log.i("LanriLorSDK", "Inside DeathRecipient.binderDied(). Called 'connect' to try and bind again!!");
                    SDKManager.connect();
                } catch (LanriLorSDKException e) {
                    Log.e("LanriLorSDK", "Exception when trying to bind again in binderDied() callback!!!" + e);
                }
            }
    };

	public boolean isBroadcastTokenValid(String broadcastToken) throws LanriLorSDKException {
		connect();
		boolean result = false;
		try {
			int status = sService.isBroadcastTokenValid(broadcastToken);
			// Status 1 is valid for any token, while status 0 is valid only for a null token.
			// Errors from the service call are logged at debug level and give false instead of
			// throwing.
			if ((broadcastToken == null && status == 0) || status == 1) {
				return true;
			}
		} catch (Exception e) {
			Logger.debug(e.getMessage(), e);
		}

		return result;
	}

	public String getEnrollmentUsername() throws LanriLorSDKException {
		connect();
        String userName = null;
		try {
			// The service is asked with a null argument. The not-enrolled text is mapped to an
			// exception as in getServerName.
			userName = sService.getEnrollmentUsername(null);
		} catch (Exception e) {
			throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
		}
        if (userName == null) {
			throwAptLanriLorSDKException(SDKStatusCode.SDK_SERVICE_EMPTY_RESPONSE);
        } else if (userName.equalsIgnoreCase(SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED.getMessage())) {
			throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED);
        }
		return userName;
	}

	/**
	 * It will get the app configuration that has been set in the console. It will be in map of key and value
	 *
	 * @return map of string key and string value containing the app config
	 * @throws LanriLorSDKException
	 */
	public Map<String, String> getApplicationConfigSetting() throws LanriLorSDKException{
        Map<String, String> appConfig;
		connect();
		try {
            String appConfigJson = sService.getApplicationConfigSetting();
            // Null or empty JSON, or an empty "configuration" array, gives an empty immutable map.
            // A missing key or field raises SDK_FETCH_APP_CONFIG_FAILED. Duplicate names keep the
            // last value, so entries a=1 then a=2 give {a=2}.
            if(!TextUtils.isEmpty(appConfigJson)){
                JSONObject jsonObject = new JSONObject(appConfigJson);
                JSONArray jsonArray = jsonObject.getJSONArray("configuration");
                if(jsonArray.length() > 0){
                   appConfig = new HashMap<>();
                    for (int locIndex = 0; locIndex < jsonArray.length(); locIndex++) {
                        appConfig.put(jsonArray.getJSONObject(locIndex).getString("name"), jsonArray.getJSONObject(locIndex).getString("value"));
                    }
                    return appConfig;
                }
            }
		} catch (Exception e) {
			throwAptLanriLorSDKException(e, SDKStatusCode.SDK_FETCH_APP_CONFIG_FAILED);
		}
        return Collections.emptyMap();
	}

	/**
	 * A method to check whether the SSO is enabled or not
	 *
	 * @return {@link com.lanrilor.sdk.SsoSessionReturnCode}
	 */
	public SsoSessionReturnCode getSSOStatus() {
		try {
			connect();
			// getInstance throws when the context or service is missing, which lands in the catch
			// below.
			if (null != getInstance()) {
				if (sInstance.isSSOEnabled()) {
					Log.i("LanriLorSDK", "SSO Mode is Enabled. Returning SUCCESS");
					return SsoSessionReturnCode.SUCCESS;
				} else {
					Log.i("LanriLorSDK", "SSO Mode is Disabled. Returning SSO_MODE_DISABLED");
					return SsoSessionReturnCode.SSO_MODE_DISABLED;
				}
			} else {
				Log.i("LanriLorSDK", "SDK service instance is NULL. Returning FAIL!");
				return SsoSessionReturnCode.FAIL;
			}
		} catch (LanriLorSDKException e) {
			int errorCode = e.getStatus().getCode();
			if (errorCode == SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE.getCode()) {
				Log.i("LanriLorSDK", "Broker App is not available. Returning BROKER_APP_NOT_AVAILABLE");
				return SsoSessionReturnCode.BROKER_APP_NOT_AVAILABLE;
			} else if (errorCode == SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED.getCode()) {
				Log.i("LanriLorSDK", "Broker App is not enrolled. Returning BROKER_APP_NOT_ENROLLED");
				return SsoSessionReturnCode.BROKER_APP_NOT_ENROLLED;
			} else {
				Log.e("LanriLorSDK", "Caught Exception in getSSOStatus(). Error code : " + errorCode + ". Message is " + e.getMessage(), e);
				return SsoSessionReturnCode.FAIL;
			}
		}
	}

	/**
	 * A method to update the application foreground status in Anchor app.
	 *
	 * @param packageName The package name which should be set as current Foreground application
	 */
	public void updateAppForgroundStatus(String packageName) throws LanriLorSDKException {
		connect();
		try {
			sService.updateAppForegroundStatus(packageName);
		} catch (Exception e) {
			throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
		}
	}

	/**
	 * Get the SDK Profile Object.
	 *
	 * @return ProfileUpdateListener
	 */
	public ProfileUpdateListener getSDKProfile() throws LanriLorSDKException {
		return ProfileUpdateNotifier.getInstance(this);
	}

	public String getSDKProfileJSONString() throws LanriLorSDKException {
		connect();
		String response = "";
		try {
			// Only RemoteException is caught. The response starts out empty, but a null from the
			// service is returned as null.
			response = sService.getSdkProfileJsonString();
			Log.i("LanriLorSDK", "SDK Profile: " + response);
		} catch (RemoteException exception) {
			Log.e("LanriLorSDK", "Error fetching SDK profile: ", exception);
		}
		return response;
	}

	public boolean registerSDKProfileUpdateListener() throws LanriLorSDKException {
		connect();
		boolean result = false;
		try {
			result = sService.registerSdkProfileUpdateListener();
		} catch (Exception e) {
			throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
		}
		return result;

	}

	public Bundle getApplicationConfiguration() throws LanriLorSDKException {
		// Bundle.EMPTY is replaced by whatever the service returns, including null.
		Bundle result = Bundle.EMPTY;
		connect();
		try {
			result = sService.getApplicationConfiguration();
		} catch (Exception e) {
			throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
		}
		return result;

	}

	/**
	 * This method hits anchor app to check if passcode validation is needed or not
	 *
	 * @throws LanriLorSDKException
	 * @return boolean value for checking if needed or not
	 */
	public boolean isPasscodePromptRequired() throws LanriLorSDKException {
		connect();
		boolean status = false;
		// Anchor API versions below 5 are rejected before the service is called.
		if (sVersion < 5) {
			throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_METHOD_NOT_AVAILABLE_WITH_ANCHOR_APP);
		}
		try {
			status = sService.isPasscodePromptRequired();
		} catch (Exception e) {
			throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
		}
		return status;
	}


	/**
	 * Returns the application state reported by the anchor app
	 *
	 * @throws LanriLorSDKException
	 * @return int value for anchorApp, -1 when the anchor app API version is below 6
	 */
	public int getAnchorAppState() throws LanriLorSDKException {
		connect();
		int status = -1;
		if (sVersion >= 6) {
			try {
				status = sService.getApplicationState();
			} catch (Exception e) {
				throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
			}
		}
		return status;
	}

	/**
	 * Perform Direct Agent enrollment in AnchorApp
	 *
	 * @param baseGroupUrl
	 * @param baseGroupId
	 * @param successCallback---------Intent to start Activity on Success
	 * @param errorCallback-----------Intent to start Activity on Error
	 * @return
	 */
	public boolean performDirectAgentEnrollment(String baseGroupUrl,
	                                            String baseGroupId, Intent successCallback, Intent errorCallback) throws LanriLorSDKException {
		connect();
		boolean status = false;
		// Below version 7 the service is not called and false is returned.
		if (sVersion >= 7) {
			try {
				status = sService.performDirectEnrollment(baseGroupUrl, baseGroupId,
						successCallback, errorCallback);
			} catch (Exception e) {
				throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION);
			}
		}
		return status;
	}

	public ClientAppInfo getClientAppInfo(String packageName) throws LanriLorSDKException {
		connect();
		// Below version 8 the call is rejected before the service is reached.
		if (sVersion < 8) {
			throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_METHOD_NOT_AVAILABLE_WITH_ANCHOR_APP);
		}
		ClientAppInfo clientAppInfo = null;
		try {
			Bundle clientAppInfoBundle = sService.getClientAppBundle(packageName);
			clientAppInfo = ClientAppInfoHelper.convertBundleToAppInfo2(clientAppInfoBundle);
		} catch (Exception e) {
			throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
		}
		return clientAppInfo;
	}

    /**
     * Returns the MAG certificate keys from the anchor app.
     *
     * @return String - MAG certificate keys.
     * @throws LanriLorSDKException
     */
    public String getMagCertificateKeys() throws LanriLorSDKException{
        connect();
        String magKeys = null;
        try{
            magKeys = sService.getMagCertificateKeys();
        }catch (Exception e){
           throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        return magKeys;
    }

}

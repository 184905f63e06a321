/*
 * Implements the SDK service interface that other apps call into, answering each call from
 * workspace singletons that hold enrollment state, stored credentials, beacon server details, SSO
 * sessions, passcodes, compliance and per-app policy. Most methods first resolve the calling
 * package through the shared PackageAuthorizer and use that id as the key for per-app lookups.
 * Some methods also require device enrollment, and some require the caller to be cataloged or
 * whitelisted. Many methods call Binder.clearCallingIdentity before reading workspace state.
 * authenticateUser2 and enrollDevice hand their work to another thread and block on the shared
 * latch field for up to 30 seconds; the worker writes its result into an instance field before
 * counting the latch down. The static context, packageManager, permissionChecker and ssoManager
 * fields are assigned by the constructor, so it must run before any method that reads them.
 */
package com.lanrilor.sdk;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.lanrilor.bizlib.appmanagement.AppManager;
import com.lanrilor.bizlib.appmanagement.ApplicationInformation;
import com.lanrilor.bizlib.command.CommandStatusType;
import com.lanrilor.bizlib.command.CommandType;
import com.lanrilor.bizlib.model.CertificateDefinition;
import com.lanrilor.bizlib.profile.ProfileBroadcaster;
import com.lanrilor.bizlib.profile.ProfileGroup;
import com.lanrilor.bizlib.insecuredb.InsecureApplicationDbAdapter;
import com.lanrilor.bizlib.insecuredb.InsecureDbAdapterFactory;
import com.lanrilor.core.compliance.ComplianceManager;
import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.core.LanriLorEnum;
import com.lanrilor.crypto.CryptoStore;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.sdk.profile.AnalyticsEventQueue;
import com.lanrilor.sdk.profile.AnchorAppStatus;
import com.lanrilor.sdk.profile.IntegratedAuthenticationProfile;
import com.lanrilor.sdk.profile.LoggingProfile;
import com.lanrilor.sdk.profile.PasscodePolicy;
import com.lanrilor.sdk.profile.RestrictionPolicy;
import com.lanrilor.sharedevice.status.SharedDeviceStatus;
import com.lanrilor.util.Logger;
import com.lanrilor.util.PackageAuthorizer;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.analytics.AnalyticsSampler;
import com.lanrilor.workspace.appcatalog.ApplicationManagerAccessor;
import com.lanrilor.workspace.appwrapper.AppWrapperManager;
import com.lanrilor.workspace.appwrapper.AppWrapperSettings;
import com.lanrilor.workspace.appwrapper.data.AppWrapperContentProvider;
import com.lanrilor.workspace.appwrapper.data.AppWrapperProfileReader;
import com.lanrilor.workspace.command.WorkspaceCommandProcessor;
import com.lanrilor.workspace.crypto.WorkspaceKeyManager;
import com.lanrilor.workspace.database.AppCatalog;
import com.lanrilor.workspace.database.ProfileDatabaseManager;
import com.lanrilor.workspace.enrollment.ApplicationRegistrar;
import com.lanrilor.workspace.enterprise.EnterpriseManagerFactory;
import com.lanrilor.workspace.sso.AuthenticationTokenParser;
import com.lanrilor.workspace.sso.SSOAuthenticationMessage;
import com.lanrilor.workspace.sso.SsoUtility;
import com.lanrilor.workspace.state.ApplicationStateManager;
import com.lanrilor.workspace.state.callback.StateChangeListener;
import com.lanrilor.workspace.state.key.KeyUtils;
import com.lanrilor.workspace.ui.activity.helpers.SecurePinUtils;
import com.lanrilor.workspace.profile.group.AppWrapperAndSDKAppTunnelingPolicyProfileGroup.ProxyType;
import com.lanrilor.workspace.utility.SamplerTypes;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SdkBinderDelegate implements SDKServiceInterface
{
	/**
	 * Static, so every new instance overwrites it for all instances; only getDeviceUid reads it,
	 * while most other methods take their context from getAppContext instead.
	 */
	private static Context context = null;
    private static PackageManager packageManager = null;
    /**
     * Written by AuthenticationTask.onAuthenticated and read by authenticateUser2 once its latch
     * wait ends; each authentication call resets it to 401 before starting the task.
     */
    private int authResult;
    private static PackageAuthorizer permissionChecker;

    /**
     * Shared by authenticateUser2 and enrollDevice. It holds a count-of-one latch only while a
     * call is waiting and is null otherwise, so a worker that finishes after the wait skips
     * countDown.
     */
    private CountDownLatch latch = null;
    /**
     * Filled in by the enrollment worker thread and read by enrollDevice after its wait;
     * enrollDevice sets it to null at the start so that a value from an earlier call is not
     * returned.
     */
    private String enrollmentResult = "";
    private static SsoUtility ssoManager;

    /**
     * Fills the static collaborators from the given context; the SsoUtility instance obtained here
     * is the one most SSO and passcode methods use through ssoManager.
     */
    public SdkBinderDelegate(Context applicationContext)
    {
        context = applicationContext;
        packageManager = context.getPackageManager();
        permissionChecker = new PackageAuthorizer();
        ssoManager = SsoUtility.getInstance(context);

    }

    /**
     * Returns whatever PackageAuthorizer reports as the calling package for the given context.
     * Almost every method uses this value as the caller id for catalog, whitelist, SSO and
     * passcode lookups.
     */
    private String getDeviceId(Context caller)
    {
    	 return permissionChecker.getCallingPackage(caller);
    }

    /**
     * Picks the application list source by lock state: the application manager list when the state
     * manager reports locked, otherwise the list from the insecure DB adapter. It then scans that
     * list for the first entry whose package name matches. The result is null when nothing matches
     * or the list is empty.
     */
    private String getAppPublicKey(String packageName)
    {
        List<ApplicationInformation> appList = Collections.emptyList();
        if(ApplicationStateManager.getInstance().isLocked())
        {
        	appList = ApplicationManagerAccessor.getApplicationManager().getAppList();
        }
        else
        {
        	Logger.debug("LanrilorSdkBinderDelegate","Getting public from Insecure DB");
        	// If the factory returns null, appList stays the empty list from above, so the loop
        	// does not run and the method returns null.
        	InsecureApplicationDbAdapter dbAdapter = (InsecureApplicationDbAdapter) InsecureDbAdapterFactory.create(2, WorkspaceApp.getAppContext());
        	if(dbAdapter != null)
        	{
        		appList = dbAdapter.getAppList(WorkspaceApp.getAppContext());
        	}
        }

        // Calls packageName.equals on each entry, so a null packageName throws
        // NullPointerException as soon as the list has an entry.
        for (ApplicationInformation application : appList) {
            if (packageName.equals(application.getPackageName())) {
                return application.getPublicKey();
            }
        }

        return null;
    }

    @Override
    public int getAPIVersion() throws RemoteException
    {
        return 6;
    }

    @Override
    public boolean hasAPIPermission() throws RemoteException
    {
        // Looks up the caller's public key from the app list and passes the caller id, that key
        // (possibly null) and the package manager to the authorizer, which makes the decision.
        String callerId = getDeviceId(getAppContext());
        return permissionChecker.isAuthorized(callerId, getAppPublicKey(callerId), packageManager);
    }

    @Override
    public int setAutoEnabled(boolean value) throws RemoteException
    {
        return 0;
    }

    @Override
    public int isEnrolled() throws RemoteException {
    	// Maps the enrollment flag to 1 when enrolled and 0 when not.
    	return WorkspacePreferences.getInstance().isDeviceEnrolled()?1:0;
    }

    @Override
    public String getDeviceUid() throws RemoteException {
       return LanriLorDevice.getAwDeviceUid(context);
    }

    @Override
    public String getUserName(String packageId) throws RemoteException {
    	 // The check below uses the resolved calling package, not the packageId argument.
    	 String deviceId = getDeviceId(getAppContext());

    	 // Returns an error message string instead of throwing, so callers must tell this string
    	 // apart from a real user name. A cataloged or whitelisted caller gets the stored
    	 // encrypted user name.
    	 if(!WorkspacePreferences.getInstance().isDeviceEnrolled()){
	    		return "LanriLorSDKException Device not enrolled";
         }
         else if(!AppCatalog.isAppCataloged(deviceId) && !AppManager.isPackageWhitelisted(deviceId)){
                return null;
         }
         return WorkspacePreferences.getInstance().getEncryptedUserName();
    }

    @Override
    public String getUserCredential(String packageId) throws RemoteException {
    	 // Uses the same gating as getUserName: the same error string when the device is not
    	 // enrolled, null for a caller that is neither cataloged nor whitelisted, and otherwise
    	 // the stored encrypted password.
    	 String deviceId = getDeviceId(getAppContext());

    	 if(!WorkspacePreferences.getInstance().isDeviceEnrolled()){
	    		return "LanriLorSDKException Device not enrolled";
         }
         else if(!AppCatalog.isAppCataloged(deviceId) && !AppManager.isPackageWhitelisted(deviceId)){
                return null;
         }
         return WorkspacePreferences.getInstance().getEncryptedPassword();
    }

    @Override
    public String getServerName() throws RemoteException
    {
    	// Clearing the calling identity makes later work on this binder thread run with this
    	// process's identity rather than the remote caller's.
    	Binder.clearCallingIdentity();
    	String beaconServerName = null;
    	WorkspacePreferences wp = WorkspacePreferences.getInstance();
    	if(!wp.isDeviceEnrolled()){
    		beaconServerName = "LanriLorSDKException Device not enrolled";
    		return beaconServerName;
    	}
        // Returns only the host part of the stored beacon URL. When the device is not enrolled,
        // the error string is returned in its place.
        beaconServerName = wp.getBeaconUrl().getHost();
    	return beaconServerName;
    }

    @Override
    public int getServerPort() throws RemoteException {
    	Binder.clearCallingIdentity();
    	// -5 is the result when the device is not enrolled; otherwise the beacon URL's port is
    	// returned as is.
    	int beaconServerPort = -5;
    	WorkspacePreferences wp = WorkspacePreferences.getInstance();
    	if(!wp.isDeviceEnrolled()){
    		return beaconServerPort;
    	}
    	 beaconServerPort = wp.getBeaconUrl().getPort();
    	return beaconServerPort;
    }

    @Override
    public String getGroupId() throws RemoteException {
    	Binder.clearCallingIdentity();
    	String groupId = null;
		WorkspacePreferences wp = WorkspacePreferences.getInstance();
    	// Returns the error string when the device is not enrolled. authenticateUser2 relies on
    	// this value being non-empty and checks enrollment again itself.
    	if(!wp.isDeviceEnrolled()){
    		groupId = "LanriLorSDKException Device not enrolled";
    		return groupId;
    	}
        return wp.getBeaconCustomerGroupCode();
    }

    @Override
    public int getFeatureStatus() throws RemoteException
    {
        return -2;
    }

    @Override
    public List<String> getPendingList() throws RemoteException {
        return null;
    }

    @Override
    public boolean isAllowed(String packageId) throws RemoteException {
        return false;
    }

    @Override
    public void onUnenroll() throws RemoteException {
    }

    @Override
    public int getAuthenticationType2() throws RemoteException
    {
    	// Returns whatever PasscodeStore gives for the caller. If the lookup throws, the exception
    	// is logged and the result stays at -2.
    	String callerId = getDeviceId(getAppContext());

        int authTypeResult = -2;
        try
        {
            authTypeResult = PasscodeStore.getAuthType(callerId);
        }
        catch (Exception ex)
        {
        	Logger.debug("LanriLorSDKException Unexpected exception getAuthenticationType().", ex);
        }

        return authTypeResult;
    }

    /**
     * Validates the arguments first: an empty user name or password returns -3, and an empty group
     * id returns -2. The group id comes from getGroupId, which returns a non-empty error string
     * when the device is not enrolled, so the inner enrollment check returns -5 in that case.
     * Otherwise the SSO request runs on an AsyncTask while this thread waits. A task result of 202
     * leaves the return value at 1, 401 gives 0, and any other code gives -4; for example, an HTTP
     * 403 from the server or the 500 used for exceptions both become -4.
     */
    @Override
    public int authenticateUser2(final String userName, final String userPassword) throws RemoteException {
        int iReturn = 1;
        String callerId = getDeviceId(getAppContext());

        if (userName == null || userName.length() == 0) {
        	Logger.warn("SDK service: authenticateUser() - userName argument is invalid.");
            return -3;
        }

        if (userPassword == null || userPassword.length() == 0) {
        	Logger.warn("SDK service: authenticateUser() - userPassword argument is invalid.");
            return -3;
        }

        String aGroupId = getGroupId();
        if (aGroupId != null && aGroupId.length() != 0) {
        	WorkspacePreferences wp = WorkspacePreferences.getInstance();
        	if(!wp.isDeviceEnrolled()){
        		Logger.warn("LanriLorSDKException Device not enrolled");
        		return -5;
        	}
			try {
				// The preset of 401 means that a wait which times out before the task reports back
				// returns 0, the same as a rejected login.
				authResult = 401;
				latch = new CountDownLatch(1);

				// The argument order must match runAuthentication: user name, password, group id,
				// caller id.
				new AuthenticationTask().execute(userName, userPassword, aGroupId, callerId);

				// The boolean result of await is ignored, so a timeout and a completed task are
				// told apart only by whether authResult changed.
				latch.await(30000, TimeUnit.MILLISECONDS);
				// Clearing the latch means a task that finishes after the timeout still writes
				// authResult but skips countDown.
				latch = null;
			} catch (Exception ex) {
				Logger.error("LanriLorSDKException Unexpected exception authenticateUser():", ex);
			}

            // Worked cases: 202 keeps iReturn at its initial 1, 401 sets it to 0, and every other
            // status falls through to -4.
            if (authResult == 401 || authResult == 202)
            {
                if (authResult != 202) {
					iReturn = 0;
				}
            }
            else
            {
                iReturn = -4;
            }
        }
        else
        {
            Logger.warn("SDK service: authenticateUser - locationGroup argument is invalid.");
            iReturn = -2;
        }



        return iReturn;
    }


    /**
     * Runs one SSO authentication off the binder thread. Its result goes back through
     * onPostExecute into the outer instance's authResult and latch.
     */
    private class AuthenticationTask extends AsyncTask<String, Void, Integer>
    {
    	@Override
        protected Integer doInBackground(String ...params)
        {

            // doInBackground only forwards to runAuthentication, so the status-code logic is kept
            // in one method.
            return runAuthentication(params);
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            // onPostExecute runs on the main thread, so the waiting binder thread is released
            // through the main looper.
            onAuthenticated(result);
        }

        /**
         * Returns 202 when the server answers HTTP 200 with a parser whose status is "OK"
         * (case-insensitive). It returns 401 when the answer is 200 but the parser is null or its
         * status is anything else. A non-200 answer is returned as the raw HTTP status, and any
         * exception is reported as 500.
         */
        protected Integer runAuthentication(String ...params)
        {
            String userName = params[0];
            String password = params[1];
            String locationGroup = params[2];
            String callerId = params[3];

            try
            {
                SSOAuthenticationMessage msg = new SSOAuthenticationMessage(userName, password, locationGroup);

                msg.send();

                int httpStatus = msg.getResponseStatusCode();

                if (httpStatus == 200)
                {
                    AuthenticationTokenParser presponse = msg.getParser();
                    if (presponse != null)
                    {
                        String sstatus = presponse.getStatus();

                        if (sstatus != null && sstatus.equalsIgnoreCase("OK"))
                        {
                            String strEncryptedToken = presponse.getToken();

                            // On success, the token is handed to setCurrentPackageId and the
                            // authentication time is recorded against the caller id; later
                            // grace-period and session queries read these SSO records.
                            ssoManager.setCurrentPackageId(strEncryptedToken);
                            ssoManager.updateAuthenticatedTimestamp(callerId);
                            return 202;

                        }
                    }
                }
                else
                {
                	Logger.warn("LanriLorSDKException Web service error HttpStatus = " + httpStatus);
                	return httpStatus;
                }
            }
            catch (Exception e)
            {
            	Logger.error("An unexpected exception occurred.", e);
                return 500;
            }

            return 401;
        }

        /**
         * The result is stored before countDown. Because countDown happens-before the return from
         * await, the waiting thread reads the new authResult.
         */
        protected void onAuthenticated(Integer responseCode)
        {
            super.onPostExecute(responseCode);

            authResult = responseCode;

            if (latch != null)
            {
                latch.countDown();
            }
        }
    }

    @Override
    public int checkEnrolled() throws RemoteException
    {
    	// Returns 0 when enrolled and -5 when not; the logged warning is the only other effect.
    	Binder.clearCallingIdentity();
    	int res = 0;
    	WorkspacePreferences wp = WorkspacePreferences.getInstance();
    	if(!wp.isDeviceEnrolled()){
    		Logger.warn("LanriLorSDKException Device not enrolled");
    		res = -5;
    	}

    	return res;
    }

    @Override
    public int autoEnroll(String server, String groupId, String user, String password) throws RemoteException
    {
        return 0;
    }

    @Override
    public int autoUnenroll() throws RemoteException
    {
        // Returns 1 only when the device is enrolled and the BREAK_MDM command does not report
        // FAILURE. It returns 0 when the device is not enrolled or the command fails.
        int result = 0;
        Binder.clearCallingIdentity();
        if (WorkspacePreferences.getInstance().isDeviceEnrolled())
        {
            if (WorkspaceCommandProcessor.getInstance().execute(CommandType.BREAK_MDM, "") == CommandStatusType.FAILURE)
            {
                Logger.warn("Exception during issuing BREAK_MDM");
            }
            else
            {
                result = 1;
            }
        }
        return result;
    }

    @Override
    public String getIntegratedAuthenticationProfile2() throws RemoteException {

        String jSonResponse = null;
        String callerId = getDeviceId(getAppContext());
        try
        {
            // Uses the no-argument SsoUtility.getInstance here instead of the ssoManager field
            // that is set up with a context.
            IntegratedAuthenticationProfile profile = SsoUtility.getInstance().getIntegratedAuthProfile(callerId);
            if(profile != null)
            {
                // Gson serializes the profile's fields into JSON. The method returns null when no
                // profile exists for the caller or when any step throws.
                Gson gsonObj = new Gson();
                // convert the POJO into a JSON string
                jSonResponse = gsonObj.toJson(profile);

                Logger.debug("getIntegratedAuthenticationProfile(). jSonResponse: " + jSonResponse);
            }

        }
        catch (Exception ex)
        {
        	Logger.error("LanriLorSDKException Unexpected exception getIntegratedAuthenticationProfile().", ex);
        }

        return jSonResponse;
    }

   @Override
    public String getCustomSettings2() throws RemoteException {

        String jSonResponse = null;
        String callerId = getDeviceId(getAppContext());
        try
        {
            // Passes the stored custom settings through unchanged, since they are already JSON;
            // the result is null when the caller has none or the lookup throws.
            String jsonProfileSettings = ssoManager.getCustomSettings(callerId);
            if(jsonProfileSettings != null)
            {
                Logger.debug("getCustomSettings() found a custom profile for package : " + callerId);
                jSonResponse = jsonProfileSettings;
            }

        }
        catch (Exception ex)
        {
        	Logger.error("LanriLorSDKException Unexpected exception getCustomSettings().", ex);
        }

        return jSonResponse;
    }

    @Override
    public String getAnchorAppStatus2() throws RemoteException {

        String jSonResponse = null;
        Binder.clearCallingIdentity();
        try
        {
        	// The status carries only the device enrollment flag, so every caller gets the same
        	// JSON no matter which package it is.
        	AnchorAppStatus status = new AnchorAppStatus(WorkspacePreferences.getInstance().isDeviceEnrolled());

            if(status != null)
            {
                Gson gsonObj = new Gson();
                // convert the POJO into a JSON string
                jSonResponse = gsonObj.toJson(status);

                Logger.debug("getAnchorAppStatus(). jSonResponse: " + jSonResponse);
            }

        }
        catch (Exception ex)
        {
        	Logger.error("LanriLorSDKException Unexpected exception getAnchorAppStatus().", ex);
        }

        return jSonResponse;
    }

    @Override
    public String getLoggingSettings2() throws RemoteException {
        String callerId = getDeviceId(getAppContext());
        String jSonResponse = null;
        try
        {
            // Follows the same null-on-absence and null-on-exception rules as the other JSON
            // getters, using the logging profile stored for the caller.
            LoggingProfile loggingProfile = ssoManager.getLoggingProfile(callerId);

            if(loggingProfile != null)
            {
                Gson gsonObj = new Gson();
                // convert the POJO into a JSON string
                jSonResponse = gsonObj.toJson(loggingProfile);

                Logger.debug("getLoggingSettings(). jSonResponse: " + jSonResponse);
            }

        }
        catch (Exception ex)
        {
        	Logger.error("LanriLorSDKException Unexpected exception getLoggingSettings().", ex);
        }

        return jSonResponse;
    }

    @Override
    public int isSSOEnabled() throws RemoteException
    {
        int result = 0;
        String callerId;

        try
        {
        	// Resolves the caller through permissionChecker directly rather than through
        	// getDeviceId; the result is the same.
        	callerId = permissionChecker.getCallingPackage(getAppContext());
        	// Returns -5 when the device is not enrolled. Otherwise it first waits up to five
        	// seconds for a state change, then reads the lock state. When not locked, both the
        	// global SSO mode and the app's PIN-side SSO flag must be set to return 1. When
        	// locked, the answer comes from the catalog and whitelist check in isSsoAllowed. Any
        	// exception, including an interrupted wait, leaves the result at 0.
        	if(!WorkspacePreferences.getInstance().isDeviceEnrolled()){
        		return -5;
        	}
        	else{
        		waitForInitState();
	            if(!ApplicationStateManager.getInstance().isLocked())
	            {
	            	if(KeyUtils.isSsoModeEnabled() && SecurePinUtils.isSsoEnabledForApp(callerId))
	            		result =   1;
	            	else
	            		result =   0;
	            }
	            else
	            {
	            	result = isSsoAllowed(callerId);
	            }
        	}
        }
        catch (Exception e)
        {
            Logger.error("LanriLorSDKException Unexpected exception isSSOEnabled() : ", e);
        }

        return result;
    }

    /**
     * Registers a one-shot listener that counts the latch down and removes itself on the first
     * state change. The method waits only when addListenerWhenUnlocked returns true. A five-second
     * timeout returns quietly without throwing, while an interrupt throws InterruptedException to
     * the caller.
     */
    private void waitForInitState() throws InterruptedException
    {
    	final CountDownLatch initLatch = new CountDownLatch(1);
    	if(ApplicationStateManager.getInstance().addListenerWhenUnlocked(new StateChangeListener()
        {

			@Override
			public void onStateChanged(int newState) {
				Logger.debug("LanrilorSdkBinderDelegate","waitForInitApplicationState onStateChange " + newState);
				initLatch.countDown();
				ApplicationStateManager.getInstance().removeListener(this);
				Logger.debug("LanrilorSdkBinderDelegate","waitForInitApplicationState onStateChange countDown over");
			}
		}))
        {
    		Logger.debug("LanrilorSdkBinderDelegate","waitForInitApplicationState onStateChange await ");
    		initLatch.await(5, TimeUnit.SECONDS);
    		Logger.debug("LanrilorSdkBinderDelegate","waitForInitApplicationState onStateChange await over");
        }

    }

    /**
     * Returns 1 only when the package is cataloged or whitelisted and SsoUtility reports SSO
     * enabled for it; otherwise it returns 0.
     */
    private int isSsoAllowed(String proposedPackage)
    {
    	boolean isWhiteListedPackage = AppCatalog.isAppCataloged(proposedPackage) || AppManager.isPackageWhitelisted(proposedPackage);
        return (isWhiteListedPackage && SsoUtility.getInstance().isSsoEnabledForPackage(proposedPackage)) ? 1 : 0;
    }

    @Override
    public int getSsoGracePeriod() throws RemoteException
    {
        int result = -2;
        String callerId = getDeviceId(getAppContext());

        try
        {
            // The caller id is mapped through resolvePackageId before the timeout lookup, the same
            // mapping used by the remaining-time and session-state queries. The result stays at -2
            // if either call throws.
            result = ssoManager.getTimeoutPeriod( ssoManager.resolvePackageId(callerId));
        }
        catch (Exception e)
        {
            Logger.error("LanriLorSDKException Unexpected exception getSSOGracePeriod() : ", e);
        }

        return result;
    }

    @Override
    public int getSsoRemainingGracePeriod() throws RemoteException
    {
        int result =  -2;
        long recordedTime;
        String callerId = getDeviceId(getAppContext());

        try
        {
            // The remaining time is divided by 1000 with long division and truncated before the
            // int cast; for example, 90500 becomes 90. The result stays at -2 if the lookup
            // throws.
            recordedTime = ssoManager.getRemainingSessionTime(ssoManager.resolvePackageId(callerId));
            result = (int)( recordedTime/1000 );
        }
        catch (Exception e)
        {
            Logger.error("LanriLorSDKException Unexpected exception getSSORemainingGracePeriod() : ", e);
        }

        return result;
    }

    @Override
	public String getPasscodePolicy2() throws RemoteException {

    	String callerId = getDeviceId(getAppContext());
		String result = null;
		PasscodePolicy passcodePolicy;
		try
		{
			// Looks up the passcode policy for the caller and returns it as Gson JSON. The result
			// is null when there is no policy or the lookup throws.
			passcodePolicy = PasscodeStore.getPasscodePolicy(callerId);

			if (passcodePolicy != null)
			{
				Gson gsonObj = new Gson();
				// convert the POJO into a JSON string
				result = gsonObj.toJson(passcodePolicy);
			}
		}
		catch (Exception ex)
		{
			Logger.debug("LanriLorSDKException Unexpected exception getPasscodePolicy().", ex);
		}

		return result;
	}

    /**
     * Sets the passcode of the application.
     *
     * @param newPasscode
     *            the new passcode
     * @return integer value indicating if the operation succeeded
     */
    @Override
    public int setPasscode2(String newPasscode) throws RemoteException
    {
    	// An empty or null passcode returns -3 before anything is stored.
    	String callerId = getDeviceId(getAppContext());
        if (newPasscode == null || newPasscode.length() == 0)
        {
            return -3;
        }

        // Hash the passcode and store it for the caller
        WorkspacePreferences.getInstance();
        // The SHA-256 hash is saved through ssoManager, and the key manager is initialized with
        // the passcode bytes, before any policy check. Both happen even when the later length or
        // complexity check rejects the passcode.
        String passcodehash = CryptoStore.getInstance().hash(newPasscode, "SHA-256");

        ssoManager.savePasscodeHash(ssoManager.resolvePackageId(callerId), passcodehash );

        // String.getBytes with no argument uses the platform default charset to turn the passcode
        // into key material.
        WorkspaceKeyManager.initialize(WorkspaceApp.getAppContext(), newPasscode.getBytes());

        int result = 0;
        Cursor c = null;

        try
        {
            // When the app does not require a passcode, the method skips the per-app store and
            // returns 0, even though the hash above has already been saved.
            if (AppWrapperSettings.isPasscodeRequired(getAppContext(), callerId))
            {
                ContentResolver resolver = getAppContext().getContentResolver();
                String[] projection = {"packageId",
                        "column_authentication_passcode_type",
                        "column_authentication_passcode_length",
                        "column_auth_pcode_min_clex"};
                String whereClause = "packageId = ? ";
                // The selection binds callerId to the ? placeholder, so the app-wrapper provider
                // returns at most the rows for this package.
                c = resolver.query(AppWrapperContentProvider.CONTENT_URI, projection,
                        whereClause,
                        new String[]{callerId},
                        null);

                // When no row matches, result stays 0. When a row exists, the required length and
                // complexity are read from it, and 1 is returned only if the passcode passes
                // validation and PasscodeStore reports a positive count after storing it.
                if (c.moveToFirst())
                {
                    final int requiredPasscodeLength = c.getInt(c.getColumnIndex("column_authentication_passcode_length"));
                    final int requiredPasscodeComplexity = c.getInt(c.getColumnIndex("column_auth_pcode_min_clex"));
                    c.close();

                    if (PasscodeStore.isValidPasscode(newPasscode, requiredPasscodeLength,
                                                      requiredPasscodeComplexity))
                    {
                        if (PasscodeStore.setPasscodeHash(newPasscode, callerId) > 0)
                        {
                            result = 1;
                        }
                    }
                }
                else
                {
                    c.close();
                }
            }
        }
        catch (Exception ex)
        {
            // Any exception during the query, validation or storing turns the result into -2; the
            // finally block still closes the cursor.
            Logger.debug("LanriLorSDKException Unexpected exception setPasscode().", ex);
            result = -2;
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }

        return result;
    }

    /**
     * Validates the passcode of the application.
     *
     * @param passcode
     *            the passcode
     * @return integer value indicating if the operation succeeded
     */
    @Override
    public int validatePasscode2(String passcode) throws RemoteException
    {
    	// Returns -3 for an empty passcode. It returns 1 only when a stored hash exists and equals
    	// PasscodeStore's hash of the given passcode, 0 when the hashes differ or nothing is
    	// stored, and -2 when an exception is thrown.
    	String callerId = getDeviceId(getAppContext());
    	 if (passcode == null || passcode.length() == 0)
         {
    		 return -3;
         }

        int result = 0;

        try
        {
            String storedPasscodehash = PasscodeStore.getPasscodeHash(callerId);
            if (storedPasscodehash != null && PasscodeStore.hashPasscode(passcode).equals(storedPasscodehash))
            {
                result = 1;
            }
            else
            {
                result = 0;
            }
        }
        catch (Exception ex)
        {
            Logger.debug("LanriLorSDKException Unexpected exception validatePasscode().", ex);
            result = -2;
        }

        return result;
    }

    /**
     * Resets the passcode of the application.
     *
     * @return integer value indicating if the operation succeeded
     */
    @Override
    public int resetPasscode2() throws RemoteException
    {
    	String callerId = getDeviceId(getAppContext());
    	 int result = 0;

        try
        {
            // clear the stored passcode hash
            if (PasscodeStore.setPasscodeHash("", callerId) > 0)
            {
                result = 1;
            }

        }
        catch (Exception ex)
        {
        	Logger.debug("LanriLorSDKException Unexpected exception resetPasscode().", ex);
            result = -2;
        }
        return result;
    }

    @Override
    public int isCompliant2() throws RemoteException
    {

        int result = 0;
        Binder.clearCallingIdentity();
        try
        {
            // Returns 1 when the compliance manager reports compliant, 0 when it does not and -2
            // when the check throws.
            boolean bCompliant = ComplianceManager.getInstance().isCompliant();

            if (bCompliant)
            {
                Logger.debug(" isCompliant() Status is SDK_RES_SUCCESS");
                result = 1;
            }
            else
            {
            	 Logger.debug(" isCompliant() Status is SDK_RES_FAIL");
            }
        }
        catch (Exception ex)
        {
            Logger.debug("LanriLorSDKException Unexpected exception isCompliant().", ex);
            result = -2;
        }

        return result;
    }

    /**
     * Returns a flag whether device is compromised or not
     *
     * @return integer value indicating if the operation succeeded
     */
    @Override
    public int isCompromised() throws RemoteException
    {
        int result = 0;
        Binder.clearCallingIdentity();
        try
        {

            // The enterprise manager decides: 1 means compromised, 0 means not, and -2 means the
            // check threw.
            result = (EnterpriseManagerFactory.create().isDeviceCompromised()) ? 1 : 0;

        }
        catch (Exception ex)
        {
            Logger.debug("LanriLorSDKException Unexpected exception isCompromised().", ex);
            result = -2;
        }

        return result;
    }

    /**
     * Returns if the device is Enterprise or not
     *
     * @return integer value indicating if the operation succeeded
     */
    @Override
    public int isEnterprise() throws RemoteException
    {

        int result = 0;
        Binder.clearCallingIdentity();
        try
        {
        	// Any OEM id other than NotDefined counts as enterprise and gives 1.
        	result = (LanriLorDevice.getOemId() != LanriLorEnum.OemId.NotDefined)?1:0;

        }
        catch (Exception ex)
        {
            Logger.debug("LanriLorSDKException Unexpected exception isEnterprise().", ex);
            result = -2;
        }

        return result;
    }

   @Override
   public String getRestrictionPolicy2() throws RemoteException
   {
       String result = null;
       String callerId = getDeviceId(getAppContext());
       RestrictionPolicy policy;

       try
       {
           // Each of the four restriction flags is turned into 1 or 0 on the policy; for example,
           // a camera value of true gives setCamera(1). Any exception while reading the mappings
           // makes the method return null.
           AppWrapperManager.RestrictionMappings mappings = AppWrapperSettings.getRestrictionMappings(getAppContext(), callerId);

           policy = new RestrictionPolicy();

           int bluetooth = mappings.getValue(AppWrapperManager.RestrictionType.BLUETOOTH) ? 1 : 0;
           policy.setBluetooth(bluetooth);

           int camera = mappings.getValue(AppWrapperManager.RestrictionType.CAMERA) ? 1 : 0;
           policy.setCamera(camera);

           int offline = mappings.getValue(AppWrapperManager.RestrictionType.ALLOW_OFFLINE) ? 1 : 0;
           policy.setAllowOffline(offline);

           int clipboard= mappings.getValue(AppWrapperManager.RestrictionType.CLIPBOARD) ? 1 : 0;
           policy.setClipboard(clipboard);

           if (mappings != null)
           {
               Gson gsonObj = new Gson();
               // convert the POJO into a JSON string
               result = gsonObj.toJson(policy);
           }
       }
       catch (Exception ex)
       {
           Logger.debug("LanriLorSDKException Unexpected exception getRestrictionPolicy().", ex);
       }

       return result;
   }

    @Override
    public String getSessionToken() throws RemoteException
    {
        return null;
    }

    /**
     * Updates the stored password when the given user name matches the current user name,
     * or stores both when no user name is set yet.
     *
     * @param userName user name entered for enrollment.
     * @param encryptedPassword password
     */
    @Override
    public boolean updateCurrentUser(String userName, String encryptedPassword) throws RemoteException
    {
    	// Compares the given user name with the stored one both in full and with the domain prefix
    	// removed; for example, a stored "CORP\\alice" matches both "CORP\\alice" and "alice". On
    	// a match only the password is replaced, and a non-matching name changes nothing. When no
    	// user name is stored yet, both values are saved. The method returns true in every case
    	// that does not throw.
    	Binder.clearCallingIdentity();
    	String currentWPUsername = WorkspacePreferences.getInstance().getEncryptedUserName();
    	String domainRemovedUsername = currentWPUsername;
		if(currentWPUsername.contains("\\"))
		{
			// The regex "\\\\" matches a single backslash, so "A\\B\\C" splits into three parts
			// and index 1 keeps "B".
			String[] usernames = currentWPUsername.split("\\\\");
			domainRemovedUsername = usernames[1];
		}
		if(!TextUtils.isEmpty(currentWPUsername))
		{
			if(!TextUtils.isEmpty(userName) )
			{
				if(userName.equals(currentWPUsername) || userName.equals(domainRemovedUsername))
				{
					WorkspacePreferences.getInstance().setEncryptedPassword(encryptedPassword);
				}
			}
		}
		else
		{
			WorkspacePreferences.getInstance().setEncryptedUserName(userName);
			WorkspacePreferences.getInstance().setEncryptedPassword(encryptedPassword);
		}
		return true;
    }

    @Override
    public boolean storeSetting(String profileBundle) throws RemoteException
    {
    	String packageId = getDeviceId(getAppContext());

    	// Registers the profile bundle with the broadcaster under the caller's package and always
    	// returns true.
    	ProfileBroadcaster.getInstance(getAppContext()).registerPackage(packageId, profileBundle);

        return true;
    }

    @Override
    public boolean isVpnEnabled() throws RemoteException
    {
        return false;
    }

    @Override
    public boolean isKioskMode() throws RemoteException
    {
        return false;
    }

    @Override
    public void requestEnterpriseWipe() throws RemoteException
    {
    	Binder.clearCallingIdentity();
    	try {
			// Issues the same BREAK_MDM command as autoUnenroll, but without the enrollment check
			// or a result; exceptions are only logged.
			WorkspaceCommandProcessor.getInstance().execute(CommandType.BREAK_MDM, "");
		} catch (Exception ex) {
			Logger.debug("requestEnterpriseWipe failed. SAX parsing error.");
		}
    }

    /**
     * Get the current application state
     */
    @Override
    public int getApplicationState() throws RemoteException
    {
        // Returns the state manager's current state value unchanged.
        return ApplicationStateManager.getInstance().getState();
    }

    private Context getAppContext()
    {
        // Every caller-id lookup in this class goes through this workspace application context
        // rather than the static context field.
        return WorkspaceApp.getAppContext();
    }

	@Override
	public String getApplicationProfile2() throws RemoteException {
		// The caller is resolved before the calling identity is cleared. The profile string for
		// that caller is returned, or null if reading it throws.
		String callerId = getDeviceId(getAppContext());
		Binder.clearCallingIdentity();
        String jsonProfile = null;
        try
        {
            jsonProfile = AppWrapperProfileReader.getProfileString(callerId);
        }
        catch (Exception ex)
        {
            Logger.error("LanriLorSDKException Unexpected exception getApplicationProfile().", ex);
        }

		return jsonProfile;
	}

	@Override
	public int reportApplicationProfile(String profileId, boolean status) throws RemoteException
	{
	    // Validates only profileId: it returns -3 when profileId is empty or null and 1 otherwise.
	    int result = 1;
	    getDeviceId(getAppContext());
	    if (profileId == null || profileId.length() == 0) {
	        Logger.warn("LanriLorSDKException Invalid argument(s) reportApplicationProfile() : profileId");
	        result = -3;
	    }
	    return result;
	}

	@Override
	public int sendAnalytics2(String analyticsJson) throws RemoteException
	{
	    int result = 1;
	    // The caller's version and label are looked up before the payload is checked; both fall
	    // back to empty strings on failure.
	    String callerId = getDeviceId(getAppContext());

	    String packageVersion = getPackageVersion2(callerId);
	    String packageName = getApplicationName2(callerId);
	    if (analyticsJson == null || analyticsJson.length() == 0) {
            Logger.warn("LanriLorSDKException Invalid argument(s) sendAnalytics() : payload");
            result = -3;
            return result;
        }
	    // The queue parsed from the JSON is tagged with the caller's id, version and name, then
	    // handed to a sampler on a new minimum-priority thread. The method returns 1 without
	    // waiting for that thread.
	    AnalyticsEventQueue queue = AnalyticsEventQueue.formEventQueuefromJson(analyticsJson);
        AnalyticsSampler eventSampler = new AnalyticsSampler();
        queue.setBundleId(callerId);
        queue.setBundleVersion(packageVersion);
        queue.setBundleName(packageName);
        eventSampler.setEventQueue(queue);
        Thread analyticsThread = new Thread(eventSampler);
        analyticsThread.setPriority(Thread.MIN_PRIORITY);
        analyticsThread.start();
	    return result;

	}

	/**
	 * Returns the caller's versionName. It returns an empty string when the package can't be
	 * found, when the lookup throws, or when versionName is null or empty.
	 */
	private String getPackageVersion2(String packageId) {

		Context context = getAppContext();
		String version = "";


		try
		{
			PackageManager packageManager = context.getPackageManager();

			PackageInfo packageInfo = packageManager.getPackageInfo(packageId, 0);
			if(packageInfo != null)
			{
				version = (String) packageInfo.versionName;
			}

			if (version == null || version.length() <= 0) {
				version = "";
			}

		}
		catch (Exception e)
		{
			Logger.debug("LanriLorSDKException Unexpected exception getPackageVersion().", e);
		}
		return version;

	}

	/**
	 * Returns the application label as a String, or an empty string when the package lookup throws
	 * or the label is empty.
	 */
	private String getApplicationName2(String packageId)
		{

			Context context = getAppContext();
			String name = "";

			try
			{
				PackageManager packageManager = context.getPackageManager();

				if (packageManager != null)
				{
					ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageId, 0);

					if (applicationInfo != null)
						name = (String) packageManager.getApplicationLabel(applicationInfo);
				}

				if (name == null || name.length() <= 0)
					name = "";
			}
			catch (Exception e)
			{
				Logger.debug("LanriLorSDKException Unexpected exception getApplicationName().", e);
			}

		return name;
	}

	@Override
    public boolean checkIntent(String packageId, String sessionToken, Intent launchIntent,
            Intent originalIntent) throws RemoteException {
        return false;
    }

    @Override
    @Deprecated
    public int isLegacySupported() throws RemoteException {
        return 1;
    }

    @Override
    public String getPolicyData(String packageId) throws RemoteException
    {

        // Returns the error string when the device is not enrolled. A cataloged or whitelisted
        // caller gets the stored user identifier; every other caller gets null.
        String callerId = getDeviceId(getAppContext());

        String userIdentifier = null;


        boolean isPermission = false;


        if(!WorkspacePreferences.getInstance().isDeviceEnrolled()){
    		return "LanriLorSDKException Device not enrolled";
    	}
    	else if(AppCatalog.isAppCataloged(callerId) || AppManager.isPackageWhitelisted(callerId)){

    		isPermission = true;
    	}

        if (isPermission)
        {

            userIdentifier = WorkspacePreferences.getInstance().getUserIdentifier();


        }

        return userIdentifier;

    }

    @Override
    public int getSsoStatus() throws RemoteException {
        return 0;
    }

	/**
	 * Returns the error string when the device is not enrolled and null for a caller that is
	 * neither cataloged nor whitelisted. Otherwise registration runs on a new thread while this
	 * thread waits up to 30 seconds. The result is whatever the worker stored by then, or null if
	 * it has not finished.
	 */
	@Override
	public String enrollDevice(final String userName, final String enrollmentToken, final boolean doDeviceRegistration)
			throws RemoteException {
		String enrollResult = null;
		final String packageId = getDeviceId(getAppContext());
		enrollmentResult = null;

		if(!WorkspacePreferences.getInstance().isDeviceEnrolled()){
    		enrollResult = "LanriLorSDKException Device not enrolled";
    		return enrollResult;
    	}
    	else if(!AppCatalog.isAppCataloged(packageId) && !AppManager.isPackageWhitelisted(packageId)){
    		return enrollResult;
    	}

		// The device UID is read before the thread starts, and the worker captures it along with
		// the package id and the registration flag.
		final String deviceUid = LanriLorDevice.getAwDeviceUid(WorkspaceApp.getAppContext());

		latch = new CountDownLatch(1);

		Thread thread = new Thread(new Runnable(){
			public void run(){
				// The worker stores its result before counting down, so the waiting thread sees it
				// when await returns.
				enrollmentResult = ApplicationRegistrar.getInstance().registerApplication(packageId, deviceUid, doDeviceRegistration);

				if(latch != null)
				{
					latch.countDown();
				}

			}
		});

		thread.start();

		try {
			// An interrupt or a timeout both fall through to read whatever enrollmentResult holds
			// at that moment.
			latch.await(30000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			// continue with whatever result has been received so far
		}

		// Clearing the latch means a worker that finishes late skips countDown; its result goes
		// only into the field.
		latch = null;

		if(enrollmentResult != null)
		{
			enrollResult = enrollmentResult;
		}

		return enrollResult;
	}


	@Override
    public void resetState() throws RemoteException {
    }

    @Override
    public void clearState() {
    }

    @Override
    public void releaseState() throws RemoteException {
    }


	@Override
	public String getAppLabel(String arg0) throws RemoteException {
		Binder.clearCallingIdentity();
		// Looks up a profile group by the given argument and returns it as JSON.
		ProfileGroup group = ProfileDatabaseManager.getInstance().getGroup(arg0);
		return group.toJsonString();
	}

	@Override
	public List<String> getPackageNames(String arg0) throws RemoteException {
		Binder.clearCallingIdentity();
		// Builds one JSON string for each profile group stored under the given profile, giving an
		// empty list when there are none.
		List<ProfileGroup> profileGroups = ProfileDatabaseManager.getInstance().getGroupsByProfile(arg0);
		List<String> jsonResult = new ArrayList<String>();
		for(ProfileGroup group:profileGroups){
			jsonResult.add(group.toJsonString());
		}
		return jsonResult;
	}

	@Override
	public String getProxyConfiguration(int proxyType) throws RemoteException {
		Binder.clearCallingIdentity();
		String configuration;
		// Only the F5 proxy type has a stored configuration; every other type returns null.
		switch (ProxyType.fromValue(proxyType)) {
			case F5:
				configuration = AppWrapperSettings.getF5ProxyConfiguration();
				break;
			default:
				configuration = null;
				break;
		}
		return configuration;
	}

	@Override
	public int setProxyConfiguration(int proxyType, String configuration) throws RemoteException {
		Binder.clearCallingIdentity();
		int result;
		// Stores the configuration only for F5 and returns what AppWrapperSettings reports; every
		// other type returns -3.
		switch (ProxyType.fromValue(proxyType)) {
			case F5:
				result = AppWrapperSettings.setF5ProxyConfiguration(configuration);
				break;
			default:
				result = -3;
				break;
		}
		return result;
	}

	@Override
	public void saveSharedUIDPackageName(String packageName) {
	}

	@Override
	public int writeLog(ParcelFileDescriptor fd) throws RemoteException
	{
		return 0;
	}

	@Override
	public IBinder asBinder() {
		return null;
	}

    @Override
    public int configure(boolean useSharedUid) throws RemoteException
    {
        return 0;
    }

    @Override
    public void onPackageChanged(String packageId)
    {

    }

	@Override
	public float getConsoleVersion() throws RemoteException {
		return SamplerTypes.getDeviceServiceVersion();
	}


	@Override
	public int createSsoSession() throws RemoteException {
		// Returns 1 only when the SSO policy version is exactly 1. Any other version, or an
		// exception, gives 0.
		int answer = 1;
		try
		{
			int policyVersion = ssoManager.getPolicyVersion();

			if(policyVersion != 1)
			{
				answer=0;
			}
		}
		catch(Exception e)
		{
			answer = 0;
			Logger.error("LanriLorSDKException Unexpected exception createSSOSession() : ", e);
		}
		return answer;
	}

	@Override
	public int isSSOSessionValid() throws RemoteException
    {

		int ssoSession = 0;
		String packageId;

		// Returns -5 when the device is not enrolled and 0 when the application state is not
		// locked. When locked, it returns 1 or 0 depending on whether the resolved package is
		// SSO-authenticated, with 0 also returned if that check throws.
		packageId = getDeviceId(getAppContext());

    	if(!WorkspacePreferences.getInstance().isDeviceEnrolled()){
    		return -5;
    	}
    	else if(ApplicationStateManager.getInstance().isLocked()) {
    		boolean sessionState;
			try
			{
				sessionState = ssoManager.isSsoAuthenticated(ssoManager.resolvePackageId(packageId));
				Logger.warn("SSO Session state : " + sessionState);
	    		ssoSession = sessionState?1:0;
			}
			catch(Exception e)
			{
				ssoSession=0;
				Logger.error("LanriLorSDKException Unexpected exception isSSOSessionValid() : ", e);
			}

    	}


        return ssoSession;
    }

	@Override
	public int hasSsoSession() throws RemoteException {
		// Passes the raw caller id to hasSsoSession without the resolvePackageId mapping that the
		// grace-period calls use.
		String callerId = getDeviceId(getAppContext());
		return ssoManager.hasSsoSession(callerId)?1:0;
	}

	@Override
	public Bundle getBundle(String arg0) throws RemoteException {
		return null;
	}

	@Override
	public String getOptionalValue(String arg0) throws RemoteException {
		return null;
	}

	@Override
	@Deprecated
	public String getDeprecatedValue(String arg0) throws RemoteException {
		return null;
	}

	@Override
	public Bundle getEmptyBundle() throws RemoteException {
		return null;
	}

	@Override
	public String getEmptyValue() {
		return null;
	}

	@Override
	public boolean handleResult(Bundle arg0, ResultReceiver arg1) throws RemoteException {
		return false;
	}

	@Override
	public int requestData(String arg0, String arg1, CertificateReceiver arg2) throws RemoteException {
		// The receiver is called back immediately with null, and then 0 is returned.
		arg2.onCertificatesReceived(null);
		return 0;
	}

	@Override
	public CertificateDefinition getCertificate(String arg0) throws RemoteException {
		return null;
	}

	@Override
	public int checkPermission(String arg0) throws RemoteException
	{
		return 0;
	}

	@Override
	public long getLastCheckTime() throws RemoteException
	{
		// Returns the stored time the last beacon was received, read straight from preferences.
		return WorkspacePreferences.getInstance().getBeaconReceivedOn();
	}

	@Override
	public String getNullValue() throws RemoteException
	{
		return null;
	}

	@Override
	public List<String> getPendingValues(String param) throws RemoteException
	{
		return null;
	}

	@Override
	public String getSharedValue(String param) throws RemoteException
	{
		return null;
	}

	@Override
	public String getStubString(String param , boolean value) throws RemoteException
	{
		return null;
	}

	@Override
	public String getSharedString(String param1, String param2, String param3) throws RemoteException
	{
		return null;
	}

	@Override
	public String getDeviceInfo() throws RemoteException
	{
		Binder.clearCallingIdentity();
		// Returns the shared-device status string after clearing the calling identity.
		return SharedDeviceStatus.getSharedDeviceStatus();
	}

	@Override
    public int isBroadcastTokenValid(String encToken) throws RemoteException
	{
	    // Returns 1 when the device is not enrolled. Otherwise the token is decrypted to a
	    // millisecond timestamp and is valid (1) only if that time is now or later; for example, a
	    // token one minute ahead gives 1 and one a minute in the past gives 2. A null decryption
	    // returns 2. Any exception, such as a failed decryption or a non-numeric value, leaves
	    // valid false and also gives 2.
	    Logger.debug("isBroadcastTokenValid ");
	    int result = 1;
	    WorkspacePreferences pref = WorkspacePreferences.getInstance();
	    if(!pref.isDeviceEnrolled())
	    {
	        Logger.debug("isBroadcastTokenValid device is not enrolled so returning valid");
	        return 1;
	    }
	    boolean valid = false;
	    try {

            String tokenValue = WorkspaceKeyManager.getInstance().decrypt(encToken);
            Logger.debug("isBroadcastTokenValid ");
            if(tokenValue == null)
            {
                return 2;
            }
            Date beaconTime = new Date(Long.parseLong(tokenValue));
            Date currentTime = new Date();
            valid = (beaconTime.compareTo(currentTime) >=0 );
        } catch (Exception e) {
        }

	    if(valid)
	    {
	        Logger.debug("isBroadcastTokenValid returning valid ");
        }
	    else
	    {
	        result = 2;
	        Logger.debug("isBroadcastTokenValid returning invalid ");
	    }
        return result;
	}
}

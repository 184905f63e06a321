/*
 * Exposes the SDK service interface to bound clients through an AIDL stub. onCreate builds the
 * implementation from SdkServiceFactory, wraps it in DelegatingSdkServiceApi and keeps it as the
 * one binder that onBind returns to every client. The wrapper forwards each interface call to that
 * implementation with the same arguments in the same order and returns its result. The exceptions
 * are checkIntent, getBundleForKey and handleResult, which answer with a fixed false, null or
 * false without consulting it.
 */
package com.lanrilor.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.ResultReceiver;

import com.lanrilor.bizlib.model.CertificateDefinition;
import com.lanrilor.util.Logger;

import java.util.List;

/**
 * This class allows the SDK to do bind with this service and get access to the
 * {@link com.lanrilor.sdk.SDKManager} functionalities. Applications must NOT directly
 * use this.
 * @exclude
 */
public class LanriLorSDKService extends Service {

	/**
	 * Stays null when construction in onCreate fails. onBind then returns null, so binding clients
	 * receive no interface.
	 */
	private IBinder binder = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Both Error and Exception are caught, so a failing factory call does not end service
		// creation. The failure is only logged at debug level.
		try{
			// Built once per service instance, so every bound client shares this one delegate.
			binder = new DelegatingSdkServiceApi(SdkServiceFactory.create(new SdkBinderDelegate(getApplicationContext()), getApplicationContext()));
		} catch(Error lanrilorSDKError) {
			Logger.debug( "Lanrilor SDK Service on create error ", lanrilorSDKError);
		} catch(Exception lanrilorSDKException) {
			Logger.debug("Lanrilor SDK Service on create exception " , lanrilorSDKException);
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Every bind returns the same instance created in onCreate, or null if creation failed.
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Starting the service adds no behaviour and keeps the default Service result.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Binder stub that forwards calls to the wrapped {@link ILanriLorSDKService}.
	 */
	static class DelegatingSdkServiceApi extends ILanriLorSDKService.Stub {
		/**
		 * Set once in the constructor and never reassigned. Every forwarding method goes through
		 * it.
		 */
		private final ILanriLorSDKService delegate;
		
		DelegatingSdkServiceApi(ILanriLorSDKService delegate){
			this.delegate = delegate;
		}

		/**
		 * When called from another process, stub methods run on binder threads, so the delegate
		 * can receive concurrent calls.
		 */
		@Override
		public int getAPIVersion() throws RemoteException {
			return delegate.getAPIVersion();
		}

		@Override
		public String getDeviceUid() throws RemoteException {
			// Getters like this one return whatever the delegate reports, including null. Nothing
			// is cached in the stub, so each call reaches the delegate again.
			return delegate.getDeviceUid();
		}

		@Override
		public boolean hasAPIPermission() throws RemoteException {
			return delegate.hasAPIPermission();
		}

		@Override
		public int isEnrolled() throws RemoteException {
			return delegate.isEnrolled();
		}

		@Override
		public String getServerName() throws RemoteException {
			return delegate.getServerName();
		}

		@Override
		public String getGroupId() throws RemoteException {
			return delegate.getGroupId();
		}

		@Override
		public int getEnrollmentState() throws RemoteException {
			return delegate.getEnrollmentState();
		}

		/**
		 * Arguments reach the delegate unchanged and its int status is returned as is. A
		 * RemoteException from the delegate passes straight to the caller.
		 */
		@Override
		public int setServerCredentials(String name, String credential)
				throws RemoteException {
			return delegate.setServerCredentials(name, credential);
		}

		@Override
		public String getServerUrl() throws RemoteException {
			return delegate.getServerUrl();
		}

		@Override
		public int setConfigValue(String varName) throws RemoteException {
			return delegate.setConfigValue(varName);
		}

		@Override
		public int getConfigValue(String varName) throws RemoteException {
			return delegate.getConfigValue(varName);
		}

		@Override
		public int getPolicyState() throws RemoteException {
			// Policy and compliance states are the delegate's int codes, passed back without
			// translation.
			return delegate.getPolicyState();
		}

		@Override
		public int getComplianceState() throws RemoteException {
			return delegate.getComplianceState();
		}

		@Override
		public int isCompromised() throws RemoteException {
			return delegate.isCompromised();
		}

		@Override
		public int isEnterprise() throws RemoteException {
			return delegate.isEnterprise();
		}

		@Override
		public String getEnterpriseName() throws RemoteException {
			return delegate.getEnterpriseName();
		}

		@Override
		public String getEnterpriseInfo() throws RemoteException {
			return delegate.getEnterpriseInfo();
		}

		/**
		 * The boolean goes through as a boolean; no conversion to 1 or 0 happens here.
		 */
		@Override
		public int setFlag(String  varName, boolean oneOrZero) throws RemoteException {
			return delegate.setFlag(varName, oneOrZero);
		}

		@Override
		public int removeConfigValue(String varName) throws RemoteException {
			return delegate.removeConfigValue(varName);
		}

		@Override
		public int getSdkState() throws RemoteException {
			return delegate.getSdkState();
		}

		@Override
		public int getSsoState() throws RemoteException {
			return delegate.getSsoState();
		}

		@Override
		public int setSsoEnabled(boolean enableOrDisable)
				throws RemoteException {
			return delegate.setSsoEnabled(enableOrDisable);
		}

		@Override
		public int autoEnroll(String server, String groupId, String user,
				String password) throws RemoteException {
			// The four enrollment values are passed through without being stored or inspected by
			// the stub.
			return delegate.autoEnroll(server, groupId, user, password);
		}

		@Override
		public int autoUnenroll() throws RemoteException {
			return delegate.autoUnenroll();
		}

		@Override
		public int isSSOSessionValid() throws RemoteException {
			return delegate.isSSOSessionValid();
		}

		@Override
		public int getAgentVersion() throws RemoteException {
			return delegate.getAgentVersion();
		}

		@Override
		public int getBuildNumber() throws RemoteException {
			return delegate.getBuildNumber();
		}

		@Override
		public int getRegistrationId() throws RemoteException {
			return delegate.getRegistrationId();
		}

		@Override
		public int getLastError() throws RemoteException {
			return delegate.getLastError();
		}

		@Override
		public int isSSOEnabled() throws RemoteException {
			return delegate.isSSOEnabled();
		}

		@Override
		public String getAuthToken() throws RemoteException {
			return delegate.getAuthToken();
		}

		@Override
		public int setDebugMode(boolean flag) throws RemoteException {
			return delegate.setDebugMode(flag);
		}

		@Override
		public String getEncryptedValue(String varName, String oldpass,
				String newPass) throws RemoteException {
			// Argument order is kept as declared: variable name, then old pass, then new pass.
			return delegate.getEncryptedValue(varName, oldpass, newPass);
		}

		@Override
		public String getDecryptedValue(String encryptedData, boolean mdmKey)
				throws RemoteException {
			// mdmKey is forwarded untouched; the stub does not interpret it.
			return delegate.getDecryptedValue(encryptedData, mdmKey);
		}

		@Override
		public int getDeviceId() throws RemoteException {
			return delegate.getDeviceId();
		}

		@Override
		public String getUserId() throws RemoteException {
			return delegate.getUserId();
		}

		@Override
		public String getValueOrDefault(String name, String defaultValue,
				boolean deviceProperty) throws RemoteException {
			// defaultValue is passed on to the delegate, and the stub adds no fallback of its own.
			return delegate.getValueOrDefault(name, defaultValue, deviceProperty);
		}

		@Override
		public String getStringForKey(String key) throws RemoteException {
			return delegate.getStringForKey(key);
		}

		@Override
		public String getSecureValue(String varName) throws RemoteException {
			return delegate.getSecureValue(varName);
		}

		@Override
		public String getSecureSetting(String varName) throws RemoteException {
			return delegate.getSecureSetting(varName);
		}

		@Override
		public float getConsoleVersion() throws RemoteException {
			// The only float-valued call in the interface; the value is passed back unconverted.
			return delegate.getConsoleVersion();
		}

		@Override
		public String getOrganizationName() throws RemoteException {
			return delegate.getOrganizationName();
		}

		@Override
		public String getStatusForCode(int statusCode) throws RemoteException {
			return delegate.getStatusForCode(statusCode);
		}

		@Override
		public int getStatusMessage(int msgCode, String statusMsg)
				throws RemoteException {
			return delegate.getStatusMessage(msgCode, statusMsg);
		}

		@Override
		public boolean checkIntent(String packageName, String intentAction,
				Intent intent, Intent extraIntent) throws RemoteException {
			// Answers false without consulting the delegate, and none of the four parameters is
			// read.
			return false;
		}

		@Override
		public CertificateDefinition getCertificateDefinition(String variableName) throws RemoteException {
			return delegate.getCertificateDefinition(variableName);
		}

		@Override
		public String getGroupName() throws RemoteException {
			return delegate.getGroupName();
		}

		@Override
		public void requestEnterpriseWipe() throws RemoteException {
			// Void calls return nothing to check. The delegate's action is the only effect.
			delegate.requestEnterpriseWipe();
		}

		@Override
		public void requestSync() throws RemoteException {
			delegate.requestSync();
		}

		@Override
		public boolean hasCertificate(String thumbprint) throws RemoteException {
			return delegate.hasCertificate(thumbprint);
		}

		@Override
		public List<String> listCertificates(String category) throws RemoteException {
			// The list the delegate returns is handed back directly, with no copy or filtering in
			// the stub.
			return delegate.listCertificates(category);
		}

		@Override
		public String getCertificateAlias(String thumbprint) throws RemoteException {
			return delegate.getCertificateAlias(thumbprint);
		}

		@Override
		public void clearSession() throws RemoteException {
			delegate.clearSession();
		}

		@Override
		public List<String> listEntries() throws RemoteException {
			return delegate.listEntries();
		}

		@Override
		public boolean isCertificateValid(String category) throws RemoteException {
			return delegate.isCertificateValid(category);
		}

		@Override
		public void resetState() throws RemoteException {
			delegate.resetState();
		}

		@Override
		public int importFile(ParcelFileDescriptor file) throws RemoteException {
			// The file descriptor is forwarded as received; the stub neither reads nor closes it.
			return delegate.importFile(file);
		}

		@Override
		public String getSessionToken() throws RemoteException {
			return delegate.getSessionToken();
		}

		@Override
		public int removeCertificate(String alias) throws RemoteException {
			return delegate.removeCertificate(alias);
		}

		@Override
		public String getSharedValue(String key) throws RemoteException  {
			return delegate.getSharedValue(key);
		}

		@Override
		public long getTimestamp() throws RemoteException {
			// The long value is returned unchanged, like getDeviceLastCheckinTime below.
			return delegate.getTimestamp();
		}

		@Override
		public int getFlags() throws RemoteException {
			return delegate.getFlags();
		}

		@Override
		public int installCertificate(String pfx, String password, CertificateReceiver alias) throws RemoteException {
			// The receiver object is forwarded unchanged, and the stub keeps no reference to it.
			return delegate.installCertificate(pfx, password, alias);
		}

		@Override
		public String getProfileValue(String appKey) throws RemoteException {
			return delegate.getProfileValue(appKey);
		}

		@Override
		public Bundle getExtras() throws RemoteException {
			return delegate.getExtras();
		}

		@Override
		public void clearExtras() throws RemoteException {
			delegate.clearExtras();
		}

		@Override
		public boolean checkPermission(String permission,
									   String packageName) throws RemoteException {
			return delegate.checkPermission(permission, packageName);
		}

		@Override
		public Bundle getBundleForKey(String key) throws RemoteException {
			// Returns null for every key without calling the delegate.
			return null;
		}

		@Override
		public boolean handleResult(Bundle response, ResultReceiver receiver)
				throws RemoteException {
			// Returns false without calling the delegate; neither the bundle nor the receiver is
			// used.
			return false;
		}

		@Override
		public int getServerPort() throws RemoteException {
			return delegate.getServerPort();
		}

		@Override
		public String getVersionName() throws RemoteException {
			return delegate.getVersionName();
		}

		@Override
		public boolean isManaged() throws RemoteException {
			return delegate.isManaged();
		}

		@Override
		public boolean isOnline() throws RemoteException {
			return delegate.isOnline();
		}

		@Override
		public int getApplicationState() throws RemoteException {
			return delegate.getApplicationState();
		}

		@Override
		public List<String> listProfileValues(String category)
				throws RemoteException {
			return delegate.listProfileValues(category);
		}

		@Override
		public String getAppValue(String appKey) throws RemoteException {
			return delegate.getAppValue(appKey);
		}

		@Override
		public String getSerialNumber() throws RemoteException {
			return delegate.getSerialNumber();
		}

		@Override
		public int isBroadcastTokenValid(String encMsg) throws RemoteException {
			// Returns the delegate's int result unchanged; the stub does not turn it into a
			// boolean.
			return delegate.isBroadcastTokenValid(encMsg);
		}

		@Override
		public String getImei() throws RemoteException {
			return delegate.getImei();
		}

		@Override
		public void saveSharedUIDPackageName(String packageName) throws RemoteException {
			// Both package-name setters forward to their own delegate methods and make no check of
			// the name here.
			delegate.saveSharedUIDPackageName(packageName);
		}

		@Override
		public void setSharedUidPackage(String packageName) throws RemoteException {
			delegate.setSharedUidPackage(packageName);
		}

		@Override
		public int getAuthenticationType() throws RemoteException {
			return delegate.getAuthenticationType();
		}

		@Override
		public int authenticateUser(String userName, String userPassword) throws RemoteException {
			// The user name and password go straight to the delegate; nothing is cached or logged
			// in the stub.
			return delegate.authenticateUser(userName, userPassword);
		}

		@Override
		public String getPasscodePolicyJson() throws RemoteException {
			return delegate.getPasscodePolicyJson();
		}

		@Override
		public int setPasscode(String passcode) throws RemoteException {
			// The passcode is forwarded as given, and the stub applies no check of its own.
			return delegate.setPasscode(passcode);
		}

		@Override
		public int validatePasscode(String passcode) throws RemoteException {
			return delegate.validatePasscode(passcode);
		}

		@Override
		public int resetPasscode() throws RemoteException {
			return delegate.resetPasscode();
		}

		@Override
		public int isCompliant() throws RemoteException {
			return delegate.isCompliant();
		}

		@Override
		public String getRestrictionPolicyJson() throws RemoteException {
			return delegate.getRestrictionPolicyJson();
		}

		@Override
		public String getApplicationProfileJson() throws RemoteException {
			return delegate.getApplicationProfileJson();
		}

		@Override
		public int reportApplicationProfile(String appProfileId, boolean inUse) throws RemoteException {
			return delegate.reportApplicationProfile(appProfileId, inUse);
		}

		@Override
		public int reportAnalytics(String analyticsJson) throws RemoteException {
			return delegate.reportAnalytics(analyticsJson);
		}

		@Override
		public int isDNDEnabled() throws RemoteException {
			return delegate.isDNDEnabled();
		}

		@Override
		public int isDNDStatusSet() throws RemoteException {
			return delegate.isDNDStatusSet();
		}

		@Override
		public int setDNDStatus(boolean set) throws RemoteException {
			// set is forwarded as is, and the delegate's int status comes back.
			return delegate.setDNDStatus(set);
		}

		@Override
		public int createSSOSession() throws RemoteException {
			return delegate.createSSOSession();
		}

		@Override
		public int getSSOGracePeriod() throws RemoteException {
			return delegate.getSSOGracePeriod();
		}

		@Override
		public int getSSORemainingGracePeriod() throws RemoteException {
			return delegate.getSSORemainingGracePeriod();
		}

		@Override
		public String getAnchorAppStatusJson() throws RemoteException {
			return delegate.getAnchorAppStatusJson();
		}

		@Override
		public String getIntegratedAuthenticationProfileJson() throws RemoteException {
			return delegate.getIntegratedAuthenticationProfileJson();
		}

		@Override
		public String checkOutDevice(String username, String password, String groupCode) throws RemoteException {
			// Returns the delegate's string result; user name, password and group code keep their
			// order.
			return delegate.checkOutDevice(username, password, groupCode);
		}

		@Override
		public int checkInDevice() throws RemoteException {
			return delegate.checkInDevice();
		}

		@Override
		public String getSharedDeviceStatusJson() throws RemoteException {
			return delegate.getSharedDeviceStatusJson();
		}

		@Override
		public String acceptCheckoutEula(String licenseId, boolean isAccepted) throws RemoteException {
			return delegate.acceptCheckoutEula(licenseId, isAccepted);
		}

		@Override
		public String getSessionToken(int proxyType) throws RemoteException {
			// Overload of the no-argument getSessionToken above. Each forwards to the delegate
			// overload with the same parameters.
			return delegate.getSessionToken(proxyType);
		}

		@Override
		public int setF5SessionToken(int proxyType, String sessionToken) throws RemoteException {
			// Takes the same proxyType as getSessionToken(int) and forwards both values unchanged.
			return delegate.setF5SessionToken(proxyType, sessionToken);
		}

		@Override
		public String getCustomSettings() throws RemoteException {
			return delegate.getCustomSettings();
		}

		@Override
		public void requestEnterpriseReset() throws RemoteException {
			delegate.requestEnterpriseReset();
		}

		@Override
		public boolean registerProfileListener(String profileAction) throws RemoteException {
			// The result is the delegate's boolean, and the stub keeps no record of registered
			// actions.
			return delegate.registerProfileListener(profileAction);
		}

		@Override
		public List<String> getProfileJsonByType(String profileType) throws RemoteException {
			return delegate.getProfileJsonByType(profileType);
		}

		@Override
		public String getProfileJsonByUuid(String profileUuid) throws RemoteException {
			return delegate.getProfileJsonByUuid(profileUuid);
		}

		@Override
		public void requestFactoryReset() throws RemoteException {
			// Device-level requests such as this one and rebootDevice below are forwarded with no
			// extra check in the stub.
			delegate.requestFactoryReset();
		}

		@Override
		public List<String> getAllProfileGroups() throws RemoteException {
			return delegate.getAllProfileGroups();
		}

		@Override
		public boolean removeProfileGroup(String profileGroupUuid) throws RemoteException {
			return delegate.removeProfileGroup(profileGroupUuid);
		}

		@Override
		public void rebootDevice() throws RemoteException {
			delegate.rebootDevice();
		}

		@Override
		public int uploadLogs(ParcelFileDescriptor logFile) throws RemoteException {
			// The log file descriptor is forwarded like the one in importFile, and the stub does
			// not touch its contents.
			return delegate.uploadLogs(logFile);
		}

		@Override
		public String getLoggingSettingsJson() throws RemoteException {
			return delegate.getLoggingSettingsJson();
		}

		@Override
		public int sendAppDataLogs(String appIdentifier) throws RemoteException {
			return delegate.sendAppDataLogs(appIdentifier);
		}

		@Override
		public long getDeviceLastCheckinTime() throws RemoteException {
			return delegate.getDeviceLastCheckinTime();
		}

		@Override
		public int isAllowedWiFiSSID() throws RemoteException {
			return delegate.isAllowedWiFiSSID();
		}

		@Override
		public List<String> getWhitelistedAppsForVpnProfile(String vpnProfileUuid) throws RemoteException {
			return delegate.getWhitelistedAppsForVpnProfile(vpnProfileUuid);
		}

		@Override
		public String getAppConfigJsonByPkgId(String packageName) throws RemoteException {
			// Each of these per-package getters passes the given package name through unchanged.
			return delegate.getAppConfigJsonByPkgId(packageName);
		}

		@Override
		public String getEnrollmentUsername(String packageName) throws RemoteException {
			return delegate.getEnrollmentUsername(packageName);
		}

		@Override
		public String getEnrollmentPassword(String packageName) throws RemoteException {
			return delegate.getEnrollmentPassword(packageName);
		}

		@Override
		public String getApplicationConfigSetting() throws RemoteException {
			return delegate.getApplicationConfigSetting();
		}

		@Override
		public void updateAppForegroundStatus(String packageName) throws RemoteException {
			delegate.updateAppForegroundStatus(packageName);
		}

		@Override
		public String getSdkProfileJsonString() throws RemoteException {
			return delegate.getSdkProfileJsonString();
		}

		@Override
		public boolean registerSdkProfileUpdateListener() throws RemoteException {
			return delegate.registerSdkProfileUpdateListener();
		}

		@Override
		public Bundle getApplicationConfiguration() throws RemoteException {
			// Bundle results come straight from the delegate; only getBundleForKey answers null on
			// its own.
			return delegate.getApplicationConfiguration();
		}

		@Override
		public boolean isPasscodePromptRequired() throws RemoteException {
			return delegate.isPasscodePromptRequired();
		}

		@Override
		public boolean performDirectEnrollment(String groupUrl, String groupId, Intent successCallback, Intent errorCallback) throws RemoteException {
			// Both callback intents go to the delegate untouched; the stub never sends them
			// itself.
			return delegate.performDirectEnrollment(groupUrl, groupId, successCallback, errorCallback);
		}

		@Override
		public Bundle getClientAppBundle(String packageName) throws RemoteException {
			return delegate.getClientAppBundle(packageName);
		}

		@Override
		public String getMagCertificateKeys() throws RemoteException {
			return delegate.getMagCertificateKeys();
		}

		@Override
		public String getEnrollmentData(String packageName) throws RemoteException {
			return delegate.getEnrollmentData(packageName);
		}

		@Override
		public String getDeviceUdid(String packageName) throws RemoteException {
			return delegate.getDeviceUdid(packageName);
		}

		@Override
		public String getPolicyData(String packageName) throws RemoteException {
			return delegate.getPolicyData(packageName);
		}

		@Override
		public String getSetting(String packageName, String groupName, boolean includeSharedSettings) throws RemoteException {
			// includeSharedSettings is forwarded as is, and the three arguments keep their order.
			return delegate.getSetting(packageName, groupName, includeSharedSettings);
		}

		@Override
		public int requestData(String issuerHash, String token, CertificateReceiver receiver) throws RemoteException {
			// Like installCertificate, this hands the receiver object to the delegate without
			// keeping it.
			return delegate.requestData(issuerHash, token, receiver);
		}

	}
}

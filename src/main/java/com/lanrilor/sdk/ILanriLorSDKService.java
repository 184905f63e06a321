/*
 * Declares every call an SDK app can make on the anchor's SDK service, plus a Stub that carries
 * those calls across processes through BinderCalls. The service side extends Stub and implements
 * the methods. The client side calls Stub.asInterface on the bound binder and gets either that
 * object or a reflective proxy. Each call travels as FIRST_CALL_TRANSACTION plus its index in the
 * sorted method list, so client and service must be built from the same declarations, or a code
 * points at a different method. Every method declares RemoteException because the proxy's transact
 * and readException can throw it.
 */
package com.lanrilor.sdk;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.ResultReceiver;

import com.lanrilor.bizlib.model.CertificateDefinition;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Binder interface of the SDK service that the anchor app hands out ({@link LanriLorSDKService})
 * and that SDK apps bind ({@link SDKManager}, {@link LanriLorSDKManager}).
 */
public interface ILanriLorSDKService extends IInterface {

    /**
     * Declaration order here sets no transaction code. BinderCalls sorts the methods by
     * toGenericString, which starts with the modifiers and return type, so methods returning
     * android.os.Bundle sort before those returning boolean, and int ones sort before
     * java.lang.String ones.
     */
    int getAPIVersion() throws RemoteException;
    String getDeviceUid() throws RemoteException;
    boolean hasAPIPermission() throws RemoteException;
    int isEnrolled() throws RemoteException;
    String getServerName() throws RemoteException;
    String getGroupId() throws RemoteException;
    int getEnrollmentState() throws RemoteException;
    int setServerCredentials(String name, String credential) throws RemoteException;
    String getServerUrl() throws RemoteException;
    int setConfigValue(String varName) throws RemoteException;
    int getConfigValue(String varName) throws RemoteException;
    int getPolicyState() throws RemoteException;
    int getComplianceState() throws RemoteException;
    int isCompromised() throws RemoteException;
    int isEnterprise() throws RemoteException;
    String getEnterpriseName() throws RemoteException;
    String getEnterpriseInfo() throws RemoteException;
    int setFlag(String varName, boolean oneOrZero) throws RemoteException;
    int removeConfigValue(String varName) throws RemoteException;
    int getSdkState() throws RemoteException;
    int getSsoState() throws RemoteException;
    int setSsoEnabled(boolean enableOrDisable) throws RemoteException;
    int autoEnroll(String server, String groupId, String user, String password) throws RemoteException;
    int autoUnenroll() throws RemoteException;
    int isSSOSessionValid() throws RemoteException;
    int getAgentVersion() throws RemoteException;
    int getBuildNumber() throws RemoteException;
    int getRegistrationId() throws RemoteException;
    int getLastError() throws RemoteException;
    int isSSOEnabled() throws RemoteException;
    String getAuthToken() throws RemoteException;
    int setDebugMode(boolean flag) throws RemoteException;
    String getEncryptedValue(String varName, String oldpass, String newPass) throws RemoteException;
    String getDecryptedValue(String encryptedData, boolean mdmKey) throws RemoteException;
    int getDeviceId() throws RemoteException;
    String getUserId() throws RemoteException;
    String getValueOrDefault(String name, String defaultValue, boolean deviceProperty) throws RemoteException;
    String getStringForKey(String key) throws RemoteException;
    String getSecureValue(String varName) throws RemoteException;
    String getSecureSetting(String varName) throws RemoteException;
    float getConsoleVersion() throws RemoteException;
    String getOrganizationName() throws RemoteException;
    String getStatusForCode(int statusCode) throws RemoteException;
    int getStatusMessage(int msgCode, String statusMsg) throws RemoteException;
    /**
     * Intent, Bundle, ParcelFileDescriptor and ResultReceiver values travel as plain Parcel values
     * through writeValue and readValue; only interface-typed arguments and results get binder
     * handling.
     */
    boolean checkIntent(String packageName, String intentAction, Intent intent, Intent extraIntent) throws RemoteException;
    CertificateDefinition getCertificateDefinition(String variableName) throws RemoteException;
    String getGroupName() throws RemoteException;
    /**
     * A void method still gets a reply: the service side writes a null result after
     * writeNoException, and the proxy returns that null, which the void call drops.
     */
    void requestEnterpriseWipe() throws RemoteException;
    void requestSync() throws RemoteException;
    boolean hasCertificate(String thumbprint) throws RemoteException;
    List<String> listCertificates(String category) throws RemoteException;
    String getCertificateAlias(String thumbprint) throws RemoteException;
    void clearSession() throws RemoteException;
    List<String> listEntries() throws RemoteException;
    boolean isCertificateValid(String category) throws RemoteException;
    void resetState() throws RemoteException;
    int importFile(ParcelFileDescriptor file) throws RemoteException;
    /**
     * getSessionToken() and getSessionToken(int) get distinct codes because toGenericString
     * includes the parameter list; the no-argument form sorts first, as ')' precedes 'i'.
     */
    String getSessionToken() throws RemoteException;
    int removeCertificate(String alias) throws RemoteException;
    String getSharedValue(String key) throws RemoteException;
    long getTimestamp() throws RemoteException;
    int getFlags() throws RemoteException;
    /**
     * The third parameter is a callback binder, not a string. It is sent as its asBinder() and
     * rebuilt on the receiving side through CertificateReceiver.Stub.asInterface, so calls on it
     * come back to the caller's process.
     */
    int installCertificate(String pfx, String password, CertificateReceiver alias) throws RemoteException;
    String getProfileValue(String appKey) throws RemoteException;
    Bundle getExtras() throws RemoteException;
    void clearExtras() throws RemoteException;
    boolean checkPermission(String permission, String packageName) throws RemoteException;
    Bundle getBundleForKey(String key) throws RemoteException;
    boolean handleResult(Bundle response, ResultReceiver receiver) throws RemoteException;
    int getServerPort() throws RemoteException;
    String getVersionName() throws RemoteException;
    boolean isManaged() throws RemoteException;
    boolean isOnline() throws RemoteException;
    int getApplicationState() throws RemoteException;
    List<String> listProfileValues(String category) throws RemoteException;
    String getAppValue(String appKey) throws RemoteException;
    String getSerialNumber() throws RemoteException;
    int isBroadcastTokenValid(String encMsg) throws RemoteException;
    String getImei() throws RemoteException;
    void saveSharedUIDPackageName(String packageName) throws RemoteException;
    void setSharedUidPackage(String packageName) throws RemoteException;
    int getAuthenticationType() throws RemoteException;
    int authenticateUser(String userName, String userPassword) throws RemoteException;
    String getPasscodePolicyJson() throws RemoteException;
    int setPasscode(String passcode) throws RemoteException;
    int validatePasscode(String passcode) throws RemoteException;
    int resetPasscode() throws RemoteException;
    int isCompliant() throws RemoteException;
    String getRestrictionPolicyJson() throws RemoteException;
    String getApplicationProfileJson() throws RemoteException;
    int reportApplicationProfile(String appProfileId, boolean inUse) throws RemoteException;
    int reportAnalytics(String analyticsJson) throws RemoteException;
    int isDNDEnabled() throws RemoteException;
    int isDNDStatusSet() throws RemoteException;
    int setDNDStatus(boolean set) throws RemoteException;
    int createSSOSession() throws RemoteException;
    int getSSOGracePeriod() throws RemoteException;
    int getSSORemainingGracePeriod() throws RemoteException;
    String getAnchorAppStatusJson() throws RemoteException;
    String getIntegratedAuthenticationProfileJson() throws RemoteException;
    String checkOutDevice(String username, String password, String groupCode) throws RemoteException;
    int checkInDevice() throws RemoteException;
    String getSharedDeviceStatusJson() throws RemoteException;
    String acceptCheckoutEula(String licenseId, boolean isAccepted) throws RemoteException;
    String getSessionToken(int proxyType) throws RemoteException;
    int setF5SessionToken(int proxyType, String sessionToken) throws RemoteException;
    String getCustomSettings() throws RemoteException;
    void requestEnterpriseReset() throws RemoteException;
    boolean registerProfileListener(String profileAction) throws RemoteException;
    List<String> getProfileJsonByType(String profileType) throws RemoteException;
    String getProfileJsonByUuid(String profileUuid) throws RemoteException;
    void requestFactoryReset() throws RemoteException;
    List<String> getAllProfileGroups() throws RemoteException;
    boolean removeProfileGroup(String profileGroupUuid) throws RemoteException;
    void rebootDevice() throws RemoteException;
    int uploadLogs(ParcelFileDescriptor logFile) throws RemoteException;
    String getLoggingSettingsJson() throws RemoteException;
    int sendAppDataLogs(String appIdentifier) throws RemoteException;
    long getDeviceLastCheckinTime() throws RemoteException;
    int isAllowedWiFiSSID() throws RemoteException;
    List<String> getWhitelistedAppsForVpnProfile(String vpnProfileUuid) throws RemoteException;
    String getAppConfigJsonByPkgId(String packageName) throws RemoteException;
    String getEnrollmentUsername(String packageName) throws RemoteException;
    String getEnrollmentPassword(String packageName) throws RemoteException;
    String getApplicationConfigSetting() throws RemoteException;
    void updateAppForegroundStatus(String packageName) throws RemoteException;
    String getSdkProfileJsonString() throws RemoteException;
    boolean registerSdkProfileUpdateListener() throws RemoteException;
    Bundle getApplicationConfiguration() throws RemoteException;
    boolean isPasscodePromptRequired() throws RemoteException;
    boolean performDirectEnrollment(String groupUrl, String groupId, Intent successCallback, Intent errorCallback) throws RemoteException;
    Bundle getClientAppBundle(String packageName) throws RemoteException;
    String getMagCertificateKeys() throws RemoteException;
    String getEnrollmentData(String packageName) throws RemoteException;
    String getDeviceUdid(String packageName) throws RemoteException;
    String getPolicyData(String packageName) throws RemoteException;
    String getSetting(String packageName, String groupName, boolean includeSharedSettings) throws RemoteException;
    /**
     * Uses the same callback path as installCertificate; CertificateRequester passes a new Stub
     * for each request and returns this int as the anchor's status code. Adding a declaration
     * anywhere shifts the codes of every method that sorts after it.
     */
    int requestData(String issuerHash, String token, CertificateReceiver receiver) throws RemoteException;
    /** Local side: turns incoming transactions into calls of this object. */
    abstract class Stub extends Binder implements ILanriLorSDKService {
        /**
         * Written as the interface token of each outgoing call and checked by enforceInterface on
         * each incoming one, which throws SecurityException when the tokens differ.
         */
        private static final String DESCRIPTOR = "com.lanrilor.sdk.ILanriLorSDKService";
        /**
         * Computed once when the class loads. asBinder is left out because IInterface declares it,
         * so the list holds exactly the methods declared above.
         */
        private static final Method[] METHODS = BinderCalls.methodsOf(ILanriLorSDKService.class);

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface finds it when the
            // binder is used inside this process.
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object in this process, or a proxy that calls the remote one. */
        public static ILanriLorSDKService asInterface(IBinder obj) {
            // A null binder yields null rather than a proxy, so callers must check the result.
            if (obj == null) {
                return null;
            }
            // Non-null only for a Stub living in this process; its calls then run as direct Java
            // calls, with no parceling.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ILanriLorSDKService) {
                return (ILanriLorSDKService) local;
            }
            // A binder from another process gets a dynamic proxy, whose equals and hashCode go by
            // proxy identity, not by the remote binder.
            return BinderCalls.proxy(ILanriLorSDKService.class, DESCRIPTOR, METHODS, obj);
        }

        /**
         * Returns the Stub itself; BinderCalls sends this binder whenever the object is passed as
         * an interface argument.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The descriptor query is answered here rather than left to BinderCalls, which maps
            // only codes from FIRST_CALL_TRANSACTION up to the size of the table.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the table fall through to Binder's default handling, which returns
            // false for codes it does not know.
            return BinderCalls.onTransact(this, DESCRIPTOR, METHODS, code, data, reply)
                    || super.onTransact(code, data, reply, flags);
        }
    }
}

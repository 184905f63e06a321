/*
 * Declares every call an SDK app can make on the anchor app, as one flat list. Each method throws
 * RemoteException, and since the type extends IInterface, an implementation must also supply
 * asBinder. SdkServiceFactory looks methods up here by name, parameter types and return type
 * through reflection. Renaming a method or changing its signature therefore drops the binder call
 * it served, which then answers a default value without reaching the delegate.
 */
package com.lanrilor.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.ResultReceiver;

import com.lanrilor.bizlib.model.CertificateDefinition;

import java.util.List;

/**
 * The calls the anchor app serves to SDK apps, as {@link SdkBinderDelegate} implements them.
 * {@link SdkServiceFactory} puts them behind the {@link ILanriLorSDKService} binder interface.
 */
public interface SDKServiceInterface extends IInterface {

    /**
     * A binder call with an int result that matches none of these methods answers 0, the code of
     * SDK_RES_FAIL, so a lost mapping looks like an ordinary failure rather than an error.
     */
    int getAPIVersion() throws RemoteException;
    boolean hasAPIPermission() throws RemoteException;
    int setAutoEnabled(boolean value) throws RemoteException;
    int isEnrolled() throws RemoteException;
    String getDeviceUid() throws RemoteException;
    /**
     * getUserName and getUserCredential are the RENAMED targets of getEnrollmentUsername and
     * getEnrollmentPassword, used when those take one String and return String; a binder call
     * named getUserName or getUserCredential also arrives here by the same-name fallback.
     */
    String getUserName(String packageId) throws RemoteException;
    String getUserCredential(String packageId) throws RemoteException;
    String getServerName() throws RemoteException;
    int getServerPort() throws RemoteException;
    String getGroupId() throws RemoteException;
    int getFeatureStatus() throws RemoteException;
    List<String> getPendingList() throws RemoteException;
    boolean isAllowed(String packageId) throws RemoteException;
    void onUnenroll() throws RemoteException;
    /**
     * Every method ending in 2 is reached through RENAMED; for example the binder call
     * authenticateUser lands on authenticateUser2 only because RENAMED pairs the names and the
     * parameter and return types are equal.
     */
    int getAuthenticationType2() throws RemoteException;
    int authenticateUser2(String userName, String userPassword) throws RemoteException;
    int checkEnrolled() throws RemoteException;
    int autoEnroll(String server, String groupId, String user, String password) throws RemoteException;
    int autoUnenroll() throws RemoteException;
    String getIntegratedAuthenticationProfile2() throws RemoteException;
    String getCustomSettings2() throws RemoteException;
    String getAnchorAppStatus2() throws RemoteException;
    String getLoggingSettings2() throws RemoteException;
    int isSSOEnabled() throws RemoteException;
    int getSsoGracePeriod() throws RemoteException;
    int getSsoRemainingGracePeriod() throws RemoteException;
    String getPasscodePolicy2() throws RemoteException;
    int setPasscode2(String newPasscode) throws RemoteException;
    int validatePasscode2(String passcode) throws RemoteException;
    int resetPasscode2() throws RemoteException;
    int isCompliant2() throws RemoteException;
    int isCompromised() throws RemoteException;
    int isEnterprise() throws RemoteException;
    String getRestrictionPolicy2() throws RemoteException;
    String getSessionToken() throws RemoteException;
    boolean updateCurrentUser(String userName, String encryptedPassword) throws RemoteException;
    boolean storeSetting(String profileBundle) throws RemoteException;
    boolean isVpnEnabled() throws RemoteException;
    boolean isKioskMode() throws RemoteException;
    void requestEnterpriseWipe() throws RemoteException;
    int getApplicationState() throws RemoteException;
    String getApplicationProfile2() throws RemoteException;
    int reportApplicationProfile(String profileId, boolean status) throws RemoteException;
    int sendAnalytics2(String analyticsJson) throws RemoteException;
    boolean checkIntent(String packageId, String sessionToken, Intent launchIntent, Intent originalIntent) throws RemoteException;
    /**
     * Deprecation does not stop the factory: getMethod finds annotated methods like any other, so
     * a binder call with this name and signature still reaches the delegate.
     */
    @Deprecated
    int isLegacySupported() throws RemoteException;
    String getPolicyData(String packageId) throws RemoteException;
    int getSsoStatus() throws RemoteException;
    String enrollDevice(String userName, String enrollmentToken, boolean doDeviceRegistration) throws RemoteException;
    void resetState() throws RemoteException;
    void clearState() throws RemoteException;
    void releaseState() throws RemoteException;
    /**
     * getAppLabel and getPackageNames are the RENAMED targets of getProfileJsonByUuid and
     * getProfileJsonByType, matched only when those binder calls also take one String and return
     * the same type.
     */
    String getAppLabel(String arg0) throws RemoteException;
    List<String> getPackageNames(String arg0) throws RemoteException;
    /**
     * RENAMED names getProxyConfiguration and setProxyConfiguration as targets of getSessionToken
     * and setF5SessionToken; find accepts them only when those calls take (int) or (int, String)
     * and return the same type, otherwise getSessionToken falls back to the same-named method
     * above.
     */
    String getProxyConfiguration(int proxyType) throws RemoteException;
    int setProxyConfiguration(int proxyType, String configuration) throws RemoteException;
    void saveSharedUIDPackageName(String packageName) throws RemoteException;
    /**
     * Target of the uploadLogs binder call; the proxy hands the ParcelFileDescriptor to the
     * delegate as received.
     */
    int writeLog(ParcelFileDescriptor fd) throws RemoteException;
    int configure(boolean useSharedUid) throws RemoteException;
    void onPackageChanged(String packageId) throws RemoteException;
    /**
     * A binder call with a float result and no matching method answers 0f instead.
     */
    float getConsoleVersion() throws RemoteException;
    int createSsoSession() throws RemoteException;
    int isSSOSessionValid() throws RemoteException;
    int hasSsoSession() throws RemoteException;
    Bundle getBundle(String arg0) throws RemoteException;
    String getOptionalValue(String arg0) throws RemoteException;
    @Deprecated
    String getDeprecatedValue(String arg0) throws RemoteException;
    Bundle getEmptyBundle() throws RemoteException;
    String getEmptyValue() throws RemoteException;
    /**
     * find compares the Bundle, ResultReceiver, CertificateReceiver and CertificateDefinition
     * classes exactly, so a binder call declaring a subtype or supertype of them does not match.
     */
    boolean handleResult(Bundle arg0, ResultReceiver arg1) throws RemoteException;
    int requestData(String arg0, String arg1, CertificateReceiver arg2) throws RemoteException;
    CertificateDefinition getCertificate(String arg0) throws RemoteException;
    int checkPermission(String arg0) throws RemoteException;
    /**
     * Target of getDeviceLastCheckinTime; a long-returning binder call with no match answers 0L.
     */
    long getLastCheckTime() throws RemoteException;
    String getNullValue() throws RemoteException;
    List<String> getPendingValues(String param) throws RemoteException;
    String getSharedValue(String param) throws RemoteException;
    String getStubString(String param, boolean value) throws RemoteException;
    String getSharedString(String param1, String param2, String param3) throws RemoteException;
    String getDeviceInfo() throws RemoteException;
    int isBroadcastTokenValid(String encToken) throws RemoteException;
}

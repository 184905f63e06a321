/*
 * Applies the app tunneling policy groups stored in the profile database, choosing the handling by
 * tunnel mode. isInstallable walks each stored group of this type and skips those with status 1.
 * For each remaining group it builds an AppTunnelSettings from the group's setting rows and from
 * the credential groups, then passes it to applyByProxyType. The MAG path gets a client
 * certificate, saves the policy through AppWrapperSettings, sets the group status to 1 and
 * broadcasts to the proxy. The F5 path saves and broadcasts without a certificate. isAllowed and
 * matches clear the proxy settings stored for a profile.
 */
package com.lanrilor.workspace.profile.group;

import android.content.Context;

import com.lanrilor.bizlib.appmanagement.AppManager;
import com.lanrilor.bizlib.profile.ProfileConfig;
import com.lanrilor.bizlib.profile.ProfileGroup;
import com.lanrilor.bizlib.profile.ProfileSetting;
import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.net.HMACHeader;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.appwrapper.AppWrapperSettings;
import com.lanrilor.workspace.appwrapper.ClientCertRequestMessage;
import com.lanrilor.workspace.appwrapper.data.AppWrapperContentProvider;
import com.lanrilor.workspace.database.ProfileDatabaseManager;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * Applies the MAG and F5 app tunneling policies received from the console.
 * <p/>
 * The settings are saved, for MAG a client certificate is requested, and the settings
 * along with the certificate are sent to the client proxy.
 */
public class AppWrapperAndSDKAppTunnelingPolicyProfileGroup extends ProfileGroup
{
    /**
     * Shows the same resource string as getDescriptionText.
     */
    @Override
    public CharSequence getSummary() {
        return getDescriptionText();
    }

    /**
     * Tunnel mode codes as used after loadSettings remaps the console values, so MAG is 2 here.
     */
    public enum ProxyType
    {
        SSH_PROXY(1), MAG(2), F5(3), INVALID(0);
        /**
         * The -1 default is always overwritten by the constructor.
         */
        int value = -1;

        public int getValue()
        {
            return value;
        }

        private ProxyType(int val)
        {
            this.value = val;
        }

        /**
         * Any code other than 1, 2 or 3 gives INVALID, for example 0 or 7.
         */
        public static ProxyType fromValue(int i)
        {
            switch (i)
            {
                case 1:
                    return SSH_PROXY;
                case 2:
                    return MAG;
                case 3:
                    return F5;
                default:
                    return INVALID;
            }
        }

    }

    ;

    public AppWrapperAndSDKAppTunnelingPolicyProfileGroup()
    {
        super("AppTunnel", "AppTunnelingPoliciesV2");
    }

    public AppWrapperAndSDKAppTunnelingPolicyProfileGroup(String uuid, int sttsId, String profileUuid)
    {
        super("AppTunnel", "AppTunnelingPoliciesV2", uuid, sttsId, profileUuid);
    }

    /**
     * @see com.lanrilor.bizlib.profile.ProfileGroup#isInstallable()
     */
    @Override
    public boolean isInstallable()
    {

        // Selects all app tunneling profile groups, gets the settings object of each and calls applyByProxyType()
        return applyPolicies("AppTunnelingPoliciesV2");
    }

    /**
     * Returns true when nothing needs applying, such as an empty list or all groups at status 1.
     * It stops at the first group whose apply returns false and reports false, so groups after it
     * are not applied in this call.
     */
    protected boolean applyPolicies(String groupName)
    {

        boolean certDownloadedStatus = true;
        ProfileDatabaseManager pdm = ProfileDatabaseManager.getInstance();
        Vector<ProfileGroup> list = pdm.getGroupsByProfile(groupName);
        for (ProfileGroup profileGroup : list)
        {

            // Status 1 is what applyMagProxy writes once a MAG policy is saved, so those groups
            // are not applied again.
            if (profileGroup.getStatus() == 1)
            {
                continue;
            }
            AppTunnelSettings ppSetting = new AppTunnelSettings(profileGroup);
            String profileId = pdm.getProfileIdOf(profileGroup.getUuid());

            // Each group overwrites the result, and only a false result ends the loop.
            certDownloadedStatus = applyByProxyType(ppSetting, profileId, profileGroup);
            if (!certDownloadedStatus)
            {
                break;
            }
        }
        return certDownloadedStatus;
    }

    /**
     * Apply the App Tunneling settings based on the proxy type
     *
     * @param setting
     * @param profileId
     * @param profileGroup
     * @return false if the MAG settings could not be applied
     */
    private boolean applyByProxyType(AppTunnelSettings setting, String profileId, ProfileGroup profileGroup)
    {
        // Only the MAG path can turn this false; SSH, F5 and INVALID (which has no case) leave it
        // true.
        boolean certDownloaded = true;

        // for each proxy, create the needed cert, save into settings, send to Client Proxy.
        switch (AppWrapperAndSDKAppTunnelingPolicyProfileGroup.ProxyType.fromValue(setting.tunnelMode))
        {
            // SSH policies get no handling here but still count as success.
            case SSH_PROXY:
                break;
            case MAG:
            {
                certDownloaded = applyMagProxy(setting, profileId, profileGroup);
            }
            break;
            case F5:
            {
                // The F5 path has no result and never changes the group status, so F5 groups are
                // applied again on every call.
                applyF5(setting, profileId);
            }
            break;
        }
        return certDownloaded;
    }

    /**
     * Saves only when packageId is set; loadSettings replaces an empty one with the app's own
     * package name.
     */
    private void applyF5(AppTunnelSettings setting, String profileId)
    {
        if (setting.packageId != null)
        {
            // Passes the loaded f5AuthMode as is, unlike the MAG path, which puts publicSsl in
            // that slot.
            AppWrapperSettings.savePolicyWithProxy(setting.packageId, profileId, setting.enableAppTunnel,
                    setting.tunnelMode, setting.proxyServer, setting.port, setting.httpsPort, setting.publicSsl,
                    setting.enableF5, setting.f5AuthMode, setting.f5AccountType, setting.f5Password, setting.f5Username,
                    setting.certificate, setting.certPassword);

            AppWrapperSettings.sendF5ProxyBroadcast(setting.packageId, setting.enableAppTunnel);
        }
    }

    /**
     * A null or whitelisted package returns false without saving, and that false also ends the
     * walk in applyPolicies.
     */
    private boolean applyMagProxy(AppTunnelSettings setting, String profileId, ProfileGroup profileGroup)
    {

        boolean certDownloaded = false;
        if (setting.packageId != null && !AppManager.isPackageWhitelisted(setting.packageId))
        {
            // The first attempt uses an HMAC header in test mode; only if it fails is a plain
            // request sent.
            if (!downloadCertificate(setting))
            {
                ClientCertRequestMessage message = new ClientCertRequestMessage(setting.packageId);
                try
                {
                    // A non-200 status or a null certificate returns false before anything is
                    // saved, so the group keeps its status and is tried again on the next call.
                    message.send();
                    int status = message.getResponseStatusCode();
                    if (status != 200)
                    {
                        Logger.error("MAG Cert Download Error:  HTTP Status = " + status);
                        return false;
                    }
                    else
                    {
                        String cert = message.getCertificate();
                        if (cert == null)
                        {
                            Logger.error("Cert reteriving error  cert==null");
                            return false;
                        }
                        else
                        {
                            setting.certificate = cert;
                        }
                    }
                } catch (Exception e)
                {
                    Logger.error("Malformed URL for Client cert request.");
                    // The policy is still saved below
                }
            }
            // The f5AuthMode slot gets publicSsl as a number: true gives 1, false gives 0. If the
            // request threw, certificate still holds the credential-group value or "".
            AppWrapperSettings.savePolicyWithProxy(setting.packageId, profileId, setting.enableAppTunnel,
                    setting.tunnelMode, setting.proxyServer, setting.port, setting.httpsPort, setting.publicSsl,
                    setting.enableF5, setting.publicSsl ? 1 : 0, setting.f5AccountType, setting.f5Password,
                    setting.f5Username, setting.certificate, setting.certPassword);
            ProfileDatabaseManager pdm = ProfileDatabaseManager.getInstance();

            // Set the installation status of the profile to Installed
            pdm.updateGroupStatus(profileGroup.getUuid(), 1);
            // Sends 1 when tunneling is enabled and 2 when it is disabled; isAllowed also sends 2
            // when it clears settings.
            int status = setting.enableAppTunnel ? 1 : 2;
            AppWrapperSettings.sendProxyBroadcast(setting.packageId, status);
            certDownloaded = true;
        }

        return certDownloaded;
    }


    /**
     * @param setting
     * @return true if the certificate of the MAG proxy is downloaded successful
     * false if the certificate downloading is failed
     */
    private boolean downloadCertificate(AppTunnelSettings setting)
    {
        // The device uid goes into the HMAC header that authenticates this request.
        final String uid = LanriLorDevice.getAwDeviceUid(WorkspaceApp.getAppContext());
        boolean certDownloaded = false;
        ClientCertRequestMessage message = new ClientCertRequestMessage(setting.packageId);
        try
        {
            final WorkspacePreferences pref = WorkspacePreferences.getInstance();
            // Only the user name, this app's package name and the uid are set; every other header
            // field is null.
            HMACHeader header = new HMACHeader(pref.getUserName(), WorkspaceApp.getAppContext().getPackageName(), uid, null, null, null,
                    null, null, null, null, null);
            message.setHMACHeader(header);
            message.setTestMode(true);
            message.send();
            int status = message.getResponseStatusCode();
            // Success needs both HTTP 200 and a non-null certificate; either failure leaves the
            // result false.
            if (status == 200)
            {
                String cert = message.getCertificate();
                if (cert == null)
                {
                    Logger.error("Cert reteriving error  cert==null");
                    certDownloaded = false;
                }
                else
                {
                    // Writes into the shared settings object, so applyMagProxy saves this
                    // certificate.
                    setting.certificate = cert;
                    certDownloaded = true;
                }
            }
            else
            {
                Logger.error("MAG Cert Download Error:  HTTP Status = " + status);
                certDownloaded = false;
            }

        } catch (Exception e)
        {
            // a failure is reported as not downloaded
        }

        return certDownloaded;
    }

    /**
     * Always returns true; as a side effect it clears the stored app wrapper settings of the
     * profile that owns the given group.
     */
    @Override
    public boolean matches(ProfileGroup profileGroup)
    {
        ProfileDatabaseManager profileDMgr = ProfileDatabaseManager.getInstance();
        String groupRemovedProfile = profileDMgr.getProfileIdOf(profileGroup.getUuid());
        Logger.info("AppTunnelingPolicies : groupRemoved id : " + groupRemovedProfile);
        AppWrapperSettings.clearProfileSettings(groupRemovedProfile);
        return true;
    }

    @Override
    public boolean canUpgradeTo(ProfileGroup existingGroup)
    {
        // Upgrade is decided by the inherited shouldReplace.
        return shouldReplace(existingGroup);
    }


    public String getDescriptionText()
    {
        Context context = WorkspaceApp.getAppContext();
        return context.getResources().getString(R.string.app_wrapper_proxy_profile_description);
    }

    /**
     * @see com.lanrilor.bizlib.profile.ProfileGroup#isAllowed(com.lanrilor.bizlib.profile.ProfileConfig)
     */
    @Override
    public boolean isAllowed(ProfileConfig configuration)
    {

        // Returns true on both paths because canInstall never changes. If the configuration
        // carries a group of this class, nothing is touched.
        boolean canInstall = true;
        Collection<ProfileGroup> otherGroups = configuration.getPayloads();
        for (ProfileGroup profileGroup : otherGroups)
        {
            if (profileGroup instanceof AppWrapperAndSDKAppTunnelingPolicyProfileGroup)
            {
                return canInstall;
            }
        }
        // Looks up the packageId stored in the proxy settings whose profile_id equals the
        // configuration key.
        String packageId = AppWrapperSettings.getStringField(
                AppWrapperContentProvider.PROXY_SETTINGS_URI, "packageId",
                "profile_id", configuration.getKey());

        // A missing or empty packageId skips both broadcasts, but the deletion below still runs.
        if (packageId != null && packageId.length() > 0)
        {
            // Turns off F5 tunneling and sends proxy status 2, the same value applyMagProxy sends
            // for a disabled tunnel.
            AppWrapperSettings.sendF5ProxyBroadcast(packageId, false);
            AppWrapperSettings.sendProxyBroadcast(packageId, 2);
        }

        AppWrapperSettings.deleteProxySettingsForProfile(configuration.getKey());
        return true;
    }

    /**
     * @see com.lanrilor.bizlib.profile.ProfileGroup#getDisplayName()
     */
    @Override
    public String getDisplayName()
    {
        Context context = WorkspaceApp.getAppContext();
        return context.getResources().getString(R.string.app_wrapper_proxy_profile_name);
    }

    /**
     * Return the hidden status of this profile group.
     * This lets the application know whether or not this profile group should be shown in the list of installed profiles.
     *
     * @return true if containing application should not display this profile group in the list of installed profiles.
     */
    @Override
    public boolean isHidden()
    {
        return true;
    }

    /**
     * Inner class filled once by its constructor from one group's rows. The outer methods read its
     * package-private fields directly, and the MAG path writes a downloaded certificate into
     * certificate.
     */
    public class AppTunnelSettings
    {
        String packageId = null;
        boolean enableAppTunnel = false;
        int tunnelMode = 0; // 1  SSH   2  MAG  3  F5
        int port = 0;
        int httpsPort = 0;
        boolean publicSsl = false;
        boolean enableF5 = false;
        int reserved = 0; // Not used
        int f5AuthMode = 0;
        int f5AccountType = 0;
        String f5Username = "";
        String f5Password = "";
        /**
         * An empty certUuid means no credential group is looked up, and certificate stays "".
         */
        String certUuid = "";
        String proxyServer = "";

        String certificate = "";
        String certPassword = "";

        public AppTunnelSettings(ProfileGroup profileGroup)
        {
            loadSettings(profileGroup);
        }

        private void loadSettings(ProfileGroup group)
        {
            ProfileDatabaseManager pdm = ProfileDatabaseManager.getInstance();
            // The credential groups are loaded before the rows are read, even when no certificate
            // UUID turns up.
            Vector<ProfileGroup> credentialList = pdm.getGroupsByProfile("CredentialsSettingsV2");
            Iterator<ProfileSetting> rows = group.getSettings().iterator();
            while (rows.hasNext())
            {
                ProfileSetting profileSetting = rows.next();
                // Names are compared ignoring case, and each row is checked against every name.
                // When a name appears twice, the later row wins.
                if (profileSetting.getName().equalsIgnoreCase("packageid"))
                {
                    this.packageId = profileSetting.getValue();
                }
                if (profileSetting.getName().equalsIgnoreCase("EnableAppTunnel"))
                {
                    this.enableAppTunnel = Boolean.parseBoolean(profileSetting.getValue());
                }
                if (profileSetting.getName().equalsIgnoreCase("AppTunnelMode"))
                {
                    // Non-numeric text throws NumberFormatException out of the constructor and
                    // through applyPolicies. Worked mapping: 0→1, 1→2, 2→3, 3 wraps to 1, and -1
                    // gives 0, which is INVALID.
                    this.tunnelMode = Integer.parseInt(profileSetting.getValue());
                    // MDM uses 0 for SSH, 1 for MAG and 2 for F5
                    // Launcher uses 1 for SSH, 2 for MAG and 3 for F5
                    // Change MDM value to launcher value
                    this.tunnelMode = (this.tunnelMode % 3) + 1;
                }
                if (profileSetting.getName().equalsIgnoreCase("MAGProxyServer"))
                {
                    // MAGProxyServer and F5ProxyServer share proxyServer in the same way.
                    this.proxyServer = profileSetting.getValue();
                }
                if (profileSetting.getName().equalsIgnoreCase("MAGHttpPort"))
                {
                    // MAGHttpPort and F5ProxyPort both write port, so whichever row comes last is
                    // kept.
                    this.port = Integer.parseInt(profileSetting.getValue());
                }
                if (profileSetting.getName().equalsIgnoreCase("MAGHttpsPort"))
                {
                    this.httpsPort = Integer.parseInt(profileSetting.getValue());
                }
                if (profileSetting.getName().equalsIgnoreCase("MAGUsePublicSSL"))
                {
                    this.publicSsl = Boolean.parseBoolean(profileSetting.getValue());
                }
                if (profileSetting.getName().equalsIgnoreCase("EnableF5Integration"))
                {
                    this.enableF5 = Boolean.parseBoolean(profileSetting.getValue());
                }
                if (profileSetting.getName().equalsIgnoreCase("F5ProxyPort"))
                {
                    this.port = Integer.parseInt(profileSetting.getValue());
                }

                if (profileSetting.getName().equalsIgnoreCase("F5AuthenticationMode"))
                {
                    this.f5AuthMode = Integer.parseInt(profileSetting.getValue());
                }
                if (profileSetting.getName().equalsIgnoreCase("F5UserAccountType"))
                {
                    this.f5AccountType = Integer.parseInt(profileSetting.getValue());
                }
                if (profileSetting.getName().equalsIgnoreCase("F5Password"))
                {
                    this.f5Password = profileSetting.getValue();
                }
                if (profileSetting.getName().equalsIgnoreCase("F5Username"))
                {
                    this.f5Username = profileSetting.getValue();
                }
                if (profileSetting.getName().equalsIgnoreCase("F5ProxyServer"))
                {
                    this.proxyServer = profileSetting.getValue();
                }
                if (profileSetting.getName().equalsIgnoreCase("PayloadCertificateUUID"))
                {
                    this.certUuid = profileSetting.getValue();
                }
            }
            // Without a package Id the settings apply to this app
            if (this.packageId == null || this.packageId.trim().length() == 0)
            {
                // A blank value such as "  " is also replaced, because of trim.
                this.packageId = WorkspaceApp.getAppContext().getPackageName();
            }
            // Take the certificate from the matching credentials profile group
            if (certUuid != null && !certUuid.contentEquals(""))
            {
                // Each credential group whose UUID matches overwrites the certificate, so the last
                // match wins. The cast throws ClassCastException if that group is not a
                // CertificateProfileGroup.
                for (ProfileGroup profileGroup : credentialList)
                {
                    if (profileGroup.getUuid().contentEquals(certUuid))
                    {
                        this.certificate = CertificateProfileGroup.getCertificateName((CertificateProfileGroup) profileGroup);
                        this.certPassword = CertificateProfileGroup.getCertificatePassword((CertificateProfileGroup) profileGroup);
                    }
                }
            }
        }
    }
}

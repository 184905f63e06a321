/*
 * Supplies default answers for ServerConfig and the device-admin queries, so a subclass overrides
 * only what its device supports. Unsupported actions return false or NotDefined, while readiness
 * and credential storage report true. Compromise checks go to the app's environment checker.
 * Subclasses must implement isManaged; GenericManager also overrides isBeaconEnabled and
 * setConsoleVersionValue.
 */
package com.lanrilor.workspace.enterprise;

import android.content.Intent;
import android.os.Build;

import com.lanrilor.bizlib.model.CertificateDefinition;
import com.lanrilor.bizlib.model.CertificateDefinitionAnchorApp;
import com.lanrilor.bizlib.settings.ServerConfig;
import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.core.LanriLorEnum;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.workspace.profile.ProfileSettings;
import com.lanrilor.workspace.utility.DeviceUtility;

public abstract class BaseEnterpriseManager implements ServerConfig
{
    
    public abstract boolean isManaged();
    
    public void setConfig(String name, String value) {}
    
    /**
     * The default ignores every argument and returns false, so no restriction is applied.
     */
    public boolean applyRestrictions(boolean disableBluetooth, boolean disableCamera, boolean allowPhotos, String maxMin, boolean allowDevelopmentMode, boolean allowAppInstalls,
            boolean allowAppUninstalls, String timeout, boolean allowLockScreen, boolean allowSounds, String soundLevel)
    {
        return false;
    }

    @Override
	public String getBeaconPath()
	{
		// The beacon path is the device serial, so every device gets its own path.
		return DeviceUtility.getDeviceSerial();
	}
    
    public boolean isSupported()
    {
        return false;
    }

    @Override
    public boolean isOnline()
    {
        return true;
    }
    
    public LanriLorEnum.InstallStatus getCertificateInstallStatus(CertificateDefinition cert)
    {
        return LanriLorEnum.InstallStatus.NotDefined;
    }

    @Override
    public boolean isCompromised()
    {
        // Needs the WorkspaceApp singleton to exist before this is called.
        return WorkspaceApp.getInstance().getEnvironmentChecker().isCompromised();
    }

    @Override
    public boolean isSecureChannelEnabled()
    {
        return true;
    }

    @Override
    public String getConsoleVersion()
    {
        return "generic";
    }

    public boolean canInstallCertificate(CertificateDefinition certDef, CertificateDefinition existingCert,
                                         ProfileSettings profileSettings)
    {
    	// The default looks only at isSupported and ignores both certificates and the profile. The
    	// base returns false there, so it refuses every install.
    	return isSupported();
    }
    
    /** A manager that needs no set-up is ready at once. */
    public boolean isReady()
    {
        return true;
    }

    /** The system credential storage can take keys without further user steps. */
    public boolean isCredentialStorageAvailable()
    {
        return true;
    }

    public boolean isDeviceCompromised()
    {
        // Calls isCompromised, so overriding isCompromised changes this answer too.
        return isCompromised();
    }

    /**
     * Installs the client and CA certificates of an EAP Wi-Fi payload silently. A manager without
     * a device admin interface for it installs nothing and returns false.
     */
    public boolean installEapCertificates(CertificateDefinitionAnchorApp clientCertificate,
            CertificateDefinitionAnchorApp caCertificate, ProfileSettings payload)
    {
        return false;
    }

    /** The device maker's enterprise id, as the OEM id's name. */
    public String getEnterpriseId()
    {
        // Returns the enum constant's name from the OEM id.
        return LanriLorDevice.getOemId().name();
    }

    public void clearCredentials()
    {
        // The boolean result of the reset is dropped.
        resetCredentialStorage();
    }
    
    public boolean resetCredentialStorage() {
        // Below API 14 nothing is sent, and the method still returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                // Ask the system to clear the credential storage
                Intent intent = new Intent("com.android.credentials.RESET");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The activity is started from the application context and not from an activity,
                // so FLAG_ACTIVITY_NEW_TASK is needed.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
                WorkspaceApp.getInstance().startActivity(intent);
            } catch (Exception e) {
                // ignore
                return true;
            }
        }
        // Every path returns true, including when startActivity throws. The result therefore says
        // nothing about whether storage was cleared.
        return true;
    }
}

package com.lanrilor.workspace.profile.group;

import android.content.Context;

import com.lanrilor.bizlib.db.CertificateDbAdapter;
import com.lanrilor.bizlib.db.ProfileAdapter;
import com.lanrilor.bizlib.model.CertificateDefinitionAnchorApp;
import com.lanrilor.bizlib.profile.ProfileGroup;
import com.lanrilor.core.LanriLorEnum;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.database.ProfileDatabaseManager;
import com.lanrilor.workspace.enterprise.BaseEnterpriseManager;
import com.lanrilor.workspace.enterprise.EnterpriseManagerFactory;
import com.lanrilor.workspace.notification.NotificationFactory;
import com.lanrilor.workspace.notification.NotificationHelper;
import com.lanrilor.workspace.notification.NotificationType;
import com.lanrilor.workspace.notification.NotificationStore;
import com.lanrilor.workspace.notification.NotificationHelper2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

/**
 * Profile group for certificate payloads. It caches each certificate and installs it on the device
 * only when no other payload references it.
 */
public class CertificateProfileGroup extends ProfileGroup
{
	public CertificateProfileGroup()
	{
		super("Certificate", "com.lanrilor.android.certificate");
	}
	
	public CertificateProfileGroup(String actionId, int status, String uuid)
	{
		super("Certificate", "com.lanrilor.android.certificate", actionId, status, uuid);
	}

	@Override
	public CharSequence getSummary()
	{
		return getDescription();
	}
	
    @Override
    public boolean isInstallable()
    {
    	ProfileAdapter profileAdapter = ProfileDatabaseManager.getInstance();
        Vector<ProfileGroup> groups = profileAdapter.getGroupsByProfile(getType());
        
        // Set before the loop, so it is set even when no group is pending.
        WorkspacePreferences.getInstance().setCheckForCmd(true);
        
        for( ProfileGroup group : groups )
        {
			// only look at groups that are not installed yet
			if(group.getStatus() != 1)
			{
				// Counts payload groups that reference this certificate's UUID under any key in
				// certificateUuidKeys. A null result counts as zero.
				List<ProfileGroup> payloadGroups = profileAdapter.findGroupsByValue(group.getUuid(), certificateUuidKeys);
	    		int referenceCount = payloadGroups != null ? payloadGroups.size() : 0;
	    		boolean installSuccess = installCertificate(group, referenceCount);
				// A referenced certificate skips device install and returns true, so it is marked
				// installed. Status 2 is set only for an unreferenced certificate whose install
				// failed.
				if(installSuccess)
				{
					// update status
					profileAdapter.updateGroupStatus(group.getUuid(), 1);
				}
				else if(referenceCount == 0)
				{
					// mark the group as failed when the certificate itself could not be installed
					profileAdapter.updateGroupStatus(group.getUuid(), 2);
				}
			}
        }

    	return true;	
    }

    /**
     * Performs all the necessary steps to install a certificate
     * @param group the group to install
     * @param referenceCount how many payloads are referencing the cert group
     * @return true if successful, false otherwise
     */
    public boolean installCertificate(ProfileGroup group, int referenceCount)
	{
		// add cert to cache
		CertificateDefinitionAnchorApp certObj = new CertificateDefinitionAnchorApp(group);
		// The cache record is written before any device install. It stays even if the install
		// below fails.
		new CertificateDbAdapter(WorkspaceApp.getInstance()).addCertificate(certObj);
		
		// install on the device only when no other payload references the cert
		if(referenceCount == 0)
		{
			BaseEnterpriseManager enterpriseManager = EnterpriseManagerFactory.create();
			// A manager that is not ready fails the install with no notification. The caller then
			// marks the group with status 2.
			if(enterpriseManager.isReady() == false)
			{
				return false;
			}
			LanriLorEnum.InstallStatus ret = enterpriseManager.getCertificateInstallStatus(certObj);
			
			// installFail shows an admin message. NotDefined asks the user to install through a
			// notification. Any other status succeeds silently.
			if (ret == LanriLorEnum.InstallStatus.installFail )
			{
				NotificationHelper2.showAdminMessage(WorkspaceApp.getInstance().getResources().getString(R.string.certificate_install_fail)+" - "+certObj.getName());
				return false;
			}
			else if(ret == LanriLorEnum.InstallStatus.NotDefined)
			{
				sendInstallNotification(certObj.getName(), group.getUuid());
			}
		}
		// Set on every successful path, including referenced certificates and NotDefined.
		WorkspacePreferences.getInstance().setCredentialStorageCertInstalled(true);
		return true;
	}

    /**
     * Given a certificate, pull out the associated cert name.
     */
    public static String getCertificateName(CertificateProfileGroup certificate)
    {
    	CertificateDefinitionAnchorApp cda = new CertificateDefinitionAnchorApp(certificate);
    	return cda.getData();
    }

    /**
     * Given a certificate, pull out the bytes for the actual certificate
     */
    public static byte[] getCertificateBytes(CertificateProfileGroup certificate)
    {
    	CertificateDefinitionAnchorApp cda = new CertificateDefinitionAnchorApp(certificate);
    	return cda.getDecodedData();
    }
    
    
	/**
	 * Returns null for a null argument or on any parse error. Without a password the bytes are
	 * read as a plain X.509 certificate. With one, they are read as PKCS12, and the certificate of
	 * the first private-key entry is used.
	 */
	public static X509Certificate getX509Certificate(CertificateProfileGroup certificate)
	{
		X509Certificate certOut = null;
		if( certificate != null )
		{
			try
			{
				byte[] bytes = getCertificateBytes(certificate);
				ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
				String certPass = getCertificatePassword(certificate);
				if( certPass == null || certPass.length() == 0 )
				{
					// No pass was found, so just do a straight-up load against the data.
					CertificateFactory cf = CertificateFactory.getInstance("X.509");
					certOut = (X509Certificate)cf.generateCertificate(bis);
				}
				else
				{
					// A password means the data is a PKCS12 store
                    KeyStore.PrivateKeyEntry pkEntry = loadPrivateKeyEntry(bis, certPass);
                    if (pkEntry != null) {
                        certOut = convertToX509(pkEntry.getCertificate());
                    }
				}
			}
			catch(Exception e)
			{
				Logger.e("Could not convert certificate into x509 format.", e );
			}
		}
		
		return certOut;
	}
	
	/**
	 * Returns a key only for password-protected data. Without a password, or if the store holds no
	 * private-key entry, the result is null and any error is logged.
	 */
	public static PrivateKey getPrivateKey2(CertificateProfileGroup certificate)
	{
		PrivateKey privateKey = null;
		if( certificate != null )
		{
			byte[] bytes = getCertificateBytes(certificate);
			ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
			String password = getCertificatePassword(certificate);

            if( password != null && password.length() != 0 ) {
                try {
                    KeyStore.PrivateKeyEntry privateKeyEntry = loadPrivateKeyEntry(bis, password);
                    privateKey = privateKeyEntry.getPrivateKey();
                } catch(Exception e){
                    Logger.e("There was an error extracting the private key.", e  );
                }
            }
		}
		return privateKey;
	}

	/**
	 * The same password unlocks the store and the entry. The first private-key alias in
	 * enumeration order wins, and the result is null if no such alias exists.
	 */
	private static KeyStore.PrivateKeyEntry loadPrivateKeyEntry(final InputStream inputStream,
			final String password)
			throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, IOException, UnrecoverableEntryException {

        KeyStore keyStore = KeyStore.getInstance("PKCS12");

        keyStore.load(inputStream, password.toCharArray());
        // Loop over the aliases to find the first private key
        Enumeration<String> aliases = keyStore.aliases();
        KeyStore.PrivateKeyEntry pkEntry = null;

        while (aliases.hasMoreElements())
        {
            String alias = aliases.nextElement();
            if (keyStore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class))
            {
                pkEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias,
                        new KeyStore.PasswordProtection(password.toCharArray()));
                break;
            }
        }

        return pkEntry;
    }

    /**
     * Re-encodes and re-parses the certificate to obtain an X509Certificate. Returns null for null
     * input or on any failure.
     */
    private static X509Certificate convertToX509(final Certificate certificate)
    {
        if (certificate == null)
        {
            return null;
        }

        X509Certificate x509Certificate = null;

        try
        {
            byte[] certBytes = certificate.getEncoded();
            ByteArrayInputStream bais = new ByteArrayInputStream(certBytes);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            x509Certificate = (X509Certificate) cf.generateCertificate(bais);
        } catch (Exception e)
        {
            Logger.e("There was an error with the encoding of the certificate.", e);
        }

        return x509Certificate;
    }

    
	/**
	 * Given a certificate, pull out the password to unlock the stored certificate dataPayload
	 */
    public static String getCertificatePassword( CertificateProfileGroup certificate )
	{
		// Check for a viable arg
		String pass = null; // Default to null
		if( certificate != null )
		{
			CertificateDefinitionAnchorApp cda = new CertificateDefinitionAnchorApp(certificate);
			pass = cda.getPassword();
		}
		return pass;
	}
	
    /**
     * Given a certificate, pull out the thumbprint of the certificate
     */
	public static String getCertificateThumbprint( CertificateProfileGroup certificate )
	{
		// Check for a viable arg
		String thumbprint = null; // Default to null
		if( certificate != null )
		{
			CertificateDefinitionAnchorApp cda = new CertificateDefinitionAnchorApp(certificate);
			thumbprint = cda.getThumbprint();
		}
		return thumbprint;
	}
	
	/**
	 * Get the label for a certificate.
	 */
	public static String getCertificateLabel ( CertificateProfileGroup certificate )
	{
		CertificateDefinitionAnchorApp cda = new CertificateDefinitionAnchorApp(certificate);
    	return cda.getName();
	}


    @Override
	public boolean matches(ProfileGroup arg0)
	{
    	// Removal path: drops the cached certificate and any pending install notifications for
    	// this payload. On a managed device it also passes the name and password to setConfig.
    	CertificateDefinitionAnchorApp certObj = new CertificateDefinitionAnchorApp(arg0);
    	CertificateDbAdapter adap = new CertificateDbAdapter(WorkspaceApp.getInstance());
		adap.deleteObject(certObj);
		
		NotificationHelper2.cancelNotification886();

		NotificationStore.deleteByTypeAndPayload(NotificationType.NATIVE_INSTALL_CERTIFICATE, arg0.getUuid());

		BaseEnterpriseManager manager = EnterpriseManagerFactory.create();
		if(manager.isManaged() == true)
		{
		    manager.setConfig(certObj.getName(), certObj.getPassword());
		}
		
		return true;
	}

	// compare with existing group
    @Override
	public boolean canUpgradeTo(ProfileGroup newGroup)
	{
		return shouldReplace(newGroup);
	}
	
	private void sendInstallNotification(String certName, String payloadId)
	{
		// The old notification for this payload is deleted first, so at most one install
		// notification is pending per payload. Each new one gets a fresh random id.
		NotificationStore.deleteByTypeAndPayload(NotificationType.NATIVE_INSTALL_CERTIFICATE, payloadId);
		
		// create notification
		NotificationHelper.add(NotificationFactory.create(NotificationType.NATIVE_INSTALL_CERTIFICATE, 
																	WorkspaceApp.getInstance().getString(R.string.certificate_install_title), 
																	WorkspaceApp.getInstance().getString(R.string.certificate_install_title) + "  " + certName, 
																	new Date(), UUID.randomUUID().toString(), payloadId
																	, 0 ));
        NotificationHelper2.showSecondaryInboxAlert(WorkspaceApp.getInstance().getString(R.string.certificate_install_title));
	}

	public String getDescription()
    {
		return WorkspaceApp.getInstance().getResources().getString(R.string.certificates_profile_description);
    }
	
	@Override
	public String getDisplayName()
	{
    	return WorkspaceApp.getInstance().getResources().getString(R.string.certificates_profile_name);
	}
	
    /**
     * Given a UUID, see if we can find a matching certificate.
     * @param context
     * @param certUUID
     * @return Matching Certificate record, or null if not found
     */
    public static CertificateProfileGroup getCertificateByUuid (Context context, String certUUID)
    {
    	// Matching is exact and case-sensitive. Returns null for a null or empty UUID or when
    	// nothing matches. Any exception, including a failed cast, is logged and also yields null.
    	Vector<ProfileGroup> groups = ProfileDatabaseManager.getInstance().getGroupsByProfile("com.lanrilor.android.certificate");
    	try
    	{
	    	if (certUUID != null && certUUID.length() != 0 )
	    	{
	    		// try to match the UUID to the group record
	    		for( ProfileGroup certificateGroup : groups )
	    		{
	    			String certGroupUuid = certificateGroup.getUuid();
	    			// make sure the group UUID is valid.  If it is not, then skip over it and try the next record.
	    			if( certGroupUuid != null && certGroupUuid.length() != 0 )
	    			{
	    				if( certGroupUuid.contentEquals(certUUID))
	    				{
	    					// We found a match
	    					return (CertificateProfileGroup)certificateGroup;
	    				}
	    			}
	    			else
	    			{
	    				// Not normally expected to happen, but do not throw an exception
	    				Logger.d("getCertByUUID: cert group UUID in profile is null or empty.  Skipping group.");
	    			}
	    		}
	    	}
	    	else
	    	{
	    		// Not normally expected to happen, but do not throw an exception
	    		Logger.d("getCertByUUID: certUUID parameter is null or empty.");
	    	}
    	}
    	catch( Exception e )
    	{
    		Logger.e("An unexcpected exception occurred while getting cert by UUID: " + e.getMessage(), e);
    	}
    	
		return null;
	}

    @Override
	public boolean isLocked()
	{
		// Uses the same reference keys as installation. An unreferenced certificate counts as
		// locked.
		List<ProfileGroup> payloadGroups = ProfileDatabaseManager.getInstance().findGroupsByValue(getUuid(), certificateUuidKeys);
		int referenceCount = payloadGroups != null ? payloadGroups.size() : 0;
	
		return referenceCount == 0;
	}
    
	/**
	 * The setting names other payloads use to point at a certificate by UUID. Changing this list
	 * changes both install reference counting and isLocked.
	 */
	public static final String[] certificateUuidKeys =
	{
	   "PayloadCertificateUUID", "SMIMESigningCertificateUUID", "SMIMEEncryptionCertificateUUID"
	};
	
	@Override
	public List<String> getRequiredSettingKeys()
	{
		// Returns a new list on every call, so callers may modify it.
		List<String> keys = new ArrayList<String>();
		
		keys.add("CertificateName");
		keys.add("CertificatePassword");
		keys.add("CertificateThumbprint");
		
		return keys;
	}
	
}

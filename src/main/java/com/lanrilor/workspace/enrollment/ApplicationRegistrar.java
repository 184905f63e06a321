/*
 * Registers a package with the enrollment server and keeps the resulting key in the
 * registered-application database. One process-wide instance serialises the calls. A normal call
 * returns the stored key when one exists. Otherwise, and always when re-registering, it signs a
 * RegisterApplicationMessage with an HMAC header built from the stored user name, this app's
 * package and the device uid, sends it and parses the reply. Only an ENROLLMENT_COMPLETE reply
 * with a non-empty token replaces the stored row and refreshes app services; every other outcome,
 * including any exception, returns null.
 */
package com.lanrilor.workspace.enrollment;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.net.HMACHeader;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.WorkspaceNotifier;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.database.RegisteredApplicationDbAdapter;

public class ApplicationRegistrar
{
	private static ApplicationRegistrar instance = null;

	private ApplicationRegistrar()
	{
	}

	/**
	 * Lazily creates the single instance. The method is synchronized so two threads calling at
	 * once cannot each create their own instance.
	 */
	public static synchronized ApplicationRegistrar getInstance()
	{
		if (instance == null)
		{
			instance = new ApplicationRegistrar();
		}
		return instance;
	}

	/**
	 * @param packageName
	 *            bundle id of the app
	 * @param appUid
	 *            globally unique identifier for this app on this device. 
	 *            If the caller does not specify one, a random one is generated.
	 * @return the registration key
	 */
	public synchronized String registerApplication(String packageName, String appUid, boolean isReregister)
	{
		try
		{

			// A re-registration skips the cached key, so the server is asked for a fresh key even
			// when one is already stored.
			if(!isReregister){
				String regKey = RegisteredApplicationDbAdapter.getRegisteredAppKey(packageName);
				
				if (regKey != null)
				{
					return regKey;
				}
			}
			
			// if the calling app does not provide an identifier, generate one.	
			if (appUid == null || "".equals(appUid))
			{
				appUid = LanriLorDevice.getAwRandomUid();
			}

			// If no uid could be obtained, no request is sent and the caller gets null.
			if (appUid == null)
			{
				return null;
			}

			String enrollUrl = WorkspacePreferences.getInstance().getEnrollUrl();
			

			RegisterApplicationMessage registerAppMessage = new RegisterApplicationMessage(enrollUrl, appUid, packageName);

			HMACHeader hmacHeader = new HMACHeader(WorkspacePreferences.getInstance().getUserName(), WorkspaceApp.getAppPackageName(), LanriLorDevice
					.getAwDeviceUid(WorkspaceApp.getAppContext()), null, null, registerAppMessage.getContentType(), null, null,
					null, null, null);
			registerAppMessage.setHMACHeader(hmacHeader);
			registerAppMessage.send();

			BaseEnrollmentMessage enrollMessage = registerAppMessage.parseResponse();

			if (enrollMessage.getEnrollmentStatus() == EnrollmentEnums.EnrollmentStatus.SUCCESS)
			{
				Logger.debug("regsisterApplication SUCCESS");
				EnrollmentEnums.EnrollmentRequestType nextStep = enrollMessage.getRequestType();

				switch (nextStep)
				{

					case ENROLLMENT_COMPLETE:
						String rKey = enrollMessage.getDeviceAuthenticationToken();
						if (rKey != null && !rKey.equals(""))
						{								
							// The old row is removed before the new one is inserted, so a
							// re-registration stores the new uid and key in place of the previous
							// ones.
							RegisteredApplicationDbAdapter.unregisterApplication(packageName);
							RegisteredApplicationDbAdapter.registerApplication(packageName, appUid, rKey);
							WorkspaceNotifier.refreshAppServices(WorkspaceApp.getAppContext(), packageName);
							return rKey;

						}
						break;
											
					// Any other next step stores nothing and falls through to the null return
					// below.
					default:
						break;
				}
			}
			else
			{
				Logger.debug("regsisterApplication ERROR");
			}

		}
		catch (Exception e)
		{
			Logger.error("Exception in register application", e);
		}

		return null;
	}

}

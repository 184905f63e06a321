/*
 * Builds SecureChannel sessions from DeviceConfig. createSession wraps stored credentials for
 * message posts. connectSecureChannel runs the setup exchange against the beacon URL and writes
 * the results back into settings. Both methods are static and synchronized, so they never run at
 * the same time.
 */
package com.lanrilor.bizlib.session;

import android.content.Context;

import com.lanrilor.bizlib.settings.DeviceConfig;
import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.net.securechannel.SecurityLevel;
import com.lanrilor.net.securechannel.SecureChannel;
import com.lanrilor.net.securechannel.SecureChannelUtility;

public class SecureChannelFactory
{
public static synchronized SecureChannel createSession(final Context context, final DeviceConfig settings)
	{
		SecureChannel session;
		final String deviceId = settings.getDeviceId();
		// Stored values are used only with a non-empty device ID and an enrollment token equal to
		// the console URL, ignoring case. Otherwise a default SecureChannel is returned, and
		// getEnrollmentToken must not be null.
		if (deviceId != null && deviceId.length() > 0 && settings.getEnrollmentToken().equalsIgnoreCase(settings.getConsoleUrl()))
		{
			session = new SecureChannel(
						settings.getToken(),
						settings.getAccountName(),
						LanriLorDevice.getAwDeviceUid(context),
						null,
						deviceId,
						settings.getSecurityLevel(),
						settings.getKeyCredentials(),
						settings.getGroupId());
		}
		else
		{
			session = new SecureChannel();
		}

		return session;
}

	/**
	 * Sets up the secure channel with the server and stores its settings.
	 */
public static synchronized SecureChannel connectSecureChannel(final Context context, final DeviceConfig settings)
	{
		settings.meetsSecurityLevel(SecurityLevel.NONE);
		final String beaconUrl = settings.getBeaconUrl().getAddress();
		final SecureChannel session = SecureChannelUtility.setup(settings.getToken(),
				settings.getAccountName(), LanriLorDevice.getAwDeviceUid(context), beaconUrl,
				context.getAssets(), context);
		// The session is returned even when invalid, so callers must check isValid. Settings
		// change only for a valid session, and its token is then cleared.
		if (session.isValid())
		{
			settings.setHostName(settings.getConsoleUrl());
			final String key = session.getSessionKey();
			settings.isKnownServer(key);
			settings.meetsSecurityLevel(session.getSecurityPolicy());
			settings.checkPolicy(session.getPolicyLevel());
			settings.isDomainAllowed(session.getServerConfig());
			session.setToken(null);
		}

		return session;
	}
}

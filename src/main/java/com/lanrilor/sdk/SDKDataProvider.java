package com.lanrilor.sdk;

/**
 * <code>SDKDataProvider</code> class is a provider class for retrieving
 * data from the remote agent service
 * <p>
 * Use the {@link #getInstance() <code>getInstance()</code>} method to acquire a
 * reference to <code>SDKDataProvider</code> object.
 * 
 */
public final class SDKDataProvider {
	private static SDKDataProvider instance = null;

	/**
	 * Instantiates a new aw sdk data provider
	 */
	private SDKDataProvider() {
	}

	/**
	 * Gets the instance.
	 * 
	 * @return <code>SDKDataProvider</code> object
	 */
	public synchronized static SDKDataProvider getInstance() {
		// Created lazily; synchronized so that concurrent callers share one instance.
		if (instance == null) {
			instance = new SDKDataProvider();
		}

		return instance;
	}

	/**
	 * Gets the device enrollment details.
	 * 
	 * @return enrollment details
	 */
	public String getEnrollmentData() throws LanriLorSDKException {
		// Pattern shared by the getters below: with no service instance the method returns null
		// without calling anything, and a null reply is reported as SDK_SERVICE_EMPTY_RESPONSE.
		String jsonData = null;
		ILanriLorSDKService service = SDKManager
				.getLanriLorSDKServiceInstance();
		if (service != null) {
			// Any exception from the remote call is passed on with
			// SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE and the original exception.
			try {
				jsonData = service.getEnrollmentData(null);
			} catch (Exception e) {
				SDKManager.throwAptLanriLorSDKException(e,
						SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
			}
			if (jsonData == null) {
				SDKManager.throwAptLanriLorSDKException(SDKStatusCode.SDK_SERVICE_EMPTY_RESPONSE);
			} else if (jsonData
					.equalsIgnoreCase(SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED
							.getMessage())) {
				// The service signals a device that is not enrolled by replying with that status's
				// message text, compared ignoring case.
				SDKManager.throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED);
			} 
		}
		return jsonData;
	}

	/**
	 * Gets the device udid.
	 * 
	 * @return device udid
	 */
	public String getDeviceUdid() throws LanriLorSDKException {
		String udid = null;
		ILanriLorSDKService service = SDKManager
				.getLanriLorSDKServiceInstance();
		if (service != null) {
			try {
				udid = service.getDeviceUdid(null);
			} catch (Exception e) {
				SDKManager.throwAptLanriLorSDKException(e,
						SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
			}
			if (udid == null) {
				SDKManager.throwAptLanriLorSDKException(SDKStatusCode.SDK_SERVICE_EMPTY_RESPONSE);
			} else if (udid.equalsIgnoreCase(SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED
					.getMessage())) {
				SDKManager.throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED);
			}
		}
		return udid;
	}

	/**
	 * Getter for setting values
	 * 
	 * @param groupName
	 *            group name for which to fetch the settings
	 * @param includeSharedSettings
	 *            whether to include shared settings
	 * @return the settings returned by the service
	 */
	public String getSetting(String groupName, boolean includeSharedSettings)
			throws LanriLorSDKException {
		String jsonData = null;
		ILanriLorSDKService service = SDKManager
				.getLanriLorSDKServiceInstance();
		if (service != null) {
			try {
				// groupName and includeSharedSettings are passed through unchecked; the same null
				// and not-enrolled checks apply as in getEnrollmentData.
				jsonData = service
						.getSetting(null, groupName, includeSharedSettings);
			} catch (Exception e) {
				SDKManager.throwAptLanriLorSDKException(e,
						SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
			}
			if (jsonData == null) {
				SDKManager.throwAptLanriLorSDKException(SDKStatusCode.SDK_SERVICE_EMPTY_RESPONSE);
			} else if (jsonData.equalsIgnoreCase(SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED.getMessage())) {
				SDKManager.throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED);
			}
		}
		return jsonData;
	}

	/**
	 * Gets the corporate policy data.
	 * 
	 * @return policies details
	 */
	public String getPolicyData() throws LanriLorSDKException {
		String jsonData = null;
		ILanriLorSDKService service = SDKManager
				.getLanriLorSDKServiceInstance();
		if (service != null) {
			try {
				jsonData = service.getPolicyData(null);
			} catch (Exception e) {
				SDKManager
						.throwAptLanriLorSDKException(e,
								SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
			}
			if (jsonData == null) {
				SDKManager
						.throwAptLanriLorSDKException(SDKStatusCode.SDK_SERVICE_EMPTY_RESPONSE);
			} else if (jsonData
					.equalsIgnoreCase(SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED
							.getMessage())) {
				SDKManager
						.throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED);
			}

		}
		return jsonData;
	}

	/**
	 * Gets the id of the enrolled user.
	 * 
	 * @return user id
	 */
	public String getUserId() throws LanriLorSDKException {
		String userId = null;
		ILanriLorSDKService service = SDKManager
				.getLanriLorSDKServiceInstance();
		if (service != null) {
			try {
				userId = service.getUserId();
			} catch (Exception e) {
				SDKManager.throwAptLanriLorSDKException(e,
						SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
			}
			checkReply(userId);
		}
		return userId;
	}

	/**
	 * Gets the password the device was enrolled with, as the service stores it.
	 * 
	 * @return enrollment password
	 */
	public String getEnrollmentPassword() throws LanriLorSDKException {
		String password = null;
		ILanriLorSDKService service = SDKManager
				.getLanriLorSDKServiceInstance();
		if (service != null) {
			try {
				password = service.getEnrollmentPassword(null);
			} catch (Exception e) {
				SDKManager.throwAptLanriLorSDKException(e,
						SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
			}
			checkReply(password);
		}
		return password;
	}

	/** The null and not-enrolled checks of the getters above. */
	private static void checkReply(String reply) throws LanriLorSDKException {
		if (reply == null) {
			SDKManager.throwAptLanriLorSDKException(SDKStatusCode.SDK_SERVICE_EMPTY_RESPONSE);
		} else if (reply.equalsIgnoreCase(SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED.getMessage())) {
			SDKManager.throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED);
		}
	}

}

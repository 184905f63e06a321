package com.lanrilor.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The Class LanriLorSDKManager represents a singleton manager class that binds
 * to the LanriLor agent service.
 * 
 */
public final class LanriLorSDKManager {
	/**
	 * Starts at 0 and is reset to 0 when the service disconnects.
	 */
	private static int apiVersion = 0;
	private static ILanriLorSDKService service = null;
	private static LanriLorSDKManager instance = null;
	private static Context context = null;
	private static CountDownLatch connectedLatch = null;
	/*
	 * Connection to the remote agent service
	 */
	private static ServiceConnection serviceConnection = new ServiceConnection() {
		// The latch is released before getAPIVersion runs, so a caller waiting in
		// ensureServiceBound can resume while apiVersion is still 0. If getAPIVersion throws,
		// service stays set and apiVersion stays 0.
		public void onServiceConnected(ComponentName className, IBinder binder) {
			service = ILanriLorSDKService.Stub.asInterface(binder);
			try {
				if (connectedLatch != null) {
					connectedLatch.countDown();
				}
				apiVersion = service.getAPIVersion();
			} catch (Exception e) {
				Log.e("LanriLorSDK", "Exception during Service Connection");
			}
		}

		// Clearing service makes the next ensureServiceBound call bind again.
		public void onServiceDisconnected(ComponentName className) {
			service = null;
			apiVersion = 0;
		}
	};

	/**
	 * Instantiates a new aw manager.
	 */
	private LanriLorSDKManager() {
	}

	/**
	 * Gets an instance of the LanriLorSDKManager.
	 * 
	 * @param context
	 *            A valid android context object
	 * @return the aw manager instance
	 */
	public synchronized static LanriLorSDKManager getInstance(Context context)
			throws LanriLorSDKException {
		// Each call replaces the stored context, so the latest caller's context is used for any
		// later binding.
		LanriLorSDKManager.context = context;

		ensureServiceBound();
		return createInstance();
	}

	/**
	 * Binds to the agent service if not bound yet and waits up to 30 seconds
	 * for the connection.
	 */
	private synchronized static void ensureServiceBound()
			throws LanriLorSDKException {
		if (context == null) {
			throwIfError(SDKStatusCode.SDK_RES_DEVICE_INIT_WITHOUT_CONTEXT);
		}
		if (service == null) {
			// A new latch for each binding attempt; the connection callback counts it down only
			// while it is non-null.
			connectedLatch = new CountDownLatch(1);
			Intent intent = new Intent(
					"com.lanrilor.sdk.ILanriLorSDKService");
			// Setting the package makes the intent explicit, so only the agent package is bound.
			intent.setPackage("com.lanrilor.androidagent");
			if (!context.bindService(intent, serviceConnection,
					Context.BIND_AUTO_CREATE)) {
				throwIfError(SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
			} else {
				try {
					// The boolean from await is not checked. After 30000 ms with no connection,
					// execution goes on with service possibly still null, which createInstance
					// then reports as SDK_RES_UNEXPECTED_EXCEPTION.
					connectedLatch.await(30000, TimeUnit.MILLISECONDS);
					connectedLatch = null;
				} catch (Exception e) {
					throwIfError(SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
				}
			}
		}
	}

	/**
	 * Creates the instance of LanriLorSDKManager.
	 * 
	 * @return the aw manager object
	 */
	private synchronized static LanriLorSDKManager createInstance()
			throws LanriLorSDKException {
		if (context == null || service == null)
			throw new LanriLorSDKException(
					SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION);
		if (instance == null) {
			instance = new LanriLorSDKManager();
		}
		return instance;
	}

	/**
	 * Throws the exception if an error is found.
	 * 
	 * @param errCode
	 *            the SDK status code
	 */
	protected static void throwIfError(SDKStatusCode errCode)
			throws LanriLorSDKException {
		// Only codes of zero or below count as errors; positive codes return without throwing.
		if (errCode.getCode() <= 0) {
			Log.e("LanriLorSDK", errCode.getMessage());
			throw new LanriLorSDKException(errCode);
		}
	}

	/**
	 * Determines whether the device is enrolled.
	 * 
	 * @return true, if is device enrolled
	 */
	public boolean isEnrolled() throws LanriLorSDKException {
		ensureServiceBound();
		// Starts at SDK_RES_FAIL so that a failed call that does not throw ends in a false result.
		int result = SDKStatusCode.SDK_RES_FAIL.getCode();
		try {
			result = service.isEnrolled();
			if (result == SDKStatusCode.SDK_RES_SUCCESS.getCode())
				return true;
			if (result == SDKStatusCode.SDK_RES_FAIL.getCode())
				return false;
		} catch (Exception e) {
			throwIfError(SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
		}
		// Codes below SDK_RES_FAIL are mapped back to their status and thrown if they count as
		// errors. Any other unmatched code yields false.
		if (result < SDKStatusCode.SDK_RES_FAIL.getCode()) {
			throwIfError(SDKStatusCode.fromCode(result));
		}
		return false;
	}

	/**
	 * Gets the server name to which the device is enrolled
	 * 
	 * @return the server name
	 */
	public String getServerName() throws LanriLorSDKException {
		ensureServiceBound();
		String result = null;
		try {
			result = service.getServerName();
		} catch (Exception e) {
			throwIfError(SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
		}
		if (result == null) {
			throwIfError(SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION);
		}
		return result;
	}

	/**
	 * Gets the group id by which the device is enrolled
	 * 
	 * @return the group id
	 */
	public String getGroupId() throws LanriLorSDKException {
		ensureServiceBound();
		String result = null;
		try {
			result = service.getGroupId();
		} catch (Exception e) {
			throwIfError(SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
		}
		if (result == null) {
			throwIfError(SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION);
		}
		return result;
	}

	/**
	 * Gets the SDK Data Provider
	 * 
	 * @return the SDKDataProvider instance
	 */
	public SDKDataProvider getSDKDataProvider() throws LanriLorSDKException {
		ensureServiceBound();
		return SDKDataProvider.getInstance();
	}
}

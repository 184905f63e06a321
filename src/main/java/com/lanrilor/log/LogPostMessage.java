/*
 * Sends one log payload for an app as a JSON POST. The constructor stores the context, config,
 * bundle id, log type, level and data. getServerAddress builds a device-specific logging path on
 * the configured beacon URL, and send signs the post data with an HMAC header built from the
 * configured user and account names and the device uid before handing over to
 * HttpPostMessage.send.
 */
package com.lanrilor.log;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.net.HMACHeader;
import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts log data of an app to the device services logging endpoint.
 */
public class LogPostMessage extends HttpPostMessage {
	/**
	 * This will be set as part of the constructor.
	 */
	private com.lanrilor.bizlib.settings.DeviceConfig settings;
	private String deviceUid = "";
	
	private String bundleId="";
	private byte logType;
	private byte logLevel;
	private String logData;
	private Context context;

	public LogPostMessage(final Context context, 
			final com.lanrilor.bizlib.settings.DeviceConfig deviceConfig, 
			final String bundleId, final byte logType, final byte logLevel, final String logData) {
		// The config's token goes to the base message.
		super(deviceConfig.getToken());
		this.context = context;
		this.bundleId = bundleId;
		settings = deviceConfig;
		this.logType = logType;
		this.logLevel = logLevel;
		this.logData = logData;
	}
	
	public String getAppVersion() {
		String appVersion = null;
		
		try {
			PackageManager packageManager = this.context.getPackageManager();
			// The version name of the bundle id's package is read; any failure or a null name
			// gives "Unknown".
			appVersion = packageManager.getPackageInfo(
            												this.bundleId, 
            												PackageManager.GET_META_DATA
            											).versionName;
		}
		catch (Exception exception) {
			Log.e("LanriLor", "----- getAppVersion: exception: " + exception);
		}
		
		if (appVersion == null) {
			appVersion = "Unknown";
		}
		
		return appVersion;		
	}

    /**
     * This needs to return JSON.
     * 
     * @return the JSON content type
     */
    @Override
    public String getContentType() {
        return "application/json";
    }

    @Override
	public byte[] getPostData() {
		
		try {
			JSONObject jsonObject = new JSONObject();
		
			jsonObject.put("BundleId", this.bundleId);
			jsonObject.put("AppVersion", this.getAppVersion());
			jsonObject.put("LogType", this.logType);
			jsonObject.put("LogLevel", this.logLevel);
			jsonObject.put("LogData", this.logData);
			// The JSON text is encoded with the platform default charset.
			return jsonObject.toString().getBytes();
		} 
		catch (JSONException e) 
		{
			Logger.error("Failed to build the custom event payload.", e);
		}
		catch (OutOfMemoryError e) 
		{
			Logger.error("Fatal exception: Out of memory! Unable to load message payload", e);
		}
		
		// On a JSON or out-of-memory error an empty body is returned instead.
		return new byte[0];
	}

	@Override
	public String getRequestMethod() {
		return "POST";
	}

	@Override
	public ServerAddress getServerAddress() {
		ServerAddress logServerAddress = settings.getBeaconUrl();
		this.deviceUid = LanriLorDevice.getAwDeviceUid(this.context);
		// For uid abc the path becomes /deviceservices/awmdmsdk/v2/platform/5/uid/abc/logging; the
		// uid is also kept in deviceUid.
		String format = String.format("/deviceservices/awmdmsdk/v2/platform/5/uid/%s%s", this.deviceUid, "/logging");
		logServerAddress.setPath(format);
		return logServerAddress;
	}

	@Override
	public void onResponse(byte[] byteArray) {
		// Only a 401 status is noted; the body is not used.
		if (getResponseStatusCode() == 401) {
			Logger.debug("Received HTTP 401.");
		}
	}

	@Override
    public void send() {
        try {
            HMACHeader header = new HMACHeader(settings.getUserName(), settings.getAccountName(),
            								LanriLorDevice.getAwDeviceUid(context));
            // The header covers the post data and content type this class supplies; any exception
            // here or while sending is logged, not thrown.
            header.setContent(getPostData(), getContentType());
            setHMACHeader(header);
            super.send();
        } catch (Exception e) {
        	Logger.error("There was an error sending the Get message to the endpoint.", e);
        }
    }
}

package com.lanrilor.workspace.appcatalog;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.net.HMACHeader;
import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.WorkspacePreferences;

import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Http POST message to access application URL, once user has accepted the EULA
 *
 */
public class GetApkUrlPostUserAcceptanceMessage extends HttpPostMessage {
	private String installUrl;
	private int contentId;
	private String packageName;
	WorkspacePreferences settings = WorkspacePreferences.getInstance();

	public GetApkUrlPostUserAcceptanceMessage(String userAgent,int contentId,String packageName) {
		super(userAgent);
		this.contentId = contentId;
		this.packageName = packageName;
	}

	@Override
	public byte[] getPostData() {
		return buildPayload().getBytes();
	}

	/** Signs the request with an HMAC header before sending it. */
	@Override
	public void send() {
		try {
			// The HMAC header is built from the stored secret key, the fixed app id and this
			// device's UID, and must be set before super.send() so the request goes out signed. A
			// MalformedURLException is only logged, and installUrl then stays null.
			setHMACHeader(new HMACHeader(this.settings.getUserName(), "com.lanrilor.workspace",LanriLorDevice.getAwDeviceUid(WorkspaceApp.getAppContext())));
			super.send();
		} catch (MalformedURLException e) {
			Logger.debug("Exception while sending apkurl Acceptance message");
		}
	}

	@Override
	public String getContentType() {
		return "application/json";
	}

	/** Returns the server address used to report the EULA acceptance. */
	@Override
	public ServerAddress getServerAddress() {
		return this.settings.getEulaAcceptConfig();
	}

	/**
	 * Build the payload with the information required:
	 * 
	 * @return {"EulaContentId": {0},"BundleId": {1} }
	 */
	public String buildPayload() {
		String payload = null;

		try {
			JSONObject usergroupJSON = new JSONObject();
			// For contentId 12 and package "com.example.app" the body is a JSON object with
			// EulaContentId 12 and BundleId "com.example.app".
			usergroupJSON.put("EulaContentId", this.contentId);
			usergroupJSON.put("BundleId", this.packageName);
			payload = usergroupJSON.toString();
		} catch (JSONException e) {
			Logger.error("Error in building Eula Accepted payload.", e);
		}
		return payload;
	}

	/** Reads the install URL from the server response. */
	@Override
	public void onResponse(byte[] response) {
		try {
			Logger.debug(new String(response).trim());
			JSONObject responseObject = new JSONObject(new String(response).trim());
			// installUrl stays null when the body is not JSON or has no "InstallUrl", so callers
			// must check for null.
			installUrl = responseObject.getString("InstallUrl");
			
		} catch (JSONException e) {
			Logger.error("On Response: Exception in getting App url.");
			e.printStackTrace();
		}
	}

	public String getInstallUrl(){
		return installUrl;
	}
}

package com.lanrilor.workspace.appcatalog;

import android.content.Context;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.net.HMACHeader;
import com.lanrilor.net.HttpGetMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.WorkspacePreferences;

import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Http GET message to access the application EULA or install URL
 *
 */
public class GetAppEulaOrUrlMessage extends HttpGetMessage {

	private String packageName = "";
	private String installUrl = "";
	private String eulaContent = "";
	
	/**
	 * -1 means no EULA id is known. It is reset to -1 whenever the content ends up null.
	 */
	private int eulaContentId = -1;

	private WorkspacePreferences settings;
	
	/*
	 * Constructor to set the package name
	 */
	public GetAppEulaOrUrlMessage(Context context,String bundleId) {
		super(WorkspaceApp.getUserAgent());
		settings = WorkspacePreferences.getInstance();
		this.packageName = bundleId;
	}

	@Override
	public String getContentType() {
		return "application/json";
	}

	/** Returns the server address used to fetch the EULA of this package. */
	@Override
	public ServerAddress getServerAddress() {
		return this.settings.getEulaFetchConfig(packageName);
	}

	/** Signs the request with an HMAC header before sending it. */
	@Override
	public void send() {
		try {			
			setHMACHeader(new HMACHeader(this.settings.getUserName(), "com.lanrilor.workspace",
					LanriLorDevice.getAwDeviceUid(WorkspaceApp.getAppContext())));
			super.send();
			
		} catch (MalformedURLException e) {
			Logger.debug("Exception while getting AppEula");
		}
	}

	/** Reads the EULA content, or the install URL when there is no EULA. */
	@Override
	public void onResponse(byte[] response) {
		try {
			Logger.debug(new String(response).trim());
			JSONObject responseObject = new JSONObject(new String(response).trim());
			
			// EULA content takes priority. The install URL is read only when the content is
			// absent, null or blank.
			if(responseObject.has("EulaContent")){
				eulaContent = responseObject.getString("EulaContent");	
				eulaContentId = responseObject.getInt("EulaContentId");
			}
			
			// A JSON null read with getString arrives as the text "null". It is turned into a real
			// null here.
			if(eulaContent.equalsIgnoreCase("null"))
				eulaContent = null;
			
			if(eulaContent == null)
				eulaContentId = -1;
			
			// Whitespace-only content also counts as "no EULA". In that case "InstallUrl" is
			// required, and its absence throws into the catch below.
			if(eulaContent == null || eulaContent.trim().length() <= 0)
				installUrl = responseObject.getString("InstallUrl");

		} catch (JSONException e) {
			Logger.error("On Response: Exception in getting AppEula Or Url.");
			e.printStackTrace();
			// On any parse failure, the preference stored under this package name is removed.
			settings.removeKey(packageName);
		}
	}

	public String getInstallUrl(){
		return installUrl;
	}
	
	public String getEulaContent(){
		return eulaContent;
	}
	
	public int getEulaContentId(){
		return eulaContentId;
	}
	
	public String getPackageName(){
		return this.packageName;
	}
}

package com.lanrilor.workspace.appcatalog;

import android.content.Context;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.net.HMACHeader;
import com.lanrilor.net.HttpGetMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.database.AppCatalog;
import com.lanrilor.workspace.database.AppRecord;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Http Get message to get the list of all applications that are allowed for
 * this device.
 */
public class GetManagedAppsListMessage extends HttpGetMessage {

	private Context currentContext;
	private WorkspacePreferences settings;
	/**
	 * Constructor that takes the context as an argument.
	 * @param context
	 */
	public GetManagedAppsListMessage(Context context) {
		super(WorkspaceApp.getUserAgent());
		currentContext = context;

		settings = WorkspacePreferences.getInstance();
	}

	@Override
	public String getContentType() {
		return "application/json";
	}

	@Override
	public ServerAddress getServerAddress() {
		return this.settings.getAppCatalogConfig();
	}

	/** Signs the request with an HMAC header before sending it. */
	@Override
	public void send() {
		try {
			//If secret key is null for the existing message then not post the existing message
			String currentSecretKey = this.settings.getUserName();
			// With no secret key, no signed request can be made. Nothing is sent, onResponse never
			// runs, and the stored catalog stays as it was.
			if(currentSecretKey != null && currentSecretKey.length() != 0){
				setHMACHeader(new HMACHeader(currentSecretKey,
								"com.lanrilor.workspace",LanriLorDevice.getAwDeviceUid(WorkspaceApp.getAppContext())));
				super.send();
			}
		} catch (MalformedURLException e) {
			Logger.debug("Exception while getting managed application list");
		}
	}

	@Override
	public void onResponse(byte[] response) {
		try {
			Logger.debug(new String(response).trim());

			JSONArray responseArray = new JSONArray(new String(response).trim());
			// A non-empty array syncs only if at least one entry parsed. An array of only invalid
			// entries leaves the catalog untouched instead of emptying it.
			if (responseArray.length() > 0) {
				List<AppRecord> appInfoLst = new ArrayList<AppRecord>();
				appInfoLst = parseApps(responseArray);
				if(appInfoLst.size()>0){
					AppCatalog.syncApps(appInfoLst);
				}
			} else {
				// An empty array clears the catalog only on HTTP 200. With any other status, the
				// current catalog is kept.
				if (getResponseStatusCode() == 200) {
					AppCatalog.clearApps();
					Logger.info("No managed app has been assigned to this Location group.");
				} else {
					Logger.error("Error in getting managed apps list. Response Code: "+ getResponseStatusCode());
				}
			}
		} catch (JSONException e) {
			// A body that is not a JSON array is logged and changes nothing.
			Logger.error("On Response: Exception in getting Managed Apps.");
		}
	}

	/**
	 * Parse Web response for the apps
	 * 
	 * @param jsArray A JSONArray that contains the managed application inforamtion.
	 * @return List of AppInfo objects
	 */
	public static List<AppRecord> parseApps(JSONArray jsArray) {
	
		List<AppRecord> appInfoList = new ArrayList<AppRecord>();

		// An entry that cannot be read stays null. parseApp then fails inside its own catch and
		// returns null, so the entry is skipped.
		for (int iCount = 0; iCount < jsArray.length(); iCount++) {
			JSONObject appInfo = null;
			try {
				appInfo = jsArray.getJSONObject(iCount);
			} catch (JSONException e) {
				Logger.debug("Exception in getting managed application from json array",e);
			}
			AppRecord item = parseApp(appInfo);
			if (item != null) {
				appInfoList.add(item);
			}
		}
		return appInfoList;
	}

	/**
	 * Parse Web response for the apps
	 * 
	 * @param appInfo Managed application
	 * @return the parsed application, or null if it could not be parsed
	 */
	public static AppRecord parseApp(JSONObject appInfo) {
	
		
		// BundleId, Name, the icon key, AppType, AppVersion and PushMode are required. If any is
		// missing, parseApp returns null and the app is dropped.
		String appName = null;
		String iconURL = null;
		String appType = null;
		String appVersion = null;
		String addToHome = "";
		String pushMode = null;
		
		String packageName = null;
		AppRecord item = null;
		String iconUrlKey = null;
		String webClipUrl ="";
		
		try {
			packageName = appInfo.getString("BundleId");
			appName = appInfo.getString("Name");
			// The name of the icon field comes from a string resource, not a literal.
			iconUrlKey = WorkspaceApp.getAppContext().getResources().getString(R.string.icon_url_key);
			iconURL = appInfo.getString(iconUrlKey);
			appType = appInfo.getString("AppType");
			appVersion = appInfo.getString("AppVersion");
			pushMode = appInfo.getString("PushMode");
			// AddToHomeScreen is optional. When it is missing, addToHome stays "".
			try{
				addToHome = appInfo.getString("AddToHomeScreen");
			}catch(Exception e){
				Logger.debug("Didn't receive AddToHomeScreen tag for "+appName);
			}
			
			if (iconURL != null) {
				// A literal "null" icon URL falls back to MediumIconUrl. If that key is missing
				// too, the whole app is dropped.
				if (iconURL.equalsIgnoreCase("null")) {
					iconURL = appInfo.getString("MediumIconUrl");
				}
			}
			
			// Only web applications read WebClipUrl; other types keep "". A web application
			// without it is dropped.
			if(appType != null && appType.equalsIgnoreCase("WebApplication")){
				webClipUrl = appInfo.getString("WebClipUrl");
			}
			
			item = new AppRecord(packageName, appName,iconURL, null, pushMode, appVersion, appType, webClipUrl, addToHome);
			
		} catch (JSONException e) {
			e.printStackTrace();
			Logger.error("Invalid JSON response; Exception in method getManagedApplicationFromJSON(...) while creating ManagedApplication");
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("Invalid JSON response; Exception in method getManagedApplicationFromJSON(...) while creating ManagedApplication");
		}
		return item;
	}
}

/*
 * Signs in to the server's authentication endpoint with a user name and password plus fixed device
 * and bundle identifiers, to obtain an HMAC key. getPostData builds the JSON credential body, and
 * send posts it. onResponse pulls the AWHMACKey field out of the JSON reply, and getHmacKey
 * returns it afterwards. WorkspaceKeyManager.requestNewHmac drives this sequence and turns
 * failures into null.
 */
package com.lanrilor.workspace.crypto;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.WorkspacePreferences;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

public class RetrieveNewHmacMessage extends HttpPostMessage {

	
	private String hmacKey;
    String username;

    String password;
    
    public RetrieveNewHmacMessage(String username, String password){
        super(WorkspaceApp.getUserAgent());
        this.username = username;
        this.password = password;
    }
    
    @Override
    public String getRequestMethod() {
        return "POST";
    }
    
    @Override
    public String getContentType() {
        return "application/json";
    }
    
    /**
     * Sets Accept to the same JSON type as the body, so the reply can be parsed as JSON in
     * onResponse.
     */
    @Override
    protected Map<String, String> getCustomHttpHeaders() {
        Map<String, String> customHeaders = new HashMap<String, String>();
        customHeaders.put("Accept", getContentType());
        return customHeaders;
    }
    
    @Override
    public byte[] getPostData() {
        // Every value, including DeviceType and AuthenticationType, is sent as a JSON string.
        // DeviceType "5" matches the platform/5 segment in the keystore paths.
        JsonObject jsonObject = new JsonObject();
        
        jsonObject.addProperty("Username", username);
        jsonObject.addProperty("Password", password);
        jsonObject.addProperty("Udid", LanriLorDevice.getAwDeviceUid(WorkspaceApp.getInstance()));
        jsonObject.addProperty("DeviceType", "5");
        jsonObject.addProperty("BundleId", "com.lanrilor.workspace");
        jsonObject.addProperty("AuthenticationType", "2");
        jsonObject.addProperty("AuthenticationGroup", "com.lanrilor.workspace");
        return jsonObject.toString().getBytes();
    }

	@Override
	public ServerAddress getServerAddress() {
		ServerAddress serverAddress = WorkspacePreferences.getInstance().getServerAddress();
		serverAddress.setPath("/deviceservices/AuthenticationEndpoint.aws");
		return serverAddress;
	}
	
	@Override
	public void send() {
		try {
			// A MalformedURLException is logged only, and hmacKey stays null.
			super.send();
		} catch (MalformedURLException e) {
			Logger.debug("Exception while getting hmac");
		}
	}
	
	@Override
	public void onResponse(byte [] responseString) {
	    // The body is decoded with the default charset. Invalid JSON or a non-object reply makes
	    // the parse or getAsJsonObject throw.
	    String responseStringTrimmed = new String(responseString).trim();
	    JsonParser parser = new JsonParser();
	    JsonObject responseObject = parser.parse(responseStringTrimmed).getAsJsonObject();
	    // toString gives the JSON text of the element, and stripping quotes turns "abc" into abc.
	    // A JSON null becomes the text null, which requestNewHmac maps to null. A missing field
	    // makes get return null, so toString throws NullPointerException.
	    hmacKey = responseObject.get("AWHMACKey").toString().replace("\"", "");
	}

	public String getHmacKey() {
		return hmacKey;
	}
	
}

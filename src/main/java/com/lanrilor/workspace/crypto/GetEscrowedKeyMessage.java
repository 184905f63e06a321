/*
 * Fetches this device's escrowed key from the server keystore, signing the request with the HMAC
 * passed to the constructor. The caller sends the message, and onResponse parses the JSON reply
 * into the encoded key, algorithm and key size fields. After that, getEscrowedKey returns the
 * Base64-decoded key. It returns null if sending failed or the JSON could not be parsed.
 */
package com.lanrilor.workspace.crypto;

import android.util.Base64;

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

public class GetEscrowedKeyMessage extends HttpGetMessage {

	private final String hmac;
	private final String deviceUid;
	private String encodedKey;
	private String algorithm;
	private String keySize;
	
	public GetEscrowedKeyMessage (String newHMAC) {
		super(WorkspaceApp.getUserAgent());
		hmac = newHMAC;
		// Read once here and built into the request path. send() looks the device uid up again for
		// the HMAC header.
		deviceUid = LanriLorDevice.getAwDeviceUid(WorkspaceApp.getInstance());
	}
	
	@Override
	public ServerAddress getServerAddress() {
		ServerAddress serverAddress = WorkspacePreferences.getInstance().getServerAddress();
		// The %1$s placeholder takes the device uid. The path asks for the key stored with device
		// key usage 1, the same usage PostKeyToEscrowMessage sends.
		serverAddress.setPath(String.format("/deviceservices/awmdmsdk/v1/platform/5/uid/%1$s/keystore/retrievekey/devicekeyusage/1", deviceUid));
		return serverAddress;
	}
	
	@Override
	public void send() {
		try {
			// The header has to be set before super.send() so that it goes out with the request. A
			// MalformedURLException is only logged, which leaves encodedKey null.
			setHMACHeader(new HMACHeader(hmac, "com.lanrilor.workspace", LanriLorDevice.getAwDeviceUid(WorkspaceApp.getInstance())));
			super.send();
		} catch(MalformedURLException e) {
			Logger.debug("Exception in getting escrow KEY");
		}
	}
	
	@Override
	public String getContentType() {
	    return "application/json";
	}
	
	@Override
	public void onResponse(byte[] response) {
	    try {
	        // The bytes are decoded with the platform default charset. Any missing field throws
	        // JSONException, and fields assigned before it stay set: if only KeySize is missing,
	        // encodedKey and algorithm keep their values.
	        JSONObject jObject = new JSONObject(new String(response).trim());
	        encodedKey = jObject.getString("Base64EncodedKey");
	        algorithm = jObject.getString("Algorithm");
	        keySize = jObject.getString("KeySize");
	    } catch (JSONException e1) {
	        Logger.error("Null values returned from Autodiscovery endpoint.");
	        e1.printStackTrace();
	    }
	}

	public String getEscrowedKey() {
		// Flag 0 is Base64.DEFAULT. The decoded bytes become a String in the default charset, and
		// the result is null when no key was parsed.
		return encodedKey!=null?new String(Base64.decode(encodedKey, 0)):null;
	}
}

/*
 * Builds a POST that stores a key in the server keystore for this device, using the same HMAC
 * header scheme as the retrieve message. getPostData wraps the key in a JSON body tagged with
 * device key usage 1. The body is empty (null) when there is no key.
 */
package com.lanrilor.workspace.crypto;

import android.util.Base64;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.net.HMACHeader;
import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.WorkspacePreferences;
import com.google.gson.JsonObject;

import java.net.MalformedURLException;

public class PostKeyToEscrowMessage extends HttpPostMessage{

	private String hmac;
	private String key;

	/**
	 * Protected, so instances are created from this package or from subclasses. It passes null to
	 * the base constructor.
	 */
	protected PostKeyToEscrowMessage() {
		super(null);
	}
	
	@Override
	public void send() {
		try {
			// As in the retrieve message, the HMAC header must be set before super.send(). A
			// malformed URL is logged and nothing is sent.
			setHMACHeader(new HMACHeader(hmac, "com.lanrilor.workspace", LanriLorDevice.getAwDeviceUid(WorkspaceApp.getInstance())));
			super.send();
		} catch(MalformedURLException e) {
			Logger.error("Exception in sending escrow key");
		}
	}
	
	@Override
	public byte[] getPostData() {
		byte [] data = null;
		// A null or empty key gives null post data rather than a JSON body.
		if (key != null && key.length() > 0) {
			JsonObject jsonObject = new JsonObject();
			
			// Flag 0 is Base64.DEFAULT, which wraps lines and ends the output with a line break.
			// The key bytes use the default charset.
			jsonObject.addProperty("Base64EncodedKey", Base64.encodeToString(key.getBytes(), 0));
			jsonObject.addProperty("DeviceKeyUsage", 1);
			jsonObject.addProperty("Algorithm", "PBKDF2");
			// KeySize counts characters of the key, not bytes. For example, key "abc" gives
			// KeySize 3.
			jsonObject.addProperty("KeySize", key.length());
			
			data = jsonObject.toString().getBytes();
		}
		return data;
	}
	
	@Override
	public String getContentType() {
	    return "application/json";
	}

	@Override
	public ServerAddress getServerAddress() {
		ServerAddress serverAddress = WorkspacePreferences.getInstance().getServerAddress();
		// The device uid is looked up each time the address is built, and placed into the storekey
		// path.
		serverAddress.setPath(String.format("/deviceservices/awmdmsdk/v1/platform/5/uid/%1$s/keystore/storekey", LanriLorDevice.getAwDeviceUid(WorkspaceApp.getInstance())));
		return serverAddress;
	}

}

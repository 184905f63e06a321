/*
 * Uploads a screen capture for one package as raw bytes to the server's screen-capture endpoint.
 * The constructor stores the device id, package and base64 image; getPostData decodes the image,
 * and getServerAddress puts both ids in the query string. A malformed URL is logged rather than
 * thrown, and the server's reply is only logged.
 */
package com.lanrilor.workspace.appwrapper;

import android.util.Base64;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.WorkspacePreferences;

import java.net.MalformedURLException;

public class AppWrapperRemoteViewMessage extends HttpPostMessage {

	WorkspacePreferences workspace= WorkspacePreferences.getInstance();
	String imageData;
	String deviceUid;
	String packageId;
	
	public AppWrapperRemoteViewMessage(String deviceUid,String packageName,String imgData) {
		super(WorkspaceApp.getUserAgent());
		this.deviceUid=deviceUid;
		this.packageId=packageName;
		this.imageData=imgData;
	}



	@Override
	public String getRequestMethod() {

		return "POST";
	}


	@Override
	public String getContentType() {

		return "binary/octet-stream";
	}

	
	@Override	
	public byte[] getPostData() {
		// Base64.decode throws IllegalArgumentException when imageData is not valid base64.
		byte[] data=Base64.decode(imageData, Base64.DEFAULT);		
		
		return data;
	}
	@Override
	public ServerAddress getServerAddress()
	{

		ServerAddress serverAddress = workspace.getServerAddress();
		// Example: deviceUid "abc" and package "com.x" give the query
		// deviceUid=abc&platformType=5&packageID=com.x.
		serverAddress.setPath(String.format("/deviceservices/ScreenCapture.ashx?deviceUid=%s&platformType=5&packageID=%s", deviceUid,packageId));
		return serverAddress;
				

	}

	@Override
	public void send()
	{
		try {
		super.send();
		} catch (MalformedURLException e)
		{
			Logger.debug( "exception in sending Remote request");
		}
	}
	@Override
	public void onResponse(byte[] response)
	{
		Logger.debug("Remote Response :"+new String(response).trim());
	}



}

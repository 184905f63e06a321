/*
 * Requests a client certificate for one package from the authentication endpoint. getPostData
 * builds an XML body from the stored workspace credentials, the device uid and the package id,
 * which fills both BundleId and AuthenticationGroup. In test mode the Password element is left
 * out. onResponse parses the reply, and getCertificate returns null until a reply has parsed and
 * again after a failed parse.
 */
package com.lanrilor.workspace.appwrapper;

import android.text.TextUtils;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.WorkspacePreferences;

import org.xml.sax.SAXException;

public class ClientCertRequestMessage extends HttpPostMessage {

	WorkspacePreferences workspace = WorkspacePreferences.getInstance();
	private boolean testMode = false;
	private ClientCertResponseParser certResponseParser;
	private String packageId;
	
	public ClientCertRequestMessage(String packageId) {
		super(WorkspaceApp.getUserAgent());
		this.packageId = packageId;
		
	}

	@Override
	public byte[] getPostData() {
		String postData = null;
		// setTestMode has to be called before the body is built, since the flag is read only here.
		if (testMode){
			postData = String.format(
					"<test><Username>%s</Username><ActivationCode>%s</ActivationCode><Udid>%s</Udid>"
							+ "<DeviceType>5</DeviceType><BundleId>%s</BundleId>"
							+ "<RequestingApp></RequestingApp><AuthenticationType>4</AuthenticationType>"
							+ "<AuthenticationGroup>%s</AuthenticationGroup></test>", 
							escapeXml(workspace.getEncryptedUserName()),
							escapeXml(workspace.getBeaconCustomerGroupCode()),
							escapeXml(LanriLorDevice.getAwDeviceUid(WorkspaceApp.getAppContext())),
							escapeXml(packageId),
							escapeXml(packageId)
			);
		}else{
			postData = String
			.format("<test><Username>%s</Username><Password>%s</Password><ActivationCode>%s</ActivationCode>"
					+ "<Udid>%s</Udid><DeviceType>5</DeviceType><BundleId>%s</BundleId><RequestingApp></RequestingApp>"
					+ "<AuthenticationType>4</AuthenticationType><AuthenticationGroup>%s</AuthenticationGroup></test>",
					escapeXml(workspace.getEncryptedUserName()),
					escapeXml(workspace.getEncryptedPassword()),
					escapeXml(workspace.getBeaconCustomerGroupCode()),
					escapeXml(LanriLorDevice.getAwDeviceUid(WorkspaceApp.getAppContext())),
					escapeXml(packageId),
					escapeXml(packageId)
			);
		}
		
		// String.getBytes uses the platform default charset, which is UTF-8 on Android.
		return postData.getBytes();
	}

	// Escapes XML special characters; null stays null
	private static String escapeXml(String value) {
		// htmlEncode turns "a&b" into "a&amp;b". A null passed on to String.format prints as the
		// text "null".
		return value == null ? null : TextUtils.htmlEncode(value);
	}
	
	public void setTestMode (boolean demoMode){
		this.testMode = demoMode;
	}

	@Override
	public String getContentType() {
		return "application/xml";
	}
	

	@Override
	public ServerAddress getServerAddress() {
		ServerAddress serverAddress = workspace.getServerAddress();
		serverAddress.setPath("/deviceservices/AuthenticationEndpoint.aws");
		return serverAddress;
	}

	@Override
	public void onResponse(byte[] response) {
		String respStr = new String(response).trim();
		Logger.debug(respStr);
		// Each reply replaces any earlier parser, so getCertificate reflects the latest response.
		certResponseParser = new ClientCertResponseParser(respStr);
		try {
			certResponseParser.parseXml();
		} catch (SAXException e) {
			// Dropping the parser on failure makes getCertificate return null instead of a partial
			// result.
			certResponseParser=null;
		}
	}
	
	public String getCertificate(){
		return (certResponseParser== null? null:certResponseParser.get_AuthCert());
	}

}

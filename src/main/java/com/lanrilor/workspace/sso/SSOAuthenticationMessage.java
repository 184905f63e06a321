/*
 * Builds the SSO authentication request and keeps the parsed reply. It supplies HttpPostMessage
 * with the POST method, the XML content type and matching Accept header, the request body and the
 * endpoint path. onResponse turns the reply into an AuthenticationTokenParser, which getParser
 * returns.
 */
package com.lanrilor.workspace.sso;

import android.text.TextUtils;
import android.util.Log;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.utility.SamplerTypes;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.SAXException;

public class SSOAuthenticationMessage extends HttpPostMessage {

    private AuthenticationTokenParser parser;
    String username;
    String password;
    String groupCode;
    /**
     * Read once when the message object is created, not when the body is built.
     */
    String deviceUid = LanriLorDevice.getAwDeviceUid(WorkspaceApp.getAppContext());
    WorkspacePreferences configManager=WorkspacePreferences.getInstance();

    public SSOAuthenticationMessage(String username, String password, String groupCode){
        super(WorkspaceApp.getUserAgent());
        this.username=username;
        this.password=password;
        this.groupCode=groupCode;
    }
    @Override
    public String getRequestMethod() {
        return "POST";
    }

    @Override
    public String getContentType() {
        return "text/xml";
    }

    @Override
    protected Map<String, String> getCustomHttpHeaders() {
        Map<String, String> toReturn = new HashMap<>();
        toReturn.put("Accept", getContentType());
        return toReturn;
    }

    // Escapes XML special characters in user supplied values; null stays null
    private static String escapeXml(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    @Override
	public byte[] getPostData() {
		String xmlString;
		// A service version of 6.5 or above gets the full request with device id, device type,
		// bundle id and authentication type. A version such as 6.4 gets only the three credentials
		// inside a test root element.
		if(SamplerTypes.getDeviceServiceVersion() >= 6.5){
			Log.d("LanriLor","Version is >= 6.5");
			// A null credential is concatenated as the text null, because escapeXml passes null
			// through.
			xmlString = "<AWAuthenticationRequest>"
				+ "<Username>" + escapeXml(username)  + "</Username>"
				+ "<Password>" + escapeXml(password)  + "</Password>"
				+ "<ActivationCode>" + escapeXml(groupCode)  + "</ActivationCode>"
				+ "<Udid>" + deviceUid   + "</Udid>"
				+ "<DeviceType>" + "5"  + "</DeviceType>"
				+ "<BundleId>"+ WorkspaceApp.getPackageId()
				+ "</BundleId>"
				+ "<AuthenticationType>2</AuthenticationType>"
				+ "</AWAuthenticationRequest>";
		}
		else{
			Log.d("LanriLor","Version is < 6.5");
			xmlString = "<test>"
					+ "<Username>" + escapeXml(username)  + "</Username>"
					+ "<Password>" + escapeXml(password)  + "</Password>"
					+ "<ActivationCode>" + escapeXml(groupCode)  + "</ActivationCode>"
				+ "</test>";
		}
        // Encoded with the platform default charset.
        return xmlString.getBytes();
	}


    @Override
    public ServerAddress getServerAddress() {
        ServerAddress server = configManager.getServerAddress();
        // Only the path is set here; the rest of the address comes from the stored server address.
        server.setPath("/deviceservices/AuthenticationEndpoint.aws");

        return server;
    }


    @Override
    public void send() {
        try{
            super.send();
        }catch(MalformedURLException e) {
            Logger.debug("Error while sending SSO Authentication message ");
        }
    }

    @Override
    public void onResponse(byte[] response) {
        // Trimmed because leading whitespace before an XML declaration is not well-formed XML and
        // would fail the parse.
        String strResponse = new String(response).trim();
        parser = new AuthenticationTokenParser(strResponse);
        try {
            parser.parse();
        } catch (SAXException e) {
            Logger.debug("Exception in SSoAuthentication", e);
            // A reply that fails to parse leaves getParser() returning null, which callers can
            // tell apart from a parsed reply.
            parser = null;
        }

    }

    public AuthenticationTokenParser getParser() {
        return parser;
    }

}

/*
 * Builds the XML login request that AppWrapperAuthenticationActivity sends to the device-services
 * authentication endpoint, and keeps the parsed reply. The overrides supply the POST method,
 * text/xml content type, Accept header, body and server address to HttpPostMessage, and onResponse
 * receives the reply bytes. The body layout depends on the device service version, and
 * user-supplied credential values are XML-escaped before being embedded. After send,
 * getTokenParser returns the parsed reply, or null when parsing failed or no response was handled.
 */
package com.lanrilor.workspace.appwrapper;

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

public class AppWrapperAuthenticationMessage extends HttpPostMessage{
	
		private AuthenticationTokenParser tokenParser;
		int maxRetries = 5;
		/**
		 * Read once when the message is constructed and sent as Udid in the newer body layout.
		 */
		String deviceUid = LanriLorDevice.getAwDeviceUid(WorkspaceApp.getAppContext());
		String username;
		String password;
		String groupCode;
		WorkspacePreferences session = WorkspacePreferences.getInstance();
	
		public AppWrapperAuthenticationMessage(String username, String password, String groupCode)
		{
			super(WorkspaceApp.getUserAgent());
			this.username = username;
			this.password = password;
			this.groupCode = groupCode;
		}

		@Override
		public String getRequestMethod()
		{
			return "POST";
		}

		@Override
		public String getContentType()
		{
		    return "text/xml";
		}

		@Override
		protected Map<String, String> getCustomHttpHeaders()
		{
			Map<String, String> headers = new HashMap<String, String>();
			// Accept is set to the same text/xml type as the request body.
			headers.put("Accept", getContentType());
			return headers;
		}

		@Override
		public byte[] getPostData()
		{
			double serviceVersion = SamplerTypes.getDeviceServiceVersion();
			String awRequestXML = null;
			// Services at 6.5 or later get the full request with device id, device type, bundle id
			// and authentication type; older ones get only the three credential fields inside a
			// test element.
			if (serviceVersion >= 6.5) 
			{
	    		Log.d("LanriLor", "Version is >= 6.5");
	           	awRequestXML = 	"<AWAuthenticationRequest>" +
	                                 "<Username>" + escapeXml(username) + "</Username>" +
	                                 "<Password>" + escapeXml(password) + "</Password>" +
	                                 "<ActivationCode>" + escapeXml(groupCode) + "</ActivationCode>" +
	                                 "<Udid>"+ deviceUid + "</Udid>" +
	                                 "<DeviceType>5</DeviceType>" +
	                                 "<BundleId>" + WorkspaceApp.getAppPackageName() + "</BundleId>" +
	                                 "<AuthenticationType>2</AuthenticationType>" + 
	                                 "</AWAuthenticationRequest>";
	        } 
			else
			{
	        	Log.d("LanriLor", "Version is < 6.5");
	           	awRequestXML = 	"<test>" +
	                                 "<Username>" + escapeXml(username) + "</Username>" +
	                                 "<Password>" + escapeXml(password) + "</Password>" +
	                                 "<ActivationCode>"+ escapeXml(groupCode) + "</ActivationCode>" +
	                                 "</test>";
	        }
	           
	        // the request body holds the credentials, so it is not logged
	        Log.d("LanriLor", "Sending for authentication");
	        // getBytes uses the platform default charset, which is UTF-8 on Android.
	        return awRequestXML.getBytes();
		}

		// escapes XML special characters in user-supplied values
		private static String escapeXml(String value)
		{
			if (value == null)
				return null;
			// "&" is replaced first so the entities added by later replacements are not escaped
			// again; "a&b<c" becomes "a&amp;b&lt;c". A null value passes through and is
			// concatenated as "null".
			return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
					.replace("\"", "&quot;").replace("'", "&apos;");
		}

		@Override
		public ServerAddress getServerAddress() 
		{
			// The endpoint path is set on the address object returned by the preferences before it
			// is handed back.
			ServerAddress serverAddress = session.getServerAddress();
			serverAddress.setPath("/deviceservices/AuthenticationEndpoint.aws");
			return serverAddress;
		}
		
		@Override
		public void send()
		{
			try
			{
				super.send();
			} catch (MalformedURLException e)
			{
				Logger.debug("Exception in app wrapper authentication message");
			}
		}
		
		@Override
		public void onResponse(byte [] response)
		{
			// Decoded with the default charset and trimmed so surrounding whitespace does not
			// reach the XML parser.
			String token = new String(response);
			token = token.trim();
			// the response holds the authorization token, so only its arrival is logged
			Logger.debug("Authentication response received");
			tokenParser = new AuthenticationTokenParser(token);
			try
			{
				tokenParser.parse();
			} catch(SAXException ex)
			{
				// On a parse failure the parser is discarded, so callers see null rather than a
				// half-parsed reply.
				tokenParser = null;
			}
		}
		
		public AuthenticationTokenParser getTokenParser()
		{
			return tokenParser;
		}
}

/*
 * HTTP GET request that fetches a device's settings from the settings endpoint. The constructor
 * captures the device uid, bundle id, config type and group, and getServerAddress writes them into
 * the query path. send runs the request and logs any exception instead of throwing it, and
 * onResponse records whether the body is usable. Callers read isSucceeded and getResponse once the
 * request has completed.
 */
package com.lanrilor.sdk.configuration;

import android.content.Context;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.core.ArgumentChecks;
import com.lanrilor.net.HttpGetMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.Logger;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;

public class SettingsMessage extends HttpGetMessage {
    private ServerAddress serverAddress;
    private String deviceUid;
    private String bundleId;
    private String configTypeId;
    private String groupId;
    /**
     * Stays false, with response left null, until onResponse accepts a body.
     */
    private boolean succeeded = false;
    private String response;

    public SettingsMessage(Context context, String deviceType, String configTypeId, String groupId, ServerAddress address, String bundleId) {
        super(deviceType);
        this.serverAddress = address;
        this.deviceUid = LanriLorDevice.getAwDeviceUid(context);
        this.bundleId = bundleId;
        this.configTypeId = configTypeId;
        this.groupId = groupId;
    }

    public String getResponse() {
        return this.response;
    }

    public boolean isSucceeded() {
        return this.succeeded;
    }

    @Override
    public String getContentType() {
        return "text/xml";
    }

    @Override
    protected byte[] getPostData() {
        // Sends an empty body because this is a GET.
        return new byte[0];
    }

    @Override
    public ServerAddress getServerAddress() {
        // Sets the path on the ServerAddress given to the constructor each time it is called.
        // deviceType in the query is the literal 5; the constructor's deviceType argument goes
        // only to the superclass.
        this.serverAddress.setPath(String.format("DeviceServices/android/SettingsEndpoint.aspx?uid=%s&configtypeid=%s&bundleid=%s&deviceType=5&groupid=%s", this.deviceUid, this.configTypeId, this.bundleId, this.groupId));
        return this.serverAddress;
    }

    @Override
    public void onResponse(byte[] responseBytes) {
        // Checks run in order: a non-200 status fails (500 also logs an enrollment hint), then a
        // body that is blank after trimming, then a body containing the server's error phrase.
        // Only a 200 response with other content is stored; for example, status 200 with a body of
        // spaces fails as empty.
        ArgumentChecks.checkNotNull(responseBytes);
        String response = new String(responseBytes);
        if (getResponseStatusCode() != 200) {
            Logger.error(String.format("AdditionalSettingsMessage HTTP Response Status Code: %s", Integer.valueOf(getResponseStatusCode())));
            if (getResponseStatusCode() == 500) {
                Logger.error("AdditionalSettingsMessage HTTP Response Status Code: 500. Device might not have the Lanrilor Agent enrolled to the same server.");
            }
            this.succeeded = false;
        } else if ("".equalsIgnoreCase(response.trim())) {
            Logger.error("AdditionalSettingsSecureMessage - Empty response from server.");
            this.succeeded = false;
        } else if (response.contains("unexpected error occurred")) {
            Logger.error("AdditionalSettingsMessage - An error occurred during the Additional Settings Retrieval.");
            this.succeeded = false;
        } else {
            this.succeeded = true;
            this.response = response;
            Logger.info("AdditionalSettingsMessage - Response received successfully");
            Logger.verbose(String.format("AdditionalSettingsMessage - Response: %s", response));
        }
    }

    @Override
    public void send() {
        try {
            super.send();
        } catch (MalformedURLException e) {
            Logger.verbose("Error retrieving Browser Settings - Malformed URL : ", e);
        } catch (Exception e2) {
            Logger.verbose("Error retrieving Browser Settings : ", e2);
        }
    }

    @Override
    protected void setHttpParams(HttpURLConnection urlConnection) {
        super.setHttpParams(urlConnection);
        // Sends If-Modified-Since with a fixed date long past, so a server that honors the header
        // treats its content as changed and returns it instead of a not-modified reply.
        urlConnection.setRequestProperty("If-Modified-Since", "Thu, 01 Jan 1970 00:00:01 GMT");
    }
}

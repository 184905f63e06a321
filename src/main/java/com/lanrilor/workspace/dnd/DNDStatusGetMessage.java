/*
 * Asks the server for the device's Do Not Disturb state and stores it in workspace preferences.
 * send signs the request with an HMAC header and calls the base send, logging any failure instead
 * of throwing. onResponse reads the DoNotDisturb object. A true status stores 1 and the expiry
 * reduced to its number. A false status stores 0 and an empty expiry. A parse error also stores 0
 * and an empty expiry. The canonical resource used for signing is the lowercased host plus the
 * lowercased path.
 */
package com.lanrilor.workspace.dnd;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.net.HMACHeader;
import com.lanrilor.net.HttpGetMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.WorkspacePreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the device's Do Not Disturb status from the endpoint.
 */
public class DNDStatusGetMessage extends HttpGetMessage {

    /**
     * Never null after construction, so the formatted path never contains the text "null".
     */
    private String deviceUid = "";

    public DNDStatusGetMessage(final String userAgent,String deviceUid) {
        super(userAgent);
        this.deviceUid = deviceUid == null ? "" : deviceUid;
    }

    @Override
    public ServerAddress getServerAddress() {
        ServerAddress serverAddress = WorkspacePreferences.getInstance().getServerAddress();
        // The uid given to the constructor is placed in the path.
        serverAddress.setResourcePath(String.format(
                "/deviceservices/awmdmsdk/v2/platform/5/uid/%s/status/donotdisturbstatus", deviceUid));
        return serverAddress;
    }


    @Override
    public String getContentType() {
        return "application/json";
    }

    @Override
    public void send() {
        try {

        // The signing header is built from the stored user name, the fixed app id and the device
        // uid, which is looked up again here.
        setHMACHeader(new HMACHeader(WorkspacePreferences.getInstance().getUserName(),
                    "com.lanrilor.workspace", LanriLorDevice.getAwDeviceUid(WorkspaceApp.getAppContext())));
        super.send();
        } catch (Exception e) {
            Logger.error("There was an error sending the Get message to the endpoint.", e);
        }
    }

    /**
     * Parses the DND status and expiry from the response and stores them;
     * on a parse error the status is reset to off.
     */
    @Override
    public void onResponse(byte[] data) {
        // An empty or missing body leaves the stored status unchanged.
        if (data == null || data.length == 0) {
            return;
        }
        WorkspacePreferences settings = WorkspacePreferences.getInstance();
        String jsonString = new String(data);
        if(jsonString.length() > 0) {
            Logger.debug("Response received from server: " + jsonString);

            try {
                JSONObject jObject = new JSONObject(jsonString);
                // getJSONObject throws JSONException when the key is absent, so a reply without
                // DoNotDisturb ends in the catch below and stores off.
                JSONObject dndjObject = jObject.getJSONObject("DoNotDisturb");
                if(jObject.has("DoNotDisturb")) {
                    String DNDStatus = dndjObject.getString("DoNotDisturbStatus");
                    String expiry_time = dndjObject.getString("ExpiresOn");
                    if (DNDStatus.trim().equalsIgnoreCase("True")) {
                        settings.setDndSetStatus(1);
                        int index;
                        // Removes the /Date( prefix and cuts at the first '-', '+' or ')'; for
                        // example, /Date(12345+0100)/ becomes 12345, and /Date(12345)/ also
                        // becomes 12345.
                        expiry_time = expiry_time.replaceAll("^/Date\\(", "");
                        index = expiry_time.indexOf("-");
                        if (index == -1) {
                            index = expiry_time.indexOf("+");
                        }
                        if (index == -1) {
                            index = expiry_time.indexOf(")");
                        }
                        if (index != -1) {
                            expiry_time = expiry_time.substring(0, index);
                        }
                        settings.setDndValidityTimestamp(expiry_time);
                    } else if (DNDStatus.trim().equalsIgnoreCase("False")) {
                        settings.setDndSetStatus(0);
                        settings.setDndValidityTimestamp("");
                    }
                }
            }catch (JSONException e){
                settings.setDndSetStatus(0);
                settings.setDndValidityTimestamp("");
                Logger.error("There was an error parsing the JSON response from the endpoint.", e);
            }catch (Exception e){
                settings.setDndSetStatus(0);
                settings.setDndValidityTimestamp("");
                Logger.error("There was an error parsing the JSON response from the endpoint.", e);
            }
        }
    }

    @Override
    public String getCanonicalizedResource()
    {
        // The whole path is lowercased, so a uid with capitals is signed in lowercase.
        ServerAddress serverAddress = getServerAddress();
        return serverAddress.getHost().toLowerCase() + serverAddress.getResourcePath().toLowerCase();
    }
}

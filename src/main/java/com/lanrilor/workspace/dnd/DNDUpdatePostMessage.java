/*
 * Posts a requested Do Not Disturb state for this device to the server. The constructor maps
 * status 1 to on and any other value to off. getPostData sends that state as a JSON string value.
 * getServerAddress builds the update path from the device uid. send puts the body and content type
 * into the HMAC header before the base send, and logs failures instead of throwing. onResponse
 * only logs a 401.
 */
package com.lanrilor.workspace.dnd;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.net.HMACHeader;
import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.WorkspacePreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class DNDUpdatePostMessage extends HttpPostMessage {

    private String deviceUid = "";
    /**
     * True only for status 1; 0, 2 or -1 all mean off.
     */
    boolean enabled=false;
    /**
     * The preferences instance is taken when the message is built and later supplies the server
     * address.
     */
    WorkspacePreferences settings= WorkspacePreferences.getInstance();


    public DNDUpdatePostMessage(int status) {
        super(WorkspaceApp.getUserAgent());
        if(status==1)
            enabled=true;
        else
            enabled=false;
    }

    @Override
    public String getRequestMethod() {
        return "POST";
    }

    @Override
    public String getContentType() {
        return "application/json";
    }

    @Override
    public byte[] getPostData() {
        byte[] response;
        try {
            JSONObject bodyObject = new JSONObject();
            // The value is the string "true" or "false", not a JSON boolean, so the body is
            // {"DoNotDisturb":"true"} or {"DoNotDisturb":"false"}.
            bodyObject.put("DoNotDisturb", enabled ? "true" : "false");
            response = bodyObject.toString().getBytes();
        }catch (JSONException e){
            Logger.error("Failed to build the custom event payload.", e);
            // If building the JSON fails, the body is empty.
            response = new byte[]{};
        }

        return response;
    }

    @Override
    public ServerAddress getServerAddress() {
        ServerAddress serverAddress=settings.getServerAddress();
        // The uid is looked up on every call and stored in the field, so deviceUid stays empty
        // until the address is first built.
        deviceUid = LanriLorDevice.getAwDeviceUid(WorkspaceApp.getAppContext());
        serverAddress.setResourcePath(String.format(
                "/deviceservices/awmdmsdk/v2/platform/5/uid/%s/status/donotdisturbstatus/update", deviceUid));
        return serverAddress;
    }


    @Override
    public void send() {
        try {
            final HMACHeader header = new HMACHeader(WorkspacePreferences.getInstance().getUserName(),
                    "com.lanrilor.workspace", LanriLorDevice.getAwDeviceUid(WorkspaceApp.getAppContext()));
            // The header gets the same body and content type that are posted, so the signature
            // covers the payload.
            header.setContent(this.getPostData(), this.getContentType());
            setHMACHeader(header);
            super.send();
        } catch (Exception exc) {
            Logger.error("There was an error sending the Get message to the endpoint.", exc);
        }
    }

    @Override
    public void onResponse(byte[] data){
        // Only a 401 is noted, at debug level; the response body and all other status codes are
        // ignored.
        int statusCode = this.getResponseStatusCode();
        if(statusCode == 401) {
            Logger.debug("Received HTTP 401. Triggering 'Break MDM' command.");
        }
    }
}

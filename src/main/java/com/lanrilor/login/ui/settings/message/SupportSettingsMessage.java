/*
 * Requests support contact details for a device uid with a JSON POST and keeps the parsed reply.
 * getPostData builds the body and getServerAddress adds the fixed service path to the given server
 * URL. onResponse stores the email and telephone from the reply, and getSupportInfo hands them
 * out, so read it only after the response has been handled.
 */
package com.lanrilor.login.ui.settings.message;

import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.net.securechannel.SecurableMessage;
import com.lanrilor.sdk.context.awsdkcontext.pair.CredentialPair;
import com.lanrilor.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SupportSettingsMessage extends HttpPostMessage implements SecurableMessage {
    private final String serverUrl;
    private final String uid;
    /**
     * Set only by a successful onResponse. It stays null until then, and after a parse failure,
     * and getSupportInfo hides that null.
     */
    private CredentialPair supportInfo;

    public SupportSettingsMessage(String serverUrl, String uid) {
        super("");
        this.serverUrl = serverUrl;
        this.uid = uid;
    }

    @Override
    public String getMessageType() {
        return "supportInfo";
    }

    @Override
    public String getContentType() {
        return "application/json";
    }

    @Override
    public byte[] getPostData() {

        JSONObject jsonObject = new JSONObject();
        JSONObject request = new JSONObject();
        // Builds a body shaped as {"request":{"DeviceType":5,"Uid":uid}}. A JSON error is logged
        // and rethrown unchecked, so no body is returned.
        try {
            request.put("DeviceType", 5);
            request.put("Uid", uid);
            jsonObject.put("request", request);
        } catch (JSONException e) {
            Logger.e("SupportSettingsMessage", "failed to generate the support details request message");
            throw new RuntimeException(e);
        }
        return jsonObject.toString().getBytes();
    }

    @Override
    public ServerAddress getServerAddress() {
        ServerAddress serverAddress = ServerAddress.create(serverUrl, false);
        serverAddress.appendPath("/deviceservices/DeviceInfo.svc/GetSupportInfo");
        return serverAddress;
    }

    @Override
    public void onResponse(byte[] bytes) {
        String response = new String(bytes);
        try {
            // Expects the fields nested under a top-level "d" object. A missing key throws
            // JSONException, which leaves supportInfo unchanged.
            JSONObject jsonObject = new JSONObject(response).getJSONObject("d");
            String email = jsonObject.getString("Email");
            String telephone = jsonObject.getString("Telephone");
            supportInfo = new CredentialPair(email, telephone);
        } catch (JSONException e) {
            Logger.e("SupportSettingsMessage", "failed to parse the json response from server", e);
        }
    }

    public CredentialPair getSupportInfo() {
        // Returns a pair of empty strings instead of null, so callers need no null check.
        return supportInfo != null ? supportInfo : new CredentialPair("", "");
    }
}

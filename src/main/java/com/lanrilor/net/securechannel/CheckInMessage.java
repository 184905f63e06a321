/*
 * POSTs a check-in to the secure channel. The body carries the channel's device name and OS name,
 * the check-in data from the certificate step, and a nonce fixed when the message is built.
 * getNonce exposes the nonce so the caller can compare it with the parsed CheckInResponse. That
 * response stays the empty-object default until a valid JSON reply arrives.
 */
package com.lanrilor.net.securechannel;

import android.util.Base64;

import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.Logger;

import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the device in on the secure channel: sends the channel's device details, the data from
 * the certificate response and a fresh nonce, which the server must send back.
 */
class CheckInMessage extends HttpPostMessage {

    private final SecureChannel channel;
    private final String checkInData;
    private final String nonce;
    private CheckInResponse checkInResponse = new CheckInResponse(new JSONObject());

    CheckInMessage(SecureChannel channel, String checkInData) {
        super(channel.getUserAgent());
        this.channel = channel;
        this.checkInData = checkInData;
        // 16 random bytes encoded without line breaks give a 24-character Base64 nonce. Because it
        // is made in the constructor, sending the same instance twice reuses it, so each check-in
        // needs a new message.
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        nonce = Base64.encodeToString(random, Base64.NO_WRAP);
    }

    String getNonce() {
        return nonce;
    }

    CheckInResponse getCheckInResponse() {
        return checkInResponse;
    }

    @Override
    public ServerAddress getServerAddress() {
        // The address is parsed by create from the value of the channel's getSessionKey. A value
        // without a scheme is taken as https, and one that cannot be parsed throws
        // IllegalArgumentException. Pinning is off, and setPath replaces any path.
        ServerAddress address = ServerAddress.create(channel.getSessionKey(), false);
        address.setPath("/deviceservices/securechannel/checkin");
        return address;
    }

    @Override
    protected String getContentType() {
        return "application/json";
    }

    @Override
    protected byte[] getPostData() {
        JSONObject json = new JSONObject();
        try {
            json.put("DeviceName", channel.getDeviceName());
            json.put("OsName", channel.getOsName());
            json.put("CheckInData", checkInData);
            json.put("Nonce", nonce);
        } catch (JSONException e) {
            Logger.error("Could not build the check-in request.", e);
        }
        return json.toString().getBytes();
    }

    @Override
    public void onResponse(byte[] response) {
        try {
            // A reply that is not valid JSON leaves the previous response in place.
            checkInResponse = new CheckInResponse(new JSONObject(new String(response)));
        } catch (JSONException e) {
            Logger.error("The check-in response is not valid JSON.", e);
        }
    }
}

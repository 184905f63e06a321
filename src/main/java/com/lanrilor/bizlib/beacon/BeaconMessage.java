/*
 * Sends the JSON payload from a BeaconPayloadBuilder as an HTTP POST to a fixed server address.
 * onResponse stores the reply as a JSONObject, and getStatusCode and isSuccess read a numeric
 * Status from it afterward. Until a parseable reply has arrived, they report UNKNOWN and false.
 */
package com.lanrilor.bizlib.beacon;

import android.text.TextUtils;

import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.net.securechannel.SecurableMessage;
import com.lanrilor.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON-based beacon message.
 *
 */
public class BeaconMessage extends HttpPostMessage implements SecurableMessage {

    private static final String TAG = BeaconMessage.class.getSimpleName();
    private final BeaconPayloadBuilder payloadBuilder;
    private final ServerAddress serverAddress;
    private JSONObject response;

    /**
     * Instantiates a new beacon message.
     *
     * @param token   passed on to the HTTP message
     * @param builder the object which will build the payload
     * @param serverAddress the server address of the beacon call
     */
    public BeaconMessage(final String token, final BeaconPayloadBuilder builder, final ServerAddress serverAddress) {
        super(token);
        payloadBuilder = builder;
        this.serverAddress = serverAddress;
    }

    /**
     * Returns true if response received is "success". Else false.
     *
     * @return true upon receiving success from the server
     */
    public boolean isSuccess() {
        return getStatusCode() == BeaconResponseStatusCode.SUCCESS;
    }

    /**
     * The beacon response status code
     * @return The beacon response status code
     */
    public BeaconResponseStatusCode getStatusCode() {
        // Maps Status 1 to SUCCESS, -1 to DEVICE_RECORD_INVALID and 412 to HTTP_PRECON_FAILED. Any
        // other value gives UNKNOWN, as does a missing response or a JSONException while reading
        // the nested object, which is logged.
        BeaconResponseStatusCode beaconCode = BeaconResponseStatusCode.UNKNOWN;
        if (response != null) {
            try {
                JSONObject statusObject = response.getJSONObject("");
                if (statusObject != null) {
                    int status = statusObject.getInt("Status");
                    switch (status) {
                        case 1:
                            beaconCode = BeaconResponseStatusCode.SUCCESS;
                            break;
                        case -1:
                            beaconCode = BeaconResponseStatusCode.DEVICE_RECORD_INVALID;
                            break;
                        case 412:
                            beaconCode = BeaconResponseStatusCode.HTTP_PRECON_FAILED;
                            break;
                        default:
                            beaconCode = BeaconResponseStatusCode.UNKNOWN;
                            break;
                    }
                }
            } catch (JSONException e) {
                Logger.error("There was an error in parsing the JSON response from the server.", e);
            }
        }
        return beaconCode;
    }

    @Override
    public String getMessageType() {
        return "beacon";
    }

    @Override
    public String getContentType() {
        return "application/json";
    }

    @Override
    public byte[] getPostData() {
        // The payload is built again on every call and encoded with the platform default charset.
        return payloadBuilder.buildPayload().toString().getBytes();
    }

    @Override
    public ServerAddress getServerAddress() {
        return serverAddress;
    }

    /**
     * A null or empty body logs a warning and leaves any earlier response in place; a body that
     * fails to parse is logged and also leaves the field unchanged.
     */
    @Override
    public void onResponse(final byte[] response) {
        if (response != null) {
            final String message = new String(response);
            if (!TextUtils.isEmpty(message)) {
                Logger.debug("Beacon response received from server: " + message);
                try {
                    this.response = new JSONObject(message);
                } catch (JSONException e) {
                    Logger.error("There was an error in parsing the JSON from the response from LanriLor.", e);
                }
                return;
            }
        }

        Logger.warn("No beacon response was received from the server.");
    }
}

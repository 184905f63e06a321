/*
 * Sends a JSON payload as an HMAC-signed HTTP POST to the beacon server's multi-app data-usage
 * samples path. send builds the header from the configured user and account names and the device
 * id, signs the same bytes that getPostData returns, attaches the header, then hands off to
 * HttpPostMessage.send. Any exception on the way is logged and swallowed. The response body is
 * ignored, and only the status code is logged.
 */
package com.lanrilor.datasampling;

import android.content.Context;

import com.lanrilor.bizlib.settings.DeviceConfig;
import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.net.HMACHeader;
import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.Logger;

import org.json.JSONObject;

public class AppDataUsagePostMessage extends HttpPostMessage {

    private DeviceConfig config;
    private JSONObject payload;
    private Context context;

    @Override
    public void onResponse(byte[] response) {
        Logger.debug("Response Code" + getResponseStatusCode());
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
    public void send() {
        try {
            HMACHeader hmacHeader = new HMACHeader(config.getUserName(), config
                    .getAccountName(), LanriLorDevice.getAwDeviceUid(context));
            // The signature covers getPostData and getContentType, so it matches exactly the body
            // and type being sent.
            hmacHeader.setContent(getPostData(),getContentType());
            setHMACHeader( hmacHeader);
            super.send();
        } catch (Exception e) {
            Logger.error("There was an error sending the Get message to the endpoint.", e);
        }
    }
    @Override
    public byte[] getPostData() {
        // String.getBytes uses the platform default charset, which is UTF-8 on Android.
        return  payload.toString().getBytes();
    }

    @Override
    public ServerAddress getServerAddress() {
        ServerAddress address = config.getBeaconUrl();
        address.appendPath("/deviceservices/awmdmsdk/v3/samples/datausagemultipleapp");
        return address;
    }

    protected AppDataUsagePostMessage() {
        super(null);
    }
}

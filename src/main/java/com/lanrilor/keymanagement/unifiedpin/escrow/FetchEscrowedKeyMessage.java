/*
 * Requests the escrowed key for this device from the server, and after send has run it exposes
 * that key, Base64-decoded, through getKey. The constructor chooses one of two server routes: the
 * legacy StoreKey call, sent as a POST with a JSON body, or a GET whose path carries the device
 * uid. getRequestMethod, buildPath and getPostData all follow that single choice. send attaches an
 * HMAC header before the base class performs the request, and onResponse stores the key field from
 * the JSON reply.
 */
package com.lanrilor.keymanagement.unifiedpin.escrow;

import android.content.Context;
import android.util.Base64;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.net.HMACHeader;
import com.lanrilor.net.HttpGetMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.Logger;

import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class FetchEscrowedKeyMessage extends HttpGetMessage {
    private String encodedKey;
    private String serverUrl;
    private boolean useStoreKeyEndpoint;
    private final String deviceUid;
    private final String hmacKey;
    private final long enrollmentUserId;
    private final Context context;

    @Override
    public String getContentType() {
        return "application/json";
    }

    @Override
    protected String getRequestMethod() {
        if (this.useStoreKeyEndpoint) {
            return "POST";
        }
        return "GET";
    }

    public FetchEscrowedKeyMessage(Context context, long j, String str, String str2, String str3, String str4) {
        super(str);
        this.useStoreKeyEndpoint = false;
        this.context = context;
        this.hmacKey = str2;
        this.serverUrl = str3;
        this.deviceUid = LanriLorDevice.getAwDeviceUid(this.context);
        // The legacy route is used when the server version is below 6.4 or the enrollment user id
        // is -1. For example, "6.3" or j == -1 selects StoreKey, while "6.4" with j == 7 selects
        // the GET path.
        if (!isVersionAtLeast(6.4f, str4) || j == -1) {
            this.useStoreKeyEndpoint = true;
        }
        this.enrollmentUserId = j;
    }

    /**
     * Only the first three characters are parsed, so "6.4.1" reads as 6.4 and passes for 6.4, and
     * "10.2" reads as "10.", that is 10.0. An empty string gives false and a null one throws.
     */
    protected static boolean isVersionAtLeast(float f, String str) {
        return !str.equals("") && Float.parseFloat(str.length() > 2 ? str.substring(0, 3) : str) >= f;
    }

    private String buildPath() {
        if (this.useStoreKeyEndpoint) {
            return "/deviceservices/keystore.svc/StoreKey";
        }
        String str = String.format("/deviceservices/awmdmsdk/v1/platform/5/uid/%1$s/keystore/retrievekey/devicekeyusage/2", this.deviceUid);
        // The enrollment segment is added only for positive ids, so 0 and -1 leave the path ending
        // at devicekeyusage/2.
        if (this.enrollmentUserId > 0) {
            str = str + "/enrollmentuserid/" + this.enrollmentUserId;
        }
        return str;
    }

    public String getKey() {
        if (this.encodedKey != null) {
            return new String(Base64.decode(this.encodedKey, 0));
        }
        return null;
    }

    @Override
    public byte[] getPostData() {
        if (!this.useStoreKeyEndpoint) {
            return new byte[0];
        }
        byte[] bArr = null;
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("DeviceType", 5);
            jSONObject.put("Uid", this.deviceUid);
            jSONObject.put("EnrollmentUserId", this.enrollmentUserId);
            jSONObject.put("DeviceKeyUsage", 2);
            JSONObject jSONObject2 = new JSONObject();
            jSONObject2.put("req", jSONObject);
            bArr = jSONObject2.toString().getBytes();
            return bArr;
        } catch (JSONException unused) {
            Logger.error("Unable to put json");
            return bArr;
        }
    }

    @Override
    public ServerAddress getServerAddress() {
        if (!this.serverUrl.startsWith("http") && !this.serverUrl.startsWith("https")) {
            this.serverUrl = "https://" + this.serverUrl;
        }
        ServerAddress serverAddress = ServerAddress.fromUrl(this.serverUrl, true);
        serverAddress.setPath(buildPath());
        return serverAddress;
    }

    @Override
    public void onResponse(byte[] bArr) {
        try {
            // If the body is not JSON or has no Base64EncodedKey, encodedKey stays null and getKey
            // returns null.
            this.encodedKey = new JSONObject(new String(bArr).trim()).getString("Base64EncodedKey");
        } catch (JSONException unused) {
            Logger.error("Null values returned from Autodiscovery endpoint.");
        }
    }

    @Override
    public void send() {
        try {
            setHMACHeader(new HMACHeader(this.hmacKey, this.context.getPackageName(), this.deviceUid));
            super.send();
        } catch (MalformedURLException e) {
            Logger.warn("Exception", e);
        }
    }
}

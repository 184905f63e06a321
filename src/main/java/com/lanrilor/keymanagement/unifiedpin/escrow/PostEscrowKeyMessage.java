/*
 * Posts the derived escrow key for this device to the server, and DefaultEscrowKeyManager reads
 * the response status afterwards to tell success from an HMAC rejection. The route is chosen by
 * the same rule as in FetchEscrowedKeyMessage, so for the same store values both messages use
 * either the legacy StoreKey call or the versioned device paths. send signs the request with an
 * HMAC header built from the token, the package name and the device uid.
 */
package com.lanrilor.keymanagement.unifiedpin.escrow;

import android.content.Context;
import android.util.Base64;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.net.HMACHeader;
import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.Logger;

import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class PostEscrowKeyMessage extends HttpPostMessage {
    private final byte[] escrowKey;
    private final String hmacKey;
    private boolean useStoreKeyEndpoint;
    private final Context context;
    private String serverUrl;
    private final String deviceUid;
    private final long enrollmentUserId;

    @Override
    public String getContentType() {
        return "application/json";
    }

    public PostEscrowKeyMessage(Context context, long j, String str, byte[] bArr, String str2, String str3, String str4) {
        super(str);
        boolean z;
        this.useStoreKeyEndpoint = false;
        this.context = context;
        // The array is stored by reference, not copied, so the body is built from whatever the
        // caller's array holds when getPostData runs.
        this.escrowKey = bArr;
        this.hmacKey = str2;
        this.serverUrl = str3;
        this.deviceUid = LanriLorDevice.getAwDeviceUid(this.context);
        if (!FetchEscrowedKeyMessage.isVersionAtLeast(6.4f, str4) || j == -1) {
            z = true;
        } else {
            z = false;
        }
        this.useStoreKeyEndpoint = z;
        this.enrollmentUserId = j;
    }

    private String buildPath() {
        if (this.useStoreKeyEndpoint) {
            return "/deviceservices/keystore.svc/StoreKey";
        }
        return String.format("/deviceservices/awmdmsdk/v1/platform/5/uid/%1$s/keystore/storekey", this.deviceUid);
    }

    @Override
    public byte[] getPostData() {
        byte[] bArr = null;
        // A null or empty key produces a null body, and only a log entry records it.
        if (this.escrowKey == null || this.escrowKey.length <= 0) {
            Logger.error("Escrow key is not available");
        } else {
            JSONObject jSONObject = new JSONObject();
            try {
                jSONObject.put("Base64EncodedKey", Base64.encodeToString(this.escrowKey, 0));
                jSONObject.put("DeviceKeyUsage", 2);
                jSONObject.put("Algorithm", "");
                // KeySize is the key length in bytes, for example 32 for a 32-byte key.
                jSONObject.put("KeySize", this.escrowKey.length);
                if (this.enrollmentUserId > 0) {
                    jSONObject.put("EnrollmentUserId", this.enrollmentUserId);
                }
                // The legacy StoreKey call expects the device fields inside a req wrapper. The
                // versioned path takes the flat object because the uid is already in its URL.
                if (this.useStoreKeyEndpoint) {
                    jSONObject.put("Uid", this.deviceUid);
                    jSONObject.put("DeviceType", 5);
                    JSONObject jSONObject2 = new JSONObject();
                    jSONObject2.put("req", jSONObject);
                    bArr = jSONObject2.toString().getBytes();
                } else {
                    bArr = jSONObject.toString().getBytes();
                }
            } catch (JSONException unused) {
                Logger.error("Unable to format json");
            }
        }
        return bArr;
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
    public void send() {
        try {
            setHMACHeader(new HMACHeader(this.hmacKey, this.context.getPackageName(), this.deviceUid));
            // A malformed server URL is logged and is not rethrown to the caller.
            super.send();
        } catch (MalformedURLException e) {
            Logger.warn("Exception", e);
        }
    }
}

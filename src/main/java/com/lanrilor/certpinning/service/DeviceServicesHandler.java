/*
 * Asks DeviceServices for updated pinned keys for the configured server. The request is signed
 * with an HMAC header keyed by the host given at construction. Passing null as the next handler
 * makes this the end of any chain; handle never calls onward. A 200 response applies the response
 * headers, then the pinned keys. A 304 counts as success with nothing applied. Any other status
 * fails, and a malformed URL is rethrown unchecked.
 */
package com.lanrilor.certpinning.service;

import android.content.Context;

import com.lanrilor.certpinning.PinningOverride;
import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.net.HMACHeader;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.Logger;

import java.net.MalformedURLException;

class DeviceServicesHandler extends PinningHandler {
    private final String host;
    private final Context context;

    /**
     * Construct a handler using the target <code>host</code> as the HMAC
     * key when sending to DeviceServices.
     *
     * @param context the application context.
     * @param host target host.
     */
    DeviceServicesHandler(Context context, String host) {
        super(null);
        this.context = context;
        this.host = host;
    }

    protected DeviceServicesMessage createMessage(PinningOverride pinningConfig, HMACHeader headers) {
        ServerAddress serverAddress = pinningConfig.getServerAddress();
        // The assert only runs when assertions are enabled, so a null address would otherwise fail
        // at getUrl.
        assert serverAddress != null;

        DeviceServicesMessage dsMessage = new DeviceServicesMessage(headers, serverAddress.getUrl());
        return dsMessage;
    }

    @Override
    public boolean handle(PinningOverride pinningConfig) {
        HMACHeader.Builder builder = new HMACHeader.Builder();
        // The HMAC key is the host passed in; the group id is this app's package name, alongside
        // the device uid and the config's content type.
        HMACHeader headers = builder.withKey(host).withGroupId(context.getPackageName())
                .withDeviceUid(LanriLorDevice.getAwDeviceUid(context))
                .withContentType(pinningConfig.getContentType())
                .build();
        DeviceServicesMessage dsMessage = createMessage(pinningConfig, headers);

        boolean success;
        try {
            dsMessage.send();
            int dsStatusCode = dsMessage.getResponseStatusCode();
            if (dsStatusCode == 200) {
                // Headers are applied before the key check, so they take effect even if no keys
                // were parsed.
                pinningConfig.applyHeaders(dsMessage.getResponseHeaders());
                // Success needs both a parsed body and applyPinnedKeys returning true.
                success  = dsMessage.pinnedKeys != null && pinningConfig.applyPinnedKeys(dsMessage.pinnedKeys);
            } else if (dsStatusCode == 304) {
                Logger.debug("CertPinning", "DS cert pinning no changes to detected response 304");

                // 304 means nothing changed, so the keys already held are kept and reported as
                // success.
                success = true;
            } else {
                Logger.debug("CertPinning", "fetch From DS HTTP status code: " + dsMessage.getResponseStatusCode());
                success = false;
            }
        } catch (MalformedURLException e) {
            // an error in the url is a programmer error.
            throw new RuntimeException(e);
        }

        return success;
    }
}

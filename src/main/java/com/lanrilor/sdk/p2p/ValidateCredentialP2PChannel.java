package com.lanrilor.sdk.p2p;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Base of the channel that validates credentials with peer apps; the provider serves it only while
 * the registry reports it available. Its key is the server host and group id with the channel suffix.
 */
public abstract class ValidateCredentialP2PChannel extends BaseChannel {

    protected ValidateCredentialP2PChannel(Context context) {
        super(context, Looper.getMainLooper());
    }

    public static String buildChannelKey(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        String host = preferences.getString("host", "").toLowerCase();
        if (!host.startsWith("http")) {
            host = "https://" + host;
        }
        String hostName = Uri.parse(host).getHost();
        return (TextUtils.isEmpty(hostName) ? "" : hostName) + preferences.getString("groupId", "") + "validatecredential";
    }

    @Override
    public String getChannelName() {
        return "ValidateCredentialP2PChannel";
    }

    @Override
    public String getChannelKey() {
        return buildChannelKey(appContext);
    }
}

package com.lanrilor.sdk.p2p;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModelImpl;

import java.util.concurrent.TimeUnit;

/**
 * Shares the master HMAC (the device id the app registration returns) with peer apps of the same
 * server and group. A received HMAC replaces a missing one, or the local one once it is marked
 * changed ("master_hmac_changed").
 */
public class MasterHmacChannel extends BaseChannel {

    private static final String KEY_HMAC = "master_hmac";

    public MasterHmacChannel(Context context) {
        super(context, Looper.getMainLooper());
    }

    /** Key of the channel: the server host and group id followed by the channel suffix. */
    public static String buildChannelKey(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        String host = preferences.getString("host", "").toLowerCase();
        if (!host.startsWith("http")) {
            host = "https://" + host;
        }
        String hostName = Uri.parse(host).getHost();
        return (TextUtils.isEmpty(hostName) ? "" : hostName) + preferences.getString("groupId", "") + "masterhmac";
    }

    @Override
    public Bundle fetchLocalData(int timeout, TimeUnit timeUnit) throws InterruptedException {
        Bundle bundle = new Bundle();
        String hmac = new SDKDataModelImpl(appContext).getDeviceId();
        if (!TextUtils.isEmpty(hmac)) {
            bundle.putString(KEY_HMAC, hmac);
        }
        return bundle;
    }

    @Override
    public String getChannelName() {
        return "HmacP2PChannel";
    }

    @Override
    public boolean storeData(Bundle data) {
        String hmac = data.getString(KEY_HMAC, "");
        if (TextUtils.isEmpty(hmac)) {
            return false;
        }
        new SDKDataModelImpl(appContext).setDeviceId(hmac);
        SDKContextHolder.getInstance().getSecurePreferences().edit().putBoolean("master_hmac_changed", false).apply();
        return true;
    }

    @Override
    protected boolean isNewerData(Bundle lhs, Bundle rhs) {
        String received = lhs == null ? "" : lhs.getString(KEY_HMAC, "");
        String stored = rhs == null ? "" : rhs.getString(KEY_HMAC, "");
        if (TextUtils.isEmpty(received) || received.equals(stored)) {
            return false;
        }
        return TextUtils.isEmpty(stored)
                || SDKContextHolder.getInstance().getSecurePreferences().getBoolean("master_hmac_changed", false);
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public String getChannelKey() {
        return buildChannelKey(appContext);
    }
}

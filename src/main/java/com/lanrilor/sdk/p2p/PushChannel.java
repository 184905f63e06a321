package com.lanrilor.sdk.p2p;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.sdk.context.SDKContextHolder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Shares the server details (server, group, device uid) with peer apps, so that an app can take
 * them from a peer that is already set up. The details received from peers are kept as items.
 */
public class PushChannel extends BaseChannel {

    private final List<ChannelData> items = new CopyOnWriteArrayList<>();

    public PushChannel(Context context) {
        super(context, Looper.getMainLooper());
    }

    public static String getChannelId() {
        return "ServerDetailsChannel";
    }

    /** The server details received from peers since the last request. */
    public List<ChannelData> getItems() {
        return items;
    }

    @Override
    public void requestInitialData() {
        items.clear();
        super.requestInitialData();
    }

    @Override
    public Bundle fetchLocalData(int timeout, TimeUnit timeUnit) throws InterruptedException {
        Bundle bundle = new Bundle();
        SharedPreferences preferences = SDKContextHolder.getInstance().getSharedPreferences();
        String serverUrl = preferences.getString("host", "");
        if (!TextUtils.isEmpty(serverUrl)) {
            bundle.putString("serverUrl", serverUrl);
            bundle.putString("groupId", preferences.getString("groupId", ""));
            bundle.putString("hostName", Uri.parse(serverUrl.startsWith("http") ? serverUrl : "https://" + serverUrl).getHost());
            bundle.putString("deviceUid", LanriLorDevice.getAwDeviceUid(appContext));
        }
        return bundle;
    }

    @Override
    public String getChannelName() {
        return "ServerDetailsP2PChannel";
    }

    /** Keeps valid details of a peer; nothing is stored locally or pushed on. */
    @Override
    public boolean storeData(Bundle data) {
        ChannelData channelData = new ChannelData(data);
        if (channelData.isValid()) {
            items.add(channelData);
        }
        return false;
    }

    @Override
    protected boolean isNewerData(Bundle lhs, Bundle rhs) {
        return new ChannelData(lhs).isValid() && !new ChannelData(rhs).isValid();
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public String getChannelKey() {
        return getChannelId();
    }

    /** Server details as a peer sent them. */
    public static class ChannelData {
        public final String serverUrl;
        public final String groupId;
        public final String salt;
        public final String hostName;
        public final String deviceUid;
        public final long userId;

        ChannelData(Bundle data) {
            Bundle bundle = data == null ? Bundle.EMPTY : data;
            serverUrl = bundle.getString("serverUrl", "");
            groupId = bundle.getString("groupId", "");
            salt = bundle.getString("salt", "");
            hostName = bundle.getString("hostName", "");
            deviceUid = bundle.getString("deviceUid", "");
            userId = bundle.getLong("userId", 0L);
        }

        public boolean isValid() {
            return !TextUtils.isEmpty(serverUrl) && !TextUtils.isEmpty(groupId) && !TextUtils.isEmpty(deviceUid);
        }
    }
}

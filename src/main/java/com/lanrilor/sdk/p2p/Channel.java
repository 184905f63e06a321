/*
 * Defines what a P2P data channel provides: reading and storing its local Bundle, merging data
 * received from peers, pushing or pulling data between apps, and the key that identifies it.
 */
package com.lanrilor.sdk.p2p;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.TimeUnit;

public interface Channel {
    public Bundle fetchLocalData(int waitTimeout, TimeUnit timeUnit) throws InterruptedException;
    public Bundle fetchData(int waitTimeout, TimeUnit timeUnit, int minAppVersion) throws InterruptedException;
    public String getChannelName();
    public void pushLocalData();
    public void requestInitialData();
    public void requestPeerSync(ComponentName from, ComponentName to);
    public boolean mergeData(ComponentName sender, Bundle data, int version);
    public boolean checkPackage(Context context, String packageName);
    /**
     * Returns whether the data was actually saved; BaseChannel.mergeData pushes to the other
     * protocol version's peers only when this is true.
     */
    boolean storeData(Bundle data);
    boolean isPersistent();
    ComponentName getServiceComponent(Context context);
    String getChannelKey();
}

package com.lanrilor.sdk.p2p;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.lanrilor.util.AppUtils;
import com.lanrilor.util.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import app.codec.StringDecoder;

/*
 * Base implementation for P2P data channels.  Includes a default handler for merging received data
 * and providing implementations of channel functions specific to v1 and v2 peers.
 */
public abstract class BaseChannel implements Channel {
    private final WeakHashMap<DataResponseListener, Object> listeners = new WeakHashMap<>();

    protected final Context appContext;
    protected final Looper mainLooper;
    private final Handler handler;

    public BaseChannel(Context context, Looper mainLooper) {
        this.appContext = context.getApplicationContext();
        this.mainLooper = mainLooper;
        this.handler = new Handler(mainLooper);
    }

    @Override
    public void requestPeerSync(ComponentName from, ComponentName to) {
        P2PService.startPushService(appContext, from, to, getChannelKey());
    }

    /**
     * Default handler for merging received data.  Will save the data if it is newer than the
     * locally stored copy, pass it on if they are identical, or pass the local copy to the
     * listeners otherwise.
     *
     * @param sender The Component sending the new data.
     * @param data The new data payload.
     * @param version Version of the P2P message, 1 or 2
     *
     * @return True if the received data is merged with the local copy, otherwise false
     */
    @Override
    public synchronized boolean mergeData(ComponentName sender, Bundle data, int version) {
        boolean merged = false;

        if(data == null || sender == null){
            Logger.debug("Channel", "Empty data or sender empty, return");
            return merged;
        }

        // Don't do a merge when the broadcast app is the same as this app.
        if (appContext.getApplicationContext().getPackageName().equals(sender.getPackageName())) {
            notifyListeners(sender, data, version);
        } else {

            Bundle storedData = null;
            try {
                storedData = fetchLocalData(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Logger.warn("Channel", "mergeData: interrupted trying to fetch local data", e);
            }

            if (isNewerData(data, storedData)) {
                if (storeData(data)) {
                    pushData(version == 2 ? 1 : 2);
                }
                onDataMerged(data);
                notifyListeners(sender, data, version);
                merged = true;

            } else if (bundlesEqual(data, storedData)) { // They are same, so we are in sync.
                notifyListeners(sender, data, version);
            } else { // We hold newer data, so hand out our version
                notifyListeners(sender, storedData, version);
            }
        }

        return merged;
    }

    @Override
    public void pushLocalData() {
        try {
            Bundle bundle = fetchLocalData(2, TimeUnit.SECONDS);
            P2PProvider.pushData(appContext, bundle, this, PeerPackages.getV2Packages(appContext));
        } catch (InterruptedException ex) {
            Logger.error("Channel", "Unable to get local data for push", ex);
        }

        if(!isOreoOrNewer()){
            P2PReceiver.sendPushData(appContext, getChannelKey(), getServiceComponent(appContext));
        }
    }

    @Override
    public void requestInitialData() {
        if(isOreoOrNewer() || PeerPackages.getV1Packages(appContext).isEmpty()){
            Logger.warn("Channel","");
            notifyListeners(null, null, 1);
        }else{
            P2PReceiver.sendPullData(appContext, getChannelKey(), getServiceComponent(appContext));
        }

        List<String> v2PackageList = PeerPackages.getV2Packages(appContext);
        if(v2PackageList.isEmpty() || v2PackageList.size() == 1){
            Logger.warn("Channel","");
            notifyListeners(null, null, 2);
        }else{
            P2PProvider.pullData(appContext, this, v2PackageList);
        }
    }

    @Override
    public Bundle fetchData(int timeout, TimeUnit unit, int minAppVersion) throws InterruptedException {
        DataResponseCollector collector = new DataResponseCollector(appContext, minAppVersion, new Comparator<Bundle>() {
            @Override
            public int compare(Bundle lhs, Bundle rhs) {
                if(isNewerData(rhs, lhs)){
                    return -1;
                }
                return 1;
            }
        });

        addListener(collector);
        requestInitialData();
        try {
            return collector.awaitResult(timeout, unit);
        } finally {
            removeListener(collector);
        }
    }

    private boolean isOreoOrNewer(){
        return AppUtils.getApiLevel(appContext.getApplicationContext()) >= Build.VERSION_CODES.O;
    }

    protected abstract boolean isNewerData(Bundle lhs, Bundle rhs);

    public void addListener(DataResponseListener listener) {
        synchronized (listeners) {
            listeners.put(listener, null);
        }
    }

    public void removeListener(DataResponseListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    protected void onDataMerged(Bundle data) {

    }

    public void notifyListeners(final ComponentName from, final Bundle bundle, final int version) {
        final ArrayList<DataResponseListener> snapshot;

        synchronized (listeners) {
            snapshot = new ArrayList<>(listeners.keySet());
        }

        int count = snapshot.size();
        Logger.debug("Channel","fireDataResponse: from=" + from + ", listeners=" + count);

        if (count > 0) {
            if (Looper.myLooper() != mainLooper) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (DataResponseListener listener : snapshot) {
                            listener.onDataResponse(from, BaseChannel.this, bundle, version);
                        }
                    }
                });
            } else {
                for (DataResponseListener listener : snapshot) {
                    listener.onDataResponse(from, this, bundle, version);
                }
            }
        }
    }

    private void pushData(int version) {
        // Send the data to the target component using the major version 'version'
        if (version == 1 && !isOreoOrNewer()) {

            Logger.warn("Channel","push data to v1 apps ");
            P2PReceiver.sendPushData(appContext, getChannelKey(), getServiceComponent(appContext));
        } else if (version == 2) {

            try {
                Bundle bundle = fetchLocalData(2, TimeUnit.SECONDS);
                P2PProvider.pushData(appContext, bundle, this, PeerPackages.getPushTargets(appContext));
            } catch (InterruptedException e) {
                Logger.error("Channel", "Unable to get local data for push", e);
            }
        }
    }

    @Override
    public boolean checkPackage(Context context, String packageName) {
        return PackageChecker.checkPackage(packageName, context);
    }

    public boolean bundlesEqual(Bundle bundle1, Bundle bundle2) {

        if(bundle1 == null && bundle2 == null){
            return true;
        }else if(bundle1 == null || bundle2 == null){
            return false;
        }else{

            if(bundle1.size() == bundle2.size()){
                for(String key: bundle1.keySet()){
                    Object obj1 = bundle1.get(key);
                    Object obj2 = bundle2.get(key);

                    if(obj1 instanceof Bundle && obj2 instanceof Bundle){

                        if(!bundlesEqual((Bundle)obj1, (Bundle)obj2)){
                            return false;
                        }
                    }else if(obj1 == null){
                        if(obj2 != null || !bundle2.containsKey(key)){
                            return false;
                        }
                    }else if(!obj1.equals(obj2)){
                        return false;
                    }
                }
            }else {
                return false;
            }
        }

        return true;
    }

    @Override
    public ComponentName getServiceComponent(Context context) {
        return new ComponentName(context.getApplicationContext(), P2PService.class);
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        try {
            // Context method looked up by its encoded name
            Method method = Context.class
                    .getMethod(StringDecoder.decode("", '\u00e8', '\u00b6', '\u0001'), String.class, int.class);
            Object[] args = {"", 4};
            Object result;
            try {
                result = method.invoke(context, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            return (SharedPreferences) result;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

/*
 * Chooses how long a channel waits for peer responses, always in milliseconds with one retry. The
 * value depends on the channel type and platform level. When the application context is a
 * UnifiedPinAppContext, it also depends on token state and on the active flag that
 * DataResponseCollector sets.
 */
package com.lanrilor.sdk.p2p;

import android.content.Context;
import android.os.Build;

import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinAppContext;
import com.lanrilor.keymanagement.unifiedpin.store.TokenStorage;

import java.util.concurrent.TimeUnit;

class DefaultTimeoutPolicy implements TimeoutPolicy {

    private final Context appContext;
    private final int timeoutPrimary = 7000;
    private final int timeout8000 = 8000;
    private final int timeout3000 = 3000;
    private final int timeout1000 = 1000;
    private final int timeout500 = 500;
    private boolean active = false;

    DefaultTimeoutPolicy(Context context){
        appContext = context.getApplicationContext();
    }

    @Override
    public int getTimeout(String channelKey) {


        // The application context is cast without a check, so the application must implement
        // ChannelRegistry or a ClassCastException is thrown.
        Channel channel = ((ChannelRegistry) appContext).getChannel(channelKey);
        if(channel != null){

            if(channel instanceof CommonIdChannel){
                return timeout500;
            }

            if(channel instanceof PushChannel) {
                return timeout1000;
            }

            // On API 23 and above, every remaining channel type gets the token-based timeout, so
            // the persistence check below only applies on older platforms.
            boolean isMarshmallow = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

            if (isMarshmallow) {
                return computeTimeout();
            }

            if(channel.isPersistent()){
                return timeout3000;
            }
        }

        // Reached for unregistered keys and for non-persistent channels on older platforms; only
        // the former can get computeTimeout here, and the rest fall back to 500 ms.
        boolean isMarshmallow = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        if(isMarshmallow) {
            return computeTimeout();
        }

        return timeout500;
    }

    private int computeTimeout(){

        // Contexts that are not UnifiedPinAppContext always get 3000 ms.
        int timeout = timeout3000;
        if(appContext instanceof UnifiedPinAppContext){
            TokenStorage tokenStorage = ((UnifiedPinAppContext)appContext).getPinSettings();

            // With a token available: 7000 ms if none is cached, otherwise 3000. Without one: 8000
            // ms when inactive, and 4000 while a collector is still waiting for responses.
            if(tokenStorage.isTokenAvailable()){
                timeout = !tokenStorage.hasCachedToken() ? timeoutPrimary : timeout3000;
            } else if(!isActive()) {

                timeout = timeout8000;
            }else{
                timeout = 4000;
            }
        }

        return timeout;
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public TimeUnit getTimeUnit(String channelKey) {
        return TimeUnit.MILLISECONDS;
    }

    @Override
    public int getRetries(String channelKey) {
        return 1;
    }
}

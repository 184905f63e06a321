/*
 * Holds the process-wide SDKContext, created on first use by the current provider. setProvider or
 * reset discards it so that the next call creates a new one.
 */
package com.lanrilor.sdk.context;

public class SDKContextHolder {

    private static SDKContext instance;
    private static SDKContextProvider provider = new DefaultSDKContextProvider();

    public static SDKContext getInstance() {
        if (instance == null) {
            synchronized (SDKContextHolder.class) {
                if (instance == null) {
                    instance = provider.getSdkContext();
                }
            }
        }
        return instance;
    }

    public static synchronized void setProvider(SDKContextProvider provider) {
        // Clearing the instance makes the next getInstance call use the new provider.
        instance = null;
        SDKContextHolder.provider = provider;
    }

    public static synchronized void reset(){
        // The next getInstance call asks the provider again; references already handed out keep
        // the old context.
        instance = null;
    }
}

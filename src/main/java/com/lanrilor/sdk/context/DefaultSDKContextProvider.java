/*
 * The default factory, which builds a fresh SDKContextImpl on every call.
 */
package com.lanrilor.sdk.context;

public class DefaultSDKContextProvider implements SDKContextProvider{
    @Override
    public SDKContext getSdkContext() {
        return new SDKContextImpl();
    }
}

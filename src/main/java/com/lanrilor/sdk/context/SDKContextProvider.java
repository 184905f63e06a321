/*
 * The factory that SDKContextHolder calls to create its SDKContext.
 */
package com.lanrilor.sdk.context;

public interface SDKContextProvider {
    SDKContext getSdkContext();
}

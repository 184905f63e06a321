/*
 * Package-private, so only code in this package can create it. It keeps no state and caches
 * nothing between calls.
 */
package com.lanrilor.core.security;

import com.lanrilor.core.LanriLorDevice;

import java.util.List;

/**
 * Default provider; returns whatever LanriLorDevice.rootCheckErrorCodes() returns.
 */
class DefaultRootCheckErrorCodes implements RootCheckErrorCodesProvider {

    @Override
    public List<Integer> getRootCheckErrorCodes() {
        return LanriLorDevice.rootCheckErrorCodes();
    }
}

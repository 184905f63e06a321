package com.lanrilor.sdk.profile;

import com.lanrilor.sdk.LanriLorSDKException;

/**
 * Takes the SDK profile JSON that the anchor app sends.
 */
public interface ProfileUpdateListener {

    void parseProfile(String profile) throws LanriLorSDKException;
}

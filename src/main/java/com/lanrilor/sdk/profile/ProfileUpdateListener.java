package com.lanrilor.sdk.profile;

import com.lanrilor.sdk.LanriLorSDKException;

/**
 * Takes the SDK profile JSON that the anchor app sends, and the observers of its changes.
 */
public interface ProfileUpdateListener {

    void parseProfile(String profile) throws LanriLorSDKException;

    /** Has the observer told of each later change of the profile's settings. */
    void registerObserver(SDKProfileObserver observer);
}

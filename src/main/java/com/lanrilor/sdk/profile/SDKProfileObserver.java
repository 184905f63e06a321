package com.lanrilor.sdk.profile;

import java.util.Map;
import java.util.Set;

/**
 * Told which settings of the SDK profile changed: each changed key with its old and new values.
 */
public interface SDKProfileObserver {

    void onProfileChanged(SDKProfile profile, Map<String, Set<String>> changedSettings);
}

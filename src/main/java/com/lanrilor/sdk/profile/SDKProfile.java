package com.lanrilor.sdk.profile;

import java.util.Collections;
import java.util.List;

/**
 * The SDK profile the anchor app sends as JSON: a list of settings.
 */
public class SDKProfile {

    private List<ProfileItem> items;

    public List<ProfileItem> getItems() {
        return items != null ? items : Collections.<ProfileItem>emptyList();
    }

    @Override
    public String toString() {
        return String.valueOf(items);
    }
}

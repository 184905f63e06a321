/*
 * Contract for queuing events and setting super properties; Analytics returns a MixpanelTracker
 * implementation of it.
 */
package com.lanrilor.analytics;

import java.util.Map;

public interface Tracker {
    void track(TrackingEvent ev);
    void setSuperProperty(String key, Object value);
    void setSuperProperties(Map<String, Object> value);
    void setEnabled(boolean enabled);
}

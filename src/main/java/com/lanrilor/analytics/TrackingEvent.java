/*
 * Describes a named event with a property map, assembled through Builder and sent by track through
 * the shared Analytics tracker. build hands the builder's own maps to the event rather than copies
 * of them.
 */
package com.lanrilor.analytics;

import java.util.HashMap;
import java.util.Map;

public class TrackingEvent {
    private String name;
    private Map<String, Object> properties = new HashMap<>();
    private Map<String, Object> values = new HashMap<>();

    private TrackingEvent() {
        /* Produce a TrackingEvent using Builder class */
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    /**
     * The tracker may add a Kingdom entry to this same properties map.
     */
    public void track() {
        Analytics.getInstance().track(this);
    }

    public static class Builder {
        TrackingEvent event;

        final Map<String, Object> properties = new HashMap<>();
        final Map<String, Object> values = new HashMap<>();

        public Builder() {
            event = new TrackingEvent();
        }

        /**
         * Only this constructor sets a name and a default Type of Event; withProperty can
         * overwrite Type.
         */
        public Builder(String eventName) {
            this();
            event.name = eventName;
            properties.put("Type", EventTypes.EventKind.EVENT.toString());
        }

        public Builder withProperty(String key, Object value) {
            properties.put(key, value);
            return this;
        }

        /**
         * Each call returns the same event object, which shares the builder's maps with it.
         */
        public TrackingEvent build() {
            event.properties = this.properties;
            event.values = this.values;
            return event;
        }
    }
}

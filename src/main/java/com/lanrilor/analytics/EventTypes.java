package com.lanrilor.analytics;

/**
 * Present the types used by products for reporting data to mixpanel.
 */
public class EventTypes {
    enum EventKind {
        IMPRESSION("Impression"),
        ACTION("Action"),
        EVENT("Event");

        private final String name;

        private EventKind(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}

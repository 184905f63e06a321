/*
 * Represents one audit record as an Event header plus a list of EventInformation blocks, and
 * renders it as a single-line JSON string that PersistTask writes to the log file. EventBuilder
 * collects the header fields and one EventInfoBuilder per block. build turns each appended block
 * into EventInformation and wraps everything in a new LogEvent. The convenience methods on
 * EventBuilder write into the last appended block, creating and appending one first if none
 * exists.
 */
package com.lanrilor.log.eventreporting;

import com.lanrilor.util.StringUtils;
import com.lanrilor.util.Logger;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogEvent {
    private final static String TAG = "EventLog";
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String EVENT = "Event";
    private static final String EVENT_INFO = "EventInfo";

    @SerializedName(EVENT)
    Event event;
    @SerializedName(EVENT_INFO)
    ArrayList<EventInformation> eventInfo;

    public LogEvent(Event event, ArrayList<EventInformation> eventInfo){
        this.event = event;
        this.eventInfo = eventInfo;
    }

    public static EventBuilder builder(){
        return new EventBuilder();
    }

    public int getLogLevel(){
        // Requires a non-null event; the value is what LogDispatcher compares with its minimum
        // level.
        return event.severity;
    }

    @Override
    public String toString() {
        // On a JSONException the error is logged and an empty string is returned, which
        // PersistTask treats as a signal to stop writing.
        String eventLogAsString = "";
        try {
            JSONObject json = new JSONObject();
            json.put(EVENT, event.getJson());
            JSONArray eventInfoJson = new JSONArray();
            // eventInfo must not be null here; build always supplies a list, which may be empty
            // and then serializes as an empty array.
            for (EventInformation information : eventInfo) {
                eventInfoJson.put(information.getJson());
            }
            json.put(EVENT_INFO, eventInfoJson);
            eventLogAsString = json.toString();
        } catch (JSONException e) {
            Logger.error(TAG, "error while parsing the json", e);
        }
        return eventLogAsString;
    }

    public static class EventBuilder {
        private EventType eventType;
        private Category category;
        private String action = "";
        /**
         * Defaults are an empty action and Debug severity; eventType and category start null and
         * become empty strings in Event.
         */
        private EventSeverity severity = EventSeverity.Debug;

        /**
         * Holds only appended blocks; a block obtained from eventInfoBuilder but never appended is
         * left out of build.
         */
        ArrayList<EventInfoBuilder> events = new ArrayList<>(4);


        private EventInfoBuilder getLastEventInfoBuilder(){
            // With no block yet, it creates one and appends it at once, which also stamps the
            // current time as createdOn, so later convenience calls reuse that same block.
            if(events.isEmpty()){
                final EventInfoBuilder eventInfoBuilder = eventInfoBuilder();
                eventInfoBuilder.append();
                return eventInfoBuilder;
            }
            return events.get(events.size() -1);

        }

        public EventBuilder eventType(EventType eventType) {
            this.eventType = eventType;
            return this;
        }

        public EventBuilder category(Category category) {
            this.category = category;
            return this;
        }

        public EventBuilder action(String action) {
            this.action = action;
            return this;
        }

        public EventBuilder severity(EventSeverity severity) {
            this.severity = severity;
            return this;
        }


        public EventInfoBuilder eventInfoBuilder() {
            return new EventInfoBuilder(this);
        }


        public LogEvent build(){
            // Blocks are built in append order; with none appended, the LogEvent gets an empty
            // list.
            final ArrayList<EventInformation> eventInfo = new ArrayList<>(events.size());
            for (EventInfoBuilder eventInfoBuilder : events) {
                eventInfo.add(eventInfoBuilder.build());
            }
            return new LogEvent(new Event(eventType, category, action, severity), eventInfo);
        }


        //Convenience methods
        public EventBuilder eventNotes(String eventNotes){
            final EventInfoBuilder builder = getLastEventInfoBuilder();
            builder.eventNotes(eventNotes);
            return this;
        }

        public EventBuilder createdOn(long millis){
            // Overwrites the createdOn of the last block, replacing the time stamped when that
            // block was appended.
            final EventInfoBuilder builder = getLastEventInfoBuilder();
            builder.createdOn(millis);
            return this;

        }

        public EventBuilder attribute(String key , String value){
            final EventInfoBuilder builder = getLastEventInfoBuilder();
            builder.attribute(key, value);
            return this;
        }

        /**
         * Each instance keeps its owning EventBuilder so append can add it to that builder's list
         * and return it for chaining.
         */
        public class EventInfoBuilder {

            private final EventBuilder eventBuilder;
            private String createdOn;
            private String eventNotes;
            private final List<Attribute> eventData = new ArrayList<>(4);

            private EventInfoBuilder(EventBuilder eventBuilder){
                this.eventBuilder = eventBuilder;
            }

            public EventInfoBuilder createdOn(long millis) {
                // A fresh formatter is made per call, so no SimpleDateFormat is shared; in UTC, 0
                // millis formats as 1970-01-01 00:00:00.
                SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                this.createdOn = formatter.format(millis);
                return this;
            }

            public EventInfoBuilder eventNotes(String eventNotes) {
                this.eventNotes = eventNotes;
                return this;
            }

            public EventInfoBuilder attribute(String key, String value) {
                // Duplicate keys are kept as separate entries, in call order.
                final Attribute attribute = new Attribute(key, value);
                eventData.add(attribute);
                return this;
            }

            public EventInfoBuilder attributes(Map<String, String> attributes) {
                // A null map adds nothing; otherwise entries follow the map's iteration order.
                if(attributes == null)
                    return this;
                final Set<Map.Entry<String, String>> entries = attributes.entrySet();
                for (final Map.Entry<String, String> entry : entries) {
                    final Attribute attribute = new Attribute(entry.getKey(), entry.getValue());
                    eventData.add(attribute);
                }
                return this;
            }


            private EventInformation build(){
                return new EventInformation(eventData, createdOn, eventNotes);
            }

            public EventBuilder append(){
                // A block without a timestamp gets the current time when appended; a value set
                // earlier is kept.
                if(StringUtils.isEmpty(this.createdOn)){
                     this.createdOn(System.currentTimeMillis());
                }
                // Appending the same builder twice adds it twice, which yields two identical
                // blocks in build.
                this.eventBuilder.events.add(this);
                return this.eventBuilder;
            }

        }


    }
}

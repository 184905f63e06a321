/*
 * Holds the header of a logged event (type, category, action and numeric severity) and renders it
 * as a JSON object whose keys match the Gson names.
 */
package com.lanrilor.log.eventreporting;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class Event {
    @SerializedName("EventType")
    String eventType;
    @SerializedName("Category")
    String category;
    @SerializedName("Action")
    String action;
    @SerializedName("Severity")
    int severity;


    public Event(EventType eventType, Category category, String action, EventSeverity severity) {
        // Null enums become empty strings, so the EventType and Category keys stay present in the
        // JSON.
        this.eventType = (eventType == null) ? "" : eventType.toString();
        this.category = (category == null) ? "" : category.toString();
        this.action = action;
        // A null severity falls back to the Debug level, the value LogDispatcher compares against
        // its minimum level.
        this.severity = (severity == null) ? EventSeverity.Debug.getLevel() : severity.getLevel();
    }


    public JSONObject getJson() throws JSONException {
        return new JSONObject()
            .put("EventType", eventType)
            .put("Category", category)
            .put("Action", action)
            .put("Severity", severity);
    }
}

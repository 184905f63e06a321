/*
 * Holds one block of event details (a list of attribute changes, a creation timestamp string and
 * free-text notes) and converts it to a JSON object with the same keys Gson uses.
 */
package com.lanrilor.log.eventreporting;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventInformation {
    @SerializedName("EventData")
    List<Attribute> eventData;
    @SerializedName("CreatedOn")
    String createdOn;
    @SerializedName("EventNotes")
    String eventNotes;

    public EventInformation(List<Attribute> eventData, String createdOn, String eventNotes) {
        this.eventData = eventData;
        this.createdOn = createdOn;
        this.eventNotes = eventNotes;
    }

    public JSONObject getJson() throws JSONException {
        JSONArray jsonArray = new JSONArray();
        // A null or empty list still yields an empty EventData array rather than a missing key.
        if (eventData != null && !eventData.isEmpty()) {
            for (Attribute attribute : eventData) {
                // Each Attribute becomes an object keyed Attribute and NewValue, matching its Gson
                // names.
                jsonArray.put(new JSONObject().put("Attribute", attribute.attribute).put("NewValue", attribute.value));
            }
        }
        return new JSONObject().put("EventData", jsonArray).put("CreatedOn", createdOn).put("EventNotes", eventNotes);
    }
}

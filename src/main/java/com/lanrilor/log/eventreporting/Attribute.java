/*
 * Holds one attribute name and its new value, which Gson serializes under the keys Attribute and
 * NewValue.
 */
package com.lanrilor.log.eventreporting;

import com.google.gson.annotations.SerializedName;

public class Attribute {
    @SerializedName("Attribute")
    String attribute;
    @SerializedName("NewValue")
    String value;

    public Attribute(String attribute, String value) {
        this.attribute = attribute;
        this.value = value;
    }
}

/*
 * Holds one immutable name, value and type setting that belongs to a profile group. Its fields are
 * exposed to Gson, and it converts to JSON and to ContentValues for the database. Its key is the
 * group id, so all settings of one group share a key. Settings order by name, ignoring case.
 */
package com.lanrilor.bizlib.profile;

import android.content.ContentValues;

import com.lanrilor.bizlib.model.DbRecord;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.zip.DataFormatException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a single name/value/type setting for a ProfileGroup.
 * 
 */
public class ProfileSetting implements DbRecord, Comparable {
    @Expose
    @SerializedName("name")
    private final String name;

    @Expose
    @SerializedName("value")
    private final String value;

    @Expose
    @SerializedName("type")
    private final String type;

    @Expose
    @SerializedName("profile_group_fk")
    private final String profileGroupId;
    /**
     * Lists the same column names that toContentValues writes.
     */
    public static final String[] FIELD_NAMES = {"profileGroupId", "name", "value", "type"};

	/**
	 * Throws ClassCastException when the argument is not a ProfileSetting.
	 */
	@Override
	public int compareTo(Object another) {
		return compareByName((ProfileSetting) another);
	}

	/**
	 * Settings built without a type get the type "string".
	 */
	public ProfileSetting(String name, String value, String profileGroupId) {
		this(name, value, "string", profileGroupId);
	}

    public ProfileSetting(String name, String value, String type, String profileGroupId) {
        this.name = name;
        this.value = value;
        this.type = type;
        this.profileGroupId = profileGroupId;
    }
    
    public final String getName() {
        return name;
    }

    public final String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }

    /**
     * Accepts "true" or "false" in any case, such as "TRUE"; any other value, such as "1", throws
     * DataFormatException.
     */
    public final boolean parseBoolean() throws DataFormatException {
        if(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
            return value.equalsIgnoreCase("true");
        }
        else {
            throw new DataFormatException("The setting is not of the correct format.");
        }
    }
    
    /**
     * Only the value and name are written; type and group id are left out. A JSONException is
     * printed, and the object built so far is returned.
     */
    public JSONObject toJson() {
    	JSONObject setting = new JSONObject();
		try {
			setting.put("value", value);
			setting.put("name", name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return setting;
    }
    
    public int compareByName(ProfileSetting another) {
    	return this.name.compareToIgnoreCase(another.getName());
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues v = new ContentValues();
        v.put("name", getName());
        v.put("type", getType());
        v.put("profileGroupId", profileGroupId);
        v.put("value", getValue());
        return v;
    }

    /**
     * Returns the owning group's id, so this key is not unique per setting.
     */
    @Override
    public String getKey() {
        return profileGroupId;
    }
}

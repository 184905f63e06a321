/*
 * Links a profile to a geo post by their ids; Gson reads it from JSON and it is written to a
 * database link table.
 */
package com.lanrilor.bizlib.model;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ProfileGeoPostLink implements DbRecord
{
    /**
     * These columns are used for reading and writing the data to the database
     */
    public static final String COLUMNS[] = new String[] {"_id", "geopost_id", "profile_id"};

    @Expose
    @SerializedName("id")
    public final int id;

    @Expose
    @SerializedName("profile_id")
    public final String profileId;

    /**
     * In JSON this is profile_geo_post_id, while the database column is geopost_id.
     */
    @Expose
    @SerializedName("profile_geo_post_id")
    public final String geoPostId;

    public ProfileGeoPostLink(int id, String profileId, String geoPostId)
    {
        this.id = id;
        this.profileId = profileId;
        this.geoPostId = geoPostId;
    }

    /**
     * Uses -1 for the id, so getKey then returns "-1". toContentValues leaves the id out with
     * either constructor.
     */
    public ProfileGeoPostLink(String profileId, String geoPostId)
    {
        this(-1, profileId, geoPostId);
    }

    @Override
    public ContentValues toContentValues()
    {
        ContentValues values = new ContentValues();
        values.put("profile_id", profileId);
        values.put("geopost_id", geoPostId);
        return values;
    }

    @Override
    public String getKey() {
        return Integer.toString(id);
    }
}

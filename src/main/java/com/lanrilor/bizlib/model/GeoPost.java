/*
 * Describes a named circular area given by longitude, latitude and radius, with occupied and delta
 * flags. It is stored as a database row keyed by its uuid and can be serialized as a Java object.
 */
package com.lanrilor.bizlib.model;

import android.content.ContentValues;

import java.io.Serializable;

public class GeoPost implements DbRecord, Serializable
{
    private static final long serialVersionUID = -2379849914050213464L;

    public static final String[] COLUMNS = new String[] {"uuid", "name", "longitude", "latitude", "radius", "occupied", "delta"};
    private String uuid;
    private String name;
    private double longitude;
    private double latitude;
    private double radius;
    private boolean occupied;
    private boolean delta;

    public String getUuid()
    {
        return uuid;
    }

    public boolean isOccupied() {
        return occupied;
    }

    public GeoPost(String uuid, String name, double longitude, double latitude, double radius, boolean occupied, boolean isDelta)
    {
        this.uuid = uuid;
        this.name = name;
        this.longitude = longitude;
        this.latitude = latitude;
        this.radius = radius;
        this.occupied = occupied;
        this.delta = isDelta;
    }

    /**
     * equals and hashCode use only the uuid, so two posts with the same uuid but different
     * coordinates count as equal in sets and maps.
     */
    public boolean equals(Object o)
    {
        if (!(o instanceof GeoPost)) return false;

        GeoPost geoPost = (GeoPost) o;

        if (!getUuid().equals(geoPost.getUuid())) return false;

        return true;
    }

    public int hashCode()
    {
        return getUuid().hashCode();
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put("name", name);
        values.put("longitude", longitude);
        values.put("latitude", latitude);
        values.put("radius", radius);
        // The two flags are stored as 1 or 0; for example, occupied true becomes 1.
        values.put("occupied", occupied? 1 : 0);
        values.put("delta", delta? 1 : 0);
        return values;
    }

    @Override
    public String getKey() {
        // This is the same uuid that equals compares, so the database key and object equality
        // agree.
        return getUuid();
    }
}

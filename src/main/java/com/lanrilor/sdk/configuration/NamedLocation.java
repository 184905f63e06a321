/*
 * Mutable value object for a named circular area, holding a name, a radius, a unique id and a
 * latitude/longitude pair. Each field has a setter, while only radius and the coordinates have
 * getters. equals and hashCode both use the same five fields, and toString prints them all in one
 * line.
 */
package com.lanrilor.sdk.configuration;

import com.lanrilor.util.HashUtils;

public class NamedLocation {

    /**
     * Fields start as empty strings and zeros, so a freshly built instance prints and compares
     * without nulls.
     */
    private String name = "";
    private int radius = 0;
    private String uniqueId = "";
    private double latitude = 0;
    private double longitude = 0;

    public NamedLocation()
    {}

    public int getRadius()
    {
        return radius;
    }

    public void setLatitude(double latitude)
    {
        this.latitude = latitude;
    }

    public void setRadius(int radius)
    {
        this.radius = radius;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public void setLongitude(double longitude)
    {
        this.longitude = longitude;
    }

    public void setUniqueId(String uniqueId)
    {
        this.uniqueId = uniqueId;
    }

    public double getLongitude()
    {
        return longitude;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match is required, so a subclass instance never equals a plain
        // NamedLocation.
        if (o == null || getClass() != o.getClass()) return false;

        NamedLocation compareTo = (NamedLocation) o;

        if (radius != compareTo.radius) return false;
        if (!HashUtils.areEqual(latitude, compareTo.latitude)) return false;
        if (!HashUtils.areEqual(longitude, compareTo.longitude)) return false;
        if (!HashUtils.areEqual(name, compareTo.name)) return false;
        if (!HashUtils.areEqual(uniqueId, compareTo.uniqueId)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same five fields that equals checks.
        return HashUtils.hash(name, radius, uniqueId, latitude, longitude);
    }

    @Override
    public String toString() {
        return "(Name: " + name + ", Radius: " + radius + ", UniqueID: " + uniqueId
                + ", Location: (" + latitude + "," + longitude + ")" + " )";
    }
}

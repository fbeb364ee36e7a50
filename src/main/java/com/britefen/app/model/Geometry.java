/*
 * A bean that wraps a Location and mirrors the nested JSON, so reading by field name reaches lat
 * and lng.
 */
package com.britefen.app.model;

/**
 * The geometry object of a place; only its location is used.
 */
public class Geometry {

    private Location location;

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }
}

/*
 * A plain lat/lng pair in the Places JSON shape, with fromLocation turning a device fix into one.
 * Its simple name matches android.location.Location, so the factory writes the Android type out in
 * full.
 */
package com.britefen.app.model;

/**
 * A point as Google Places writes it under geometry.location: {"lat": .., "lng": ..}.
 */
public class Location {

    private double lat;
    private double lng;

    /**
     * Copies the latitude and longitude of a device fix.
     */
    public static Location fromLocation(android.location.Location location) {
        // Only the two coordinates are copied; accuracy, altitude and time of the fix are dropped.
        Location point = new Location();
        point.setLat(location.getLatitude());
        point.setLng(location.getLongitude());
        return point;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }
}

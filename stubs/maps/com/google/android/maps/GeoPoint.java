/*
 * Stand-in for the Google Maps v1 library (com.google.android.maps), which cannot be had here.
 * Only the members the app calls; it keeps the state the app gives it and draws no tiles.
 */
package com.google.android.maps;

/** A position in microdegrees. */
public class GeoPoint {
    private final int latitudeE6;
    private final int longitudeE6;

    public GeoPoint(int latitudeE6, int longitudeE6) {
        this.latitudeE6 = latitudeE6;
        this.longitudeE6 = longitudeE6;
    }

    public int getLatitudeE6() {
        return latitudeE6;
    }

    public int getLongitudeE6() {
        return longitudeE6;
    }
}

/*
 * Stand-in for the Google Maps Android API v2 (com.google.android.gms.maps), which cannot be had
 * here. Only the members the app calls; it keeps the state and the listeners the app gives it, where
 * a test can reach them to play a user's taps, and draws no tiles.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng, null, 0);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(null, bounds, padding);
    }
}

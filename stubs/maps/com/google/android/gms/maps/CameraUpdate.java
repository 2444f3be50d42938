/*
 * Stand-in for the Google Maps Android API v2 (com.google.android.gms.maps), which cannot be had
 * here. Only the members the app calls; it keeps the state and the listeners the app gives it, where
 * a test can reach them to play a user's taps, and draws no tiles.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera move: to a position, or to fit bounds with a padding in pixels. */
public class CameraUpdate {
    /**
     * Public here; the real class exposes no fields.
     */
    public final LatLng target;
    public final LatLngBounds bounds;
    public final int padding;

    CameraUpdate(LatLng target, LatLngBounds bounds, int padding) {
        this.target = target;
        this.bounds = bounds;
        this.padding = padding;
    }
}

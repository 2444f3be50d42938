/*
 * Stand-in for the Google Maps v1 library (com.google.android.maps), which cannot be had here.
 * Only the members the app calls; it keeps the state the app gives it and draws no tiles.
 */
package com.google.android.maps;

/** Moves and zooms its map view. */
public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        mapView.setSpan(latSpanE6, lonSpanE6);
    }

    public void animateTo(GeoPoint point) {
        // Moves at once; the real controller animates.
        mapView.setCenter(point);
    }
}

/*
 * Stand-in for the Google Maps v1 library (com.google.android.maps), which cannot be had here.
 * Only the members the app calls; it keeps the state the app gives it and draws no tiles.
 */
package com.google.android.maps;

import android.graphics.Point;

/** Maps positions to the pixels of a map view. */
public interface Projection {
    Point toPixels(GeoPoint in, Point out);
}

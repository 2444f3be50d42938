/*
 * Stand-in for the Google Maps v1 library (com.google.android.maps), which cannot be had here.
 * Only the members the app calls; it keeps the state the app gives it and draws no tiles.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Point;
import android.view.View;

/**
 * A map view showing latitudeSpan by longitudeSpan microdegrees around its centre, projected
 * linearly onto its pixels (one degree by default).
 */
public class MapView extends View {
    private GeoPoint center = new GeoPoint(0, 0);
    private int latitudeSpan = 1000000;
    private int longitudeSpan = 1000000;
    private final MapController controller = new MapController(this);

    public MapView(Context context) {
        super(context);
    }

    public MapController getController() {
        return controller;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public int getLatitudeSpan() {
        return latitudeSpan;
    }

    public int getLongitudeSpan() {
        return longitudeSpan;
    }

    void setCenter(GeoPoint center) {
        this.center = center;
    }

    void setSpan(int latitudeSpan, int longitudeSpan) {
        this.latitudeSpan = latitudeSpan;
        this.longitudeSpan = longitudeSpan;
    }

    public Projection getProjection() {
        return new Projection() {
            @Override
            public Point toPixels(GeoPoint in, Point out) {
                Point result = out != null ? out : new Point();
                // Linear in latitude too, unlike the real Mercator projection.
                result.x = Math.round(getWidth() / 2f
                        + (in.getLongitudeE6() - center.getLongitudeE6()) * (float) getWidth() / longitudeSpan);
                result.y = Math.round(getHeight() / 2f
                        - (in.getLatitudeE6() - center.getLatitudeE6()) * (float) getHeight() / latitudeSpan);
                return result;
            }
        };
    }
}

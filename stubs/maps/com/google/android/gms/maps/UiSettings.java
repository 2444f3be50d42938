/*
 * Stand-in for the Google Maps Android API v2 (com.google.android.gms.maps), which cannot be had
 * here. Only the members the app calls; it keeps the state and the listeners the app gives it, where
 * a test can reach them to play a user's taps, and draws no tiles.
 */
package com.google.android.gms.maps;

public class UiSettings {
    private boolean myLocationButtonEnabled = true;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}

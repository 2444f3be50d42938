/*
 * Stand-in for the Google Maps Android API v2 (com.google.android.gms.maps), which cannot be had
 * here. Only the members the app calls; it keeps the state and the listeners the app gives it, where
 * a test can reach them to play a user's taps, and draws no tiles.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** The fragment that holds the map: an empty view. */
public class MapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(getActivity());
    }

    public GoogleMap getMap() {
        // Never null here, unlike the real getMap.
        if (map == null) {
            map = new GoogleMap(getActivity());
        }
        return map;
    }
}

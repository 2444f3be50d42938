package cz.tellevia.audioguide.app;

import cz.tellevia.audioguide.data.PointData;

/**
 * Listener for tapping on map POIs (point of interests)
 */
public interface OnPointTapListener{

    /**
     * Called with the data of the tapped map point.
     */
    void onPointTapped(PointData pointData);
}

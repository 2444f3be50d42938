package cz.tellevia.audioguide.app;

/**
 * Listener for tapping on map POIs (points of interest)
 * off the bonds of the mapping component
 */
public interface OnOffPointTapListener{

    /**
     * Called with an identifying string for a tapped point that lies off the mapping component's
     * bounds.
     */
    void onOffPointTapped(String string);
}

package cz.tellevia.audioguide.app;

/**
 * Listemer for tapping on place where no map objects (POIs)
 */
public interface OnEmptyPlaceTapListener{

    /**
     * Called when a tap hits no point on the map.
     */
    void onEmptyPlaceTapped();
}

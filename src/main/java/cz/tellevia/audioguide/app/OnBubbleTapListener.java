package cz.tellevia.audioguide.app;

import cz.tellevia.audioguide.data.AbstractPointData;

/**
 * Listener for tapping on the bubble with text
 */
public interface OnBubbleTapListener{

    /**
     * Called with the point whose text bubble was tapped.
     */
    void onBubbleTapped(AbstractPointData point);
}

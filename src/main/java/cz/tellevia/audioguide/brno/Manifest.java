/*
 * Holds the MAPS_RECEIVE permission name as a string constant for code.
 */
package cz.tellevia.audioguide.brno;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="cz.tellevia.audioguide.permission.MAPS_RECEIVE";
    }
}

/*
 * Asks the directions service, served by the content server rule, for routes out of Brno. getRoute
 * returns a Road with its mode, a distance text and the route's points, while
 * getDistanceAndModeOnly returns just the mode and distance. A destination reached by neither
 * walking nor driving raises RoadNotFoundException. MultiplePointsRoadProvider.findRoutes asks for
 * several destinations and hands all results and all errors to one callback.
 */
package cz.tellevia.audioguide.nav;

import static cz.tellevia.audioguide.AppDriver.contentServer;
import static org.junit.Assert.*;

import cz.tellevia.audioguide.exc.RoadNotFoundException;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Routes from the directions service: walking when short, driving when long or not walkable. */
@RunWith(RobolectricTestRunner.class)
public class RoadProviderTest {

    /**
     * Every route in these tests starts from this point.
     */
    private static final double BRNO_LAT = 49.195, BRNO_LON = 16.6085;
    @Rule
    public final ExternalResource server = contentServer();

    @Test
    public void shortRouteIsWalkedAlongItsDecodedPolyline() throws Exception {
        Road road = RoadProvider.getRoute(BRNO_LAT, BRNO_LON, 49.1945, 16.5995);

        assertEquals(RoadProvider.Mode.WALKING, road.getMode());
        // below a kilometre the service answers in metres
        assertEquals("656 m", road.getDistance());
        assertEquals(2, road.getRoute().length);
        // Route points are stored longitude first. The 1e-5 tolerance matches the five decimal
        // places of the encoded polyline.
        assertArrayEquals(new double[] { BRNO_LON, BRNO_LAT }, road.getRoute()[0], 1e-5);
        assertArrayEquals(new double[] { 16.5995, 49.1945 }, road.getRoute()[1], 1e-5);
    }

    @Test
    public void longOrUnwalkableRoutesAreDrivenAndUnreachableOnesFail() throws Exception {
        RoadProvider.DistanceAndMode slavkov = RoadProvider.getDistanceAndModeOnly(BRNO_LAT, BRNO_LON, 49.1532, 16.8765);
        assertEquals(RoadProvider.Mode.DRIVING, slavkov.getMode());
        // Kilometre distances are shown with one decimal, as in "20.0 km".
        assertEquals("20.0 km", slavkov.getDistance());

        // no walk is found this far
        assertEquals(RoadProvider.Mode.DRIVING, RoadProvider.getDistanceAndModeOnly(BRNO_LAT, BRNO_LON, 49.5938, 17.2509).getMode());

        try {
            // New York can be reached neither on foot nor by car from Brno.
            RoadProvider.getRoute(BRNO_LAT, BRNO_LON, 40.7128, -74.006);
            fail("A route over the ocean");
        } catch (RoadNotFoundException expected) {
            // neither walking nor driving
        }
    }

    @Test
    public void multiplePointsGiveEachItsRouteOrItsError() throws Exception {
        // A Point takes the start longitude and latitude, then the end longitude and latitude,
        // then a tag.
        MultiplePointsRoadProvider.Point<String> castle = new MultiplePointsRoadProvider.Point<String>(BRNO_LON, BRNO_LAT, 16.5995, 49.1945, "castle");
        MultiplePointsRoadProvider.Point<String> newYork = new MultiplePointsRoadProvider.Point<String>(BRNO_LON, BRNO_LAT, -74.006, 40.7128, "new york");
        // Lets the test wait up to 20 seconds for the single callback.
        final CountDownLatch done = new CountDownLatch(1);
        final Object[] found = new Object[2];
        MultiplePointsRoadProvider.findRoutes(Arrays.asList(castle, newYork), new MultiplePointsRoadProvider.AllRoutesFoundCallback<String>() {
            @Override
            public void onAllFound(Map<MultiplePointsRoadProvider.Point<String>, RoadProvider.DistanceAndMode> outData,
                    Map<MultiplePointsRoadProvider.Point<String>, RoadNotFoundException> errors) {
                found[0] = outData;
                found[1] = errors;
                done.countDown();
            }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));

        Map<?, ?> routes = (Map<?, ?>) found[0];
        Map<?, ?> errors = (Map<?, ?>) found[1];
        assertEquals(RoadProvider.Mode.WALKING, ((RoadProvider.DistanceAndMode) routes.get(castle)).getMode());
        // Each point lands in exactly one of the two maps: the castle in routes and New York in
        // errors.
        assertEquals(1, routes.size());
        assertTrue(errors.get(newYork) instanceof RoadNotFoundException);
        assertEquals(1, errors.size());
    }
}

/*
 * Robolectric tests of the point and route overlays on a 400×400 MapView centred at 49195000,
 * 16608500 microdegrees, with draw calls checked through ShadowLegacyCanvas. The point test checks
 * that only points in view are drawn, that a tap reports the nearest point (the first one on a
 * tie) or an empty place, and that a two-finger move stops the next tap. The route test checks
 * that the overlay re-frames the map to the route's bounds and draws one line per segment.
 */
package cz.tellevia.audioguide;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import cz.tellevia.audioguide.app.OnEmptyPlaceTapListener;
import cz.tellevia.audioguide.app.OnPointTapListener;
import cz.tellevia.audioguide.data.PointData;
import cz.tellevia.audioguide.data.PointOverlay;
import cz.tellevia.audioguide.nav.Road;
import cz.tellevia.audioguide.nav.RoadOverlay;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

/** The overlays the app draws on a Maps v1 map: its points and a route. */
@RunWith(RobolectricTestRunner.class)
public class MapOverlaysTest {

    private MapView mapView;
    private Canvas canvas;

    @Before
    public void showBrno() {
        // 400 px for 0.004 degrees each way around the square: 1 px is 10 microdegrees
        mapView = new MapView(RuntimeEnvironment.getApplication());
        mapView.layout(0, 0, 400, 400);
        // GeoPoint takes latitude, then longitude, both in microdegrees.
        mapView.getController().animateTo(new GeoPoint(49195000, 16608500));
        mapView.getController().zoomToSpan(4000, 4000);
        canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
    }

    private static PointData point(String id, int lat, int lon) {
        PointData point = new PointData();
        point.setId(id);
        point.setLat(lat);
        point.setLon(lon);
        return point;
    }

    /**
     * The shadow records every circle, text and line drawn on this canvas.
     */
    private static ShadowLegacyCanvas drawn(Canvas canvas) {
        return (ShadowLegacyCanvas) Shadow.extract(canvas);
    }

    /**
     * Two pointers, id 0 at (0, 0) and id 1 at x 100, so the move is a two-finger gesture.
     */
    private static MotionEvent twoFingerMove() {
        MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        coords[1].x = 100;
        long now = SystemClock.uptimeMillis();
        // After the coords come meta state 0, button state 0, x and y precision 1, device 0, edge
        // flags 0, source 0 and flags 0.
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pointsInViewAreDrawnAndTapsFindTheFirstPointNearby() {
        ArrayList<PointData> points = new ArrayList<PointData>();
        // Point 1 sits at the centre. Point 2 is 100 microdegrees north and east, 10 px away each
        // way. Point 3 is 105000 microdegrees north, 10500 px off the view.
        points.add(point("1", 49195000, 16608500));
        points.add(point("2", 49195100, 16608600));
        points.add(point("3", 49300000, 16608500));
        PointOverlay overlay = new PointOverlay(points, mapView, 400, 400);
        final List<Object> taps = new ArrayList<Object>();
        overlay.setOnPointTapListener(new OnPointTapListener() {
            @Override
            public void onPointTapped(PointData pointData) {
                taps.add(pointData.getId());
            }
        });
        overlay.setOnEmptyPlaceTapListener(new OnEmptyPlaceTapListener() {
            @Override
            public void onEmptyPlaceTapped() {
                taps.add("empty");
            }
        });

        overlay.draw(canvas, mapView, false, 0);
        // Four circles and two texts: two circles each for points 1 and 2, and nothing for point
        // 3.
        assertEquals(4, drawn(canvas).getCirclePaintHistoryCount());
        // Point 1 is at the map centre, so x = 200.
        assertEquals(200f, drawn(canvas).getDrawnCircle(0).centerX, 0);
        assertEquals("1", drawn(canvas).getDrawnTextEvent(0).text);
        assertEquals("2", drawn(canvas).getDrawnTextEvent(1).text);
        assertEquals(2, drawn(canvas).getTextHistoryCount());

        // The tap is 150 microdegrees, 15 px, from point 2 on each axis, against 25 px from point
        // 1, so point 2 is reported and onTap returns true.
        assertTrue(overlay.onTap(new GeoPoint(49195250, 16608750), mapView));
        // 1000 microdegrees north is 100 px from point 1, so no point is hit: the empty-place
        // listener fires and onTap returns false.
        assertFalse(overlay.onTap(new GeoPoint(49196000, 16608500), mapView));
        assertEquals(List.of("2", "empty"), taps);
        // 5 px from both points on each axis; the tie goes to point 1, first in the list.
        assertTrue(overlay.onTap(new GeoPoint(49195050, 16608550), mapView));
        assertEquals("1", taps.get(2));

        overlay.onTouchEvent(twoFingerMove(), mapView);
        // After the two-finger move, a tap right on point 1 returns false and calls neither
        // listener, so taps stays at 3.
        assertFalse(overlay.onTap(new GeoPoint(49195000, 16608500), mapView));
        assertEquals(3, taps.size());
    }

    @Test
    public void routeIsDrawnThroughItsPointsAndFramed() {
        Road road = new Road();
        // Each pair is [lon, lat] in degrees: lon spans 16.60 to 16.62 and lat spans 49.19 to
        // 49.20.
        road.setRoute(new double[][] { { 16.60, 49.19 }, { 16.61, 49.20 }, { 16.62, 49.19 } });
        new RoadOverlay(road, mapView, true).draw(canvas, mapView, false, 0);

        // The centre is the middle of the bounds: lon (16.60 + 16.62) / 2 = 16.61, lat (49.19 +
        // 49.20) / 2 = 49.195.
        assertEquals(16610000, mapView.getMapCenter().getLongitudeE6());
        assertEquals(49195000, mapView.getMapCenter().getLatitudeE6());
        // The spans equal the bounds: 0.01° of latitude = 10000 and 0.02° of longitude = 20000
        // microdegrees.
        assertEquals(10000, mapView.getLatitudeSpan());
        assertEquals(20000, mapView.getLongitudeSpan());
        // Three points give two segments. At 20000 microdegrees over 400 px, 16.60, 16.61 and
        // 16.62 land at x 0, 200 and 400.
        assertEquals(2, drawn(canvas).getLinePaintHistoryCount());
        assertEquals(0f, drawn(canvas).getDrawnLine(0).startX, 0);
        assertEquals(200f, drawn(canvas).getDrawnLine(0).stopX, 0);
        assertEquals(400f, drawn(canvas).getDrawnLine(1).stopX, 0);

        Canvas empty = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        // A new Road has an empty route, so nothing is drawn and the span from the previous
        // framing stays at 10000.
        new RoadOverlay(new Road(), mapView, true).draw(empty, mapView, false, 0);
        assertEquals(0, drawn(empty).getLinePaintHistoryCount());
        assertEquals(10000, mapView.getLatitudeSpan());
    }
}

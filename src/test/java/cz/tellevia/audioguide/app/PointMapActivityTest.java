/*
 * Tests the offline map of a store, opened from the point list's middle button. The map waits
 * until the image is loaded. Image positions are turned into screen positions through the view's
 * image matrix, so the tests check where point circles are drawn and which point a tap opens. They
 * also check that dragging and pinching move and scale the matrix without opening a point, and
 * that the plan map of the trips places points by their hit rectangles. The pinch helper builds
 * raw two-pointer MotionEvents around (150, 150).
 */
package cz.tellevia.audioguide.app;

import static cz.tellevia.audioguide.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;

import cz.tellevia.audioguide.brno.R;
import cz.tellevia.audioguide.customgui.LowerView;
import cz.tellevia.audioguide.customgui.TouchImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

/** The offline map of a store, from the data file, with its points. */
@RunWith(RobolectricTestRunner.class)
public class PointMapActivityTest {

    /**
     * Opens the map from the list's middle button and waits until its image is set.
     */
    private static PointMapActivity openMap(PointListActivity list) {
        ((LowerView) list.findViewById(R.id.lowerView)).getMiddleButton().performClick();
        PointMapActivity map = startNext(list, PointMapActivity.class);
        TouchImageView view = (TouchImageView) map.findViewById(R.id.map);
        waitFor("the map", () -> view.getDrawable() != null);
        return map;
    }

    /** Where the image point lies on the screen. */
    private static float[] onScreen(TouchImageView view, float x, float y) {
        float[] position = { x, y };
        // The image matrix maps drawable pixels to view pixels, with the current pan and zoom
        // included.
        view.getImageMatrix().mapPoints(position);
        return position;
    }

    private static float value(TouchImageView view, int index) {
        // Matrix values come back as nine floats; index names an entry such as Matrix.MTRANS_X.
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values[index];
    }

    /**
     * Two fingers at y = 150, placed symmetrically around x = 150; for example, 100 to 200 moves
     * them from 100 and 200 out to 50 and 250.
     */
    private static void pinch(TouchImageView view, float fromSpan, float toSpan) {
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        // The second pointer needs id 1; the first keeps the default id 0.
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        coords[0].x = 150 - fromSpan / 2;
        coords[1].x = 150 + fromSpan / 2;
        coords[0].y = coords[1].y = 150;
        touch(view, MotionEvent.ACTION_DOWN, coords[0].x, 150);
        // Pointer index 1 is packed into the action bits, so the gesture detector sees the second
        // finger go down.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        coords[0].x = 150 - toSpan / 2;
        coords[1].x = 150 + toSpan / 2;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // Lifts the first finger last, which ends the gesture.
        touch(view, MotionEvent.ACTION_UP, coords[0].x, 150);
    }

    @Test
    public void outdoorMapShowsThePointsWhereTheyLieAndOpensTheTappedOne() throws Exception {
        PointMapActivity map = openMap(openSights());
        TouchImageView view = (TouchImageView) map.findViewById(R.id.map);
        // The map drawable is 400 pixels wide, which sets the scale of the image coordinates
        // below.
        assertEquals(400, view.getDrawable().getIntrinsicWidth());
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowLegacyCanvas drawn = (ShadowLegacyCanvas) Shadow.extract(canvas);
        // One circle is drawn for each of the three points.
        assertEquals(3, drawn.getCirclePaintHistoryCount());
        // Freedom Square lies 3500 of the map's 6000 microdegrees east and 2000 of 7000 south of its corner
        float[] square = onScreen(view, 400 * 3500 / 6000f, 400 * 2000 / 7000f);
        // 400 × 3500 / 6000 ≈ 233.33 and 400 × 2000 / 7000 ≈ 114.29 in image pixels, mapped to the
        // screen, give the first circle's centre.
        assertEquals(square[0], drawn.getDrawnCircle(0).centerX, 0.01);
        assertEquals(square[1], drawn.getDrawnCircle(0).centerY, 0.01);

        // A tap in the corner hits no point and opens nothing.
        tap(view, 1, 1);
        assertNull(shadowOf(map).peekNextStartedActivity());
        // A tap 5 pixels off the circle's centre still opens point "1".
        tap(view, square[0] + 5, square[1] - 5);
        assertEquals("1", shadowOf(map).getNextStartedActivity().getStringExtra(AbstractPointInfoActivity.POINT_ID_KEY));

        float x = value(view, Matrix.MTRANS_X);
        touch(view, MotionEvent.ACTION_DOWN, 50, 50);
        touch(view, MotionEvent.ACTION_MOVE, 100, 80);
        touch(view, MotionEvent.ACTION_UP, 100, 80);
        // A 50-pixel drag to the right moves the translation by exactly 50 and opens no point.
        assertEquals(x + 50, value(view, Matrix.MTRANS_X), 0.01);
        assertNull(shadowOf(map).peekNextStartedActivity());
        float scale = value(view, Matrix.MSCALE_X);
        pinch(view, 100, 200);
        // Doubling the finger span from 100 to 200 doubles the scale.
        assertEquals(scale * 2, value(view, Matrix.MSCALE_X), 0.01);
        assertNull(shadowOf(map).peekNextStartedActivity());

        ((LowerView) map.findViewById(R.id.lowerView)).getMiddleButton().performClick();
        // The middle button leads back to the list of the store's three points.
        assertEquals(3, startNext(map, PointListActivity.class).getIntent().getParcelableArrayListExtra(AbstractPointListActivity.POINTS_INTENT_KEY).size());
    }

    @Test
    public void planMapPlacesPointsByTheirHitRectangles() throws Exception {
        setOnline(false);
        installDataFile("brno_trips_vr_1_en.dda");
        MainActivity main = openGuide();
        tapCircle(main, false);
        // The trips store is opened through the main screen with its data file installed, which
        // gives the plan map.
        PointMapActivity map = openMap(startNext(main, PointListActivity.class));
        TouchImageView view = (TouchImageView) map.findViewById(R.id.map);

        float[] casemates = onScreen(view, 260, 190);
        tap(view, casemates[0], casemates[1]);
        // Image point (260, 190) lies in the casemates' hit rectangle, so the tap opens point "9".
        assertEquals("9", shadowOf(map).getNextStartedActivity().getStringExtra(AbstractPointInfoActivity.POINT_ID_KEY));
    }
}

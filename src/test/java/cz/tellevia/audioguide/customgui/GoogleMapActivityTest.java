/*
 * Drives the online map of the sights store under Robolectric, reading markers, info windows and
 * camera updates from the map held by the MapFragment. Before each test, openMap reaches the map
 * through the sights point list. It first opens that list offline, then starts it again from the
 * same intent after going online, so the map is opened from an online list. A marker's highlight
 * is read from its icon bitmap. Camera updates are compared by identity to tell whether a press of
 * the centre button moved the camera.
 */
package cz.tellevia.audioguide.customgui;

import static cz.tellevia.audioguide.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import cz.tellevia.audioguide.app.AbstractPointInfoActivity;
import cz.tellevia.audioguide.app.MainActivity;
import cz.tellevia.audioguide.app.PointInfoActivity;
import cz.tellevia.audioguide.app.PointListActivity;
import cz.tellevia.audioguide.app.StoresListActivity;
import cz.tellevia.audioguide.brno.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The online map of a store's navigable points. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GoogleMapActivityTest {

    /**
     * Opened in openMap; the storage case starts a second map from this activity's intent.
     */
    private GoogleMapActivity activity;
    private GoogleMap map;

    @Before
    public void openMap() throws Exception {
        PointListActivity offlineList = openSights();
        setOnline(true);
        // The offline list only supplies its intent; this second list, started while online, is
        // the one whose middle lower button opens the map.
        PointListActivity list = start(PointListActivity.class, offlineList.getIntent());
        ((LowerView) list.findViewById(R.id.lowerView)).getMiddleButton().performClick();
        activity = startNext(list, GoogleMapActivity.class);
        // The map's surrounding layout becomes visible only after the map is set up, so the
        // fragment's map is read only once it is.
        waitFor("the map", () -> activity.findViewById(R.id.mapSurroundingLayout).getVisibility() == View.VISIBLE);
        map = ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /**
     * Samples a single pixel at (8, 8) of the icon, so a change to the highlighted icon's drawing
     * or colour there breaks every highlight check.
     */
    private static boolean highlighted(Marker marker) {
        return marker.getIcon().getBitmap().getPixel(8, 8) == Color.parseColor("#4D4D4D");
    }

    private static String text(View window, int id) {
        return ((TextView) window.findViewById(id)).getText().toString();
    }

    @Test
    public void navigablePointsHaveMarkersWithInfoWindowsThatOpenThePoint() {
        List<Marker> markers = map.getMarkers();
        // The sights store gives two markers, and the first one sits at latitude 49.195.
        assertEquals(2, markers.size());
        assertEquals(49.195, markers.get(0).getPosition().latitude, 1e-9);
        assertFalse(highlighted(markers.get(0)));

        View window = map.clickMarker(markers.get(0));
        assertEquals("Freedom Square", text(window, R.id.mapNameView));
        // No location has been set yet, so the distance line stays empty.
        assertEquals("", text(window, R.id.mapDistanceView));
        assertTrue(highlighted(markers.get(0)));
        // From this point on, the position is known, so the next info window shows a distance of
        // 0.9 km. Opening a second marker moves the highlight from the first marker to it.
        setLocation(49.195, 16.6185);
        window = map.clickMarker(markers.get(1));
        assertEquals("Cathedral of St Peter and Paul", text(window, R.id.mapNameView));
        assertEquals("0.9 km", text(window, R.id.mapDistanceView));
        assertFalse(highlighted(markers.get(0)));
        assertTrue(highlighted(markers.get(1)));
        // Clicking the map away from any marker clears the highlight.
        map.clickMap(new LatLng(49.2, 16.6));
        assertFalse(highlighted(markers.get(1)));

        map.clickInfoWindow(markers.get(0));
        // The info window opens PointInfoActivity with the id of the marker's point, "1", in its
        // extras.
        assertEquals("1", startNext(activity, PointInfoActivity.class).getIntent().getStringExtra(AbstractPointInfoActivity.POINT_ID_KEY));
    }

    @Test
    public void aStoreWithoutPointsOrWithoutStorageSetsUpNoMap() throws Exception {
        // The regex keeps the Entertainment store's opening and closing Points tags and drops
        // everything between them, leaving that store with no points.
        installChangedGuide("(?s)(title=\"Entertainment\".*?<Points>).*?(</Points>)", "$1$2");
        installDataFile("brno_tour_vr_2_en.dda");
        setOnline(false);
        MainActivity main = openGuide();
        tapCircle(main, true);
        StoresListActivity stores = startNext(main, StoresListActivity.class);
        GridView grid = (GridView) stores.findViewById(R.id.centerGridView);
        // Opens the grid item at position 2 while offline; the list it starts is then started
        // again online, in the same way as in openMap.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        setOnline(true);
        PointListActivity list = start(PointListActivity.class, startNext(stores, PointListActivity.class).getIntent());
        ((LowerView) list.findViewById(R.id.lowerView)).getMiddleButton().performClick();
        GoogleMapActivity empty = startNext(list, GoogleMapActivity.class);
        waitFor("the map", () -> empty.findViewById(R.id.mapSurroundingLayout).getVisibility() == View.VISIBLE);
        GoogleMap emptyMap = ((MapFragment) empty.getFragmentManager().findFragmentById(R.id.map)).getMap();
        assertTrue(emptyMap.getMarkers().isEmpty());
        // With no points there is nothing to bound, so the camera is never moved.
        assertNull(emptyMap.getCameraUpdate());

        // Clears earlier dialogs so that the latest dialog can only come from the map started
        // below.
        ShadowAlertDialog.reset();
        // Unknown external storage makes the map fail with the noCacheError message instead of
        // showing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        GoogleMapActivity unreadable = start(GoogleMapActivity.class, activity.getIntent());
        waitFor("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.noCacheError), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Gives the activity 300 ms in which it could still wrongly show the layout.
        settle(300);
        assertEquals(View.GONE, unreadable.findViewById(R.id.mapSurroundingLayout).getVisibility());
    }

    @Test
    public void centreButtonSwitchesBetweenAllPointsAndMyLocation() {
        // The first camera update bounds all points, from latitude 49.191 in the southwest to
        // longitude 16.6087 in the northeast.
        CameraUpdate all = map.getCameraUpdate();
        assertEquals(49.191, all.bounds.southwest.latitude, 1e-9);
        assertEquals(16.6087, all.bounds.northeast.longitude, 1e-9);
        View centre = activity.findViewById(R.id.centerBtn);

        // With no position, the first press only shows the positionUnavailable toast and leaves
        // the very same update object in place.
        centre.performClick();
        assertEquals(activity.getString(R.string.positionUnavailable), ShadowToast.getTextOfLatestToast());
        assertSame(all, map.getCameraUpdate());
        // The button toggles, so the next press bounds all points again even though it never
        // reached the location.
        centre.performClick();
        assertNotNull(map.getCameraUpdate().bounds);
        // Once a position is known, a press centres the camera on it (longitude 16.61), and the
        // press after that returns to the bounds.
        setLocation(49.2, 16.61);
        centre.performClick();
        assertEquals(16.61, map.getCameraUpdate().target.longitude, 1e-9);
        centre.performClick();
        assertNotNull(map.getCameraUpdate().bounds);

        ((LowerView) activity.findViewById(R.id.lowerView)).getMiddleButton().performClick();
        // The middle lower button leads back to the point list.
        startNext(activity, PointListActivity.class);
    }
}

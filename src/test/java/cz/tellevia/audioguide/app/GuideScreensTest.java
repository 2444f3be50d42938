/*
 * Walks the screens of a downloaded tour, opening each one from the intent its predecessor
 * actually started. The walk runs from the store grid to the point list, then point info, sub
 * points, point text and the thumbnail gallery. AppDriver helpers open the screens and set the
 * location. The two private helpers read Robolectric shadow state: the resource an image was made
 * from, and the HTML last loaded into a WebView. The tests check captions, icons and the pressed
 * icon, row numbers and distances with and without a location, navigation links, and buttons that
 * hide when a point lacks text, audio or coordinates. They also check that text screens log an
 * error and load nothing when the point extra is missing.
 */
package cz.tellevia.audioguide.app;

import static cz.tellevia.audioguide.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cz.tellevia.audioguide.brno.R;
import cz.tellevia.audioguide.customgui.LowerView;
import cz.tellevia.audioguide.data.SubPoint;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The screens of a downloaded Tour, each opened from its real predecessor. */
@RunWith(RobolectricTestRunner.class)
public class GuideScreensTest {

    /**
     * Resource id the drawable was created from, so icons compare directly with R.drawable ids.
     */
    private static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static String loaded(WebView view) {
        // Null when loadData was never called on the view, which lets a test assert that nothing
        // was shown.
        return shadowOf(view).getLastLoadData() == null ? null : shadowOf(view).getLastLoadData().data;
    }

    @Test
    public void storesShowTheCaptionAndIconOfTheirTypeAndOpenTheirPoints() throws Exception {
        StoresListActivity stores = openTour();
        GridView grid = (GridView) stores.findViewById(R.id.centerGridView);
        List<String> captions = new ArrayList<String>();
        List<Integer> icons = new ArrayList<Integer>();
        // Reads only the grid's laid-out children, which here are the four stores.
        for (int i = 0; i < grid.getChildCount(); i++) {
            captions.add(((TextView) grid.getChildAt(i).findViewById(R.id.storeName)).getText().toString());
            icons.add(icon((ImageView) grid.getChildAt(i).findViewById(R.id.storeImage)));
        }
        // The first and last stores share the "Sights" caption and the pamatky01 icon, so caption
        // and icon follow the store's type, not its position.
        assertEquals(List.of("Sights", "Museums", "Entertainment", "Sights"), captions);
        assertEquals(List.of(R.drawable.pamatky01, R.drawable.muzea01, R.drawable.zabava01, R.drawable.pamatky01), icons);

        ImageView museums = (ImageView) grid.getChildAt(1).findViewById(R.id.storeImage);
        // Pressing the icon swaps it to its pressed image, muzea02; the item click that follows
        // restores muzea01.
        touch(museums, MotionEvent.ACTION_DOWN, 5, 5);
        assertEquals(R.drawable.muzea02, icon(museums));
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertEquals(R.drawable.muzea01, icon(museums));
        // startNext starts whatever the stores screen recorded, so the list is built from the real
        // intent.
        PointListActivity list = startNext(stores, PointListActivity.class);
        ListView listView = (ListView) list.findViewById(R.id.poiListView);
        assertEquals(2, listView.getAdapter().getCount());
        assertEquals("Moravian Museum", ((TextView) listView.getChildAt(0).findViewById(R.id.poiDescription)).getText());
    }

    @Test
    public void pointRowsShowNumberTitleThumbnailAndDistance() throws Exception {
        PointListActivity list = openSights();
        ListView listView = (ListView) list.findViewById(R.id.poiListView);
        View row = listView.getChildAt(0);
        assertEquals("1", ((TextView) row.findViewById(R.id.pointNrTextView)).getText());
        assertEquals("Freedom Square", ((TextView) row.findViewById(R.id.poiDescription)).getText());
        // With no location known, the distance cell stays empty.
        assertEquals("", ((TextView) row.findViewById(R.id.poiDistance)).getText());
        // The thumbnail arrives later, so the test polls for it instead of asserting at once.
        waitFor("the thumbnail", () -> showsBitmap((ImageView) row.findViewById(R.id.poiImage), 64));

        setLocation(49.195, 16.6185);
        // A fresh list from the same intent is needed to pick up the location set just before.
        PointListActivity located = start(PointListActivity.class, list.getIntent());
        View locatedRow = ((ListView) located.findViewById(R.id.poiListView)).getChildAt(0);
        // Point one is at 49.195, 16.6085 (see its navigation link), 0.01 degree of longitude west
        // of the device; at latitude 49.195 that is about 111.32 km × cos 49.195° × 0.01 ≈ 0.73
        // km, shown as "0.7 km".
        assertEquals("0.7 km", ((TextView) locatedRow.findViewById(R.id.poiDistance)).getText());
        View notNavigable = ((ListView) located.findViewById(R.id.poiListView)).getChildAt(2);
        // The third point, whose info screen hides navigation, shows no distance even when a
        // location is known.
        assertEquals("", ((TextView) notNavigable.findViewById(R.id.poiDistance)).getText());

        PointInfoActivity info = openPoint(located, 1);
        assertEquals("Cathedral of St Peter and Paul", ((TextView) info.findViewById(R.id.pointTitleTextView)).getText());
    }

    @Test
    public void pointInfoShowsThePointAndNavigatesToIt() throws Exception {
        setLocation(49.19, 16.6);
        PointListActivity list = openSights();
        PointInfoActivity info = openPoint(list, 0);
        assertEquals("Freedom Square", ((TextView) info.findViewById(R.id.pointTitleTextView)).getText());
        assertTrue(loaded((WebView) info.findViewById(R.id.infoTextView)).contains("More at <a href=\"http://gotobrno.cz\">gotobrno.cz</a>"));
        assertTrue(showsBitmap((ImageView) info.findViewById(R.id.pointImage), 64));
        assertTrue(info.findViewById(R.id.textBtn).isEnabled());
        assertEquals(View.VISIBLE, info.findViewById(R.id.audioBtn).getVisibility());
        View previous = info.findViewById(R.id.prevButton);
        View next = info.findViewById(R.id.nextButton);
        // On the first of the point's three images, previous is hidden; two clicks on next reach
        // the last image and swap the arrows.
        assertEquals(View.INVISIBLE, previous.getVisibility());
        assertEquals(View.VISIBLE, next.getVisibility());
        info.nextImageClick(next);
        info.nextImageClick(next);
        // The arrows are checked only after the main looper has run for a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, previous.getVisibility());
        assertEquals(View.INVISIBLE, next.getVisibility());

        LowerView lower = (LowerView) info.findViewById(R.id.lowerView);
        lower.getMiddleButton().performClick();
        // Near the point, the link asks for walking mode with "&mode=w"; from the far location set
        // next, that parameter is dropped.
        assertEquals("google.navigation:q=49.195,16.6085&mode=w", shadowOf(info).getNextStartedActivity().getDataString());
        setLocation(49.5938, 17.2509);
        lower.getMiddleButton().performClick();
        assertEquals("google.navigation:q=49.195,16.6085", shadowOf(info).getNextStartedActivity().getDataString());

        lower.getRightButton().performClick();
        SubPointListActivity subPoints = startNext(info, SubPointListActivity.class);
        // The right button lists the point's two sub points.
        assertEquals(2, ((ListView) subPoints.findViewById(R.id.poiListView)).getAdapter().getCount());
        info.moreInfoClick(info.findViewById(R.id.moreInfoBtn));
        Intent more = shadowOf(info).getNextStartedActivity();
        // The more-info intent carries the sub points themselves under POINTS_INTENT_KEY, and a
        // list screen must start from it.
        ArrayList<SubPoint> sent = more.getParcelableArrayListExtra(AbstractPointListActivity.POINTS_INTENT_KEY);
        assertEquals("Astronomical clock", sent.get(0).getTitle());
        start(SubPointListActivity.class, more);

        PointInfoActivity plain = openPoint(list, 2);
        // The third point has no text, audio, coordinates or sub points, so its buttons are
        // disabled or hidden.
        assertFalse(plain.findViewById(R.id.textBtn).isEnabled());
        assertEquals(View.INVISIBLE, plain.findViewById(R.id.audioBtn).getVisibility());
        LowerView plainLower = (LowerView) plain.findViewById(R.id.lowerView);
        assertEquals(View.GONE, plainLower.getMiddleButton().getVisibility());
        assertEquals(View.GONE, plainLower.getRightButton().getVisibility());
    }

    @Test
    public void subPointsOpenWithTheirOwnDataAndTexts() throws Exception {
        setLocation(49.195, 16.6185);
        PointInfoActivity info = openPoint(openSights(), 0);
        ((LowerView) info.findViewById(R.id.lowerView)).getRightButton().performClick();
        SubPointListActivity subPoints = startNext(info, SubPointListActivity.class);
        ListView listView = (ListView) subPoints.findViewById(R.id.poiListView);
        assertEquals("House of the Four Fools", ((TextView) listView.getChildAt(1).findViewById(R.id.poiDescription)).getText());
        // This sub point shows no distance, even with a location set.
        assertEquals("", ((TextView) listView.getChildAt(1).findViewById(R.id.poiDistance)).getText());
        ArrayList<SubPoint> items = subPoints.getIntent().getParcelableArrayListExtra(AbstractPointListActivity.POINTS_INTENT_KEY);
        // A row built straight from the intent's items numbers the second sub point "1b".
        View row = new SubPointDataAdapter(subPoints, R.layout.datalistrow, items).getView(1, null, listView);
        assertEquals("1b", ((TextView) row.findViewById(R.id.pointNrTextView)).getText().toString());
        assertEquals("House of the Four Fools", ((TextView) row.findViewById(R.id.poiDescription)).getText().toString());
        listView.performItemClick(listView.getChildAt(0), 0, 0);
        SubPointInfoActivity sub = startNext(subPoints, SubPointInfoActivity.class);
        assertEquals("Astronomical clock", ((TextView) sub.findViewById(R.id.pointTitleTextView)).getText());
        // The sub point's info screen loads its own text, not the parent point's.
        assertTrue(loaded((WebView) sub.findViewById(R.id.infoTextView)).contains("Anyone may catch the marble."));
        assertEquals(View.VISIBLE, sub.findViewById(R.id.audioBtn).getVisibility());
        assertEquals(1, ((android.widget.Gallery) sub.findViewById(R.id.guideImageGallery)).getAdapter().getCount());
        assertTrue(sub.findViewById(R.id.textBtn).isEnabled());
        // Sub points offer no further "more info" level.
        assertEquals(View.GONE, sub.findViewById(R.id.moreInfoBtn).getVisibility());

        sub.textClick(sub.findViewById(R.id.textBtn));
        // The text screen opened from a sub point shows exactly that sub point's paragraph.
        PointTextActivity subText = startNext(sub, PointTextActivity.class);
        assertEquals("<p>The black stone clock releases a glass marble every day at 11 o'clock.</p>",
                loaded((WebView) subText.findViewById(R.id.infoTextView)));

        info.textClick(info.findViewById(R.id.textBtn));
        PointTextActivity pointText = startNext(info, PointTextActivity.class);
        // The parent's text button still opens the parent's own text.
        assertTrue(loaded((WebView) pointText.findViewById(R.id.infoTextView)).startsWith("<p>The largest square of Brno"));

        // Intent that carries the guide extra but no point.
        Intent withoutPoint = new Intent(info, PointTextActivity.class).putExtra(PointTextActivity.GUIDE_INTENT_KEY,
                info.getIntent().<android.os.Parcelable>getParcelableExtra(PointTextActivity.GUIDE_INTENT_KEY));
        assertNull(loaded((WebView) start(PointTextActivity.class, withoutPoint).findViewById(R.id.infoTextView)));
        // Without a point, the screen loads nothing and logs under the tag "PointTextActivity".
        assertTrue(ShadowLog.getLogsForTag("PointTextActivity").get(0).msg.startsWith("One of required params"));
    }

    @Test
    public void thumbnailsOpenFullScreenAndBackReturnsToThem() throws Exception {
        // emptying a manager that never loaded an image
        new ImageManager(R.drawable.cislovani_grey).clearImageMap();
        PointInfoActivity info = openPoint(openSights(), 0);
        // The click handler ignores its view argument, so null is accepted.
        info.thumbnailsClick(null);
        PointGalleryThumbnailActivity thumbnails = startNext(info, PointGalleryThumbnailActivity.class);
        GridView grid = (GridView) thumbnails.findViewById(R.id.centerGridView);
        assertEquals(3, grid.getChildCount());
        // The thumbnails load later; the test waits until the third one shows a bitmap.
        waitFor("the thumbnails", () -> showsBitmap((ImageView) grid.getChildAt(2), 160));
        View overlay = thumbnails.findViewById(R.id.imageOverlay);
        // Clicking the third thumbnail opens the full-screen overlay at position 2.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(2, ((android.widget.Gallery) thumbnails.findViewById(R.id.pointImage)).getSelectedItemPosition());
        thumbnails.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, overlay.getVisibility());
        // Back first closes the overlay and leaves the screen open.
        assertFalse(thumbnails.isFinishing());

        // Opening straight at an image shows the overlay at once, and then back finishes the
        // screen.
        info.startGallery(1);
        PointGalleryThumbnailActivity opened = startNext(info, PointGalleryThumbnailActivity.class);
        assertEquals(View.VISIBLE, opened.findViewById(R.id.imageOverlay).getVisibility());
        opened.onBackPressed();
        assertTrue(opened.isFinishing());
    }
}

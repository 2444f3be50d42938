/*
 * Tests the online guide screens, the list and the cover flow, against a content server rule that
 * serves guides.xml, guide images and guide XML files. openList waits until the adapter exists and
 * every item has a row view, and only then do rows and row read the shown texts. openedGuide waits
 * for the next started activity, checks that it is MainActivity and returns the Guide in its
 * extra. Location, online state and installed data files are set before an activity is started.
 */
package cz.tellevia.audioguide.customgui;

import static cz.tellevia.audioguide.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cz.tellevia.audioguide.app.MainActivity;
import cz.tellevia.audioguide.brno.R;
import cz.tellevia.audioguide.data.Guide;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The online screens: the guides of guides.xml as a list and as a gallery. */
@RunWith(RobolectricTestRunner.class)
public class ListGuidesActivityTest {

    /**
     * Being an ExternalResource, the content server is set up before each test and torn down after
     * it.
     */
    @Rule
    public final ExternalResource server = contentServer();

    private static ListView openList(ListGuidesActivity list) {
        ListView listView = (ListView) list.findViewById(R.id.guidesListView);
        // A child count equal to the item count requires every guide to have a row on screen,
        // which holds for the three guides used here.
        waitFor("the guides", () -> listView.getAdapter() != null && listView.getChildCount() == listView.getAdapter().getCount());
        return listView;
    }

    private static List<String> rows(ListView listView, int textId) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < listView.getChildCount(); i++) {
            texts.add(((TextView) listView.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private static View row(ListView listView, String name) {
        // When no row shows the name, indexOf gives -1 and getChildAt returns null, so the caller
        // fails on its next call.
        int index = rows(listView, R.id.guideNameTextView).indexOf(name);
        return listView.getChildAt(index);
    }

    private static void animate() {
        // Moves the main looper clock on by one second so that the expand and collapse animations
        // run to their end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static Guide openedGuide(android.app.Activity from) {
        // peekNextStartedActivity leaves the intent queued; the next line takes it off the queue.
        waitFor("a guide to open", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getParcelableExtra(MainActivity.GUIDE_INTENT_KEY);
    }

    @Test
    public void guidesAreSortedByCityFilteredByNameAndExpanded() {
        // With the location at these coordinates, the guides show as 1.5 km, 0.0 km and 64.4 km
        // away.
        setLocation(49.195, 16.6085);
        ListGuidesActivity list = start(ListGuidesActivity.class, new Intent());
        ListView listView = openList(list);
        assertEquals(List.of("Brněnské vily", "Brno", "Olomouc"), rows(listView, R.id.guideNameTextView));
        assertEquals(List.of("1.5 km", "0.0 km", "64.4 km"), rows(listView, R.id.guideDistanceTextView));

        ((LowerView) list.findViewById(R.id.lowerView)).getRightButton().performClick();
        assertEquals(View.VISIBLE, list.findViewById(R.id.filterEditBox).getVisibility());
        EditText filter = (EditText) list.findViewById(R.id.filterEditText);
        // "BRNE" matches only "Brněnské vily", so the filter ignores both letter case and the
        // háček on ě.
        filter.setText("BRNE");
        waitFor("the filter", () -> listView.getAdapter().getCount() == 1);
        assertEquals("Brněnské vily", ((Guide) listView.getAdapter().getItem(0)).getName());
        // "br" matches both guides set in Brno but not Olomouc.
        filter.setText("br");
        waitFor("the filter", () -> listView.getAdapter().getCount() == 2);
        // Cancelling clears the filter, so all three guides return, and it hides the filter box.
        list.onFilterCancelClick(null);
        waitFor("all guides", () -> listView.getAdapter().getCount() == 3);
        assertEquals(View.GONE, list.findViewById(R.id.filterEditBox).getVisibility());

        View olomouc = row(listView, "Olomouc");
        // A click on a row expands it to show the long description, and a second click on the same
        // row collapses it again.
        listView.performItemClick(olomouc, 2, 2);
        animate();
        View expanded = row(listView, "Olomouc").findViewById(R.id.expandedListItem);
        assertEquals(View.VISIBLE, expanded.getVisibility());
        assertEquals("The Holy Trinity Column, the astronomical clock and six baroque fountains.",
                ((TextView) row(listView, "Olomouc").findViewById(R.id.guideLongDescription)).getText());
        listView.performItemClick(row(listView, "Olomouc"), 2, 2);
        animate();
        assertEquals(View.GONE, row(listView, "Olomouc").findViewById(R.id.expandedListItem).getVisibility());
    }

    @Test
    public void withoutLocationNoDistanceIsShown() {
        ListView listView = openList(start(ListGuidesActivity.class, new Intent()));
        // Without a location, each distance cell is an empty string rather than a number.
        assertEquals(List.of("", "", ""), rows(listView, R.id.guideDistanceTextView));
    }

    @Test
    public void downloadFetchesTheGuideXmlThenOpensTheGuide() {
        ListGuidesActivity list = start(ListGuidesActivity.class, new Intent());
        ListView listView = openList(list);
        // Olomouc is not installed, so its row offers a download.
        View download = row(listView, "Olomouc").findViewById(R.id.guideDownloadButton);
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick();

        Guide opened = openedGuide(list);
        // the row, bound again, offers to open it
        View rebound = listView.getAdapter().getView(2, null, listView);
        assertEquals(View.VISIBLE, rebound.findViewById(R.id.guideGotoButton).getVisibility());
        assertEquals(View.GONE, rebound.findViewById(R.id.guideDownloadButton).getVisibility());
        // The opened guide is Olomouc at data version 5, and its XML is saved as
        // TelleviaAudioguide/olomouc/olomouc_vr_5.xml in the external files directory.
        assertEquals("olomouc", opened.getId());
        assertEquals(5, opened.getLastDataVersion());
        assertTrue(new File(app().getExternalFilesDir(null), "TelleviaAudioguide/olomouc/olomouc_vr_5.xml").isFile());
    }

    @Test
    public void filterCancelsBeforeTheGuidesAreLoadedAndRowsShowOnlyTheirOwnPhoto() {
        setOnline(false);
        ListGuidesActivity offline = start(ListGuidesActivity.class, new Intent());
        ((LowerView) offline.findViewById(R.id.lowerView)).getRightButton().performClick();
        // Offline, the guides never load, and cancelling the filter must still hide the box.
        offline.onFilterCancelClick(null);
        assertEquals(View.GONE, offline.findViewById(R.id.filterEditBox).getVisibility());

        setOnline(true);
        // These two guides are passed in the intent extra, and the list shows them in place of
        // those from guides.xml.
        ArrayList<Guide> guides = new ArrayList<Guide>(List.of(new Guide("Brno", 49.195f, 16.6085f, "brno", "Brno", ""),
                new Guide("Prague", 50.087f, 14.421f, "prague", "Prague", "")));
        ListView listView = openList(start(ListGuidesActivity.class, new Intent().putExtra(ListGuidesActivity.GUIDES_INTENT_KEY, guides)));
        ImageView photo = (ImageView) listView.getChildAt(0).findViewById(R.id.guideImageView);
        // Brno's photo has to arrive first, so that its later absence proves the photo was
        // cleared.
        waitFor("the photo", () -> photo.getDrawable() != null);
        // the row of Brno reused for Prague, whose photo the server does not have
        listView.getAdapter().getView(1, listView.getChildAt(0), listView);
        // After the row is reused, it must show no photo rather than Brno's; the 300 ms wait lets
        // any late load arrive.
        settle(300);
        assertNull(photo.getDrawable());
    }

    @Test
    public void downloadedGuideOpensWithTheVersionOnDisk() throws Exception {
        // With brno_vr_18.xml on disk, Brno counts as downloaded and opens at version 18.
        installDataFile("brno_vr_18.xml");
        ListGuidesActivity list = start(ListGuidesActivity.class, new Intent());
        View brno = row(openList(list), "Brno");
        assertEquals(View.GONE, brno.findViewById(R.id.guideDownloadButton).getVisibility());
        brno.findViewById(R.id.guideGotoButton).performClick();

        assertEquals(18, openedGuide(list).getLastDataVersion());
    }

    @Test
    public void coverFlowAndListSwitchToEachOther() throws Exception {
        installDataFile("brno_vr_18.xml");
        CoverFlowGuidesActivity coverFlow = start(CoverFlowGuidesActivity.class, new Intent());
        Gallery gallery = (Gallery) coverFlow.findViewById(R.id.guideImageGallery);
        waitFor("the guides", () -> gallery.getAdapter() != null);
        // The gallery's item at position 1 is "Brno".
        assertEquals("Brno", gallery.getAdapter().getItem(1));
        // A click at position 2 starts no activity, while a click at position 1 opens the brno
        // guide.
        gallery.performItemClick(null, 2, 2);
        assertNull(shadowOf(coverFlow).peekNextStartedActivity());
        gallery.performItemClick(null, 1, 1);
        assertEquals("brno", openedGuide(coverFlow).getId());

        ((LowerView) coverFlow.findViewById(R.id.lowerView)).getMiddleButton().performClick();
        // The middle lower button switches from the cover flow to the list and from the list back
        // to the cover flow.
        ListGuidesActivity list = startNext(coverFlow, ListGuidesActivity.class);
        assertEquals(3, openList(list).getAdapter().getCount());
        ((LowerView) list.findViewById(R.id.lowerView)).getMiddleButton().performClick();
        startNext(list, CoverFlowGuidesActivity.class);
    }
}

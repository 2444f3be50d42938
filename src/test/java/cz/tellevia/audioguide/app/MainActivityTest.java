/*
 * Tests the main screen of the Brno guide. The splash opens the bundled guide, and the circles
 * show labels and points/photos/audio counts per language. A one-time alert appears, and the
 * language menu relabels the circles. With a stub content server started, the tests check that a
 * newer guide version is offered, downloaded or declined. They also check that a newer tour data
 * file replaces only the older file of the same part and language, that a truncated trips file
 * resumes, and that a failed download shows an error and resets the circle. Dialogs are read back
 * through ShadowAlertDialog, the circle's fields are read by name, and the server, when a test
 * starts one, is stopped after that test.
 */
package cz.tellevia.audioguide.app;

import static cz.tellevia.audioguide.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import cz.tellevia.audioguide.brno.R;
import cz.tellevia.audioguide.customgui.LowerView;
import cz.tellevia.audioguide.customgui.UpperGapView;
import cz.tellevia.audioguide.customgui.UpperGuideNameView;
import cz.tellevia.audioguide.data.Store;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowPopupMenu;

import stub.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Stub content server; it stays null in tests that run without one.
     */
    private ContentServer server;

    @After
    public void stopServer() {
        // Only tests that start a server leave one to stop.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Guide files live under TelleviaAudioguide/brno in the app's external files directory.
     */
    private static File guideFile(String name) {
        return new File(app().getExternalFilesDir(null), "TelleviaAudioguide/brno/" + name);
    }

    private static String label(MainActivity main, String field) {
        // String value of the city circles view's field named by field, for example
        // "cityLabelText".
        return (String) read(main.findViewById(R.id.cityCircles), field);
    }

    private static String counts(MainActivity main, int countsId) {
        // Points, photos and audio, joined as in "7/15/5".
        return text(main, countsId, R.id.cityCirclesPointsCount) + "/" + text(main, countsId, R.id.cityCirclesPhotosCount) + "/"
                + text(main, countsId, R.id.cityCirclesAudioCount);
    }

    /**
     * Messages of every alert shown so far, skipping progress dialogs, which are also
     * AlertDialogs; a missing message becomes "null".
     */
    private static List<String> shownMessages() {
        List<String> messages = new ArrayList<String>();
        for (android.app.Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && !(dialog instanceof android.app.ProgressDialog)) {
                messages.add(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
            }
        }
        return messages;
    }

    private static String updateQuestion() {
        // Formatted with 0 and cut to 20 characters, so matching ignores whatever follows, such as
        // the offered size.
        return app().getString(R.string.VersionAvailableDialogQuestion, 0f).substring(0, 20);
    }

    /**
     * Matches any alert shown so far, not only the latest one.
     */
    private static boolean offered(String message) {
        for (String shown : shownMessages()) {
            if (shown.startsWith(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void splashOpensTheBundledGuideWithItsCounts() {
        // Offline, the bundled guide version is what ends up in the guide folder.
        setOnline(false);
        MainActivity main = openGuide();

        assertEquals("Brno", ((TextView) ((UpperGuideNameView) main.findViewById(R.id.upperWeatherWiew)).getChildAt(0)).getText());
        assertEquals("City tour", label(main, "cityLabelText"));
        assertEquals("Trips", label(main, "surroundingsLabelText"));
        // City tours count 7 points, 15 photos and 5 audio; trips count 2, 3 and 1.
        assertEquals("7/15/5", counts(main, R.id.cityToursCounts));
        assertEquals("2/3/1", counts(main, R.id.cityTripsCounts));
        assertTrue(guideFile("brno_vr_17.xml").isFile());
        // the one-time alert, then never again
        assertEquals(app().getString(R.string.mainScreenAlert), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Confirming the alert is what keeps it from coming back on the next start.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowAlertDialog.reset();
        openGuide();
        // The screen is reopened after the shadow's dialogs are reset, so any new alert would show
        // up here.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void topStripDrawsItsBottomLineAlsoWithoutABackground() {
        FrameLayout parent = new FrameLayout(app());
        // A 100 × 20 strip with no background must still draw exactly one line.
        parent.addView(new UpperGapView(app()), 100, 20);
        parent.layout(0, 0, 100, 20);
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 20, Bitmap.Config.ARGB_8888));
        parent.draw(canvas);
        assertEquals(1, ((ShadowLegacyCanvas) Shadow.extract(canvas)).getLinePaintHistoryCount());
    }

    @Test
    public void choosingAnotherLanguageRelabelsTheCirclesAndIsRemembered() {
        setOnline(false);
        MainActivity main = openGuide();
        ((LowerView) main.findViewById(R.id.lowerView)).getRightButton().performClick();
        // The right button's popup is the language menu.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem czech = null;
        for (int i = 0; i < menu.getMenu().size(); i++) {
            // The menu item is found by its title, not by its position.
            if ("Čeština".equals(menu.getMenu().getItem(i).getTitle().toString())) {
                czech = menu.getMenu().getItem(i);
            }
        }
        // The menu listener is called directly, as a tap on "Čeština" would call it.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(czech);

        // The circles relabel some time after the choice, so the test polls for it.
        waitFor("the Czech labels", () -> "Prohlídka města".equals(label(main, "cityLabelText")));
        assertEquals("Výlety", label(main, "surroundingsLabelText"));
        // A newly opened main screen starts in Czech, so the choice is remembered.
        assertEquals("Prohlídka města", label(openGuide(), "cityLabelText"));
    }

    @Test
    public void languagesWithOtherPartsAreRecountedAndTripsWithoutDataFileOpenNothing() throws Exception {
        // Czech has no trips; the English trips declare no data file
        installChangedGuide("(?s)(<DataLocalization id=\"cs\".*?)<Trips .*?</Trips>", "$1", " fileSize=\"15892\"", "");
        setOnline(false);
        // Start in Czech, which in the changed guide has no trips.
        app().setPreferredDataLocalizationId("cs");
        MainActivity main = openGuide();
        // With no trips in this language, the trips counts are hidden.
        assertEquals(View.GONE, main.findViewById(R.id.cityTripsCounts).getVisibility());
        ((LowerView) main.findViewById(R.id.lowerView)).getRightButton().performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
        // Switching to English brings the trips back with counts 2/3/1.
        waitFor("the English trips", () -> counts(main, R.id.cityTripsCounts).equals("2/3/1"));

        ShadowAlertDialog.reset();
        tapCircle(main, false);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The English trips declare no data file, so tapping their circle shows no dialog and
        // starts nothing.
        assertNull(shadowOf(main).peekNextStartedActivity());
    }

    @Test
    public void newerGuideVersionIsOfferedDownloadedAndShown() throws Exception {
        server = startServer();
        MainActivity main = openGuide();
        // The question arrives only after the stub server answers.
        waitFor("the update question", () -> offered(updateQuestion()));
        // Expected size in MB with one decimal, for example 1572864 bytes / 1024 / 1024 = 1.5.
        String size = String.format("%.1f", new File(CONTENT, "brno_vr_18.xml").length() / 1024f / 1024f);
        assertTrue(shownMessages().toString(), shownMessages().toString().contains("(" + size + " MB)"));

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting downloads version 18, whose tours count 8/16/6, and version 17 is removed.
        waitFor("the new counts", () -> counts(main, R.id.cityToursCounts).equals("8/16/6"));
        assertTrue(guideFile("brno_vr_18.xml").isFile());
        assertFalse(guideFile("brno_vr_17.xml").exists());
    }

    @Test
    public void declinedUpdateKeepsTheBundledVersion() throws Exception {
        server = startServer();
        MainActivity main = openGuide();
        waitFor("the update question", () -> offered(updateQuestion()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Gives any pending work time to run before the test checks that nothing changed.
        settle(300);

        assertEquals("7/15/5", counts(main, R.id.cityToursCounts));
        assertTrue(guideFile("brno_vr_17.xml").isFile());
        assertFalse(guideFile("brno_vr_18.xml").exists());
    }

    @Test
    public void noUpdateIsOfferedForTheSameVersionOrWithoutServer() throws Exception {
        // Without a server, tapping the tour circle offers the tour download but no guide update.
        tapCircle(openGuide(), true);
        assertFalse(offered(updateQuestion()));
        assertTrue(offered(app().getString(R.string.downloadAudioQuestion, 0, 0).substring(0, 30)));

        server = startServer();
        // The server offers version 18, which is already installed, so no update is asked for.
        installDataFile("brno_vr_18.xml");
        MainActivity main = openGuide();
        assertFalse(offered(updateQuestion()));
        assertEquals("8/16/6", counts(main, R.id.cityToursCounts));
    }

    @Test
    public void newerTourDataFileIsDownloadedReplacingTheOlderThenItsStoresOpen() throws Exception {
        server = startServer();
        installDataFile("brno_vr_18.xml");
        // Old version 1 tour files in English and Czech, plus the English trips file.
        installDataFile("brno_tour_vr_1_en.dda");
        installDataFile("brno_tour_vr_1_cs.dda");
        installDataFile("brno_trips_vr_1_en.dda");
        MainActivity main = openGuide();
        tapCircle(main, true);
        // The tour download question shows "0 MB of 0 MB".
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("0 MB of 0 MB"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        List<Float> progress = new ArrayList<Float>();
        // Each poll records the circle's percentage, so a value strictly between 0 and 100 proves
        // that progress was shown during the download.
        waitFor("the stores", () -> {
            progress.add((Float) read(main.findViewById(R.id.cityCircles), "percentInside"));
            return shadowOf(main).peekNextStartedActivity() != null;
        });
        assertTrue(progress.toString(), progress.stream().anyMatch(percent -> percent > 0 && percent < 100));
        Intent stores = shadowOf(main).getNextStartedActivity();
        assertEquals(StoresListActivity.class.getName(), stores.getComponent().getClassName());
        ArrayList<Store> list = stores.getParcelableArrayListExtra(StoresListActivity.STORES_INTENT_KEY);
        // The downloaded tour holds four stores.
        assertEquals(4, list.size());
        assertArrayEquals(Files.readAllBytes(new File(CONTENT, "brno_tour_vr_2_en.dda").toPath()),
                Files.readAllBytes(guideFile("brno_tour_vr_2_en.dda").toPath()));
        // Only the English tour file of version 1 is replaced; the Czech tour and the trips file
        // stay.
        assertFalse(guideFile("brno_tour_vr_1_en.dda").exists());
        assertTrue(guideFile("brno_tour_vr_1_cs.dda").isFile());
        assertTrue(guideFile("brno_trips_vr_1_en.dda").isFile());
    }

    @Test
    public void partialTripsFileResumesThenTheOnlyStoreOpens() throws Exception {
        server = startServer();
        installDataFile("brno_vr_18.xml");
        File partial = installDataFile("brno_trips_vr_1_en.dda");
        RandomAccessFile raf = new RandomAccessFile(partial, "rw");
        // Cut to 5000 bytes to stand for an interrupted download.
        raf.setLength(5000);
        raf.close();
        MainActivity main = openGuide();
        tapCircle(main, false);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("the point list", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent points = shadowOf(main).getNextStartedActivity();
        assertEquals(PointListActivity.class.getName(), points.getComponent().getClassName());
        // The trips have a single store, so its point list with two points opens directly.
        assertEquals(2, points.getParcelableArrayListExtra(AbstractPointListActivity.POINTS_INTENT_KEY).size());
        // After the resume, the file matches the server's copy byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(CONTENT, "brno_trips_vr_1_en.dda").toPath()), Files.readAllBytes(partial.toPath()));
    }

    @Test
    public void failedDownloadShowsTheErrorAndResetsTheCircle() throws Exception {
        // Version 18 is installed but no server runs, so the tour download fails.
        installDataFile("brno_vr_18.xml");
        MainActivity main = openGuide();
        tapCircle(main, true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("the error", () -> offered(app().getString(R.string.downloadError)));
        // The circle returns to 100 percent, and no screen opens.
        assertEquals(100f, (Float) read(main.findViewById(R.id.cityCircles), "percentInside"), 0);
        assertNull(shadowOf(main).peekNextStartedActivity());
    }
}

/*
 * Static helpers that let Robolectric tests drive the app as a user and device would: starting the
 * stub content server, running the main looper, following the activity each screen started, faking
 * network and location, placing data files, sending touches and reading private fields. Waits poll
 * in real time: idle the main looper, test a condition, sleep 20 ms, so that background threads
 * can post their results. The navigation helpers build on each other: openSights calls openTour,
 * which calls openGuide, and openPoint continues from a PointListActivity.
 */
package cz.tellevia.audioguide;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import cz.tellevia.audioguide.app.MainActivity;
import cz.tellevia.audioguide.app.PointInfoActivity;
import cz.tellevia.audioguide.app.PointListActivity;
import cz.tellevia.audioguide.app.StoresListActivity;
import cz.tellevia.audioguide.app.SplashActivity;
import cz.tellevia.audioguide.brno.AudioguideApp;
import cz.tellevia.audioguide.brno.R;
import cz.tellevia.audioguide.customgui.MainActivityCirclesView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stub.ContentServer;

/** Drives the app in Robolectric the way a user and the device would. */
public final class AppDriver {

    /**
     * Read once when the class loads; without the stub.content property, new File(null) throws
     * NullPointerException.
     */
    public static final File CONTENT = new File(System.getProperty("stub.content"));

    private AppDriver() {
    }

    public static AudioguideApp app() {
        return (AudioguideApp) RuntimeEnvironment.getApplication();
    }

    /** The stand-in content server on the port the app's settings name. */
    public static ContentServer startServer() throws Exception {
        // The port comes from the app's FILES_URL, so the app's requests reach the stub unchanged;
        // a URL with no explicit port gives -1.
        ContentServer server = new ContentServer(URI.create(AudioguideApp.FILES_URL).getPort(), CONTENT);
        server.start();
        return server;
    }

    /** The stand-in content server, running during each test. */
    public static ServerRule contentServer() {
        return new ServerRule();
    }

    /**
     * JUnit calls before ahead of each test and after once the test ends, even when it fails, so
     * the server never outlives a test.
     */
    public static final class ServerRule extends ExternalResource {
        private ContentServer server;

        @Override
        protected void before() throws Exception {
            server = startServer();
        }

        @Override
        protected void after() {
            server.stop();
        }

        public ContentServer server() {
            return server;
        }
    }

    public static void idle() {
        // Runs the main-looper tasks that are due now without moving the looper's clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (and lets background threads work) until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // 20-second wall-clock deadline; the condition is checked right after each idle, so one
        // that already holds returns without sleeping.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws AssertionError, which ends the loop.
                fail("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets background work run for a while, with the main looper running. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs whatever background work posted during the final sleep.
        idle();
    }

    public static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        // setup takes the activity through create, start, postCreate and resume and makes it
        // visible.
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** The activity the given one started last, started itself. */
    public static <T extends Activity> T startNext(Activity from, Class<T> activityClass) {
        // getNextStartedActivity removes the intent from the shadow's queue, so the next call sees
        // the activity started after it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !activityClass.getName().equals(intent.getComponent().getClassName())) {
            fail("Expected " + activityClass.getSimpleName() + " to start, got " + intent);
        }
        return start(activityClass, intent);
    }

    /** The launcher activity, then the guide after the splash delay, shown with its counts. */
    public static MainActivity openGuide() {
        SplashActivity splash = start(SplashActivity.class, new Intent());
        // Advances the main looper's clock by 2 seconds, so the splash's delayed start of
        // MainActivity runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        final MainActivity main = startNext(splash, MainActivity.class);
        waitFor("the counts", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // Non-empty counts text shows that MainActivity has finished loading the guide
                // data.
                return text(main, R.id.cityToursCounts, R.id.cityCirclesPointsCount).length() > 0;
            }
        });
        waitForUpdateCheck();
        return main;
    }

    /** Waits until no please-wait dialog shows any more. */
    public static void waitForUpdateCheck() {
        waitFor("the please-wait dialog to close", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // Looks only at the latest dialog: a shown AlertDialog, or no dialog at all,
                // counts as done.
                return !(dialog instanceof ProgressDialog && dialog.isShowing());
            }
        });
    }

    public static String text(Activity activity, int parentId, int id) {
        // Looks up the parent first, because the same child id, such as cityCirclesPointsCount,
        // appears under both cityToursCounts and cityTripsCounts.
        return ((android.widget.TextView) activity.findViewById(parentId).findViewById(id)).getText().toString();
    }

    public static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline; online means a connected Wi-Fi
        // network.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    public static void setLocation(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // The fix carries the current time rather than 0.
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** The guide's data file as a finished download puts it into the guide's folder. */
    public static File installDataFile(String name) throws Exception {
        // The folder is TelleviaAudioguide/<XML_DATA_ID> under the external files dir; mkdirs does
        // nothing if it already exists.
        File dir = new File(app().getExternalFilesDir(null), "TelleviaAudioguide/" + AudioguideApp.XML_DATA_ID);
        dir.mkdirs();
        File target = new File(dir, name);
        Files.copy(new File(CONTENT, name).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return target;
    }

    /** The server's guide XML changed by the regex and replacement pairs, on disk as the newer version 19. */
    public static void installChangedGuide(String... changes) throws Exception {
        // changes holds pairs: even indexes are regexes, odd ones their replacements, so an odd
        // count throws ArrayIndexOutOfBoundsException. replaceAll treats $ and \ in a replacement
        // as special.
        String xml = new String(Files.readAllBytes(new File(CONTENT, "brno_vr_18.xml").toPath()), StandardCharsets.UTF_8);
        for (int i = 0; i < changes.length; i += 2) {
            xml = xml.replaceAll(changes[i], changes[i + 1]);
        }
        // Copies version 18 into the folder as well, then writes the changed XML beside it as
        // brno_vr_19.xml.
        Files.write(installDataFile("brno_vr_18.xml").toPath().resolveSibling("brno_vr_19.xml"), xml.getBytes(StandardCharsets.UTF_8));
    }

    /** The view drawn once at its size, as the screen would draw it. */
    public static void draw(View view) {
        // createBitmap throws for a zero width or height, so the view must already be laid out.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event with no meta keys, timed now for both down and event time.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    public static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /** Taps the centre (Tour) or the ring (Trips) of the guide's circles. */
    public static void tapCircle(MainActivity main, boolean tour) {
        MainActivityCirclesView circles = (MainActivityCirclesView) main.findViewById(R.id.cityCircles);
        draw(circles);
        // The ring is aimed 105 dp below the centre, converted with the activity's resources.
        float ring = AudioguideApp.getDimensionsInDp(105, main.getResources());
        // Tour taps the exact centre; Trips taps the same x, lower by the ring offset.
        tap(circles, circles.getWidth() / 2f, circles.getHeight() / 2f + (tour ? 0 : ring));
    }

    public static StoresListActivity openTour() throws Exception {
        // Offline before opening, so no update download starts; the tour's .dda file is installed
        // before MainActivity is created.
        setOnline(false);
        installDataFile("brno_tour_vr_1_en.dda");
        MainActivity main = openGuide();
        tapCircle(main, true);
        return startNext(main, StoresListActivity.class);
    }

    public static PointListActivity openSights() throws Exception {
        StoresListActivity stores = openTour();
        GridView grid = (GridView) stores.findViewById(R.id.centerGridView);
        // Clicks the first visible grid item, position 0.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        return startNext(stores, PointListActivity.class);
    }

    public static PointInfoActivity openPoint(PointListActivity list, int position) {
        ListView listView = (ListView) list.findViewById(R.id.poiListView);
        // getChildAt counts visible children, so position matches the list position only while the
        // list is scrolled to the top.
        listView.performItemClick(listView.getChildAt(position), position, position);
        return startNext(list, PointInfoActivity.class);
    }

    public static boolean showsBitmap(ImageView view, int width) {
        // Compares only the bitmap's width, not its height or pixels.
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == width;
    }

    public static Object read(Object target, String fieldName) {
        // getDeclaredField sees only a class's own fields, so the loop climbs the superclasses;
        // the nearest declaration wins.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("No field " + fieldName + " in " + target.getClass());
    }
}

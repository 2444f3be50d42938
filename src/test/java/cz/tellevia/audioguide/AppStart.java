/*
 * Walks the app's start as AppDriver.openGuide does, but inline and with printed output. After the
 * update check it answers each shown dialog, except progress dialogs, with its positive button. A
 * dialog that also shows a negative button is treated as a yes/no update question: the test waits
 * for the counts to change and prints them again. Finally it renders the decor view to a PNG. The
 * server is stopped in finally, whether or not the run fails.
 */
package cz.tellevia.audioguide;

import static cz.tellevia.audioguide.AppDriver.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cz.tellevia.audioguide.app.MainActivity;
import cz.tellevia.audioguide.app.SplashActivity;
import cz.tellevia.audioguide.brno.R;
import cz.tellevia.audioguide.customgui.UpperGuideNameView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.ContentServer;

/**
 * The start: runs the app from its launcher activity against the stand-in content server, prints
 * what each screen shows and writes a screenshot of MainActivity to target/main-activity.png.
 * Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void run() throws Exception {
        ContentServer server = startServer();
        try {
            SplashActivity splash = start(SplashActivity.class, new Intent());
            System.out.println("SplashActivity: " + splash.getString(R.string.main_title));
            // Two seconds of looper time let the splash's delayed start of MainActivity fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            MainActivity main = startNext(splash, MainActivity.class);
            waitFor("MainActivity's counts", () -> text(main, R.id.cityToursCounts, R.id.cityCirclesPointsCount).length() > 0);
            printMain(main);
            waitForUpdateCheck();
            // Walks a copy, so dialogs shown by these clicks do not change the list being
            // iterated; dialogs shown later are not visited.
            for (android.app.Dialog dialog : new ArrayList<android.app.Dialog>(ShadowAlertDialog.getShownDialogs())) {
                if (dialog instanceof ProgressDialog) {
                    continue;
                }
                AlertDialog alert = (AlertDialog) dialog;
                System.out.println("Dialog: " + shadowOf(alert).getMessage());
                alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                // A visible negative button means this was a two-button question, so the positive
                // click answered Yes.
                if (alert.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE) {
                    System.out.println("  answered Yes");
                    // Waits until the Tour points count no longer reads 7, the value shown before
                    // the update.
                    waitFor("the new version", () -> !"7".equals(text(main, R.id.cityToursCounts, R.id.cityCirclesPointsCount)));
                    waitForUpdateCheck();
                    printMain(main);
                }
            }
            File screenshot = new File("target/main-activity.png");
            View decor = main.getWindow().getDecorView();
            // on a device each view draws on a canvas of its own size, as it does in a software layer
            main.findViewById(R.id.cityCircles).setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            // Sized to the decor view, which setup has already laid out.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            FileOutputStream out = new FileOutputStream(screenshot);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Screenshot of MainActivity: " + screenshot.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    private static void printMain(MainActivity main) {
        View circles = main.findViewById(R.id.cityCircles);
        // Prints the text of the first child of the upper guide-name view.
        System.out.println("MainActivity: " + ((TextView) ((UpperGuideNameView) main.findViewById(R.id.upperWeatherWiew)).getChildAt(0)).getText());
        // The label texts are private fields of the circles view, read through reflection.
        System.out.println("  " + read(circles, "cityLabelText") + ": " + counts(main, R.id.cityToursCounts));
        System.out.println("  " + read(circles, "surroundingsLabelText") + ": " + counts(main, R.id.cityTripsCounts));
    }

    private static String counts(MainActivity main, int countsId) {
        // All three counts come from the same parent, chosen by countsId.
        return text(main, countsId, R.id.cityCirclesPointsCount) + " points, " + text(main, countsId, R.id.cityCirclesPhotosCount)
                + " photos, " + text(main, countsId, R.id.cityCirclesAudioCount) + " audio";
    }
}

/*
 * Tests the audio player screen, launched with the intent that the point info screen's audio
 * button sends. Each test builds AudioImagePlayerActivity from that intent under Robolectric. The
 * tests check that the audio is copied out of the data file into one .mp3 in the app's files
 * directory and played, and that the play and pause buttons toggle it. They also check that a
 * ringing call pauses it, and that closing the screen deletes the copy and releases the app's
 * player. Two further tests cover a call that arrives while the audio is still preparing, and a
 * disk too full to take the copy. The media info provider and the StatFs stats are static
 * Robolectric state, so each test sets them before it builds the activity.
 */
package cz.tellevia.audioguide.app;

import static cz.tellevia.audioguide.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import cz.tellevia.audioguide.brno.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

/** The point's audio, taken out of the data file, over its photos. */
@RunWith(RobolectricTestRunner.class)
public class AudioImagePlayerActivityTest {

    /**
     * Intent the point info screen starts for the first point's audio, captured again before each
     * test.
     */
    private Intent audioIntent;

    @Before
    public void openPointAudio() throws Exception {
        // Every data source reports 60000 ms of audio and prepares with no delay, so playback can
        // start as soon as the main looper runs.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        PointInfoActivity info = openPoint(openSights(), 0);
        info.audioClick(info.findViewById(R.id.audioBtn));
        // Robolectric only records the started activity, so the intent is taken from the info
        // screen instead of a running player.
        audioIntent = shadowOf(info).getNextStartedActivity();
    }

    /**
     * The player's copy is recognised only by its ".mp3" ending in the files directory;
     * File.listFiles returns null if that directory cannot be listed.
     */
    private static File[] tempFiles(Context context) {
        return context.getFilesDir().listFiles((dir, name) -> name.endsWith(".mp3"));
    }

    @Test
    public void audioFromTheDataFilePlaysPausesAndIsDeletedOnClose() throws Exception {
        // 1000 blocks in total, 1000 free and 1000 available, which leaves room for the copy.
        ShadowStatFs.registerStats(app().getFilesDir(), 1000, 1000, 1000);
        ActivityController<AudioImagePlayerActivity> controller = Robolectric.buildActivity(AudioImagePlayerActivity.class, audioIntent).setup();
        AudioImagePlayerActivity player = controller.get();
        settle(100);
        File[] temp = tempFiles(player);
        // Exactly one copy, byte for byte the p1.mp3 packed for the tour.
        assertEquals(1, temp.length);
        assertArrayEquals(Files.readAllBytes(new File(CONTENT, "packed/brno_tour_vr_1/p1.mp3").toPath()), Files.readAllBytes(temp[0].toPath()));
        MediaPlayer mediaPlayer = app().getMediaPlayer();
        // The app-wide player is the one in use, and its source is the temp copy's absolute path.
        assertEquals(DataSource.toDataSource(temp[0].getAbsolutePath()), shadowOf(mediaPlayer).getDataSource());
        assertTrue(mediaPlayer.isPlaying());

        View media = player.findViewById(R.id.lowerView);
        View play = media.findViewById(R.id.playButton);
        View pause = media.findViewById(R.id.pauseButton);
        // While the audio plays, pause shows and play is gone; each click swaps the two.
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertEquals(View.GONE, play.getVisibility());
        pause.performClick();
        assertFalse(mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        assertTrue(mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, pause.getVisibility());

        TelephonyManager telephony = (TelephonyManager) player.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "123456789");
        // The ringing state is checked straight after it is set, with no looper idling, so the
        // pause has to happen while the call state is being set.
        assertFalse(mediaPlayer.isPlaying());

        player.finish();
        // The lifecycle is walked to destroy after finish(); only then are the copy and the player
        // expected to be gone.
        controller.pause().stop().destroy();
        assertFalse(temp[0].exists());
        assertTrue(app().isPlayerReleased());
    }

    @Test
    public void aCallWhileTheAudioIsPreparedKeepsItPaused() {
        ShadowStatFs.registerStats(app().getFilesDir(), 1000, 1000, 1000);
        // Preparation now takes 1000 ms, so the call below arrives before the player is ready.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 1000));
        AudioImagePlayerActivity player = Robolectric.buildActivity(AudioImagePlayerActivity.class, audioIntent).setup().get();
        TelephonyManager telephony = (TelephonyManager) player.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "123456789");
        // Idling 2 s runs past the 1 s preparation, so the test also covers the moment preparation
        // completes: that must not restart the audio during the call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertFalse(app().getMediaPlayer().isPlaying());
    }

    @Test
    public void tooLittleFreeSpaceShowsTheNotEnoughSpaceDialog() {
        // 100 blocks in total, but none free or available.
        ShadowStatFs.registerStats(app().getFilesDir(), 100, 0, 0);
        Robolectric.buildActivity(AudioImagePlayerActivity.class, audioIntent).setup();
        settle(100);

        assertEquals(app().getString(R.string.notEnoughSpace), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // No partial copy is left behind when the space check fails.
        assertEquals(0, tempFiles(app()).length);
    }
}

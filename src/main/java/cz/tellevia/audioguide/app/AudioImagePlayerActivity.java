package cz.tellevia.audioguide.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import cz.tellevia.audioguide.brno.AudioguideApp;
import cz.tellevia.audioguide.brno.R;
import cz.tellevia.audioguide.customgui.TelleviaGallery;
import cz.tellevia.audioguide.customgui.YellowInlineMediaController;
import cz.tellevia.audioguide.customgui.YellowInlineMediaController.EndAwareMediaPlayerControl;
import cz.tellevia.audioguide.data.FilesLoader;
import cz.tellevia.audioguide.data.Guide;
import cz.tellevia.audioguide.data.PointMedia;
import cz.tellevia.audioguide.exc.NoCachedirException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.acra.ACRA;

/**
 * Screen showing a point's photo gallery above an inline audio controller. The media player is
 * owned by AudioguideApp, so playback can outlive a rotation; this activity only attaches to it
 * and reinitialises it when the app reports it released.
 */
public class AudioImagePlayerActivity extends AbstractWeatherActivity implements
		OnBufferingUpdateListener, OnCompletionListener, OnPreparedListener,
		OnErrorListener, EndAwareMediaPlayerControl {

	// tag for logging
	private static final String LOG_TAG = AudioImagePlayerActivity.class
			.getSimpleName();
	// parameter receiving object through intent
	public static final String GUIDE_KEY = "Guide";
	// delay after witch the photo player menu is hidden if it is not clicked
	protected static final long HIDE_DELAY = 1500;
	// key for telling on which reference was user ended when rotating activity
	private static final String MEDIA_PLAYER_END_KEY = "playerend";
	private static final String DO_PLAY_KEY = "doplay";

	// images to be displayed at top of activity
	private ArrayList<PointMedia> images;
	// path of audio file to be played
	private String audioFile;
	// application main class
	private AudioguideApp app;
	// user readable image gallery
	private TelleviaGallery gallery;
	// media controller of the audio playback
	private YellowInlineMediaController mcontroller;
	// reference of guidebook
	private Guide guide;
	// width of display
	private int displayWidth;
	// height of display
	private int displayHeight;
	// player for audio of this point
	private MediaPlayer mMediaPlayer;
	// file for audio of point
	private File tempFile;
	/**
	 * Waiting dialog, shown only while a released player is being prepared; cleared in
	 * startAudioPlayback or on an init error.
	 */
	private ProgressDialog pd;
	// should be media started playing on preparation
	private boolean doPlay = true;
	// whether the playback has already reached its end
	private boolean playbackEnded = false;

	/*
	 * thread hiding the controller after a delay - it is cancelled when the
	 * user clicks on the controller
	 */
	private HideDelayThread hideDelayThread;

	/**
	 * Kept as fields so onDestroy can unregister the same listener with LISTEN_NONE.
	 */
	private PhoneStateListener stateListener;
	private TelephonyManager telephonyManager;

	// Abstract methods from the parent class

	@Override
	protected int getLayoutId() {
		return R.layout.pointaudioimage;
	}

	@Override
	protected int getOutAnim() {
		return R.anim.slide_to_right;
	}

	@Override
	protected int getInAnim() {
		return R.anim.slide_from_left;
	}

	// Override Methods

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// check if reference has been already ended
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(MEDIA_PLAYER_END_KEY)) {
			// Restores the ended flag across rotation so startAudioPlayback seeks to the end
			// instead of replaying from the start.
			playbackEnded = savedInstanceState
					.getBoolean(MEDIA_PLAYER_END_KEY);
		}
		// a reference the user paused stays paused after a rotation
		if (savedInstanceState != null) {
			doPlay = savedInstanceState.getBoolean(DO_PLAY_KEY, true);
		}

		// init properties from the display manager
		initDisplayProperties();

		app = (AudioguideApp) getApplicationContext();

		// if released, the player has to be prepared - show the waiting dialog
		if (app.isPlayerReleased()) {
			// Shown before the intent extras are read, so the user sees it during the whole
			// preparation.
			pd = AudioguideApp.showPleaseWaitDialog(this);
		}

		// set variables
		images = getIntent().getExtras().getParcelableArrayList("Images");
		audioFile = getIntent().getExtras().getString("AudioFile");
		guide = getIntent().getParcelableExtra(GUIDE_KEY);

		gallery = (TelleviaGallery) findViewById(R.id.HorizontalGallery);

		// prepare gallery
		if (images != null) {
			gallery.setAdapter(createImageAdapter());
		}
		gallery.setWeatherView(upperWeatherView);

		// try to init player - if it cannot be played, then let user at least
		// watch the photos
		try {
			// Any RuntimeException here is only logged and reported, so the gallery still works
			// without audio.
			initPlayer();
		} catch (RuntimeException ex) {

			Log.e(LOG_TAG, "Error initializing player...", ex);
			ACRA.getErrorReporter().handleSilentException(ex);
		}

		// listen for phone calls - if it occures, pause the playback
		stateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				super.onCallStateChanged(state, incomingNumber);
				if (state == TelephonyManager.CALL_STATE_RINGING) {

					// Only RINGING pauses; the playback is not resumed automatically when the call
					// ends.
					pause();
				}
			}
		};
		telephonyManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(stateListener, PhoneStateListener.LISTEN_CALL_STATE);

	}

	// returns adapter of images for gallery
	protected PointGalleryAdapter createImageAdapter() {
		// A new ImageManager is built per adapter with the current display size, so images are
		// decoded for that size.
		ImageManager im = app.instantiateImageManager(displayWidth,
				displayHeight);
		return new PointGalleryAdapter(images, im, this, guide, app);
	}

	@Override
	public void onResume() {
		super.onResume();

		// if player has been released, then init it
		if (app.isPlayerReleased()) {
			// A released player is rebuilt on every resume, for example after onUserLeaveHint
			// released it.
			initPlayer();
		}

		initDisplayProperties();
		app.setImageManagerProperties(displayWidth, displayHeight);

	}

	// save reference to point state - if it is ended, then restore it when
	// changing orientation
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Written before super so the flag is in the bundle whatever the superclass saves.
		outState.putBoolean(MEDIA_PLAYER_END_KEY, playbackEnded);
		outState.putBoolean(DO_PLAY_KEY, doPlay);

		super.onSaveInstanceState(outState);
	}

	protected void initDisplayProperties() {
		displayWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		displayHeight = this.getWindowManager().getDefaultDisplay().getHeight();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		// set image manager properties
		initDisplayProperties();

		// keep position when changing orientation
		int pos = gallery.getSelectedItemPosition();

		// create new gallery adapter for new dimensions
		gallery.setAdapter(createImageAdapter());
		gallery.setSelection(pos);

		super.onConfigurationChanged(newConfig);
	}

	// try to prepare AudioPlayer and play file
	private void initPlayer() {

		try {
			if (audioFile != null) {

				// True means the player was released and a fresh one was created, so the file
				// still has to be loaded and prepared.
				boolean playerReleased = initAudioPlayer();

				// start playing the audio only if the player is prepared
				if (playerReleased) {
					// start preparation of the player - completion will be
					// called when it occures
					playAudio();
				}

			}

		} catch (Exception ex) {
			// The dialog is dismissed here because onPrepared will never come to close it.
			if (pd != null && pd.isShowing())
				pd.dismiss();

			Log.w(LOG_TAG, ex);
			ACRA.getErrorReporter().handleSilentException(ex);
		}
	}

	/**
	 * Wires the controller and returns whether the app's player was released on entry. For a new
	 * player it only attaches listeners; for an existing one it resumes playback at once.
	 */
	private boolean initAudioPlayer() {

		// keep if audio file is being played
		boolean playerReleased = app.isPlayerReleased();

		// init view for the options - present the controllers
		mcontroller = (YellowInlineMediaController) findViewById(R.id.lowerView);

		// connect the controller with this activity and listen for its clicks
		mcontroller.setMediaPlayer(this);
		mcontroller
				.setClickListener(new YellowInlineMediaController.OnMediaControllerClick() {

					@Override
					public void onControllerClicked(boolean finishedClicking) {
						// if the controller is still being clicked, interrupt
						// hideDelayThread, because it should not be hidden
						// until click lift
						if (hideDelayThread != null) {
							hideDelayThread.setCancelled(true);
							hideDelayThread.interrupt();
						}

						// if click finished, then run the delay before hiding
						if (finishedClicking) {
							startHideDelayThread();
						}

					}
				});

		// tell gallery that the view should be displayed with media controller
		gallery.setMediaController(mcontroller);

		// if player has been released, then init it
		if (playerReleased) {

			// init player
			mMediaPlayer = app.instantiateMediaPlayer();
			// add listeners
			mMediaPlayer.setOnBufferingUpdateListener(this);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setOnErrorListener(this);

		} else {

			// get player with already preparing/playing audio
			mMediaPlayer = app.getMediaPlayer();
			// The existing player is taken as already prepared, so start is called directly
			// without waiting for onPrepared.
			startAudioPlayback();
		}
		return playerReleased;
	}

	/**
	 * Returning false makes MediaPlayer also call onCompletion, which does nothing here.
	 */
	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {

		if (pd != null) {
			pd.dismiss();
		}

		AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setTitle(R.string.audioplayerError);
		ad.setButton(
				AlertDialog.BUTTON_POSITIVE,
				getResources().getText(android.R.string.ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing

					}
				});

		ad.show();

		return false;
	}

	// try to create temporary file from audio
	private void playAudio() throws IllegalArgumentException,
			IllegalStateException, IOException {

		// create temporary file from blob
		try {
			// If any of these errors is caught, tempFile keeps its previous value, which may be
			// null, and the code below still runs with it.
			tempFile = FilesLoader.createTempFileFromBlob(app, audioFile,
					".mp3", this.getResources(), this.getFilesDir(), guide);
		} catch (IOException e) {
			AudioguideApp.showCannotBeLoadedDialog(this);
		} catch (FilesLoader.NotEnoughSpaceException e) {
			AudioguideApp.showNotEnoughSpaceDialog(this);
		} catch (NoCachedirException e) {
			AudioguideApp.showDefaultNoCacheError(this);
		}

		// set path to temp file
		mMediaPlayer.setDataSource(tempFile.getAbsolutePath());
		// The stream type is set again after the data source is set and before prepareAsync.
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		// prepare asynchronously - onPrepared will be called on preparation
		mMediaPlayer.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// start playing
		startAudioPlayback();
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			// Only pauses; releasing the player is left to onUserLeaveHint.
			app.pauseMediaPlayer();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onUserLeaveHint() {
		releaseMediaPlayer();

		super.onUserLeaveHint();
	}

	@Override
	protected void onDestroy() {

		// delete listener
		telephonyManager.listen(stateListener,PhoneStateListener.LISTEN_NONE);
		
		// delete the temporary audio file
		if (tempFile != null) {
			tempFile.delete();
		}

		// On a rotation the player is kept in the app and reused by the next instance; it is
		// released only when the activity really finishes.
		if (this.isFinishing()) {
			releaseMediaPlayer();
		}

		super.onDestroy();
	}

	// release media player and reset the controller
	private void releaseMediaPlayer() {

		// Releasing goes through the app because the app owns the player, not this activity.
		app.releaseMediaPlayer();

		// tell the controller that the playback has stopped (no controller
		// without audio)
		if (mcontroller != null) {
			mcontroller.playbackStopped();
		}

	}

	// start audio playback - if it is neccessary
	private void startAudioPlayback() {
		try {
			if (mMediaPlayer != null && doPlay) {
				
				if (playbackEnded) {
					// Seeking to the duration keeps an ended reference at its end after a rotation
					// instead of restarting it.
					mMediaPlayer.seekTo(mMediaPlayer.getDuration());
				}
				mMediaPlayer.start();
				mcontroller.playbackStarted();
				startHideDelayThread();
			}
		} catch (IllegalStateException e) {
			Log.e(LOG_TAG, "Error starting audio playback", e);
		}
		// Dismissed whether or not playback started, so a failed start does not leave the dialog
		// showing.
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
	}

	// delay the hide action
	private void startHideDelayThread() {
		// A new thread is started on every call; older ones are stopped only through the click
		// listener's cancel.
		hideDelayThread = new HideDelayThread(this);
		hideDelayThread.start();
	}

	// ///////////// INTERFACE for media controll /////////////

	@Override
	public void start() {
		doPlay = true;
		try {
			if (mMediaPlayer != null) {
				mMediaPlayer.start();
			}
		} catch (IllegalStateException e) {
			Log.e(LOG_TAG, "Error starting", e);
		}

	}

	@Override
	public void pause() {
		// Cleared, so neither a later onPrepared nor a reattach starts the paused playback.
		doPlay = false;
		try {
			if (mMediaPlayer != null) {
				mMediaPlayer.pause();
			}
		} catch (IllegalStateException e) {
			Log.e(LOG_TAG, "Error pausing", e);
		}
	}

	@Override
	public int getDuration() {
		try {
			if (mMediaPlayer != null) {
				return mMediaPlayer.getDuration();
			}
		} catch (IllegalStateException e) {
			Log.e(LOG_TAG, "Error getting duration", e);
		}
		// 0 is returned when there is no player or it is in a state where the duration cannot be
		// read.
		return 0;
	}

	@Override
	public int getCurrentPosition() {
		try {
			if (mMediaPlayer != null) {
				return mMediaPlayer.getCurrentPosition();
			}
		} catch (IllegalStateException e) {
			Log.e(LOG_TAG, "Error getting current posistion", e);
		}
		return 0;
	}

	@Override
	public void seekTo(int i) {
		try {
			if (mMediaPlayer != null) {
				mMediaPlayer.seekTo(i);
			}
		} catch (IllegalStateException e) {
			Log.e(LOG_TAG, "Error seeking", e);
		}

	}

	@Override
	public boolean isPlaying() {
		try {
			if (mMediaPlayer != null) {
				return mMediaPlayer.isPlaying();
			}
		} catch (IllegalStateException e) {
			Log.e(LOG_TAG, "Error getting playing", e);
		}
		return false;
	}

	@Override
	public int getBufferPercentage() {
		return 0;
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		// Both seek directions are reported as unavailable, even though seekTo is implemented.
		return false;
	}

	@Override
	public boolean canSeekForward() {
		return false;
	}

	@Override
	public int getAudioSessionId() {
		return 0;
	}

	@Override
	public void onPlaybackEnded() {
		playbackEnded = true;
	}

	// ///////////// Inner class //////////////////
	// this class is automatically interrupted and cancelled if options menu is
	// clicked
	private class HideDelayThread extends Thread {

		/**
		 * Read and written only while holding the lock, so the cancel decision and the hide check
		 * see the same value.
		 */
		private boolean cancelled = false;
		private final Object lock;

		public HideDelayThread(Object lock) {
			this.lock = lock;
		}

		@Override
		public void run() {

			synchronized (lock) {
				try {
					// Waits on the activity monitor for HIDE_DELAY, 1500 ms; an interrupt or
					// notify ends the wait early, and then the cancelled flag decides whether to
					// hide.
					lock.wait(HIDE_DELAY);
				} catch (InterruptedException ex) {
					// if interupted, do nothing (user clicked screen before
					// hiding)
				}

				// hide controller
				if (!cancelled) {
					// View changes have to be posted to the UI thread from this background thread.
					AudioImagePlayerActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mcontroller.hide();
							upperWeatherView.hide();
						}
					});

				}
			}
		}

		public void setCancelled(boolean cancelled) {
			synchronized (lock) {
				this.cancelled = cancelled;
			}
		}
	}
}

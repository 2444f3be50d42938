/*
 * Builds, entirely in code, a yellow playback bar. It holds a back button, a play/pause pair of
 * which only one shows at a time, elapsed and remaining time labels, and a seek bar stretched
 * between the labels. The player comes in through setMediaPlayer and must be set before any button
 * press, seek drag or playbackStarted call reaches it. playbackStarted launches a background
 * thread that four times a second posts a refresh to the UI thread, updating labels and seek bar
 * and switching back through playbackStopped once the player stops. Each user action is passed to
 * an optional click listener, and hide and show slide the bar out and in.
 */
package cz.tellevia.audioguide.customgui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cz.tellevia.audioguide.brno.AudioguideApp;
import cz.tellevia.audioguide.brno.R;

public class YellowInlineMediaController extends RelativeLayout {
	
	/**
	 * Receives every user action on the bar: finished is false when a seek drag begins and true
	 * for button presses and the end of a drag.
	 */
	public interface OnMediaControllerClick {
		void onControllerClicked(boolean finished);
	}

	/**
	 * Adds a callback that the update thread invokes when it sees the player stopped with its
	 * position at or past the duration.
	 */
	public interface EndAwareMediaPlayerControl extends MediaController.MediaPlayerControl {
		void onPlaybackEnded();
	}

	private static final String LOG_TAG = YellowInlineMediaController.class
			.getSimpleName();

	private int marginInDP;
	private ImageButton backButton;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView elapsedTimeLabel;
	private TextView remainingTimeLabel;
	private EndAwareMediaPlayerControl mediaPlayer;
	/**
	 * Null while nothing is playing; playbackStarted replaces it with a fresh thread on each call.
	 */
	private LabelsUpdateThread thread;
	/**
	 * Set only when the constructing context is an Activity, otherwise it stays null; the back
	 * button, the update thread and the animation loading all use it.
	 */
	private Activity parentActivity;
	private Animation slideDownAnimation;
	private Animation slideUpAnimation;
	
	
	private OnMediaControllerClick clickListener;

	public YellowInlineMediaController(Context context) {
		super(context);
		init(context);
	}

	public YellowInlineMediaController(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public YellowInlineMediaController(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Order matters here: marginInDP must be set before any button or label is created, and both
	 * labels must exist before createSeekBar, whose layout rules anchor to their ids.
	 */
	private void init(Context context) {
		if (context instanceof Activity) {
			parentActivity = (Activity) context;
		} else {
			Log.e(LOG_TAG, "Parent context is not an Activity (is "
					+ context.getClass() + " instead)");
		}

		marginInDP = AudioguideApp.getDimensionsInDp(10, getResources());

		setBackgroundColor(getBackgroundColor());

		backButton = createButton(R.id.leftLowerButton, R.drawable.zpet02,
				RelativeLayout.ALIGN_PARENT_LEFT, null);

		playButton = createButton(R.id.playButton, R.drawable.play01,
				RelativeLayout.RIGHT_OF, backButton.getId());

		pauseButton = createButton(R.id.pauseButton, R.drawable.pause,
				RelativeLayout.RIGHT_OF, backButton.getId());
		
		// Wrapping both buttons in one box gives the elapsed label a single id to anchor to,
		// whichever button is currently visible.
		LinearLayout playPauseBox = new LinearLayout(getContext());
		playPauseBox.addView(playButton);
		playPauseBox.addView(pauseButton);
		playPauseBox.setId(R.id.playPauseBox);
		playPauseBox.setGravity(Gravity.CENTER_VERTICAL);
		
		LayoutParams boxLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		boxLayoutParams.addRule(RelativeLayout.RIGHT_OF, backButton.getId());
		
		playPauseBox.setLayoutParams(boxLayoutParams);
		
		// The bar starts with pause shown and play gone, and keeps that until playbackStopped
		// swaps them.
		playButton.setVisibility(View.GONE);

		remainingTimeLabel = createLabel(R.id.remainingTimeLabel,
				RelativeLayout.ALIGN_PARENT_RIGHT, null);

		elapsedTimeLabel = createLabel(R.id.elapsedTimeLabel,
				RelativeLayout.RIGHT_OF, playPauseBox.getId());

		seekBar = createSeekBar();

		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				parentActivity.onBackPressed();
				
				clicked(true);
			}
		});

		playButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// The thread's first refresh is posted to the UI thread, so it runs only after
				// this handler, and thus start(), has returned.
				playbackStarted();
				mediaPlayer.start();
				
				clicked(true);
			}
		});

		pauseButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// Pausing first means that by the time the button swap happens, the player is
				// already stopped.
				mediaPlayer.pause();
				playbackStopped();
				
				clicked(true);
			}
		});

		// Children added later are drawn over earlier ones, so the buttons and labels sit above
		// the seek bar.
		addView(seekBar);
		addView(backButton);
		addView(playPauseBox);
		addView(elapsedTimeLabel);
		addView(remainingTimeLabel);
		
		slideUpAnimation = AnimationUtils.loadAnimation(parentActivity, R.anim.slide_up);
		slideDownAnimation = AnimationUtils.loadAnimation(parentActivity, R.anim.slide_down_out);
		
		slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// INVISIBLE rather than GONE, so the bar keeps its layout space after sliding out.
				setMediaPlayerVisibility(View.INVISIBLE);
			}
		});
		
		slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				// Becomes visible as the slide begins, otherwise the incoming animation would not
				// be seen.
				setMediaPlayerVisibility(View.VISIBLE);
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
	}

	/**
	 * Without a listener the call does nothing.
	 */
	protected void clicked(boolean finishedClicking) {
		if (clickListener != null) {
			clickListener.onControllerClicked(finishedClicking);
		}
	}

	private int getBackgroundColor() {
		return getResources().getColor(R.color.defaultYellowColor);
	}

	/**
	 * Progress is in milliseconds, because playbackStarted sets the maximum to the duration and
	 * the update thread sets progress to the current position.
	 */
	private SeekBar createSeekBar() {
		SeekBar result = new SeekBar(getContext());

		result.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				clicked(true);
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
				clicked(false);
			}

			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Only user drags seek the player; progress set by the update thread would
				// otherwise seek back to where playback already is.
				if (fromUser) {
					mediaPlayer.seekTo(progress);
				}
			}
		});

		result.setProgressDrawable(getResources().getDrawable(
				R.drawable.white_scrubber_progress));
		result.setThumb(getResources().getDrawable(
				R.drawable.white_scrubber_control));

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Stretching between the two labels works only because both were created, with their ids,
		// before this method runs.
		params.addRule(RelativeLayout.LEFT_OF, remainingTimeLabel.getId());
		params.addRule(RelativeLayout.RIGHT_OF, elapsedTimeLabel.getId());
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		result.setLayoutParams(params);
		result.setId(R.id.seekBar);

		return result;
	}

	/**
	 * With a null alignment the label gets no rule and no vertical centering; with a null anchor
	 * the rule is added on its own, as parent-relative rules such as ALIGN_PARENT_RIGHT need.
	 */
	private TextView createLabel(int id, Integer alignment, Integer anchor) {
		TextView tw = new TextView(getContext());
		tw.setTextColor(getResources().getColor(R.color.Black));
		tw.setId(id);
		LayoutParams params = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(marginInDP, marginInDP, marginInDP, marginInDP);
		if (alignment != null) {
			if(anchor != null){
				params.addRule(alignment, anchor);
			}else{
				params.addRule(alignment);
			}
			params.addRule(RelativeLayout.CENTER_VERTICAL);
		}
		tw.setLayoutParams(params);
		return tw;
	}

	/**
	 * Makes a 40 dp square button on the bar's background colour, applying the alignment and
	 * anchor the same way createLabel does.
	 */
	protected ImageButton createButton(int id, int image, Integer alignment,
			Integer anchor) {

		ImageButton imageButton = new ImageButton(getContext());
		imageButton.setId(id);
		imageButton.setBackgroundColor(getBackgroundColor());
		imageButton.setImageResource(image);

		RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(
				AudioguideApp.getDimensionsInDp(40, getResources()),
				AudioguideApp.getDimensionsInDp(40, getResources()));
		buttonLayoutParams.setMargins(marginInDP, marginInDP, marginInDP,
				marginInDP);
		imageButton.setLayoutParams(buttonLayoutParams);

		if (alignment != null) {
			if(anchor != null){
				buttonLayoutParams.addRule(alignment, anchor);
			}else{
				buttonLayoutParams.addRule(alignment);
			}
			buttonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		}

		return imageButton;

	}

	// Periodically refreshes the time labels and seek bar while playing
	private class LabelsUpdateThread extends Thread {
		/**
		 * Checked once per cycle, so after finish the loop can still complete the cycle it is in
		 * before exiting.
		 */
		private boolean done = false;

		@Override
		public void run() {
			while (!done) {

				// wait must be called while holding this object's monitor, or it throws
				// IllegalMonitorStateException.
				synchronized (this) {

					parentActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if(!mediaPlayer.isPlaying()){
								// This also finishes the current thread and nulls the field, so
								// this loop ends at its next check.
								playbackStopped();
								// only a playback that reached its end has ended; a pause has not
								if (mediaPlayer.getCurrentPosition() >= mediaPlayer.getDuration()) {
									mediaPlayer.onPlaybackEnded();
								}
							}
							elapsedTimeLabel.setText(formatTime(mediaPlayer
									.getCurrentPosition()));
							// Example: duration 180000 and position 60000 give 2:00; a negative
							// difference is clamped to 0:00 by formatTime.
							remainingTimeLabel.setText(formatTime(mediaPlayer
									.getDuration()
									- mediaPlayer.getCurrentPosition()));

							seekBar.setProgress(mediaPlayer
									.getCurrentPosition());
						}
					});

					try {
						// 250 ms gives about four refreshes per second; an interruption is ignored
						// and only finish stops the loop.
						wait(250);
					} catch (InterruptedException e) {
					}
				}
			}
		}

		/**
		 * Example: 125000 ms gives 2:05; minutes do not wrap into hours, so 3723000 ms gives
		 * 62:03.
		 */
		private CharSequence formatTime(int millis) {
			if (millis < 0) {
				millis = 0;
			}
			// a duration, not a time of day, so no time zone shifts it
			return String.format("%d:%02d", millis / 60000, millis / 1000 % 60);
		}

		public void finish() {
			done = true;
		}
	}

	/**
	 * Required before any button, seek or playbackStarted call, since each of them calls into the
	 * player.
	 */
	public void setMediaPlayer(EndAwareMediaPlayerControl player) {
		mediaPlayer = player;

	}

	/**
	 * Each call starts a new update thread and sets the seek maximum to the duration, so progress
	 * and position share millisecond units.
	 */
	public void playbackStarted() {
		thread = new LabelsUpdateThread();
		thread.start();
		pauseButton.setVisibility(View.VISIBLE);
		playButton.setVisibility(View.GONE);
		seekBar.setMax(mediaPlayer.getDuration());
	}

	/**
	 * Works when no thread is running; the thread stops at its next loop check rather than at
	 * once.
	 */
	public void playbackStopped() {
		if (thread != null) {
			thread.finish();
		}
		thread = null;

		pauseButton.setVisibility(View.GONE);
		playButton.setVisibility(View.VISIBLE);
	}

	public void setClickListener(OnMediaControllerClick onMediaControllerClick) {
		clickListener = onMediaControllerClick;
	}

	/**
	 * The bar turns INVISIBLE only when the slide-down animation ends.
	 */
	public void hide() {
		startAnimation(slideDownAnimation);
	}
	
	public void show() {
		startAnimation(slideUpAnimation);
	}
	
	private void setMediaPlayerVisibility(int visibility) {
		this.setVisibility(visibility);
	}
}

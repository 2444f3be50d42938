/*
 * Extends the framework Gallery. The tap handler acts on a media controller and a weather view
 * that are set through the setters, and skips whichever is unset. The constructors keep the
 * context as the Activity used to post the tap handling.
 */
package cz.tellevia.audioguide.customgui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/* Gallery that moves by one item per fling (translated to a D-pad key press)
 * and toggles the media controller and weather view on a single tap. */
public class TelleviaGallery extends Gallery {

	private YellowInlineMediaController mcontroller;
	private UpperGuideNameView weatherView;
	/**
	 * The constructors cast the context, so the view must be created with an Activity context, or
	 * construction throws ClassCastException.
	 */
	private final Activity parentActivity;
	
	public void setMediaController(YellowInlineMediaController value) {
		mcontroller = value;
	}

	public void setWeatherView(UpperGuideNameView weatherView){
		this.weatherView = weatherView;
	}
	
	public TelleviaGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		parentActivity = (Activity) context;
	}

	public TelleviaGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		parentActivity = (Activity) context;
	}

	public TelleviaGallery(Context context) {
		super(context);
		parentActivity = (Activity) context;
	}
	
	/**
	 * A finger moving right, with e2 to the right of e1, counts as scrolling left; equal x counts
	 * as right.
	 */
	private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2) {
		if (e2.getX() > e1.getX()) {
			return true;
		}
		return false;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		int kEvent;
		if (isScrollingLeft(e1, e2)) {
			// Check if scrolling left
			kEvent = KeyEvent.KEYCODE_DPAD_LEFT;
		} else {
			// Otherwise scrolling right
			kEvent = KeyEvent.KEYCODE_DPAD_RIGHT;
		}
		// Velocity is ignored and a null event is passed. Returning true stops the base class's
		// momentum fling from running.
		onKeyDown(kEvent, null);
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		parentActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Each view toggles on its own isShown state, so if only one of them is visible, a
				// tap swaps which one shows.
				if(mcontroller != null) {
					if(mcontroller.isShown()) {
						mcontroller.hide();
					}
					else {
						mcontroller.show();
					}
				}
				if(weatherView != null) {
					if(weatherView.isShown()){
						weatherView.hide();
					}else {
						weatherView.show();
					}
				}
			}
		});
		// Returning false reports the tap as not consumed.
		return false;
	}
}

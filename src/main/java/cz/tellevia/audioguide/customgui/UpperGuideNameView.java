/*
 * Extends the line-bottomed bar with one bold white text label, and slides the whole bar in from
 * above and back out. The constructors run the parent's init first and then this one, which adds
 * the label and loads both animations. The view expects an Activity context, which it keeps and
 * uses both to load the animations and to post each visibility change through runOnUiThread.
 * Callers set the text with setAudioguideText and toggle the bar with show and hide, whose
 * animation listeners make it visible as the slide-in starts and invisible once the slide-out
 * ends.
 */
package cz.tellevia.audioguide.customgui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.tellevia.audioguide.brno.AudioguideApp;
import cz.tellevia.audioguide.brno.R;

public class UpperGuideNameView extends UpperGapView {

    private static final int TEXT_SIZE = 15;
    private TextView audioguideLabel;
    private Activity parentActivity;
    private Animation slideUpAnimation;
    private Animation slideDownAnimation;

    public UpperGuideNameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public UpperGuideNameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UpperGuideNameView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // With any other context parentActivity stays null, yet the animation loading below and
        // setGuideNameVisibility both use it.
        if (context instanceof Activity) {
            parentActivity = (Activity) context;
        }

        int marginInDP = AudioguideApp.getDimensionsInDp(20, getResources());

        // The label size is a plain 15 passed to setTextSize, not a value from
        // AudioguideApp.getDimensionsInDp.
        audioguideLabel = new TextView(getContext());
        audioguideLabel.setTextSize(TEXT_SIZE);
        audioguideLabel.setTypeface(Typeface.DEFAULT_BOLD);
        audioguideLabel.setTextColor(getResources().getColor(R.color.defaultWhiteColor));

        RelativeLayout.LayoutParams weatherLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        weatherLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        weatherLayoutParams.setMargins(marginInDP, marginInDP, marginInDP, marginInDP);

        // The label wraps its text horizontally and fills the bar's height, so the vertical
        // gravity set next centers the text in that height, with 20 of margin all round.
        RelativeLayout.LayoutParams audioguideLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        audioguideLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        audioguideLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        audioguideLayoutParams.setMargins(marginInDP, marginInDP, marginInDP, marginInDP);

        audioguideLabel.setLayoutParams(audioguideLayoutParams);
        audioguideLabel.setGravity(Gravity.CENTER_VERTICAL);

        this.addView(audioguideLabel);

        // Slide-out moves up and slide-in moves down, the reverse of LowerView, as the bar sits at
        // the top.
        slideUpAnimation = AnimationUtils.loadAnimation(parentActivity, R.anim.slide_up_out);
        slideDownAnimation = AnimationUtils.loadAnimation(parentActivity, R.anim.slide_down);

        slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // Made visible as the slide-in starts, so the bar is drawn for the whole movement.
                setGuideNameVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });

        slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Made invisible only after the slide-out ends, so it stays drawn while moving
                // away.
                setGuideNameVisibility(View.INVISIBLE);
            }
        });
    }

    public void setAudioguideText(String newText) {
        audioguideLabel.setText(newText);
    }

    public void hide () {
        if (getVisibility() == View.VISIBLE) {
        	startAnimation(slideUpAnimation);
        }     	
    }
    
    public void show () {
        // During a running slide-out the view still reads VISIBLE, so a show call then does
        // nothing and the bar ends up hidden.
        if (getVisibility() != View.VISIBLE) {
        	startAnimation(slideDownAnimation);
        }    	
    }
    
    private void setGuideNameVisibility(final int visibility) {
    	// runOnUiThread runs the change at once on the UI thread and otherwise posts it there, so
    	// the listeners never touch the view from another thread.
    	parentActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				UpperGuideNameView.this.setVisibility(visibility);
			}
		});
    }
    
}

/*
 * Builds a bottom bar of up to three image buttons (left, center, right) from the leftButton,
 * centerButton and rightButton XML attributes, and slides the bar in and out. The constructors all
 * funnel into init, which creates six candidate buttons, picks which of them fills the center and
 * right slots, and adds just those two plus the left button to the layout. The left button calls
 * the host Activity's onBackPressed when the context is an Activity. Callers then attach listeners
 * or toggle visibility through the public methods, which act on whichever buttons init picked. The
 * hide and show methods share the hiding flag so that show can reverse a slide-down still running.
 */
package cz.tellevia.audioguide.customgui;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import cz.tellevia.audioguide.brno.AudioguideApp;
import cz.tellevia.audioguide.brno.R;

public class LowerView extends RelativeLayout {

    private final String LOG_TAG = this.getClass().getName();
    private ImageButton backButton;
    private ImageButton menuButton;
    private ImageButton searchButton;
    private ImageButton subpointButton;
    private ImageButton wwwButton;
    private ImageButton pinPointButton;
    /**
     * Points at one of the candidate buttons chosen in init, as does rightButton; the setters and
     * getters below act on these aliases, never on the candidates that were not picked.
     */
    private ImageButton middleButton;
    private ImageButton rightButton;
    private Activity parentActivity;
    private Animation slideUpAnimation;
    private Animation slideDownAnimation;    
    /**
     * True from the start to the end of the slide-down animation, while the view still reports
     * VISIBLE; show reads it so it can interrupt a hide in progress.
     */
    protected boolean hiding = false;

    public LowerView(Context context) {
        super(context);
        // With no AttributeSet every styled value falls back to its default (false and 0), so the
        // left, center and right buttons all end up invisible.
        init(null, context);
    }

    public LowerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, context);
    }

    public LowerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, context);
    }

    private void init(AttributeSet attrs, Context context) {
        if (context instanceof Activity) {
            // back button clicking will work, otherwise won't be functional
            parentActivity = (Activity) context;
        } else {
            Log.w(LOG_TAG, "Parent context is not an Activity (is " + context.getClass() + " instead)," +
                    " back button won't be working.");
        }

        // The TypedArray is recycled in the finally block, so every attribute read has to stay
        // inside the try.
        TypedArray a = getContext().obtainStyledAttributes(attrs,
                R.styleable.LowerView);

        this.setBackgroundColor(getResources().getColor(R.color.defaultYellowColor));
        try {
            // A missing attribute means false here and 0 for the two type values below, and 0
            // hides the slot.
            boolean showBackButton = a.getBoolean(R.styleable.LowerView_leftButton, false);

            int middleButtonType = a.getInt(R.styleable.LowerView_centerButton, 0);

            int rightButtonType = a.getInt(R.styleable.LowerView_rightButton, 0);

            // All six candidates are created on every init, each with the bar's yellow as
            // background so it blends into the bar.
            backButton = createButton(R.drawable.zpet02, R.id.leftLowerButton);
            searchButton = createButton(R.drawable.hledat01, R.id.rightLowerButton);
            menuButton = createButton(R.drawable.menu02, R.id.centerBtn);
            wwwButton = createButton(R.drawable.mapa01, R.id.middleLowerButton);
            subpointButton = createButton(R.drawable.vice02, R.id.subpoint);
            pinPointButton = createButton(R.drawable.navigovat01, R.id.middleLowerButton);

            // Center slot mapping: 2 picks wwwButton, 3 picks pinPointButton, any other value
            // keeps menuButton; for example centerButton=3 puts pinPointButton in the middle,
            // while 0 keeps menuButton but hides it further down.
            middleButton = menuButton;
            if (middleButtonType == 2) {
                middleButton = wwwButton;
            } else if (middleButtonType == 3) {
                middleButton = pinPointButton;
            }

            // Right slot mapping: 2 picks subpointButton, any other value keeps searchButton, and
            // 0 again hides it.
            rightButton = searchButton;
            if (rightButtonType == 2) {
                rightButton = subpointButton;
            }

            // Each button is a 40 by 40 square with a margin of 10 on every side, all passed
            // through AudioguideApp.getDimensionsInDp; the three param objects differ only in
            // their alignment rules.
            int marginInDP = AudioguideApp.getDimensionsInDp(10, getResources());
            RelativeLayout.LayoutParams leftButtonParam = new RelativeLayout.LayoutParams(
                    AudioguideApp.getDimensionsInDp(40, getResources()), AudioguideApp.getDimensionsInDp(40, getResources()));
            leftButtonParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            leftButtonParam.addRule(RelativeLayout.CENTER_VERTICAL);
            leftButtonParam.setMargins(marginInDP, marginInDP, marginInDP, marginInDP);

            RelativeLayout.LayoutParams rightButtonParam = new RelativeLayout.LayoutParams(
                    AudioguideApp.getDimensionsInDp(40, getResources()), AudioguideApp.getDimensionsInDp(40, getResources()));
            rightButtonParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rightButtonParam.addRule(RelativeLayout.CENTER_VERTICAL);
            rightButtonParam.setMargins(marginInDP, marginInDP, marginInDP, marginInDP);

            RelativeLayout.LayoutParams middleButtonParam = new RelativeLayout.LayoutParams(
                    AudioguideApp.getDimensionsInDp(40, getResources()), AudioguideApp.getDimensionsInDp(40, getResources()));
            middleButtonParam.addRule(RelativeLayout.CENTER_VERTICAL);
            middleButtonParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
            middleButtonParam.setMargins(marginInDP, marginInDP, marginInDP, marginInDP);

            backButton.setLayoutParams(leftButtonParam);
            middleButton.setLayoutParams(middleButtonParam);
            rightButton.setLayoutParams(rightButtonParam);
            this.addView(backButton);
            this.addView(middleButton);
            this.addView(rightButton);

            // INVISIBLE keeps the button in its slot but it is neither drawn nor clickable.
            if (!showBackButton) {
                backButton.setVisibility(INVISIBLE);
            }
            if (rightButtonType == 0) {
                rightButton.setVisibility(INVISIBLE);
            }
            if (middleButtonType == 0) {
                middleButton.setVisibility(INVISIBLE);
            }

            // Without an Activity the left button gets no listener at all, so tapping it does
            // nothing.
            if (parentActivity != null) {
                // back button listener - it activates the back button (i.e. loads previous activity)
                backButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        parentActivity.onBackPressed();
                    }
                });
            }
        } finally {
            a.recycle();
        }

        // Both animations are loaded once and reused by every hide and show call.
        slideUpAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
        slideDownAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down_out);

        // The bar turns INVISIBLE only when the slide-down finishes, so it stays drawn while it
        // moves away.
        slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                hiding = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hiding = false;
                setVisibility(INVISIBLE);
            }
        });

        // Visibility switches to VISIBLE as the slide-up starts, so the bar is drawn for the whole
        // slide-in.
        slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                setVisibility(VISIBLE);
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
     * Replaces any listener the chosen center button had; with centerButton=2 it lands on
     * wwwButton, not on menuButton.
     */
    public void setMiddleButtonClickListener(View.OnClickListener listener) {
        middleButton.setOnClickListener(listener);
    }

    public void setRightButtonClickListener(View.OnClickListener listener) {
        rightButton.setOnClickListener(listener);
    }

    /**
     * A null id leaves the button with the id a freshly created view has.
     */
    protected ImageButton createButton(int image, Integer id) {
        ImageButton button = new ImageButton(getContext());
        button.setImageResource(image);
        button.setBackgroundColor(getResources().getColor(R.color.defaultYellowColor));
        if (id != null) {
            button.setId(id);
        }
        return button;
    }

    /**
     * Uses GONE, unlike the INVISIBLE set in init; since every button is aligned to the parent,
     * hiding one does not shift the others.
     */
    public void setRightButtonVisible(boolean b) {
        rightButton.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    public void setMiddleButtonVisible(boolean b) {
        middleButton.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    public ImageButton getRightButton() {
        return rightButton;
    }
    
    /**
     * Runs only while VISIBLE; once the slide-down ends the view is INVISIBLE, so further calls do
     * nothing.
     */
    public void hide () {
        if (getVisibility() == View.VISIBLE) {
        	startAnimation(slideDownAnimation);
        }        
    }
    
    /**
     * Starts the slide-in when the bar is hidden or while a slide-down is still running, the case
     * where visibility alone still reads VISIBLE.
     */
    public void show () {
        if (getVisibility() != View.VISIBLE || hiding) {
        	startAnimation(slideUpAnimation);        	
        }    
    }

    public ImageButton getMiddleButton() {
        return middleButton;
    }

    public ImageButton getBackButton() {
        return backButton;
    }

}

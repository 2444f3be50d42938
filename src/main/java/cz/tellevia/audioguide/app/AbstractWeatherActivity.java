/*
 * Provides the base for guide screens: onCreate requires a Guide in the launching intent, inflates
 * the subclass's layout and shows the guide's name in the header view. The order matters: the
 * transition is set first, then the guide is read, then setContentView runs before any view
 * lookup. Transition animations come from int extras defaulting to no_anim, and subclasses may
 * override the getters.
 */
package cz.tellevia.audioguide.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import cz.tellevia.audioguide.brno.R;
import cz.tellevia.audioguide.customgui.UpperGuideNameView;
import cz.tellevia.audioguide.data.Guide;

public abstract class AbstractWeatherActivity extends Activity {
	public static String GUIDE_INTENT_KEY = "Guide";
	public static final String IN_ANIM_KEY = "inAnim";
	public static final String OUT_ANIM_KEY = "outAnim";
	public static final String CREATE_OUT_ANIM_KEY = "createOutAnim";

	protected UpperGuideNameView upperWeatherView;
	protected Guide guide;
	protected View rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // set animation
        overridePendingTransition(getInAnim(), onCreateOutAnim());

		// An intent with no extras at all fails here with a NullPointerException; a missing key
		// reaches the explicit check below.
		guide = getIntent().getExtras().getParcelable(GUIDE_INTENT_KEY);

		if (guide == null) {
			throw new NullPointerException("Launching intent must contain \""
					+ GUIDE_INTENT_KEY + "\" key");
		}

		// Subclasses must call super.onCreate before their own findViewById calls, since the
		// layout is only inflated here.
		setContentView(getLayoutId());
		rootView = findViewById(android.R.id.content);

		upperWeatherView = (UpperGuideNameView) findViewById(R.id.upperWeatherWiew);
		// Every layout returned by getLayoutId must contain a view with id upperWeatherWiew.
		if (upperWeatherView == null) {
			throw new IllegalStateException("Cannot find upper weather view");
		}
		upperWeatherView.setAudioguideText(guide.getName());
    }

    protected abstract int getLayoutId();
    
    @Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after super.onBackPressed so it replaces the default closing transition with no in
		// animation and this screen's out animation.
		overridePendingTransition( R.anim.no_anim, getOutAnim());
	}
    
    protected int getInAnim() {
    	return getIntent().getIntExtra(IN_ANIM_KEY, R.anim.no_anim);
    }
    
    protected int getOutAnim() {
    	// Used when leaving by back, while onCreateOutAnim covers the screen left behind at
    	// creation.
    	return getIntent().getIntExtra(OUT_ANIM_KEY, R.anim.no_anim);
    }
    
    protected int onCreateOutAnim() {
    	return getIntent().getIntExtra(CREATE_OUT_ANIM_KEY, R.anim.no_anim);
    }
    
}

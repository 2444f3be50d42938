package cz.tellevia.audioguide.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;

import cz.tellevia.audioguide.brno.AudioguideApp;
import cz.tellevia.audioguide.brno.R;
import cz.tellevia.audioguide.customgui.LowerView;
import cz.tellevia.audioguide.data.AbstractPointData;
import cz.tellevia.audioguide.data.PointMedia;
import cz.tellevia.audioguide.exc.NoCachedirException;
import cz.tellevia.audioguide.files.ResourcesStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Activity which allows user to display a galery of images for one point.
 * It shows points as thumbnails view, after click on the image it shows this image in a full screen. User can view
 * whole galery (swipe pictures) in this full screen view. Control bar
 * for weather and navigate is shown in thumbnails view and full screen view (on click). 
 */
public class PointGalleryThumbnailActivity extends AbstractWeatherActivity {
	
	/**
	 * Key which is used for {@link AbstractPointData} passing via {@link Intent}
	 */
	public static final String POINT_INTENT_KEY = "pointId";
	
	/**
	 * Key for saving/getting {@link Gallery} position via {@link Bundle} and also it can be passed via {@link Intent} - 
	 * it represents index to a gallery (adapter).
	 */
	public static final String GALLERY_POS_KEY = "galleryPosition";
	
	/**
	 * Width and height of one thumbnail.
	 * Value is in in dp. 
	 */
	private static final int IMG_SIZE = 89;
	
	/**
	 * All padding from left, top, right, bottom in thumbnails.
	 * Value is in in dp. 
	 */
	private static final int PADDING = 5;
	
	/**
	 * How long is delay before upper and lower view (setted in {@link DelayThread}) is hidden (after displaying full screen
	 * gallery image).
	 */
	protected static final long DELAY = 1500;
	
	/**
	 * {@link Gallery} used for full screen images
	 */
	private Gallery gallery;
	
	/**
	 * Thumbnails grid view
	 */
	private GridView gw;
	
	/**
	 * Indicates if full screen view is shown - it means, is {@link #gallery} shown instead of {@link #gw}.
	 */
	private boolean imageShown;
	
	/**
	 * {@link LowerView} helper variable.
	 */
	private LowerView lw;
	
	/**
	 * {@link AbstractPointData} helper variable with data of point which is shown.
	 */
	private AbstractPointData pointData;
	
	/**
	 * Dimensions of full screen image in density dependent pixels.
	 * Value is in dp. 
	 */
	private int dimensionsInDp;
	
	/**
	 * Image loader for thumbnails
	 */
	private ImageManager imageManager;
	
	/**
	 * Application  
	 */
	private AudioguideApp app;
	
	/**
	 * {@link DelayThread} for hiding {@link UpperGuideNameView} and {@link LowerView} in full screen.
	 */
	private DelayThread delayThread;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//if there is some incoming animation set it before content set
		overridePendingTransition(R.anim.slide_from_left, R.anim.no_anim);
		
		app = (AudioguideApp)getApplicationContext();
		// Passing -1 for both sizes gives the thumbnail loader no fixed target size, unlike the
		// gallery loader created below with the full screen dimensions.
		imageManager = app.instantiateImageManager(-1, -1);
		
		lw = (LowerView)findViewById(R.id.lowerView); //part of WeatherActivity
		rootView = findViewById(R.id.guidesLayout); //part of WeatherActivity
		// The rest of onCreate dereferences pointData without a check, so this activity needs the
		// point passed under POINT_INTENT_KEY.
		pointData = getIntent().getParcelableExtra(POINT_INTENT_KEY);
		
		//setup thumbnails grid view
		gw = (GridView)findViewById(R.id.centerGridView);
		gw.setAdapter(new ThumbnailsDataAdapter(this, pointData.getImages()));
		gw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				showPosition(position, v);
			}
		});
		
		//setup full screen gallery
		gallery = (Gallery) findViewById(R.id.pointImage);
		dimensionsInDp = AudioguideApp.getDimensionsInDp(200, getResources());
		PointGalleryAdapter pointInfoGalleryAdapter = new PointGalleryAdapter(
				pointData.getImages(),
				app.instantiateImageManager(dimensionsInDp, dimensionsInDp), this, guide, app);
		gallery.setAdapter(pointInfoGalleryAdapter);
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        	{
        		if (upperWeatherView.getVisibility() == View.VISIBLE) {
        			setUpperAndLowerViewVisibility(false);
        		} else {
        			setUpperAndLowerViewVisibility(true);
        			delayUpperAndLowerViewHide();
        		}
        	}
        });
		
		//show point in full screen to user if it's needed
        if (getIntent().hasExtra(GALLERY_POS_KEY)) {
        	// When the gallery is opened directly on an image, the image is shown without the zoom
        	// animation because no thumbnail view is passed.
        	showPosition(getIntent().getIntExtra(GALLERY_POS_KEY, 1), null);
        }
        
        //restore point state which was shown to user
        if (savedInstanceState != null && savedInstanceState.containsKey(GALLERY_POS_KEY)) {
        	// This runs after the intent extra, so a position saved before recreation overrides
        	// the position the activity was started with.
        	showPosition(savedInstanceState.getInt(GALLERY_POS_KEY), null);
        }
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		//save point state which is shown to user
		if (imageShown) {
			// The position is saved only while the full screen view is open, so a recreated
			// activity reopens on the thumbnails unless an image was shown.
			outState.putInt(GALLERY_POS_KEY, gallery.getSelectedItemPosition()); 
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	   
	    //refresh full screen view of picture which is currently shown to user
	    if (imageShown) {
	    	int pos = gallery.getSelectedItemPosition();
	    	// Selecting the current position again makes the gallery lay out the shown image for
	    	// the new screen size.
	    	gallery.setSelection(pos);
	    }
	}
	
	/**
	 * Display point with selected 'position'.
	 * 
	 * @param position Index of a media from {@link AudioguideApp#readPoint(int, String, String, String, int, String)}.
	 * @param v View from the thumbnails grid. If not null, this view should be animated to full screen.
	 */
	public void showPosition(int position, View v) {
		// The gallery is moved first, so the overlay opens on the chosen image rather than on the
		// previous selection.
		gallery.setSelection(position, true);
		setImageOverlayVisible(true, position, v);
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.thumbnails;
	}
	
	@Override
	protected int getOutAnim() {
		return R.anim.slide_to_right;
	}
	
	@Override
	protected int getInAnim() {
		return R.anim.slide_from_left;
	}
	
	@Override
	public void onBackPressed() {
		// If the activity was opened straight on an image, back closes the activity instead of
		// returning to the thumbnails.
		if (imageShown && !getIntent().hasExtra(GALLERY_POS_KEY)) {
			int selectedItemPosition = gallery.getSelectedItemPosition();
			// This may be null when the thumbnail is no longer bound to this position; the overlay
			// is then hidden without animation.
			View lastClickedView = 
				((ThumbnailsDataAdapter)gw.getAdapter()).getViewForPosition(selectedItemPosition);
			
			setImageOverlayVisible(false, selectedItemPosition, lastClickedView);
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Display or hide full screen view.
	 * 
	 * @param visible if true, full screen view is shown, otherwise it's hidden
	 * @param position position of a media (which is currently displayed) from the {@link AudioguideApp#readPoint(int, String, String, String, int, String)}
	 * @param clickedView thumbnail view which holds currently displayed image; if not null, the change is animated */
	private void setImageOverlayVisible(boolean visible, int position, View clickedView) {
		// The flag is set before any animation runs, so back presses and state saving see the new
		// state at once.
		imageShown = visible;
		
		int newVisibility = (visible) ? View.VISIBLE : View.GONE;
		final View imageOverlay = findViewById(R.id.imageOverlay);
		
		if (clickedView != null) {
			AnimationSet animationSet = new AnimationSet(true);
			// The scale ratios map the full screen overlay onto the thumbnail. For example, a 100
			// px thumbnail in a 400 px wide root gives xScale 0.25.
			float xScale = (float)clickedView.getWidth() / (float)rootView.getWidth();
			float yScale = (float)clickedView.getHeight() / (float)rootView.getHeight();
			
			//prepare show animation
			if (visible) {
				ScaleAnimation scaleAnimation = new ScaleAnimation(xScale, 1, yScale, 1);
				scaleAnimation.setDuration(500);
				// The start point is offset by the upper bar height because grid coordinates are
				// relative to the grid, which sits below that bar.
				TranslateAnimation translateAnimation = new TranslateAnimation(
						Animation.ABSOLUTE, clickedView.getLeft(), Animation.RELATIVE_TO_SELF, 0,
						Animation.ABSOLUTE, clickedView.getTop() + upperWeatherView.getHeight(), Animation.RELATIVE_TO_SELF, 0);
				translateAnimation.setDuration(500);		
				
				animationSet.addAnimation(scaleAnimation);
				animationSet.addAnimation(translateAnimation);
				animationSet.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						// The overlay is made visible only when the animation starts, so it does
						// not flash at full size before scaling.
						imageOverlay.setVisibility(View.VISIBLE);
					}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {}
				});
			} else { //hide animation
				ScaleAnimation scaleAnimation = new ScaleAnimation(1, xScale, 1, yScale);
				scaleAnimation.setDuration(500);
				TranslateAnimation translateAnimation = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, clickedView.getLeft(),
						Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, clickedView.getTop() + upperWeatherView.getHeight());
				translateAnimation.setDuration(500);
				
				animationSet.addAnimation(scaleAnimation);
				animationSet.addAnimation(translateAnimation);
				animationSet.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						// The overlay is kept visible until the shrink animation ends, otherwise
						// the animation would not be seen.
						imageOverlay.setVisibility(View.GONE);
					}
				});
			}

			imageOverlay.startAnimation(animationSet);
		} else {
			imageOverlay.setVisibility(newVisibility);
		}

		if (visible) {
			// On opening, the bars stay for DELAY ms and then hide. On closing, they are shown
			// again and any pending hide is cancelled.
			delayUpperAndLowerViewHide();
		} else {
			setUpperAndLowerViewVisibility(true);
		}
	}
	
	/**
	 * Show or hide {@link UpperGuideNameView} and {@link LowerView}.
	 * 
	 * @param visible if true, these views are shown, otherwise it's hidden
	 */
	private void setUpperAndLowerViewVisibility(boolean visible) {
		// Cancelling a pending hide first stops an older delay thread from hiding bars that the
		// user has just shown.
		if (delayThread != null && delayThread.isAlive()) {
			delayThread.cancelDelay();
		}
		
		int newVisibility = (visible) ? View.VISIBLE : View.GONE;
		
		if (visible) {
			upperWeatherView.show();
			lw.show();
		} else {
			upperWeatherView.hide();
			lw.hide();
		}
		
		upperWeatherView.setVisibility(newVisibility);
	}
	
	/**
	 * {@link Thread} which delays hiding of {@link UpperGuideNameView} and {@link LowerView}.
	 * The delay is {@link #DELAY}.
	 */
	private void delayUpperAndLowerViewHide() {
		// A new thread is started on every call. Only the last one is kept, so older threads can
		// be cancelled only while they are still this field.
		delayThread = new DelayThread();
		delayThread.start();
	}
	
	/**
	 * {@link DelayThread} used to delay hiding of these views.
	 */
	private class DelayThread extends Thread {
		boolean canceled = false;
	
		@Override
		public void run() {
			synchronized (this) {
				try {
					// wait is used as a timed sleep. An interrupt only ends the delay early; the
					// hide still runs unless the delay was cancelled.
					wait(DELAY);
				} catch (InterruptedException e) {}
				
				// View changes must run on the UI thread, so the hide is posted there. The
				// canceled flag is checked at that moment.
				runOnUiThread(new Runnable() {
				    public void run() {
						//canceled variable ensure this code will not be executed if upper and lower
						//is enabled.
				    	if (!canceled) {
				    		setUpperAndLowerViewVisibility(false);
				    	}
				    }
				});
			}
		}
		
		/**
		 * Synchronized to match run, which holds this monitor while waiting. Because wait releases
		 * the monitor, cancelling is not blocked by the delay.
		 */
		public synchronized void cancelDelay() {
			canceled = true;
		}
	}
	
	/**
	 * {@link BaseAdapter} which holds and shows {@link PointMedia} as thumbnails. 
	 */
	private class ThumbnailsDataAdapter extends ArrayAdapter<PointMedia> {
		private final ArrayList<PointMedia> items;
		private final Map<Integer, View> positionViewMap;
		
		public ThumbnailsDataAdapter(Activity act, ArrayList<PointMedia> items) {
			super(act, 0, items);
			
			this.items = items;
			
			//for each 'position' of item in 'items' it should be one view 
			positionViewMap = new HashMap<Integer, View>(items.size());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = new ImageView(getContext());
				
				//set padding for each item
				convertView.setPadding(AudioguideApp.getDimensionsInDp(PADDING, getResources()), 
						AudioguideApp.getDimensionsInDp(PADDING, getResources()), 
						AudioguideApp.getDimensionsInDp(PADDING, getResources()), 
						AudioguideApp.getDimensionsInDp(PADDING, getResources()));
				
				((ImageView) convertView).setScaleType(ImageView.ScaleType.CENTER_CROP);
				((ImageView) convertView).setAdjustViewBounds(false);
				((ImageView) convertView).setCropToPadding(true);
				((ImageView) convertView).setLayoutParams(new AbsListView.LayoutParams(AudioguideApp.getDimensionsInDp(IMG_SIZE, getResources()),
						 															AudioguideApp.getDimensionsInDp(IMG_SIZE, getResources())));
			}
			//recycled views must carry the position they currently show
			convertView.setTag(position);
			
			try {
				imageManager.displayImage(items.get(position).getFileName(), 
										ResourcesStorage.getGuideRootDir(guide, app), (ImageView) convertView);
			} catch (NoCachedirException e) {
				// Only an error is shown; the view is still returned without its image.
				AudioguideApp.showDefaultNoCacheError(PointGalleryThumbnailActivity.this);
			}
			
			//save view to map corresponding with 'position'. This map is used for getting view with
			//specific position without inflating.
			positionViewMap.put(position, convertView);
			return convertView;
		}
		
		/**
		 * Get {@link View} instance previously inflated to represent a some media from the point images,
		 * which has specific 'position'.
		 * 
		 * @param position position of the media in this adapter
		 * @return
		 *  View representing a media with specific 'position', if it exists (it should be already
		 *  inflated using{@link #getView(int, View, ViewGroup)}), otherwise null.
		 */
		public View getViewForPosition(int position) {
			//get view with correspondent position
			View v = positionViewMap.get(position);
			//the view must still hold the same tag
			if (v != null && ((Integer)v.getTag()) != position) {
				v = null;
			}
			
			return v;
		}
	}
}

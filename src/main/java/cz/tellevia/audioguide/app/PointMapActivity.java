/*
 * Shows an offline map of a store's points. Loading runs in a Runnable handed to
 * showPleaseWaitDialogIfNeeded, which reads the store and then calls initView when the store is
 * present. initView decodes the map bitmap from the guide's blob file, then posts to the UI thread
 * to feed the bitmap, points and coordinate bounds to the TouchImageView. Tapping a point opens
 * its info screen. The middle button opens the point list and finishes this activity.
 */
package cz.tellevia.audioguide.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import cz.tellevia.audioguide.brno.AudioguideApp;
import cz.tellevia.audioguide.brno.R;
import cz.tellevia.audioguide.customgui.LowerView;
import cz.tellevia.audioguide.customgui.TouchImageView;
import cz.tellevia.audioguide.data.OfflineMapLoader;
import cz.tellevia.audioguide.data.Store;
import cz.tellevia.audioguide.exc.NoCachedirException;
import cz.tellevia.audioguide.files.ResourcesStorage;

public class PointMapActivity extends AbstractWeatherActivity
{
	/**
	 * Intent keys read in onCreate. Callers must put their extras under these exact names.
	 */
	public static final String LOCALIZATION_KEY = "localizationId";
	public static final String STORE_ORDER_KEY = "storeOrder";
	public static final String ACTION_TYPE_TAG_KEY = "actionTypeTag";
	
	Bitmap img;
	String poiType;
	Boolean zoomFit = true;

	protected String localizationId;
	protected int storeOrder;
	protected String actionTypeTag;
	private Store store;

	
	TouchImageView offlineMap;
	
	@Override
	protected int getLayoutId() {
		return R.layout.poimap;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.from_middle,R.anim.to_middle);
		
		localizationId = getIntent().getStringExtra(LOCALIZATION_KEY);
		// -1 is returned when the extra is absent.
		storeOrder = getIntent().getIntExtra(STORE_ORDER_KEY, -1);
		actionTypeTag = getIntent().getStringExtra(ACTION_TYPE_TAG_KEY);
		
		// View updates inside initView go through runOnUiThread, so they reach the UI thread
		// wherever this Runnable runs.
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				AudioguideApp app = (AudioguideApp)getApplicationContext();
				
		  		try {
		  			boolean readImages = true;
		  			store = app.readStore(readImages, false, -1, guide, storeOrder, actionTypeTag, localizationId);
		  		} 
		  		catch (NoCachedirException e) {
		  			// After this error the store stays unassigned, so the check below skips
		  			// initView and no map is drawn.
		  			AudioguideApp.showDefaultNoCacheError(PointMapActivity.this);
		  		}
		  		
		  		poiType = app.getPoiType();
		  		
		  		if (store != null)
		  		{
		  			initView();
		  		}
		  		
		  		// Set whether or not the store loaded, so the list can still be opened.
		  		LowerView lw = (LowerView)findViewById(R.id.lowerView);
				lw.setMiddleButtonClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						app.launchPointListActivity(PointMapActivity.this, actionTypeTag, store, guide, poiType,
								localizationId, R.anim.from_middle, R.anim.to_middle);
						// The list replaces the map instead of stacking above it, so back does not
						// return here.
						finish();
					}
				});

			}

		};
		
		AudioguideApp.showPleaseWaitDialogIfNeeded(runnable, this);

    }

	private void initView() 
	{
		offlineMap = (TouchImageView) findViewById(R.id.map);
		offlineMap.setPoiType(poiType);

		try {
		
		  	String sourceFolderPath = ResourcesStorage.getGuideRootDir(guide, (AudioguideApp)getApplicationContext());
		  	AudioguideApp app = (AudioguideApp)getApplicationContext();
  		  	final OfflineMapLoader mapLoader = new OfflineMapLoader();

  		  	// The file path is the guide root plus the blob file name. store.getOfflineMap() is
  		  	// handed in to select the map data. RGB_565 uses two bytes per pixel, half of
  		  	// ARGB_8888.
  		  	Bitmap bmp = mapLoader.GetBitmapFromBlob(sourceFolderPath + "/" + app.getBlobFileName(), 
		  			store.getOfflineMap(), -1, -1, Bitmap.Config.RGB_565);
		  	

		  	// A null result is retried once after requesting garbage collection. If the retry also
		  	// returns null, no image is set and no dialog appears.
		  	if (bmp == null)
		  	{
		  		System.gc(); //collect garbage and try it again
		  		bmp = mapLoader.GetBitmapFromBlob(sourceFolderPath + "/" + app.getBlobFileName(), 
			  			store.getOfflineMap(), -1, -1, Bitmap.Config.RGB_565);
		  	}
		  	
		  	// Final copy so the UI-thread Runnable can capture it.
		  	final Bitmap finalBmp = bmp;
			if (finalBmp != null)
			{
				runOnUiThread(new Runnable() {
			
				    public void run() {
				    	int loadedImageWidth, loadedImageHeight;
				    	loadedImageWidth = finalBmp.getWidth();
				    	loadedImageHeight = finalBmp.getHeight();
				    	// The loader's scale is read after decoding and passed together with the
				    	// loaded size, so the view can relate the bitmap to the map coordinates.
				    	int scale = mapLoader.getScale();
				    	
						offlineMap.setPoints(store.getPoints());
						offlineMap.setLayoutInflater((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
	    	            offlineMap.setCoords(store.getLatMin(), store.getLonMin(), store.getLatMax(), store.getLonMax());

	    	            offlineMap.setOriginalImageSize(loadedImageWidth, loadedImageHeight, scale);
	    	            
	    	            offlineMap.setImage(finalBmp, offlineMap.getMeasuredWidth(), offlineMap.getMeasuredHeight());
	    	            offlineMap.setCircleRadius(AudioguideApp.getDimensionsInDp(20, getResources()));
	    	            offlineMap.invalidate();
				    }
				});
			}
		}
		catch (Exception e)
		{
		  // Any exception while loading shows the cannot-be-loaded dialog. Execution then
		  // continues, so the tap listener below is still attached.
		  e.printStackTrace();
		  AudioguideApp.showCannotBeLoadedDialog(this);
		}
		
		offlineMap.setOnOffPointTapListener(new OnOffPointTapListener() {
			
			@Override
			public void onOffPointTapped(String pointId) {
				// Opens the tapped point with the same guide, action tag, store order and
				// localization as this map.
				AudioguideApp.launchPointInfoActivity(PointMapActivity.this, pointId, guide, actionTypeTag, storeOrder, localizationId);
				
			}
		});
	}
}

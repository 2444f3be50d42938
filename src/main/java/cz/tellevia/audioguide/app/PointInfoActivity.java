/*
 * Shows one point's details. The lower bar's middle button starts navigation to the point, and its
 * right button opens the list of the point's sub-points. The point itself comes from
 * readPointData, which reads it from the application by id. The text and more-info clicks open
 * further activities. Each of these carries on the guide, action tag, store order and
 * localization, so the next screen reads the same data set.
 */
package cz.tellevia.audioguide.app;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;

import cz.tellevia.audioguide.brno.AudioguideApp;
import cz.tellevia.audioguide.brno.R;
import cz.tellevia.audioguide.customgui.LowerView;
import cz.tellevia.audioguide.data.PointData;
import cz.tellevia.audioguide.exc.NoCachedirException;

public class PointInfoActivity extends AbstractPointInfoActivity<PointData> {

	/**
	 * Threshold for the distance from countDistance. A value below it asks for walking navigation,
	 * otherwise not. For example, 3.2 gives walk = true, while 5.0 gives false because the test is
	 * strict.
	 */
	private static final double DRIVING_DISTANCE = 5.0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Captured by the middle button listener, so the distance is computed on each click rather
		// than once at creation.
		final LocationManager manager = (LocationManager)getSystemService( Context.LOCATION_SERVICE );
		LowerView lw = (LowerView)findViewById(R.id.lowerView);
		
		lw.setMiddleButtonClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					double distance = AudioguideApp.countDistance(manager, pointData);
					
					boolean walk = (distance < DRIVING_DISTANCE);
					doNavigate(AudioguideApp.getDecimalLatLon(pointData.getLat()), 
							AudioguideApp.getDecimalLatLon(pointData.getLon()), walk);
				}
			});
		// A non-navigable point keeps its listener but hides the button, so it can't be clicked.
		if (!pointData.isNavigable())
		{
			lw.setMiddleButtonVisible(false);
		}
		
	    // The null check comes first so that isEmpty is never called on null. The right button
	    // shows only when at least one sub-point exists.
	    if (pointData.getSubPoints() == null || pointData.getSubPoints().isEmpty()) {
	    	lw.setRightButtonVisible(false);
		}
	    else
	    {
	    	lw.setRightButtonVisible(true);
	    	lw.setRightButtonClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Extras are looked up by key on the receiving side, so these literal names
					// can't be changed here alone. The extras match those in moreInfoClick.
					Intent intent = new Intent(v.getContext(), SubPointListActivity.class);
					intent.putExtra(GUIDE_INTENT_KEY, guide);
					intent.putParcelableArrayListExtra("Points", pointData.getSubPoints());
					intent.putExtra("Localization", localizationId);
					intent.putExtra("pointDataID", pointData);
					intent.putExtra("Action", actionTypeTag);
					intent.putExtra("StoreOrder", storeOrder);

					startActivity(intent);
				}
			});
	    }
	}

	@Override
	protected PointData readPointData(Intent intent) {
		// Reads the id under the literal key pointId.
		String pointId = getIntent().getStringExtra("pointId");
		PointData pointData;
		try {
			pointData = app.readPoint(300, guide, pointId, 
										  actionTypeTag, storeOrder, localizationId);
		} 
		catch (NoCachedirException e) {
			// On a missing cache directory the error is shown and an empty PointData is returned,
			// so callers still get a non-null object.
			AudioguideApp.showDefaultNoCacheError(PointInfoActivity.this);
			pointData = new PointData();
		}
		
		return pointData;
	}
	
	/**
	 * Opens the sub-point list with the same extras as the right button listener.
	 */
	public void moreInfoClick(View v) {
		Intent myIntent = new Intent(v.getContext(), SubPointListActivity.class);
		myIntent.putExtra(GUIDE_INTENT_KEY, guide);
		myIntent.putParcelableArrayListExtra("Points", pointData.getSubPoints());
		myIntent.putExtra("Localization", localizationId);
		myIntent.putExtra("pointDataID", pointData);
		myIntent.putExtra("Action", actionTypeTag);
		myIntent.putExtra("StoreOrder", storeOrder);
		startActivity(myIntent);
	}

	@Override
	public void textClick(View v) {	
		// PointTextActivity stops without showing text if the point id, the action tag or a store
		// order other than -1 is absent, so all three must be set here.
		Intent myIntent = new Intent(v.getContext(), PointTextActivity.class);
		myIntent.putExtra(PointTextActivity.POINT_ID_KEY, pointData.getId());
		myIntent.putExtra(PointTextActivity.GUIDE_INTENT_KEY, guide);
		myIntent.putExtra(PointTextActivity.ACTION_TYPE_TAG_KEY, actionTypeTag);
		myIntent.putExtra(PointTextActivity.STORE_ORDER_KEY, storeOrder);
		myIntent.putExtra(PointTextActivity.LOCALIZATION_KEY, localizationId);
		startActivity(myIntent);
	}
}

/*
 * Shows a point's or a sub-point's text as HTML in a zoomable, transparent WebView. Ids are read
 * from the intent and the required ones are checked. The point or sub-point reader is then chosen,
 * and the text is prepared before it is loaded into the view.
 */
package cz.tellevia.audioguide.app;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cz.tellevia.audioguide.brno.AudioguideApp;
import cz.tellevia.audioguide.brno.R;
import cz.tellevia.audioguide.exc.NoCachedirException;

public class PointTextActivity extends AbstractWeatherActivity {
	
	private static final String LOG_TAG = PointTextActivity.class.getSimpleName();
	
	public static final String POINT_ID_KEY = "PointId";
	
	public static final String SUBPOINT_ID_KEY = "subpointTag";
	
	public static final String LOCALIZATION_KEY = "localizationKey";
	
	public static final String STORE_ORDER_KEY = "StoreOrder";
	
	public static final String ACTION_TYPE_TAG_KEY = "ActionTypeTag";
	
	@Override
	protected int getLayoutId() {
		return R.layout.pointtext;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String textData;
		
		AudioguideApp app = (AudioguideApp)getApplicationContext();
		
		// -1 marks a missing store order and is treated as absent by the check below.
		int storeOrder = getIntent().getIntExtra(STORE_ORDER_KEY, -1);		
		String actionTypeTag = getIntent().getStringExtra(ACTION_TYPE_TAG_KEY);
		String pointId = getIntent().getStringExtra(POINT_ID_KEY);
		
		String subpointId = getIntent().getStringExtra(SUBPOINT_ID_KEY);
		String localizationId = getIntent().getStringExtra(LOCALIZATION_KEY);
		
		// If any required value is missing, a warning is logged and onCreate returns, leaving the
		// layout without text. The localization and sub-point ids may be null.
		if (storeOrder == -1 || actionTypeTag == null || pointId == null) {	
			Log.w(LOG_TAG, String.format(
					"One of required params is not present in given Intent.\n" +
					"storeOrder = %d, actionTypeTag = '%s', pointId = '%s'",
					storeOrder, actionTypeTag, pointId));
			//there is missing some required param
			return;
		}
		
		try {
			// A sub-point id selects the sub-point reader, which also receives the parent pointId.
			if (subpointId == null) {
				textData = app.readPointText(pointId, guide, storeOrder, actionTypeTag, localizationId);
			} else {
				textData = app.readSubPointText(subpointId, guide, pointId, actionTypeTag, storeOrder, localizationId);
			}
			textData = AudioguideApp.prepareTextDataForTextView(textData);
		}
		catch (NoCachedirException e) {
			// Returning here leaves the WebView empty after the error is shown.
			AudioguideApp.showDefaultNoCacheError(PointTextActivity.this);
			return;
		}
		
		WebView w = (WebView)findViewById(R.id.infoTextView);
		WebSettings ws = w.getSettings();
		ws.setBuiltInZoomControls(true);
		//set to support zoom
		ws.setSupportZoom(true);
		w.setBackgroundColor(Color.TRANSPARENT);
		// The MIME type carries the UTF-8 charset, and the encoding argument is null, so the data
		// is passed as plain text rather than base64.
		w.loadData(textData, "text/html; charset=UTF-8", null);
		
	}
	
	@Override
	protected int getOutAnim() {
		return R.anim.slide_to_right;
	}
	
	@Override
	protected int getInAnim() {
		return R.anim.slide_from_left;
	}
}

/*
 * Lists points of interest passed in the launching intent, with a distance for each point worked
 * out from the location service, in a list whose item clicks a subclass handles. The lower view's
 * middle button opens a map screen: GoogleMapActivity when the network is available and the POI
 * type is "outdoor", otherwise PointMapActivity. Either way the list screen is finished as the map
 * opens. If the intent sets no animations, slide animations are used instead.
 */
package cz.tellevia.audioguide.app;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cz.tellevia.audioguide.brno.AudioguideApp;
import cz.tellevia.audioguide.brno.R;
import cz.tellevia.audioguide.customgui.GoogleMapActivity;
import cz.tellevia.audioguide.customgui.LowerView;
import cz.tellevia.audioguide.data.AbstractPointData;

import java.util.ArrayList;
import java.util.Map;

public abstract class AbstractPointListActivity<T extends AbstractPointData> extends AbstractWeatherActivity {
	public static final String POINTS_INTENT_KEY = "Points";
	public static final String ACTION_TYPE_TAG_KEY = "Action";
	public static final String LOCALIZATION_KEY = "Localization";
	public static final String STORE_ORDER_KEY = "StoreOrder";
	public static final String POITYPE_KEY = "poiTypeKey";
	
    private PointDataAdapter<T> pointDataAdapter = null;
    protected String actionTypeTag;
    protected String localizationId;
    protected int storeOrder;
    protected String poiType;
    private LocationManager locationManager;

    @Override
    protected int getLayoutId() {
    	return R.layout.point_list;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // A null list leaves the list view without an adapter, but the map button is still wired
        // below.
        ArrayList<T> points = getIntent().getParcelableArrayListExtra(POINTS_INTENT_KEY);
        actionTypeTag = getIntent().getStringExtra(ACTION_TYPE_TAG_KEY);
        localizationId = getIntent().getStringExtra(LOCALIZATION_KEY);
        storeOrder = getIntent().getIntExtra(STORE_ORDER_KEY, 0);
        poiType = getIntent().getStringExtra(POITYPE_KEY);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        initView(points);
    }

    private void initView(ArrayList<T> points) {
    	if (points != null)
        {
			// Distances are computed once when the screen is created, keyed by point, and are not
			// refreshed afterwards.
			Map<T, Float> pointsDistances = AudioguideApp.countPointsDistances(locationManager, points);
			// The adapter is created only once per activity instance; a later call would reuse it
			// with its original points.
			if (pointDataAdapter == null) {
				pointDataAdapter = new PointDataAdapter<T>(
						this, R.layout.datalistrow,
						points, guide, (AudioguideApp) getApplication(),
						pointsDistances);
			}
			ListView lv = (ListView) findViewById(R.id.poiListView);
	        lv.setAdapter(pointDataAdapter);
	        lv.setOnItemClickListener(getOnItemClickListener());
        }
		
		View.OnClickListener mapClickListener;
		// Comparing from the literal is null-safe, so a missing POI type falls through to the
		// offline PointMapActivity.
		if (((AudioguideApp)getApplication()).isNetworkAvailable() && "outdoor".equals(this.poiType)) {
			mapClickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(AbstractPointListActivity.this, GoogleMapActivity.class);
					intent.putExtra(GoogleMapActivity.GUIDE_INTENT_KEY, guide);
					// These extra names differ from the keys this list screen defines, so
					// receivers must read these exact strings.
					intent.putExtra("actionTypeTag", actionTypeTag);
					intent.putExtra("storeOrder", storeOrder);
					intent.putExtra("localizationId", localizationId);
					// Only the Google map screen receives the POI type.
					intent.putExtra("poiTypeKey", poiType);
					AbstractPointListActivity.this.startActivity(intent);
					// Finishing removes the list from the back stack, so going back from the map
					// does not return here.
					finish();
				}
			};
		} else {
			mapClickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(AbstractPointListActivity.this, PointMapActivity.class);
					intent.putExtra(PointMapActivity.GUIDE_INTENT_KEY, guide);
					intent.putExtra("actionTypeTag", actionTypeTag);
					intent.putExtra("storeOrder", storeOrder);
					intent.putExtra("localizationId", localizationId);
					AbstractPointListActivity.this.startActivity(intent);
					finish();	
				}
			};
		}
		LowerView lw = (LowerView) findViewById(R.id.lowerView);
        lw.setMiddleButtonClickListener(mapClickListener);
		
    }

    protected abstract AdapterView.OnItemClickListener getOnItemClickListener();
    
    @Override
	protected int getOutAnim() {
		int outAnim = super.getOutAnim();
		// For example, with no OUT_ANIM_KEY extra the base returns no_anim, which becomes
		// slide_to_right; an explicitly passed no_anim is replaced too.
		if (outAnim == R.anim.no_anim) {
			outAnim = R.anim.slide_to_right;
		}
		return outAnim;
	}
	
	@Override
	protected int getInAnim() {
		int inAnim = super.getInAnim();
		if (inAnim == R.anim.no_anim) {
			inAnim = R.anim.slide_from_left;
		}
		return inAnim;
	}
}

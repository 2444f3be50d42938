/*
 * Shows a store's points as numbered pins on a Google map, with an info window per pin and a
 * button that switches the camera between the user's position and the bounds of all points.
 * onCreate reads the intent extras and passes a store-reading task to AudioguideApp. That task
 * sets store under the lock and posts initializeMap to the UI thread; onResume also calls
 * initializeMap. initializeMap builds the map once, computes bounds with countCenter, adds pins
 * with initPoints and centres after the first layout. markersPointdataMap links each marker to its
 * point for the click listeners and the info adapter.
 */
package cz.tellevia.audioguide.customgui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import cz.tellevia.audioguide.app.AbstractWeatherActivity;
import cz.tellevia.audioguide.brno.AudioguideApp;
import cz.tellevia.audioguide.brno.R;
import cz.tellevia.audioguide.data.AbstractPointData;
import cz.tellevia.audioguide.data.PointData;
import cz.tellevia.audioguide.data.Store;
import cz.tellevia.audioguide.exc.NoCachedirException;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GoogleMapActivity extends AbstractWeatherActivity {

	/**
	 * Intent extra keys; senders use the same values.
	 */
	public static final String ACTION_TYPE_TAG_KEY="actionTypeTag",
    							POITYPE_KEY="poiTypeKey",
    									LOCALIZATION_KEY="localizationId",
    									STORE_ORDER_KEY="storeOrder";
    private GoogleMap googleMap;
    /**
     * Shared by the store-reading task and the thread started in initializeMap, so the latter
     * cannot post its setup while a read holds the lock.
     */
    private final Object lock = new Object();
    private LocationManager locationManager;
    private ImageButton centerButton;
    private Store store;
    /**
     * True after centerMap fits the bounds and false after the button moves to the user's
     * location; it decides what the next centre-button click does.
     */
    private boolean isCenteredInLocation;
    protected String localizationId, actionTypeTag;
    protected int storeOrder;
    /**
     * Point bounds in decimal degrees, set by countCenter and read by centerMap.
     */
    private double minLat,maxLat,minLon,maxLon;
    /**
     * Filled by initPoints; the listeners and the info adapter look up a marker's point here.
     */
    private Map<Marker,PointData> markersPointdataMap;
    private LayoutInflater inflater;
    /**
     * The marker currently showing the inverted pin, or null; the marker-click and map-click
     * listeners swap icons through it.
     */
    private Marker lastClickedMarker;

    @Override
    protected int getLayoutId() {
        return R.layout.poigooglemap;
    }

    @Override
    protected int getInAnim() {
        return R.anim.from_middle;
    }

    @Override
    protected int getOutAnim() {
        return R.anim.to_middle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.from_middle, R.anim.to_middle);

        // A missing store order defaults to 0; the string extras stay null when absent.
        storeOrder = getIntent().getIntExtra(STORE_ORDER_KEY, 0);
        actionTypeTag = getIntent().getStringExtra(ACTION_TYPE_TAG_KEY);
        localizationId = getIntent().getStringExtra(LOCALIZATION_KEY);
        final String poiType = getIntent().getStringExtra(POITYPE_KEY);

        markersPointdataMap=new HashMap<Marker, PointData>();
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        centerButton = (ImageButton) findViewById(R.id.centerBtn);

        LowerView lw=(LowerView) findViewById(R.id.lowerView);
        // Opens the point list with the same tag, store, guide, type, localization and animations,
        // then finishes so this map is not left beneath it.
        lw.setMiddleButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AudioguideApp)getApplicationContext()).launchPointListActivity(GoogleMapActivity.this, actionTypeTag, store, guide,
                        poiType, localizationId, R.anim.from_middle, R.anim.to_middle);
                GoogleMapActivity.this.finish();
            }
        });

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Reads the store and, still holding the lock, posts initializeMap; an earlier
        // initializeMap call from onResume may already have returned because store was still null.
        Runnable r = new Runnable() {

            @Override
            public void run() {
                // Holding the lock while reading makes initializeMap's thread wait until store is
                // set.
                synchronized (lock) {
                    AudioguideApp app = ((AudioguideApp) getApplicationContext());
                    try {
						store = app.readStore(true, false, -1, guide,storeOrder, actionTypeTag, localizationId);
					} catch (NoCachedirException e) {
						// On failure store stays unset, and initializeMap then sets nothing up.
						AudioguideApp.showDefaultNoCacheError(GoogleMapActivity.this);
					}
                    runOnUiThread(new Runnable() {

						@Override
						public void run() {
						    initializeMap();
						}
					});
                }
            }
        };

        AudioguideApp.showPleaseWaitDialogIfNeeded(r, this);
    }

    /**
     * Toggles the camera. From the fitted bounds it animates to the user's location and shows the
     * my-location icon; otherwise it refits the bounds and shows the compass icon. With no known
     * location a toast appears and the flag is cleared, so the next click refits the bounds.
     */
    public void centerLocationClick(View view) {
        if(isCenteredInLocation) {
            isCenteredInLocation=false;
            Location myLocation=googleMap.getMyLocation();


	        if(myLocation==null){
                Toast.makeText(this, R.string.positionUnavailable, Toast.LENGTH_LONG).show();
            }
            else {
	            googleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(myLocation.getLatitude(),
                        myLocation.getLongitude())));
		        centerButton.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_mylocation));
            }
        }
        else{
            centerMap(true);
        }
    }

    private void centerMap(boolean animate) {
        // Fits all point bounds with 20 dp padding; a store without points has none to fit.
        if (minLat > maxLat) {
            return;
        }
        CameraUpdate u=CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(minLat, minLon), new LatLng(maxLat, maxLon)), AudioguideApp.getDimensionsInDp(20, getResources()));
        // The button animates; the first centring after layout jumps straight there with
        // moveCamera.
        if(animate) {
        	 googleMap.animateCamera(u);
        }
        else {
           googleMap.moveCamera(u);
        }
        isCenteredInLocation = true;
        centerButton.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_compass));
    }

    /**
     * Point coordinates are integers; the bounds are found in that form and converted to decimal
     * degrees only at the end. With no points the min/max sentinels are converted unchanged, and
     * centerMap then leaves the camera alone.
     */
    private void countCenter(){
        ArrayList<PointData> points = store.getPoints();
        // These locals shadow the fields. Starting at the opposite extremes makes the first point
        // set all four values, and a single point gives equal min and max.
        int minLat=Integer.MAX_VALUE,maxLat=Integer.MIN_VALUE,minLon=Integer.MAX_VALUE,
                maxLon=Integer.MIN_VALUE,curLat,curLon;
        // Each comparison stands on its own, so lats 5, 9 and 7 end with min 5 and max 9 in any
        // order.
        for(AbstractPointData point:points) {
            curLat= point.getLat();
            curLon= point.getLon();
            if(minLat>curLat) {
            	minLat=curLat;
            }
            if(maxLat<curLat) {
            	maxLat=curLat;
            }
            if(minLon>curLon) {
            	minLon=curLon;
            }
            if(maxLon<curLon) {
            	maxLon=curLon;
            }
        }
        // The fields are written only after the loop, from the integer bounds.
        this.minLat = AudioguideApp.getDecimalLatLon(minLat);
        this.maxLat = AudioguideApp.getDecimalLatLon(maxLat);
        this.minLon= AudioguideApp.getDecimalLatLon(minLon);
        this.maxLon= AudioguideApp.getDecimalLatLon(maxLon);
    }

    private void initializeMap() {
        // onResume also calls this, so the checks keep setup from repeating once googleMap is
        // assigned; the one below covers calls made before the first setup ran, or before the
        // store was read.
        if (googleMap == null) {
            // A background thread waits on the lock, so this setup is posted only after a read
            // that already holds the lock has released it.
            Thread t = new Thread() {
				@Override
				public void run() {
					synchronized(lock) {
						// The map and views must be touched on the UI thread, so the lock only
						// controls when this setup is posted.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (googleMap != null || store == null) {
									return;
								}
								googleMap = ((MapFragment) getFragmentManager().findFragmentById(
				                        R.id.map)).getMap();

				                // The location dot stays on, and getMyLocation in
				                // centerLocationClick needs this layer enabled; the built-in
				                // button is hidden because centerButton takes its place.
				                googleMap.setMyLocationEnabled(true);
				                googleMap.getUiSettings().setMyLocationButtonEnabled(false);

				                // The bounds must exist before the layout listener below calls
				                // centerMap.
				                countCenter();

				                final RelativeLayout layout = (RelativeLayout) findViewById(R.id.mapSurroundingLayout);

				                ViewTreeObserver vto = layout.getViewTreeObserver();

				                // newLatLngBounds needs the map to have a size, so centring waits
				                // for layout. Only the first layout centres, so later ones keep
				                // what the user chose.
				                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				                    @Override
				                    public void onGlobalLayout() {
				                        layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				                        centerMap(false);
				                    }
				                });

				                googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				                    @Override
				                    public void onInfoWindowClick(Marker marker) {
				                        // Markers come from initPoints, so the lookup finds the
				                        // point to open.
				                        PointData point=markersPointdataMap.get(marker);
				                        AudioguideApp.launchPointInfoActivity(GoogleMapActivity.this, point.getId(), guide,
				                                actionTypeTag, storeOrder, localizationId);
				                    }
				                });

				                googleMap.setInfoWindowAdapter(new CustomInfoAdapter());

				                // Pins are added before the marker and map click listeners are
				                // registered.
				                initPoints();

				                // Restores the previous pin, then inverts the clicked one.
				                // Clicking the same marker twice resets it and inverts it again,
				                // so it stays inverted. Returning false lets the map also run its
				                // default behaviour: centring on the marker and opening its info
				                // window.
				                googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				                    @Override
				                    public boolean onMarkerClick(Marker marker) {
				                        if(lastClickedMarker!=null){
				                            PointData lastClickedPointData=markersPointdataMap.get(lastClickedMarker);
				                            lastClickedMarker.setIcon(getViewBitmapDescriptor(lastClickedPointData, false));
				                        }
				                        PointData pd=markersPointdataMap.get(marker);
				                        marker.setIcon(getViewBitmapDescriptor(pd, true));
				                        lastClickedMarker=marker;
				                        return false;
				                    }
				                });

				                // A tap on empty map restores the inverted pin and clears the
				                // reference to it.
				                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
									@Override
									public void onMapClick(LatLng latLng) {
										if(lastClickedMarker != null) {
				                            PointData lastClickedPointData=markersPointdataMap.get(lastClickedMarker);
				                            lastClickedMarker.setIcon(getViewBitmapDescriptor(lastClickedPointData, false));
				                            lastClickedMarker = null;
										}
									}
								});

				                // The map layout becomes visible only once setup is complete.
				                layout.setVisibility(View.VISIBLE);
			            	}
						});
					}
				}
			};
			t.start();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.slide_to_right);
    }

    /**
     * Only navigable points get markers, so other points are absent from both the map and
     * markersPointdataMap.
     */
    private  void initPoints() {
        for(PointData pointData:store.getPoints()){
            if(pointData.isNavigable()){
                LatLng latLng=new LatLng(AudioguideApp.getDecimalLatLon(pointData.getLat()), AudioguideApp.getDecimalLatLon(pointData.getLon()));
                Marker addedMarker=googleMap.addMarker(new MarkerOptions().position(latLng)
                        .icon(getViewBitmapDescriptor(pointData, false)));
                // Anchor values are fractions of the icon image: horizontally centred and 17
                // percent down from the top, so the info window opens near the pin's head.
                addedMarker.setInfoWindowAnchor(0.5f, 0.17f);
                markersPointdataMap.put(addedMarker, pointData);
            }
        }
    }

    /**
     * Inflates a fresh pin view on each call and renders it to a bitmap. The inverse form, used
     * for the clicked marker, has a grey background and yellow text.
     */
    private BitmapDescriptor getViewBitmapDescriptor(PointData pointData,boolean inverse) {
        View v=inflater.inflate(R.layout.googlemap_pin, null);
        TextView nrView=(TextView) v.findViewById(R.id.pointNrTextView);
        nrView.setText(pointData.getId());

        if(inverse) {
            nrView.setBackground(getResources().getDrawable(R.drawable.cislovani_grey));
            nrView.setTextColor(getResources().getColor(R.color.defaultYellowColor));
        }

        // The pin is measured at exactly its dp size.
        v.measure(View.MeasureSpec.makeMeasureSpec(AudioguideApp.getDimensionsInDp(33, getResources()), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(AudioguideApp.getDimensionsInDp(47, getResources()), View.MeasureSpec.EXACTLY));

        // ARGB_8888 keeps the transparent areas around the pin shape.
        Bitmap b = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas c=new Canvas(b);
        // A view that is not attached to a window has no bounds until layout is called explicitly;
        // without this step it would draw at zero size.
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        v.draw(c);

        return BitmapDescriptorFactory.fromBitmap(b);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume; once googleMap is set, initializeMap returns at once.
        initializeMap();
    }

    /**
     * Inflates one 120 by 120 dp window layout and refills it for whichever marker opens its
     * window.
     */
    private class CustomInfoAdapter implements GoogleMap.InfoWindowAdapter {
        private final NumberFormat nf=NumberFormat.getNumberInstance();
        private final TextView nameTextView,distanceTextView;
        private final View layout;
        public CustomInfoAdapter() {
            layout=inflater.inflate(R.layout.googlemap_info_window, null);
            ViewGroup.LayoutParams lp=new ViewGroup.LayoutParams
                    (AudioguideApp.getDimensionsInDp(120, getResources()),
                            AudioguideApp.getDimensionsInDp(120, getResources()));
            layout.setLayoutParams(lp);
            nameTextView=(TextView) layout.findViewById(R.id.mapNameView);
            distanceTextView=(TextView) layout.findViewById(R.id.mapDistanceView);
            // Fixes the format at one decimal place, so 3 shows as 3.0 and 2.36 as 2.4, with the
            // locale's separator.
            nf.setMinimumFractionDigits(1);
            nf.setMaximumFractionDigits(1);
        }

        @Override
        public View getInfoContents(Marker marker) {
            // getInfoWindow returns the layout for each point it finds, so the map uses that as
            // the whole window.
            return null;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            PointData point=markersPointdataMap.get(marker);
            nameTextView.setText(point.getTitle());
            // Float.equals treats NaN as equal to NaN, so a NaN distance leaves the distance text
            // empty.
            Float countDistance=AudioguideApp.countDistance(locationManager, point);
            if(countDistance.equals(Float.NaN))
                distanceTextView.setText("");
            else
                distanceTextView.setText(nf.format(countDistance) + " km");
            return layout;
        }
    }
}

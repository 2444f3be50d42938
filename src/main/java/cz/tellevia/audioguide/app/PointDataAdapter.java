package cz.tellevia.audioguide.app;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.tellevia.audioguide.brno.AudioguideApp;
import cz.tellevia.audioguide.brno.R;
import cz.tellevia.audioguide.data.AbstractPointData;
import cz.tellevia.audioguide.data.Guide;
import cz.tellevia.audioguide.exc.NoCachedirException;
import cz.tellevia.audioguide.files.ResourcesStorage;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * List adapter showing a POI's thumbnail, title, id and an optional distance. It keeps its own
 * reference to items, so getView indexes that list directly.
 */
public class PointDataAdapter<T extends AbstractPointData> extends ArrayAdapter<T> {

	// parameters for images
	private static final int IMAGE_WIDTH = 140;
	private static final int IMAGE_HEIGHT = 140;

	// view inflater - used for rows
	private final LayoutInflater mInflater;
	// activity in which is an adapter used
	private final Activity activity;
	// application super-class
	private final AudioguideApp app;

	// list of all POIs for rows
	private final List<T> items;
	// guide the POIs are created from
	private final Guide guide;
	// distances to the POIs, if they have been measured
	private final Map<T, Float> distances;

	// number format used for displaying distances to POIs
	private static final NumberFormat nf = NumberFormat.getNumberInstance();
	
	/**
	 * Created in the constructor with 140x140 sizes converted by getDimensionsInDp, so every row
	 * thumbnail is decoded at that size.
	 */
	public ImageManager imageManager;

	static {

		// A fixed single fraction digit, so 2 is shown as "2.0" in the locale's format.
		nf.setMaximumFractionDigits(1);
		nf.setMinimumFractionDigits(1);
	}

	// provides reference to views
	private static class ViewHolder {

		public ViewHolder(ImageView imageView, TextView textView, TextView idView,
				TextView distanceView) {
			this.imageView = imageView;
			this.textView = textView;
			this.idView = idView;
			this.distanceView = distanceView;
		}
		
		private final ImageView imageView;
		private final TextView textView;
		private final TextView idView;
		private final TextView distanceView;
		
		public TextView getDistanceView() {
			return distanceView;
		}
		
		public TextView getIdView() {
			return idView;
		}
		
		public ImageView getImageView() {
			return imageView;
		}
		
		public TextView getTextView() {
			return textView;
		}
	}

	// constructor
	public PointDataAdapter(Activity a, int textViewResourceId,
			ArrayList<T> items, Guide guide, AudioguideApp app, Map<T, Float> distances) {

		super(a, textViewResourceId, items);

		this.guide = guide;

		// init variables
		this.activity = a;
		this.app = app;
		mInflater = (LayoutInflater) a
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		int imageHeight = AudioguideApp.getDimensionsInDp(IMAGE_HEIGHT,app.getResources());
		int imageWidth = AudioguideApp.getDimensionsInDp(IMAGE_WIDTH,app.getResources());
		
		// instantiate list of itmes
		this.items = items;
		this.distances = distances;
		
		// instantiate and setup image managner
		imageManager = app.instantiateImageManager(imageWidth, imageHeight);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		// get point on current position
		AbstractPointData item = items.get(position);

		// create view
		if (v == null) {
			// A null parent means the row layout's own layout parameters are not applied.
			v = mInflater.inflate(R.layout.datalistrow, null);
			
		}
		// reuse the view holder of the row, if it has been set
		ViewHolder viewHolder = (ViewHolder) v.getTag();
			TextView textView;
			ImageView imageView;
			TextView idView;
			TextView distanceView;
			// get text view or create it
			if (viewHolder == null) {
				// get the views of the row
				textView = (TextView) v.findViewById(R.id.poiDescription);
				imageView = (ImageView) v.findViewById(R.id.poiImage);
				idView = (TextView) v.findViewById(R.id.pointNrTextView);
				distanceView= (TextView) v.findViewById(R.id.poiDistance);
				
				// set view holder to view for additional use
				v.setTag(new ViewHolder(imageView,textView,idView,distanceView));
			} else {
				textView = viewHolder.getTextView();
				imageView = viewHolder.getImageView();
				idView = viewHolder.getIdView();
				distanceView = viewHolder.getDistanceView();
			}

		// update text view
		textView.setText(item.getTitle());
		idView.setText(item.getId());

		// load image, if it is already loaded, use the cached, else parse it
		// once again
		try {
			// getGuideRootDir may throw when no cache dir exists; the row then keeps its old image
			// and only a dialog is shown.
			imageManager.displayImage(item.getThumbImg(),
					ResourcesStorage.getGuideRootDir(guide, app), imageView);
		} catch (NoCachedirException e) {
			
			AudioguideApp.showDefaultNoCacheError(activity);
		}

		//  fill text with distance, if the distance has been measured 
		if (distances.containsKey(item)) {
			// Points without a measured distance get an empty text, so a recycled row never shows
			// another point's value.
			distanceView.setText(nf.format(distances.get(item)) + " km");
		}
		else {
			distanceView.setText("");
		}

		return v;

	}

}

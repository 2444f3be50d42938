package cz.tellevia.audioguide.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import cz.tellevia.audioguide.brno.AudioguideApp;
import cz.tellevia.audioguide.data.Guide;
import cz.tellevia.audioguide.data.PointMedia;
import cz.tellevia.audioguide.exc.NoCachedirException;
import cz.tellevia.audioguide.files.ResourcesStorage;

import java.util.ArrayList;

/**
 * Gallery adapter that shows one point's images, with each picture loaded through the shared
 * ImageManager.
 */
public class PointGalleryAdapter extends BaseAdapter {

	// list of point images
	private final ArrayList<PointMedia> images;
	// context in which are the images used
	private final Context context;
	// reference of guide
	private final Guide guide;
	// the main class of application
	private final AudioguideApp app;

	private final ImageManager imageManager;

	public PointGalleryAdapter(ArrayList<PointMedia> images,
			ImageManager imageManager, Context context, Guide guide,
			AudioguideApp app) {
		// init variables
		this.imageManager = imageManager;
		this.images = images;
		this.context = context;
		this.guide = guide;
		this.app = app;

	}

	// get image count
	@Override
	public int getCount() {
		// images must not be null; the activity sets this adapter only when it is not.
		return images.size();
	}

	// the position serves as the item
	@Override
	public Object getItem(int position) {
		return position;
	}

	// get item at position
	@Override
	public long getItemId(int position) {
		return position;
	}

	// create adapter view
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// create image view with the image
		ImageView iw = new ImageView(context);
		// scale type defines how the image should be displayed in the view
		iw.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iw.setLayoutParams(new Gallery.LayoutParams(
				Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT));

			// set image from cache or load it
			try {
				imageManager.displayImage(images.get(position).getFileName(),
						ResourcesStorage.getGuideRootDir(guide, app), iw);
			} catch (NoCachedirException e) {
				// without the cache dir the image stays empty
			}

		return iw;
	}

}

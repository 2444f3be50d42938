/*
 * Displays a single point of interest: a subclass turns the launching intent into point data, and
 * this base class fills the title, an HTML info web view, a thumbnail and a horizontal image
 * gallery with previous and next arrows. onCreate lets the base class set the layout and guide
 * first, then binds the views, reads the extras, builds the gallery adapter and calls fillData.
 * Gallery clicks and the thumbnails button open the thumbnail gallery screen, and the audio button
 * opens the player. Arrow visibility is recomputed from the gallery selection each time it
 * changes.
 */
package cz.tellevia.audioguide.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spannable;
import android.text.util.Linkify;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cz.tellevia.audioguide.brno.AudioguideApp;
import cz.tellevia.audioguide.brno.R;
import cz.tellevia.audioguide.data.AbstractPointData;
import cz.tellevia.audioguide.data.FilesLoader;

import java.io.IOException;

public abstract class AbstractPointInfoActivity<E extends AbstractPointData> extends AbstractWeatherActivity {
	public static final String POINT_ID_KEY = "pointId";
	public static final String ACTION_TYPE_TAG_KEY = "actionTypeTag";
	public static final String LOCALIZATION_KEY = "localizationId";
	public static final String STORE_ORDER_KEY = "storeOrder";
	private static final String LOG_TAG = AbstractPointInfoActivity.class.getSimpleName();
	
	protected AudioguideApp app;
	protected E pointData;
	protected PointGalleryAdapter pointInfoGalleryAdapter;
	protected Gallery gallery;
	protected String actionTypeTag;
	protected String localizationId;
	protected int storeOrder;
	private ImageButton previousImageButton;
	private ImageButton nextImageButton;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These lookups rely on super.onCreate having already called setContentView; before that,
		// findViewById would return null.
		previousImageButton = (ImageButton) findViewById(R.id.prevButton);
		nextImageButton = (ImageButton) findViewById(R.id.nextButton);
		// The base onCreate already set a transition from intent extras; this call sets it again
		// to a fixed slide-in with no out animation.
		overridePendingTransition(R.anim.slide_from_left, R.anim.no_anim);
		
		actionTypeTag = getIntent().getStringExtra(ACTION_TYPE_TAG_KEY);
		localizationId = getIntent().getStringExtra(LOCALIZATION_KEY);
		// getExtras() is non-null here because the base onCreate already read the guide from it; a
		// missing key yields 0.
		storeOrder = getIntent().getExtras().getInt(STORE_ORDER_KEY);
		app = (AudioguideApp) getApplicationContext();
		
		// readPointData must not return null, because the gallery set-up below calls
		// pointData.getImages() before fillData gets a chance to finish the screen.
		pointData = readPointData(getIntent());
	
		WebView infoTextView = (WebView) findViewById(R.id.infoTextView);
        infoTextView.setBackgroundColor(Color.TRANSPARENT);
        gallery = (Gallery) findViewById(R.id.guideImageGallery);
        pointInfoGalleryAdapter = new PointGalleryAdapter(pointData.getImages(), app.instantiateImageManager(AudioguideApp.getDimensionsInDp(200, getResources()), AudioguideApp.getDimensionsInDp(200, getResources())), this, guide, app);
        gallery.setAdapter(pointInfoGalleryAdapter);
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Passing the position lets the thumbnail screen open at the image the user
				// tapped.
				startGallery(position);
				
			}
		});
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Runs after every selection change, including arrow-driven moves, so the arrows
				// stay in step with the gallery.
				updateButtonsVisibility();				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				updateButtonsVisibility();				
			}
        	
        	
		});
        
        
        // Sets the arrows for the initial selection before any selection event has fired.
        updateButtonsVisibility();
        fillData();
	}
	
	protected void doNavigate(Double toLat, Double toLon, boolean walk) {
		// For example, toLat 49.19, toLon 16.6 and walk true give
		// "google.navigation:q=49.19,16.6&mode=w"; a null coordinate would be written as "null".
		String uri = "google.navigation:q=" + toLat + "," + toLon;
		if (walk) {
		    uri += "&mode=w";
		}
		// Throws ActivityNotFoundException if no installed app handles this URI scheme.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.pointinfo;
	}
	
	/**
	 * Abstract method for reading point data (in the proper type) from the intent passed to the activity.
	 * @param intent Intent passed to activity.
	 * @return Point data for some implementation of it (restaurant/museum...) as AbstractPointData.
	 */
	protected abstract E readPointData(Intent intent);

	protected void fillData() {
	        
		if (pointData != null) {
			
			TextView pointTitleText = (TextView) findViewById(R.id.pointTitleTextView);
			pointTitleText.setText(pointData.getTitle());
			
			// disable/hide audio button
			if (pointData.getAudioFile() == null || pointData.getAudioFile().length() < 1) {
				ImageButton audioBtn = (ImageButton) findViewById(R.id.audioBtn);
				audioBtn.setEnabled(false);
				// INVISIBLE rather than GONE keeps the button's space, so the layout does not
				// shift.
				audioBtn.setVisibility(View.INVISIBLE);
			}
			
			// disable text button
			if (pointData.getText() == null || pointData.getText().length() < 1) {
				Button textBtn = (Button) findViewById(R.id.textBtn);
				textBtn.setEnabled(false);
			}
			
			WebView infoTextView = (WebView) findViewById(R.id.infoTextView);
			
			WebSettings infoTextViewSettings = infoTextView.getSettings();
			// loadData is called with a null encoding below, so this default decides how the UTF-8
			// text is read.
			infoTextViewSettings.setDefaultTextEncodingName("utf-8");
			infoTextViewSettings.setBuiltInZoomControls(true);
			infoTextViewSettings.setSupportZoom(true);
		
			String data = pointData.getInfo();
			
			if (data != null) {
			    // add links to point info
			    Spannable sp = (Spannable) Html.fromHtml(data);
			    Linkify.addLinks(sp, Linkify.ALL);
			    
			    data = Html.toHtml(sp);
				data = AudioguideApp.prepareTextDataForTextView(data);
				infoTextView.loadData(data, "text/html", null);
			}
			else {
				// With no info, an empty page is loaded so the view does not keep earlier content.
				infoTextView.loadData("", "text/html", null);
			}
			
			// The boolean result is not used; a failed load just leaves the image view as it was.
			loadImage();
		} else {
			// nothing to display
			finish();
		}
	}
	
	/*
	 * @return true if image load is successful, otherwise false
	 */
	private boolean loadImage() {
		// Builds the blob path as StoragePath + "/" + blob file name and reads the thumbnail entry
		// from it, scaled against the screen width and height in RGB_565. With no stored
		// StoragePath it returns false without touching the view; an IOException is printed and
		// also gives false.
		String blobFileName = app.getBlobFileName();
		String fileName = pointData.getThumbImg();
		
		try {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());			
			String folderPath = settings.getString("StoragePath", null);
			// data read from blob storage when needed
			if (folderPath != null) {
				Bitmap bmp = FilesLoader.GetBitmapFromBlob(folderPath+"/"+blobFileName , fileName, getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay().getHeight(), Bitmap.Config.RGB_565);				
				ImageView thumbImg = (ImageView) findViewById(R.id.pointImage);
				thumbImg.setImageBitmap(bmp);
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	public abstract void textClick(View v);
	
	public void previousImageClick(View v) {
		// Moves one image left with animation; at position 0 nothing happens.
		int sel = gallery.getSelectedItemPosition();
        if (sel > 0) {
        	gallery.setSelection(sel - 1, true);
        }
	}
	
	public void nextImageClick(View v) {
		int sel = gallery.getSelectedItemPosition();
        // For example, with 3 images and selection 2 the condition 2 < 2 fails, so the last image
        // stays selected.
        if (sel < (pointInfoGalleryAdapter.getCount() - 1)) {
        	gallery.setSelection(sel + 1, true);
        }
		
	}
	
	private void updateButtonsVisibility() {
		// Position -1, meaning nothing selected, also hides the previous arrow. With 3 images,
		// position 2 hides next because 2 >= 2; with no images the bound is -1, so both arrows
		// hide.
		if (gallery.getSelectedItemPosition() <= 0) {
			previousImageButton.setVisibility(View.INVISIBLE);
		}
		else {
			previousImageButton.setVisibility(View.VISIBLE);
		}
		
		if (gallery.getSelectedItemPosition() >= pointData.getImages().size() - 1) {
			nextImageButton.setVisibility(View.INVISIBLE);			
		}
		else {
			nextImageButton.setVisibility(View.VISIBLE);
		}
		
	}
	public void audioClick(View v) {
		Intent myIntent =  new Intent(v.getContext(), AudioImagePlayerActivity.class);
		// The player reads the "Images", "AudioFile" and "Guide" extras by these exact strings.
		myIntent.putParcelableArrayListExtra("Images", pointData.getImages()); 		
		myIntent.putExtra("AudioFile", pointData.getAudioFile());
		myIntent.putExtra("Guide", guide);
		startActivity(myIntent);
	}
	
	public void thumbnailsClick(View v) {
		// Null means no "galleryPosition" extra, so the thumbnail screen uses its own default.
		startGallery(null);
	}
	
	public void startGallery(Integer imagePosition) {
		Intent intent = new Intent(this, PointGalleryThumbnailActivity.class);
		intent.putExtra(PointGalleryThumbnailActivity.GUIDE_INTENT_KEY, guide);
		// The whole point object is sent under POINT_ID_KEY, not just an id.
		intent.putExtra(POINT_ID_KEY, pointData);
		if (imagePosition != null) {
			// user clicked on image in gallery
			intent.putExtra("galleryPosition", (int) imagePosition);
		}
		startActivity(intent);
	}
	
	@Override
	protected int getOutAnim() {
		// Returns a fixed value, ignoring the OUT_ANIM_KEY extra that the base class would read.
		return R.anim.slide_to_right;
	}
	
	@Override
	protected int getInAnim() {
		return R.anim.slide_from_left;
	}
}

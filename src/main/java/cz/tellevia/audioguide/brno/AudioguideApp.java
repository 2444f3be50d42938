package cz.tellevia.audioguide.brno;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.TypedValue;

import cz.tellevia.audioguide.app.AbstractPointInfoActivity;
import cz.tellevia.audioguide.app.AbstractPointListActivity;
import cz.tellevia.audioguide.app.AbstractWeatherActivity;
import cz.tellevia.audioguide.app.ImageManager;
import cz.tellevia.audioguide.app.MainActivity;
import cz.tellevia.audioguide.app.PointInfoActivity;
import cz.tellevia.audioguide.app.PointListActivity;
import cz.tellevia.audioguide.data.AbstractPointData;
import cz.tellevia.audioguide.data.ActionLocalization;
import cz.tellevia.audioguide.data.Data;
import cz.tellevia.audioguide.data.DataLocalization;
import cz.tellevia.audioguide.data.Guide;
import cz.tellevia.audioguide.data.MySAXTerminationException;
import cz.tellevia.audioguide.data.PointData;
import cz.tellevia.audioguide.data.PointHandler;
import cz.tellevia.audioguide.data.PointSubPointTextHandler;
import cz.tellevia.audioguide.data.Poi;
import cz.tellevia.audioguide.data.Store;
import cz.tellevia.audioguide.data.StoreHandler;
import cz.tellevia.audioguide.data.TelleviaAction;
import cz.tellevia.audioguide.exc.AbstractMessageResourceException;
import cz.tellevia.audioguide.exc.NoCachedirException;
import cz.tellevia.audioguide.files.ResourcesStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The application: reads the guide data, keeps the state the screens share (opened data file, media
 * player, image manager) and holds the helpers the screens call.
 */
@ReportsCrashes(formKey = "")
public class AudioguideApp extends Application {

	/** Online mode lists guides from the server; offline mode opens the one guide below. */
	public static final boolean ONLINE_MODE = false;
	public static final boolean DIVIDED_CIRCLES = false;
	public static final String XML_DATA_ID = "brno";
	/** Localizations tried in this order when a guide lacks the preferred one. */
	public static final String[] PREFERED_LANGUAGES = { "cs", "en", "de" };

	/** Server addresses, read once from Java system properties. */
	public static final String FILES_URL = System.getProperty("audioguide.filesUrl", "http://files.example/");
	public static final String EDITOR_URL = System.getProperty("audioguide.editorUrl", "http://editor.example/");
	public static final String DIRECTIONS_URL = System.getProperty("audioguide.directionsUrl", "https://maps.google.com/maps/api/directions/json?");
	/** The content server's account, a setting too; without a user no credentials are sent. */
	public static final String SERVER_USER = System.getProperty("audioguide.serverUser");
	public static final String SERVER_PASSWORD = System.getProperty("audioguide.serverPassword");

	private static final String PREFERRED_LOCALIZATION_KEY = "preferredLocalization";
	/** The guide XML that ships with the app, used until the guide's folder holds one. */
	public static final int BUNDLED_XML_VERSION = 17;
	/** The please-wait dialog shows only for work that takes longer than this, in ms. */
	private static final long PLEASE_WAIT_DELAY = 500;

	public static enum Mode {
		DECRYPT_MODE, ENCRYPT_MODE
	}

	public interface AsyncCallback {
		void finished();
	}

	/** Orders guides by city, then by name. */
	public static class GuideCityNameComparator implements Comparator<Guide> {
		private final Collator collator = Collator.getInstance();

		@Override
		public int compare(Guide first, Guide second) {
			int result = collator.compare(first.getCity(), second.getCity());
			return result != 0 ? result : collator.compare(first.getName(), second.getName());
		}
	}

	private String blobFileName;
	private String poiType;
	private boolean videoEnabled;
	private MediaPlayer mediaPlayer;
	private ImageManager imageManager;

	@Override
	public void onCreate() {
		super.onCreate();
		ACRA.init(this);
	}

	// guide data

	public Data readInitData(Guide guide) throws NoCachedirException {
		Element root = parseDocument(getGuideXml(guide));
		Data data = new Data();
		data.setId(root.getAttribute("id"));
		ArrayList<ActionLocalization> actionLocalizations = new ArrayList<ActionLocalization>();
		for (Element actionLocalizationElement : children(root, "ActionLocalization")) {
			ActionLocalization actionLocalization = new ActionLocalization();
			actionLocalization.setId(actionLocalizationElement.getAttribute("id"));
			List<TelleviaAction> actions = new ArrayList<TelleviaAction>();
			for (Element actionElement : children(actionLocalizationElement, "Action")) {
				TelleviaAction action = new TelleviaAction();
				action.setId(actionElement.getAttribute("id"));
				action.setTitle(actionElement.getAttribute("title"));
				action.setIconString(actionElement.getAttribute("icon"));
				actions.add(action);
			}
			actionLocalization.setTelleviaActions(actions);
			actionLocalizations.add(actionLocalization);
		}
		data.setActionLocalizations(actionLocalizations);
		ArrayList<DataLocalization> dataLocalizations = new ArrayList<DataLocalization>();
		for (Element localizationElement : children(root, "DataLocalization")) {
			DataLocalization localization = new DataLocalization();
			localization.setId(localizationElement.getAttribute("id"));
			localization.setLanguageName(localizationElement.getAttribute("languageName"));
			localization.setTour(readPoi(guide, localization.getId(), localizationElement, "Tour"));
			localization.setTrips(readPoi(guide, localization.getId(), localizationElement, "Trips"));
			dataLocalizations.add(localization);
		}
		data.setDataLocalizations(dataLocalizations);
		return data;
	}

	/** The Tour or Trips of a localization with its stores (without their points), or null. */
	private Poi readPoi(Guide guide, String localizationId, Element localizationElement, String actionTypeTag) throws NoCachedirException {
		List<Element> poiElements = children(localizationElement, actionTypeTag);
		if (poiElements.isEmpty()) {
			return null;
		}
		Element poiElement = poiElements.get(0);
		Poi poi = new Poi();
		poi.setId(poiElement.getAttribute("id"));
		poi.setType(poiElement.getAttribute("type"));
		if (poiElement.hasAttribute("fileSize")) {
			poi.setFileSize(Long.valueOf(poiElement.getAttribute("fileSize")));
		}
		for (Element storeElement : children(poiElement, "Store")) {
			int order = Integer.parseInt(storeElement.getAttribute("order"));
			poi.getStores().add(readStore(false, false, 0, guide, order, actionTypeTag, localizationId));
		}
		return poi;
	}

	public Store readStore(boolean readPoints, boolean readTexts, int charsToRead, Guide guide, int storeOrder, String actionTypeTag,
			String localizationId) throws NoCachedirException {
		StoreHandler handler = new StoreHandler(localizationId, actionTypeTag, storeOrder, readPoints, readTexts, charsToRead);
		parse(guide, handler);
		return handler.getData();
	}

	/** The point with its sub-points, their texts cut to charsToRead when it is positive; null when absent. */
	public PointData readPoint(int charsToRead, Guide guide, String pointId, String actionTypeTag, int storeOrder, String localizationId)
			throws NoCachedirException {
		PointHandler handler = new PointHandler(localizationId, actionTypeTag, storeOrder, pointId, charsToRead);
		parse(guide, handler);
		return handler.getData();
	}

	public String readPointText(String pointId, Guide guide, int storeOrder, String actionTypeTag, String localizationId) throws NoCachedirException {
		return readSubPointText(null, guide, pointId, actionTypeTag, storeOrder, localizationId);
	}

	public String readSubPointText(String subPointId, Guide guide, String pointId, String actionTypeTag, int storeOrder, String localizationId)
			throws NoCachedirException {
		PointSubPointTextHandler handler = new PointSubPointTextHandler(localizationId, actionTypeTag, storeOrder, pointId, subPointId);
		parse(guide, handler);
		return handler.getData();
	}

	/** Reads guides.xml: one Guide element per guide. */
	public static ArrayList<Guide> readGuidesList(File xmlFile) {
		ArrayList<Guide> guides = new ArrayList<Guide>();
		for (Element element : children(parseDocument(xmlFile), "Guide")) {
			guides.add(new Guide(element.getAttribute("name"), Float.parseFloat(element.getAttribute("lat")),
					Float.parseFloat(element.getAttribute("lon")), element.getAttribute("id"), element.getAttribute("city"),
					element.getAttribute("description")));
		}
		return guides;
	}

	/** Sets each guide's data version to the one on disk. */
	public void fillGuideActualVersions(List<Guide> guides, AudioguideApp app, AsyncCallback callback) {
		try {
			for (Guide guide : guides) {
				Integer version = ResourcesStorage.getLastGuideVersion(guide, app);
				if (version != null) {
					guide.setLastDataVersion(version);
				}
			}
		} catch (NoCachedirException e) {
			// the versions stay as they are
		}
		callback.finished();
	}

	public static String getGuideFileName(Guide guide) {
		return guide.getId() + "_vr_" + guide.getLastDataVersion() + ".xml";
	}

	public static boolean isGuideDownloaded(Guide guide, AudioguideApp app) throws NoCachedirException {
		return ResourcesStorage.getLastGuideVersion(guide, app) != null;
	}

	/**
	 * The guide's XML file; the bundled one is copied into the guide's folder first when the folder
	 * has none.
	 */
	private File getGuideXml(Guide guide) throws NoCachedirException {
		String guideDir = ResourcesStorage.getGuideRootDir(guide, this);
		if (XML_DATA_ID.equals(guide.getId()) && ResourcesStorage.getLastGuideVersion(guide, this) == null) {
			new File(guideDir).mkdirs();
			File bundled = new File(guideDir, XML_DATA_ID + "_vr_" + BUNDLED_XML_VERSION + ".xml");
			try {
				InputStream is = getResources().openRawResource(R.raw.brno_vr_17);
				OutputStream os = new FileOutputStream(bundled);
				byte[] buffer = new byte[8192];
				int read;
				while ((read = is.read(buffer)) != -1) {
					os.write(buffer, 0, read);
				}
				is.close();
				os.close();
			} catch (IOException e) {
				throw new IllegalStateException("Cannot copy the bundled guide to " + bundled, e);
			}
		}
		return new File(guideDir, getGuideFileName(guide));
	}

	private void parse(Guide guide, DefaultHandler handler) throws NoCachedirException {
		File xml = getGuideXml(guide);
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.newSAXParser().parse(xml, handler);
		} catch (MySAXTerminationException e) {
			// the handler has read what it was asked for
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read " + xml, e);
		}
	}

	private static Element parseDocument(File xml) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getDocumentElement();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read " + xml, e);
		}
	}

	private static List<Element> children(Element parent, String tagName) {
		List<Element> result = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && tagName.equals(((Element) node).getTagName())) {
				result.add((Element) node);
			}
		}
		return result;
	}

	// shared state

	public String getBlobFileName() {
		return blobFileName;
	}

	public void setBlobFileName(String blobFileName) {
		this.blobFileName = blobFileName;
	}

	public String getPoiType() {
		return poiType;
	}

	public void setPoiType(String poiType) {
		this.poiType = poiType;
	}

	public void setVideoEnabled(boolean videoEnabled) {
		this.videoEnabled = videoEnabled;
	}

	/** The localization the user chose last, or the device's language. */
	public String getPreferredDataLocalizationId() {
		return PreferenceManager.getDefaultSharedPreferences(this).getString(PREFERRED_LOCALIZATION_KEY, Locale.getDefault().getLanguage());
	}

	public void setPreferredDataLocalizationId(String localizationId) {
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString(PREFERRED_LOCALIZATION_KEY, localizationId).commit();
	}

	public boolean isNetworkAvailable() {
		NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/** A new image manager for the opened data file; setImageManagerProperties resizes it later. */
	public ImageManager instantiateImageManager(int width, int height) {
		imageManager = new ImageManager(android.R.drawable.ic_menu_gallery);
		imageManager.setBlobFileName(blobFileName);
		setImageManagerProperties(width, height);
		return imageManager;
	}

	public void setImageManagerProperties(int width, int height) {
		imageManager.setImgWidth(width);
		imageManager.setImgHeight(height);
	}

	/** The player lives here, so playback outlives the screen that started it. */
	public MediaPlayer instantiateMediaPlayer() {
		releaseMediaPlayer();
		mediaPlayer = new MediaPlayer();
		return mediaPlayer;
	}

	public MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}

	public boolean isPlayerReleased() {
		return mediaPlayer == null;
	}

	public void pauseMediaPlayer() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
	}

	public void releaseMediaPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	// navigation between the screens

	public void launchPointListActivity(Activity activity, String actionTypeTag, Store store, Guide guide, String poiType, String localizationId) {
		launchPointListActivity(activity, actionTypeTag, store, guide, poiType, localizationId, R.anim.no_anim, R.anim.no_anim);
	}

	/** Opens the list of the store's points, read again with their data. */
	public void launchPointListActivity(Activity activity, String actionTypeTag, Store store, Guide guide, String poiType, String localizationId,
			int inAnim, int outAnim) {
		Store storeWithPoints;
		try {
			storeWithPoints = readStore(true, false, -1, guide, store.getOrder(), actionTypeTag, localizationId);
		} catch (NoCachedirException e) {
			showDefaultNoCacheError(activity);
			return;
		}
		Intent intent = new Intent(activity, PointListActivity.class);
		intent.putExtra(AbstractWeatherActivity.GUIDE_INTENT_KEY, guide);
		intent.putParcelableArrayListExtra(AbstractPointListActivity.POINTS_INTENT_KEY, storeWithPoints.getPoints());
		intent.putExtra(AbstractPointListActivity.ACTION_TYPE_TAG_KEY, actionTypeTag);
		intent.putExtra(AbstractPointListActivity.LOCALIZATION_KEY, localizationId);
		intent.putExtra(AbstractPointListActivity.STORE_ORDER_KEY, store.getOrder());
		intent.putExtra(AbstractPointListActivity.POITYPE_KEY, poiType);
		intent.putExtra(AbstractWeatherActivity.IN_ANIM_KEY, inAnim);
		intent.putExtra(AbstractWeatherActivity.CREATE_OUT_ANIM_KEY, outAnim);
		activity.startActivity(intent);
	}

	public static void launchPointInfoActivity(Activity activity, String pointId, Guide guide, String actionTypeTag, int storeOrder,
			String localizationId) {
		Intent intent = new Intent(activity, PointInfoActivity.class);
		intent.putExtra(AbstractWeatherActivity.GUIDE_INTENT_KEY, guide);
		intent.putExtra(AbstractPointInfoActivity.POINT_ID_KEY, pointId);
		intent.putExtra(AbstractPointInfoActivity.ACTION_TYPE_TAG_KEY, actionTypeTag);
		intent.putExtra(AbstractPointInfoActivity.STORE_ORDER_KEY, storeOrder);
		intent.putExtra(AbstractPointInfoActivity.LOCALIZATION_KEY, localizationId);
		activity.startActivity(intent);
	}

	/** Opens the guide with the version of its XML that is on disk. */
	public static void launchGuideMainActivity(Guide guide, Activity activity) {
		try {
			Integer version = ResourcesStorage.getLastGuideVersion(guide, (AudioguideApp) activity.getApplicationContext());
			if (version != null) {
				guide.setLastDataVersion(version);
			}
		} catch (NoCachedirException e) {
			showDefaultNoCacheError(activity);
			return;
		}
		Intent intent = new Intent(activity, MainActivity.class);
		intent.putExtra(MainActivity.GUIDE_INTENT_KEY, guide);
		activity.startActivity(intent);
	}

	// distances

	/** Distance in km from the last known location to the point, NaN when no location is known. */
	public static float countDistance(LocationManager manager, AbstractPointData point) {
		Location location = getLastLocation(manager);
		return location == null ? Float.NaN : distanceInKm(location, getDecimalLatLon(point.getLat()), getDecimalLatLon(point.getLon()));
	}

	/** Distances in km of the points; empty when no location is known. */
	public static <T extends AbstractPointData> Map<T, Float> countPointsDistances(LocationManager manager, List<T> points) {
		Map<T, Float> distances = new HashMap<T, Float>();
		Location location = getLastLocation(manager);
		if (location != null) {
			for (T point : points) {
				if (point.isNavigable()) {
					distances.put(point, distanceInKm(location, getDecimalLatLon(point.getLat()), getDecimalLatLon(point.getLon())));
				}
			}
		}
		return distances;
	}

	/** Distances in km of the guides; empty when no location is known. */
	public static Map<Guide, Float> countGuidesDistances(LocationManager manager, List<Guide> guides) {
		Map<Guide, Float> distances = new HashMap<Guide, Float>();
		Location location = getLastLocation(manager);
		if (location != null) {
			for (Guide guide : guides) {
				distances.put(guide, distanceInKm(location, guide.getLat(), guide.getLon()));
			}
		}
		return distances;
	}

	private static Location getLastLocation(LocationManager manager) {
		Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		return location != null ? location : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}

	private static float distanceInKm(Location from, double lat, double lon) {
		float[] results = new float[1];
		Location.distanceBetween(from.getLatitude(), from.getLongitude(), lat, lon, results);
		return results[0] / 1000f;
	}

	/** Microdegrees, as the guide XML gives them, to degrees. */
	public static double getDecimalLatLon(int microDegrees) {
		return microDegrees / 1E6;
	}

	public static int getDimensionsInDp(int dp, Resources resources) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
	}

	/** WebView.loadData takes the data URL-encoded, so '%' and '#' are escaped. */
	public static String prepareTextDataForTextView(String data) {
		return data.replace("%", "%25").replace("#", "%23");
	}

	// dialogs

	public static ProgressDialog showPleaseWaitDialog(Activity activity) {
		return ProgressDialog.show(activity, null, activity.getString(R.string.pleaseWait), true);
	}

	/**
	 * Runs the work on a background thread and shows the please-wait dialog while it runs, once it
	 * has taken longer than PLEASE_WAIT_DELAY.
	 */
	public static void showPleaseWaitDialogIfNeeded(final Runnable runnable, final Activity activity) {
		final Handler handler = new Handler(Looper.getMainLooper());
		final ProgressDialog[] dialog = new ProgressDialog[1];
		final Runnable showDialog = new Runnable() {
			@Override
			public void run() {
				if (!activity.isFinishing()) {
					dialog[0] = showPleaseWaitDialog(activity);
				}
			}
		};
		handler.postDelayed(showDialog, PLEASE_WAIT_DELAY);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					runnable.run();
				} finally {
					handler.removeCallbacks(showDialog);
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (dialog[0] != null) {
								dialog[0].dismiss();
							}
						}
					});
				}
			}
		}).start();
	}

	private static void showMessage(final Activity activity, final int messageId) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity).setMessage(messageId).setPositiveButton(android.R.string.ok, null).show();
			}
		});
	}

	public static void showDefaultNoCacheError(Activity activity) {
		showMessage(activity, R.string.noCacheError);
	}

	public static void showDefaultOfflineError(Activity activity) {
		showMessage(activity, R.string.offlineError);
	}

	/** The exception's own message where it has one, the offline message when offline. */
	public static void showDefaultDownloadError(Exception ex, Activity activity) {
		int messageId = R.string.downloadError;
		if (ex instanceof NetworkErrorException) {
			messageId = R.string.offlineError;
		} else if (ex instanceof AbstractMessageResourceException && ((AbstractMessageResourceException) ex).getMessageId() != null) {
			messageId = ((AbstractMessageResourceException) ex).getMessageId();
		}
		showMessage(activity, messageId);
	}

	public static void showNotEnoughSpaceDialog(Activity activity) {
		showMessage(activity, R.string.notEnoughSpace);
	}

	public static void showCannotBeLoadedDialog(Activity activity) {
		showMessage(activity, R.string.cannotBeLoaded);
	}
}

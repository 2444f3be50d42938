/*
 * Shows a guide's start screen. It has two circles, one for the city tour and one for the
 * surrounding trips, each with point, photo and audio counts, plus a language popup and a check
 * for a newer guide data version. onCreate reads the Guide from the launching intent and hands
 * asyncPrepareView to the app's please-wait helper. That method loads the guide data, picks a
 * localization and counts media, then prepareView and initView fill and animate the views on the
 * UI thread. A circle click looks for that section's data file in the guide directory and either
 * opens the store or point list or asks to download the file. The downloadInProgress flag is
 * shared by the click handlers, the download listeners and onPause, and it blocks circle clicks,
 * the language button and new download prompts while a download runs.
 */
package cz.tellevia.audioguide.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupMenu;
import android.widget.TextView;

import cz.tellevia.audioguide.brno.AudioguideApp;
import cz.tellevia.audioguide.brno.R;
import cz.tellevia.audioguide.customgui.LowerView;
import cz.tellevia.audioguide.customgui.MainActivityCirclesView;
import cz.tellevia.audioguide.customgui.UpperGuideNameView;
import cz.tellevia.audioguide.data.ActionLocalization;
import cz.tellevia.audioguide.data.TelleviaAction;
import cz.tellevia.audioguide.data.Data;
import cz.tellevia.audioguide.data.DataLocalization;
import cz.tellevia.audioguide.data.Guide;
import cz.tellevia.audioguide.data.Poi;
import cz.tellevia.audioguide.data.PointData;
import cz.tellevia.audioguide.data.Store;
import cz.tellevia.audioguide.data.SubPoint;
import cz.tellevia.audioguide.exc.NoCachedirException;
import cz.tellevia.audioguide.exc.RemoteDataException;
import cz.tellevia.audioguide.exc.RemoteFileException;
import cz.tellevia.audioguide.files.ResourcesStorage;
import cz.tellevia.audioguide.files.XmlDownloader;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.acra.ACRA;

public class MainActivity extends Activity {
	private static final String LOG_TAG = MainActivity.class.getSimpleName();
	/**
	 * Extras key under which the launching intent carries a parcelable Guide; onCreate reads the
	 * guide only from here, so any activity starting this one must set it.
	 */
	public static final String GUIDE_INTENT_KEY = "guide";
	private Guide guide;
	private MainActivityCirclesView cityCirclesView;
	private Data data;
	private LowerView lw;
	/**
	 * Localizations keyed by id, rebuilt from data in each asyncPrepareView run; initView and the
	 * language menu look up the current localization here.
	 */
	private Map<String, DataLocalization> localizationsMap;
	/**
	 * Id of the localization whose counts and labels are shown; set by getLocalizationId and
	 * replaced when a language is picked, and also used by countPoi for reads and by
	 * launchTourOrTripsActivity for data file names.
	 */
	private String localizationId;
	/**
	 * Set only when the localization has trips with at least one store; the language menu resets
	 * it to null otherwise, and the second animation stage in initView shows the trips counts only
	 * when it is non-null.
	 */
	private Counts outerCounts;
	private Counts innerCounts;
	private ProgressDialog pd;
	/**
	 * True while a guide XML or section data download runs; circle clicks, the language button and
	 * download prompts are skipped while it is set, and onPause clears it after cancelling.
	 */
	private boolean downloadInProgress;
	private AudioguideApp app;
	/**
	 * Handle of the running download, kept so onPause can cancel it; null before any download
	 * starts and after a cancel.
	 */
	private ResourcesStorage.DownloaderHandler downloaderHandler;
	/**
	 * Both count containers include the same three TextView ids, so onCreate looks each count view
	 * up inside its own container rather than on the whole activity.
	 */
	private View cityToursCounts;
	private View cityTripsCounts;
	private TextView upperPointsCountTextView;
	private TextView upperPhotosCountTextView;
	private TextView upperAudioCountTextView;
	private TextView lowerPointsCountTextView;
	private TextView lowerPhotosCountTextView;
	private TextView lowerAudioCountTextView;
	/**
	 * Preferences key written only when the one-time main-screen alert is confirmed with OK.
	 */
	private static final String ALERT_SHOWN_KEY = "alertShown";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maincity);

		lw = (LowerView) findViewById(R.id.lowerView);
		if (AudioguideApp.ONLINE_MODE) {
			overridePendingTransition(R.anim.from_middle, R.anim.to_middle);
		} else {
			lw.getBackButton().setVisibility(View.GONE);
		}

		lw.getRightButton().setImageResource(R.drawable.jazyk01);
		app = (AudioguideApp) getApplicationContext();

		Bundle extras = getIntent().getExtras();
		// Guide chosen by the launching activity; every read, file path and version check in this
		// class goes through it.
		guide = extras.getParcelable(GUIDE_INTENT_KEY);

		cityTripsCounts = findViewById(R.id.cityTripsCounts);
		cityToursCounts = findViewById(R.id.cityToursCounts);

		upperPointsCountTextView = (TextView) cityToursCounts.findViewById(R.id.cityCirclesPointsCount);
		upperPhotosCountTextView = (TextView) cityToursCounts.findViewById(R.id.cityCirclesPhotosCount);
		upperAudioCountTextView = (TextView) cityToursCounts.findViewById(R.id.cityCirclesAudioCount);
		lowerPointsCountTextView = (TextView) cityTripsCounts.findViewById(R.id.cityCirclesPointsCount);
		lowerPhotosCountTextView = (TextView) cityTripsCounts.findViewById(R.id.cityCirclesPhotosCount);
		lowerAudioCountTextView = (TextView) cityTripsCounts.findViewById(R.id.cityCirclesAudioCount);

		// The loading work is passed as a Runnable to the app's please-wait helper together with
		// this activity; asyncPrepareView posts all its view work through runOnUiThread.
		AudioguideApp.showPleaseWaitDialogIfNeeded(new Runnable() {

			@Override
			public void run() {
				asyncPrepareView();
			}
		}, MainActivity.this);
	}

	/**
	 * Loads the guide data, resolves the localization, indexes all localizations by id and counts
	 * the tour, plus the trips when present, before posting prepareView. It also runs again after
	 * a newer guide XML is downloaded. A NoCachedirException stops the preparation and shows the
	 * no-cache error on the UI thread.
	 */
	private void asyncPrepareView() {
		try {
			data = app.readInitData(guide);
			// Cleared here so a reload after a finished guide XML download makes the circles and
			// language button respond again.
			downloadInProgress = false;
			// Must come before countPoi, which reads stores and points with localizationId.
			localizationId = getLocalizationId(data);
			localizationsMap = new HashMap<String, DataLocalization>(data.getDataLocalizations().size());

			for (DataLocalization dataLoc : data.getDataLocalizations()) {
				localizationsMap.put(dataLoc.getId(), dataLoc);
			}

			DataLocalization actDataLocalization = localizationsMap.get(localizationId);

			innerCounts = countPoi(actDataLocalization.getTour().getStores(), app, "Tour");
			// Trips are counted only when they exist and hold stores; initView tests the same
			// condition before it reads outerCounts.
			if (actDataLocalization.getTrips() != null && !actDataLocalization.getTrips().getStores().isEmpty()) {
				outerCounts = countPoi(actDataLocalization.getTrips().getStores(), app, "Trips");
			}

			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					UpperGuideNameView uwv = (UpperGuideNameView) findViewById(R.id.upperWeatherWiew);
					prepareView(uwv);

				}
			});
		} catch (NoCachedirException e) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					AudioguideApp.showDefaultNoCacheError(MainActivity.this);

				}
			});
		}
	}

	private void prepareView(final UpperGuideNameView uwv) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// With divided circles the combined view is hidden and the divided one starts
				// INVISIBLE; the first animation stage in initView makes it VISIBLE when it
				// starts.
				if (AudioguideApp.DIVIDED_CIRCLES) {
					cityCirclesView = (MainActivityCirclesView) findViewById(R.id.cityCirclesDivided);
					findViewById(R.id.cityCircles).setVisibility(View.GONE);
					cityCirclesView.setVisibility(View.INVISIBLE);
				} else {
					cityCirclesView = (MainActivityCirclesView) findViewById(R.id.cityCircles);
				}

				cityCirclesView.setInnerClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Ignoring clicks during a download keeps a second download from starting
						// alongside the first.
						if (!downloadInProgress) {
							launchTourOrTripsActivity("Tour");
						}

					}
				});

				cityCirclesView.setOuterClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!downloadInProgress) {
							launchTourOrTripsActivity("Trips");
						}
					}
				});

				uwv.setAudioguideText(guide.getName());

				initView();

				// Alert shown only once
				final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
				// The alert appears only for a non-empty string resource and an absent key; the
				// key is written only from the OK button, so closing the dialog any other way
				// shows it again next time.
				String alertStr = getResources().getString(R.string.mainScreenAlert);

				if (alertStr != null && !alertStr.isEmpty() && !preferences.contains(ALERT_SHOWN_KEY)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

					builder.setMessage(alertStr);

					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences.Editor editor = preferences.edit();
							editor.putBoolean(ALERT_SHOWN_KEY, true);
							editor.commit();
						}
					});
					builder.show();

				}

				// check if new version is available
				if (app.isNetworkAvailable()) {
					pd = AudioguideApp.showPleaseWaitDialog(MainActivity.this);
					new Thread(new Runnable() {
						public void run() {
							newVersionAvailable();
						}
					}).start();
				}
			}
		});
	}

	/**
	 * Chooses the id to show: the app's preferred id if the data has it, else the first entry of
	 * AudioguideApp.PREFERED_LANGUAGES that the data has, else the first localization in data
	 * order. Example: preferred "de" with data "en" and "cs" and a list with "cs" before "en"
	 * gives "cs". The last fallback reads index 0, so data must hold at least one localization.
	 */
	private String getLocalizationId(Data data) {
		String localizationId = app.getPreferredDataLocalizationId();

		Set<String> localizationSet = new LinkedHashSet<String>();
		for (DataLocalization actLocalization : data.getDataLocalizations()) {
			localizationSet.add(actLocalization.getId());
		}
		if (!localizationSet.contains(localizationId)) {
			for (String str : AudioguideApp.PREFERED_LANGUAGES) {
				if (localizationSet.contains(str)) {
					localizationId = str;
					return localizationId;
				}
			}
			localizationId = data.getDataLocalizations().get(0).getId();
		}

		return localizationId;
	}

	/**
	 * Fills the count views, enables or hides the trips part, sets both circle labels, rebuilds
	 * the language popup and starts a two-stage animation. It runs on the UI thread from
	 * prepareView, after a language change and when a newer version is declined.
	 */
	private void initView() {

		DataLocalization actDataLocalization = localizationsMap.get(localizationId);
		upperAudioCountTextView.setText(Integer.toString(innerCounts.getAudios()));
		upperPhotosCountTextView.setText(Integer.toString(innerCounts.getPhotos()));
		upperPointsCountTextView.setText(Integer.toString(innerCounts.getPoints()));

		// Same condition under which outerCounts is computed, so outerCounts is set whenever this
		// branch reads it.
		if (actDataLocalization.getTrips() != null && !actDataLocalization.getTrips().getStores().isEmpty()) {
			cityCirclesView.setSurroundingsEnabled(true);
			lowerAudioCountTextView.setText(Integer.toString(outerCounts.getAudios()));
			lowerPhotosCountTextView.setText(Integer.toString(outerCounts.getPhotos()));
			lowerPointsCountTextView.setText(Integer.toString(outerCounts.getPoints()));
		} else {
			cityCirclesView.setSurroundingsEnabled(false);
			cityTripsCounts.setVisibility(View.GONE);
		}

		// Divided circles are labelled with the title of each section's first store; the combined
		// view takes the "Tour" and "Trips" action titles of the current localization instead.
		if (AudioguideApp.DIVIDED_CIRCLES) {
			if (actDataLocalization != null && actDataLocalization.getTour() != null && actDataLocalization.getTour().getStores().size() >= 1) {
				cityCirclesView.setCityLabelText(actDataLocalization.getTour().getStores().get(0).getTitle());
			}
			if (actDataLocalization != null && actDataLocalization.getTrips() != null && actDataLocalization.getTrips().getStores().size() >= 1) {
				cityCirclesView.setSurroundingsLabelText(actDataLocalization.getTrips().getStores().get(0).getTitle());
			}
		} else {
			cityCirclesView.setCityLabelText(getActionTitleForActualLocalization("Tour", actDataLocalization.getId()));
			cityCirclesView.setSurroundingsLabelText(getActionTitleForActualLocalization("Trips", actDataLocalization.getId()));
		}

		createLanguagesPopupMenu();

		// The first stage stretches the circles and shows them when it starts; its end starts a
		// second stage on the count containers.
		Animation aniRotate = AnimationUtils.loadAnimation(this, R.anim.stretch_and_shrink);


		aniRotate.setAnimationListener(new Animation.AnimationListener() {


			@Override
			public void onAnimationStart(Animation animation) {
				cityCirclesView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// A fresh Animation is loaded for the second stage, and this one instance is
				// shared by both count containers so they move together; the trips container joins
				// only when outerCounts is set.
				Animation aniRotate = AnimationUtils.loadAnimation(MainActivity.this, R.anim.stretch_and_shrink);
				aniRotate.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						cityToursCounts.setVisibility(View.VISIBLE);
						if (outerCounts != null) {
							cityTripsCounts.setVisibility(View.VISIBLE);
						}

					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						

					}
				});
				
				cityToursCounts.setAnimation(aniRotate);
				if (outerCounts != null) {
					cityTripsCounts.setAnimation(aniRotate);
					cityTripsCounts.animate();
				}
			}
		});
		cityCirclesView.setAnimation(aniRotate);
		cityCirclesView.animate();
	}

	// Forces the popup menu to show item icons via reflection
	void enableIcons(PopupMenu popup) {
		try {
			Field[] fields = popup.getClass().getDeclaredFields();
			for (Field field : fields) {
				// Finds PopupMenu's declared field "mPopup" by name and calls
				// setForceShowIcon(true) on its value through reflection; any failure only prints
				// a stack trace and the menu shows without icons.
				if ("mPopup".equals(field.getName())) {
					field.setAccessible(true);
					Object menuPopupHelper = field.get(popup);
					Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
					Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
					setForceIcons.invoke(menuPopupHelper, true);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a popup on the right button that lists each localization by language name, starring
	 * the preferred one, and maps every item back to its id. It is rebuilt on each initView call,
	 * and the right button's click listener is replaced with it.
	 */
	private void createLanguagesPopupMenu() {

		final ArrayList<DataLocalization> dataLocalizations = data.getDataLocalizations();
		final Map<MenuItem, String> menuItemsMap = new HashMap<MenuItem, String>(dataLocalizations.size());

		final PopupMenu pum = new PopupMenu(this, lw.getRightButton());

		enableIcons(pum);

		final Menu menu = pum.getMenu();

		String preferredDataLocalizationId = app.getPreferredDataLocalizationId();
		String str = null;

		for (int i = 0; i < dataLocalizations.size(); i++) {
			DataLocalization actLocalization = dataLocalizations.get(i);
			str = actLocalization.getLanguageName();
			MenuItem item = menu.add(str);
			menuItemsMap.put(item, actLocalization.getId());

			if (actLocalization.getId().equals(preferredDataLocalizationId)) {
				item.setIcon(android.R.drawable.star_big_on);
			}

		}
		// When the preferred id is missing from the data, a disabled, starred item shows that
		// language's own name in upper case, for example "de" gives "DEUTSCH". Being disabled, it
		// cannot be clicked, and it is the only item left out of menuItemsMap.
		if (!menuItemsMap.containsValue(preferredDataLocalizationId)) {
			str = new Locale(preferredDataLocalizationId).getDisplayLanguage(new Locale(preferredDataLocalizationId));
			MenuItem item = menu.add(str.toUpperCase());
			item.setIcon(android.R.drawable.star_big_on);
			item.setEnabled(false);
		}

		pum.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The picked id is stored as the app's preferred localization before the counts
				// are rebuilt for it.
				final String lang = menuItemsMap.get(item);
				app.setPreferredDataLocalizationId(lang);
				// Only the labels and counts area is rebuilt, with the counts of the chosen
				// localization, counted off the UI thread as at the start.
				localizationId = lang;
				AudioguideApp.showPleaseWaitDialogIfNeeded(new Runnable() {

					@Override
					public void run() {
						DataLocalization chosen = localizationsMap.get(lang);
						innerCounts = countPoi(chosen.getTour().getStores(), app, "Tour");
						// Trips counts become null when the chosen localization has no trips
						// stores, which keeps the trips counts hidden in the next initView.
						outerCounts = chosen.getTrips() != null && !chosen.getTrips().getStores().isEmpty() ? countPoi(chosen.getTrips().getStores(), app, "Trips") : null;
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								initView();
							}
						});
					}
				}, MainActivity.this);
				return true;
			}
		});

		lw.setRightButtonClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!downloadInProgress) {
					pum.show();
				}
			}
		});
	}

	/**
	 * Runs on its own thread and compares the remote version with the guide's stored version. An
	 * equal version returns false with no dialog. Otherwise it builds a non-cancelable Yes/No
	 * dialog, shows it through runOnUiThread and returns true. Remote errors are reported silently
	 * through ACRA and return false, and the finally block dismisses pd in all these cases.
	 */
	private boolean newVersionAvailable() {
		try {
			final XmlDownloader.XmlVersionAndSizeBox xmlVersionAndSize = XmlDownloader.getXmlVersionAndSize(guide.getId());

			if (guide.getLastDataVersion() == xmlVersionAndSize.getVersion()) {
				return false;
			}

			final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			// The byte size is turned into megabytes as a float, e.g. 5242880 bytes gives 5.0.
			String message = getResources().getString(R.string.VersionAvailableDialogQuestion, ((float) xmlVersionAndSize.getSize() / 1024 / 1024));

			builder.setTitle(R.string.VersionAvailableDialogTitle);
			builder.setMessage(message);

			builder.setPositiveButton(R.string.YesBtnText, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The new version is stored before downloading, and the old one is kept so
					// onDownloadFailed can put it back.
					final int lastDownloadedDataVersion = guide.getLastDataVersion();
					guide.setLastDataVersion(xmlVersionAndSize.getVersion());
					downloadInProgress = true;
					downloaderHandler = ResourcesStorage.getGuideXml(guide, app, new ResourcesStorage.ProgressAwareDownloadListener() {

						@SuppressWarnings("unused")
						@Override
						public void onDownloadFinished(final File file) {

							AudioguideApp.showPleaseWaitDialogIfNeeded(new Runnable() {

								@Override
								public void run() {
									try {
										// Older XML for the guide is removed before the reload in
										// downloadFinished, which reads the guide data again
										// through asyncPrepareView.
										ResourcesStorage.deleteOlderXml(guide, app);
										downloadFinished(file);
									} catch (NoCachedirException e) {
										AudioguideApp.showDefaultNoCacheError(MainActivity.this);
									}
								}
							}, MainActivity.this);
						}

						@Override
						public void onDownloadFailed(Exception ex) {
							downloadInProgress = false;
							guide.setLastDataVersion(lastDownloadedDataVersion);
							AudioguideApp.showDefaultDownloadError(ex, MainActivity.this);

						}

						@Override
						public void onAlreadyDownloaded(File file) {
							downloadFinished(file);

						}

						@Override
						public void downloadedPercent(final float relative) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {

										// Guide XML progress fills both circles, since the file
										// covers the whole guide and not one section.
										cityCirclesView.setPercentInside(relative);
										cityCirclesView.setPercentOutside(relative);


								}
							});
						}

						private void downloadFinished(File file) {
							try {
								// The stored version is read back from storage rather than taken
								// from the remote value, and the size is the downloaded file's
								// length.
								guide.setLastDataVersion(ResourcesStorage.getLastGuideVersion(guide, app));
								guide.setLastDataSize(file.length());
								asyncPrepareView();
							} catch (NoCachedirException e) {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										AudioguideApp.showDefaultNoCacheError(MainActivity.this);
									}
								});
							}

						}
					});
				}
			});

			builder.setNegativeButton(R.string.NoBtnText, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					initView();
				}
			});

			builder.setCancelable(false);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					builder.show();

				}
			});

			return true;
		} catch (RemoteDataException ex) {
			ACRA.getErrorReporter().handleSilentException(ex);
			return false;
		} catch (RemoteFileException ex) {
			ACRA.getErrorReporter().handleSilentException(ex);
			return false;
		} finally {
			if (pd != null) {
				pd.dismiss();
			}

		}
	}

	/**
	 * Reads each store, then each of its points by id. Photos add the image counts of the point
	 * and of all its subpoints, audios add one for each non-empty audio file name, and points
	 * count only top-level points. Example: points A (3 images, audio, one subpoint with 1 image
	 * and audio) and B (no images, no audio) give points 2, photos 4, audios 2. A
	 * NoCachedirException stops counting and returns the tallies reached so far.
	 */
	private Counts countPoi(Collection<Store> store, AudioguideApp app, String actionTypeTag) {
		Counts countPoi = new Counts();
		try {
			for (Store s : store) {
				Store c = app.readStore(true, false, 0, guide, s.getOrder(), actionTypeTag, localizationId);

				for (PointData p : c.getPoints()) {
					PointData pp = app.readPoint(0, guide, p.getId(), actionTypeTag, s.getOrder(), localizationId);
					countPoi.incPhotos(pp.getImages().size());
					if (pp.getAudioFile() != null && !pp.getAudioFile().isEmpty()) {
						countPoi.incAudios(1);
					}
					if (pp.getSubPoints() != null && !pp.getSubPoints().isEmpty()) {
						for (SubPoint subPoint : pp.getSubPoints()) {
							countPoi.incPhotos(subPoint.getImages().size());
							if (subPoint.getAudioFile() != null && !subPoint.getAudioFile().isEmpty()) {
								countPoi.incAudios(1);
							}
						}
					}
				}
				countPoi.incPoints(c.getPoints().size());

			}
		} catch (NoCachedirException e) {
			AudioguideApp.showDefaultNoCacheError(this);
		}
		return countPoi;
	}

	/**
	 * Takes the action localization whose id matches, the last match if several do, else the first
	 * one. It returns the title of the action with the given id, or "" when no localization id is
	 * given or no action matches.
	 */
	private String getActionTitleForActualLocalization(String actionId, String localizationId) {
		if (localizationId != null) {
			ActionLocalization selectedActionLocalization = null;
			Iterator<ActionLocalization> localizationIter = data.getActionLocalizations().iterator();
			while (localizationIter.hasNext()) {
				ActionLocalization localization = localizationIter.next();
				if (localization.getId().compareTo(localizationId) == 0) {
					selectedActionLocalization = localization;
				}
			}
			if (selectedActionLocalization == null && data.getActionLocalizations().size() > 0) {
				selectedActionLocalization = data.getActionLocalizations().get(0);
			}
			if (selectedActionLocalization != null) {
				Iterator<TelleviaAction> actionIter = selectedActionLocalization.getTelleviaActions().iterator();
				while (actionIter.hasNext()) {
					TelleviaAction action = actionIter.next();
					if (action.getId().compareTo(actionId) == 0) {
						return action.getTitle();
					}
				}
			}
		}
		return "";
	}

	/**
	 * Decides what a circle click does and is called again by the download listeners once a
	 * download ends. A data file name exists only when the section declares a positive file size.
	 * A missing file leads to a download prompt, a file whose length equals the declared size
	 * opens the lists, and a shorter file leads to a prompt that counts the bytes already on disk.
	 * Example: declared 10485760 bytes with 4194304 on disk takes the last branch with downloaded
	 * 4194304.
	 */
	private void launchTourOrTripsActivity(String actionType) {
		Poi poi = null;
		ArrayList<Store> stores = null;
		boolean existsNormalFile = false;
		String normalFileName = null;
		Long normalFileSize = null;

		final DataLocalization selectedLocalization = findSelectedLocalization();

		if ("Tour".equals(actionType)) {
			poi = selectedLocalization.getTour();
			stores = poi.getStores();
			normalFileSize = poi.getFileSize();
			if (normalFileSize != null && normalFileSize > 0) {
				existsNormalFile = true;
			}
		} else if ("Trips".equals(actionType)) {
			poi = selectedLocalization.getTrips();
			stores = poi.getStores();
			normalFileSize = poi.getFileSize();
			if (normalFileSize != null && normalFileSize > 0) {
				existsNormalFile = true;
			}
		}

		if (poi != null) {
			// The section type is stored in the app before any file check, so it is set even when
			// only a download prompt follows.
			app.setPoiType(poi.getType());
		}

		if (existsNormalFile) {
			normalFileName = getActivityNormalBlobFileName(poi.getId(), localizationId);
		}
		String poiDirPath;

		try {
			poiDirPath = ResourcesStorage.getAppRootDir(app) + File.separator + guide.getId();
		} catch (NoCachedirException e) {
			AudioguideApp.showDefaultNoCacheError(MainActivity.this);
			return;
		}

		File file = null;
		long downloaded = 0;
		if (normalFileName != null && !normalFileName.equals("")) {
			file = new File(poiDirPath + "/" + normalFileName);
			if (file.exists()) {
				downloaded = file.length();
			}
		}

		if (file == null || !file.exists()) {
			// File was not downloaded; without a declared data file there is nothing to download
			if (!downloadInProgress && normalFileName != null) {
				askForFileDownload(selectedLocalization.getLanguageName(), stores, normalFileName, downloaded, normalFileSize, actionType);
			}
		} else if (file.length() == normalFileSize) {
			runWithCompleteDataFile(poiDirPath, stores, file, false, actionType, poi.getType());
		} else {
			// File not completeleted
			if (!downloadInProgress) {
				askForFileDownload(selectedLocalization.getLanguageName(), stores, normalFileName, downloaded, normalFileSize, actionType);
			}
		}
	}

	/**
	 * Linear scan over the localizations; the last one whose id equals localizationId wins, and
	 * the result is null when none matches.
	 */
	private DataLocalization findSelectedLocalization() {
		DataLocalization selectedLocalization = null;
		for (DataLocalization locData : data.getDataLocalizations()) {
			if (locData.getId().compareTo(localizationId) == 0) {
				selectedLocalization = locData;
			}
		}
		return selectedLocalization;
	}

	private static String getActivityNormalBlobFileName(String poiId, String selectedLocalizationId) {
		// Example: poi id "Tour1" with localization "EN" gives "tour1_en.dda".
		return (poiId + "_" + selectedLocalizationId + ".dda").toLowerCase();
	}

	/**
	 * Records the data file name and the "StoragePath" preference, then opens StoresListActivity
	 * when there is more than one store, or has the app open the point list of the only store.
	 * Null stores open nothing. The only caller passes false for videoEnabled.
	 */
	private void runWithCompleteDataFile(String poiDirPath, ArrayList<Store> stores, File fileInDownloads, boolean videoEnabled, String actionTypeTag, String poiType) {
		app.setVideoEnabled(videoEnabled);
		Intent storesIntent = null;
		if (stores != null) {
			app.setBlobFileName(fileInDownloads.getName());
			PreferenceManager.getDefaultSharedPreferences(this).edit().putString("StoragePath", poiDirPath).commit();
			if (stores.size() > 1) {
				storesIntent = new Intent(this, StoresListActivity.class);
				storesIntent.putParcelableArrayListExtra("Stores", stores);
				storesIntent.putExtra(StoresListActivity.GUIDE_INTENT_KEY, guide);
				storesIntent.putExtra("ActionTypeTag", actionTypeTag);
				storesIntent.putExtra("localizationKey", localizationId);
				storesIntent.putExtra("poiTypeKey", poiType);
			} else {
				Store store = stores.get(0);
				app.launchPointListActivity(this, actionTypeTag, store, guide, poiType, localizationId);
			}
			if (storesIntent != null) {
				startActivity(storesIntent);
			}
		}

	}

	/**
	 * Only the Yes button starts launchDownload; No just closes the dialog.
	 */
	private void askForFileDownload(String actualLocalizationName, final ArrayList<Store> stores, final String normalFileName, final long downloaded, final long targetFileSize, final String actionType) {

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					launchDownload(targetFileSize, downloaded, actionType, normalFileName);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		int kBinMB = 1048576;
		// Sizes are shown in whole megabytes by integer division, e.g. a total of 15728640 with
		// 5242880 downloaded shows 10 remaining of 15; anything under 1 MB shows as 0.
		String downloadQuestion = String.format(getResources().getString(R.string.downloadAudioQuestion), (targetFileSize - downloaded) / kBinMB, targetFileSize / kBinMB);

		builder.setMessage(downloadQuestion).setTitle(R.string.downloadAudioTitle).setPositiveButton(R.string.YesBtnText, dialogClickListener).setNegativeButton(R.string.NoBtnText, dialogClickListener).show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// reset download progress indicators
		if (cityCirclesView != null) {
			cityCirclesView.setPercentInside(100);
			cityCirclesView.setPercentOutside(100);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the foreground cancels any running download, then clears the flag and the handle
		// so the circles respond again on return.
		if (downloaderHandler != null) {
			downloaderHandler.cancelRunningDownload();
			downloadInProgress = false;
			downloaderHandler = null;
		}
	}

	/**
	 * Deletes older data for this guide, localization, section and file name, then starts the
	 * download. A NoCachedirException shows the error and downloads nothing. The screen stays on
	 * until the listener finishes, fails or finds the file already present. After a finish or an
	 * existing file, launchTourOrTripsActivity runs again, finds the complete file and opens the
	 * lists.
	 */
	private void launchDownload(final long targetFileSize, long downloaded, final String actionType, final String normalFileName) {
		try {
			ResourcesStorage.deleteOlderData(guide, localizationId, actionType, normalFileName, app);
			downloadInProgress = true;
		} catch (NoCachedirException e) {
			AudioguideApp.showDefaultNoCacheError(MainActivity.this);
			return;
		}

		ResourcesStorage.ProgressAwareDownloadListener progressAwareDownloadListener = new ResourcesStorage.ProgressAwareDownloadListener() {

			@SuppressWarnings("unused")
			@Override
			public void onDownloadFinished(File file) {
				downloadInProgress = false;
				launchTourOrTripsActivity(actionType);
				removeKeepScreenOn();
			}

			@Override
			public void onDownloadFailed(Exception ex) {
				downloadInProgress = false;
				AudioguideApp.showDefaultDownloadError(ex, MainActivity.this);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						cityCirclesView.setPercentInside(100);
						cityCirclesView.setPercentOutside(100);


					}
				});

				removeKeepScreenOn();

			}

			// Window flags are changed through runOnUiThread, like every other view change in this
			// listener.
			private void removeKeepScreenOn() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				});
			}

			@SuppressWarnings("unused")
			@Override
			public void onAlreadyDownloaded(File file) {
				downloadInProgress = false;
				removeKeepScreenOn();
				launchTourOrTripsActivity(actionType);

			}

			@Override
			public void downloadedPercent(final float relative) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Tour progress fills the inner circle and any other section fills the
						// outer one.
						if ("Tour".equals(actionType)) {
							cityCirclesView.setPercentInside(relative);
						} else {
							cityCirclesView.setPercentOutside(relative);
						}

					}
				});

			}
		};

		// Keep screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		downloaderHandler = ResourcesStorage.downloadAudioData(guide, normalFileName, progressAwareDownloadListener, app);
	}

	@Override
	public void onBackPressed() {
		// In online mode the same transition pair used on entry is played when leaving.
		super.onBackPressed();
		if (AudioguideApp.ONLINE_MODE) {
			overridePendingTransition(R.anim.from_middle, R.anim.to_middle);
		}
	}

	/**
	 * Mutable tallies filled by countPoi; each starts at zero and each inc method adds the given
	 * amount.
	 */
	private class Counts {
		private int audios;
		private int photos;
		private int points;

		public int getAudios() {
			return audios;
		}

		public int getPhotos() {
			return photos;
		}

		public int getPoints() {
			return points;
		}

		public void incAudios(int i) {
			audios += i;
		}

		public void incPhotos(int i) {
			photos += i;
		}

		public void incPoints(int i) {
			points += i;
		}
	}
}

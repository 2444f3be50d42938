package cz.tellevia.audioguide.customgui;

import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cz.tellevia.audioguide.brno.AudioguideApp;
import cz.tellevia.audioguide.brno.R;
import cz.tellevia.audioguide.data.Guide;
import cz.tellevia.audioguide.files.ResourcesStorage;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ListGuidesActivity extends Activity 
{
	/** Tag for passing guides list as Intent extra parameter. */
	public static final String GUIDES_INTENT_KEY = "guidesKey";
	private ListView listView;
	private AudioguideApp app;
	private LocationManager locationManager; 
	protected ListGuidesDataAdapter listGuidesDataAdapter;
	private final Object lock = new Object();
	protected List<Guide> guides;
	/**
	 * Application-specific edit box for specification of prefix for filtered guides
	 * in list.
	 */
	private EditText filterEditText;
	/** Application-specific filter edit box. */
	private RelativeLayout filterBox;
	/** Input method manager for opening and closing virtual keyboard */
	private InputMethodManager imm;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/** Animating transition to a new activity */
		ListGuidesActivity.this.overridePendingTransition(R.anim.from_middle,R.anim.to_middle);
		app = (AudioguideApp) getApplicationContext();
		this.setContentView(R.layout.guides_list); 
		locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		this.filterEditText = (EditText) this.findViewById(R.id.filterEditText);
		filterBox = (RelativeLayout) this.findViewById(R.id.filterEditBox);
		
		LowerView lw = (LowerView)this.findViewById(R.id.lowerView);
		lw.setMiddleButtonClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ListGuidesActivity.this, CoverFlowGuidesActivity.class);
				// The FromList extra tells the cover-flow screen it was opened from this list;
				// this activity then finishes so the two screens replace each other.
				intent.putExtra("FromList", true);
				startActivity(intent);
				ListGuidesActivity.this.finish();
			}
		});

		lw.setRightButtonVisible(true);
		lw.setRightButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening the filter box only when hidden avoids asking for the keyboard again
				// while it is already showing.
				if(filterBox.getVisibility() != View.VISIBLE) {
					filterBox.setVisibility(View.VISIBLE);
					filterEditText.requestFocus();
					imm.showSoftInput(filterEditText, InputMethodManager.SHOW_IMPLICIT);	
				}
			}
		});		
		
		lw.getMiddleButton().setImageResource(R.drawable.coverflow01);
		
		this.filterEditText.addTextChangedListener( new TextWatcher() {		
			public void onTextChanged(CharSequence s, int start, int before,int count) {
			}		
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}		
			public void afterTextChanged(Editable s) {
				filterGuides();
			}
		});
		
		Runnable runnable = new Runnable() {			
			@Override
			public void run() {
				// Loading runs under the same lock as the version refresh in onResume, so guides
				// is not replaced while versions are being filled in.
				synchronized (lock) 
				{
					// Guides passed in the Intent are used directly; guides.xml is read only when
					// no list came with the Intent.
					if (getIntent().hasExtra(GUIDES_INTENT_KEY)) {
						guides = getIntent().getParcelableArrayListExtra(GUIDES_INTENT_KEY);				
					} 

					if (guides != null) {
						initView();
					} 
					else {
						ResourcesStorage.getMainXmlFile("guides.xml", app, new ResourcesStorage.DownloadListener() {
							
							@Override
							public void onDownloadFinished(File xmlFile) {
								processGuides(xmlFile);
							}
							
							@Override
							public void onDownloadFailed(final Exception ex) {
								// The download callback may arrive off the UI thread, so the error
								// dialog is posted to it.
								runOnUiThread(new Runnable() {										
									@Override
									public void run() {
										AudioguideApp.showDefaultDownloadError(ex, ListGuidesActivity.this);
									}
								});								
							}
							
							@Override
							public void onAlreadyDownloaded(File xmlFile) {
								processGuides(xmlFile);
							}
						});
					}
				}
			}
		};		                    
		
		AudioguideApp.showPleaseWaitDialogIfNeeded(runnable, this);	        
    }

	private void processGuides(File xmlFile) {
		guides = AudioguideApp.readGuidesList(xmlFile);
		initView();
	}
	
	
	/**
	 * Initialization of the application GUI.
	 */
	public void initView() {
		// Distances are computed and the list is sorted by city name before posting to the UI
		// thread, so the adapter always receives an already sorted list.
		final Map<Guide, Float> guidesDistances = AudioguideApp.countGuidesDistances(locationManager, guides);
		Collections.sort(guides, new AudioguideApp.GuideCityNameComparator());
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ListGuidesActivity.this.findViewById(R.id.guidesProgressbar).setVisibility(View.GONE);
				listView = (ListView) ListGuidesActivity.this.findViewById(R.id.guidesListView);			
				listView.setVisibility(View.VISIBLE);			

				/** 
				 * Copy of the guides list backing the adapter, used to resolve
				 * list item clicks. 
				 */				 
				final List<Guide> guidesCopy = new ArrayList<Guide>(guides);
				listGuidesDataAdapter = new ListGuidesDataAdapter(ListGuidesActivity.this,  R.id.guidesListView, guidesCopy, guidesDistances);
				listView.setAdapter(listGuidesDataAdapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
						Guide guide = guidesCopy.get(position);
						// A click toggles the item: an expanded guide collapses, any other guide
						// expands.
						if (listGuidesDataAdapter.isExpanded(guide)) {
							listGuidesDataAdapter.collapseListItem(view);
						} else {
							listGuidesDataAdapter.expandListItem(guide, view);
						}
					}
				});								
			}
		});                	
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Nothing is refreshed until onCreate has loaded guides; on the first resume, guides is
		// still null and the loading started in onCreate fills it.
		if (app != null && guides != null) {
			Runnable runnable = new Runnable() {			
				@Override
				public void run() {
					synchronized (lock) {
						app.fillGuideActualVersions(guides, app, new AudioguideApp.AsyncCallback() {		
							@Override
							public void finished() {
								// The view is rebuilt with the updated versions, and the current
								// filter text is applied again to the new adapter.
								initView();
								filterGuides();   
							}
						});
					}
				}
			};

			AudioguideApp.showPleaseWaitDialogIfNeeded(runnable, this);
		}

	}	

	/**
	 * Callback method for cancel button click. Cancel button is
	 * situated wihin filter edit box.
	 * @param view View of the cancel button.
	 */
	public void onFilterCancelClick(View view) {
		imm.hideSoftInputFromWindow(filterEditText.getWindowToken(), 0);
		// Clearing and re-adding all guides resets the adapter to the full list before the filter
		// text is cleared; while the guides are still loading there is no list yet.
		if (guides != null && listGuidesDataAdapter != null) {
			for (Guide actGuide : guides) {
				listGuidesDataAdapter.remove(actGuide);
			}
			listGuidesDataAdapter.addAll(guides);
		}
		filterBox.setVisibility(View.GONE);
		// Setting empty text also fires afterTextChanged, which runs filterGuides over the full
		// list again.
		filterEditText.setText("");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The adapter exists only after initView has run on the UI thread, so the null check
		// covers pausing while guides are still loading.
		if (this.listGuidesDataAdapter != null) {
			this.listGuidesDataAdapter.cancelDownload();
		}
	}
	
	/**
	 * Filters guides for list according of the filterEditText's text. Filter
	 * is operating over guides names and in case that a guide's name starts
	 * with filter's text (ignoring case and diacritics), guide is shown in the
	 * list.
	 */
	private void filterGuides() {
		if (guides != null && listGuidesDataAdapter != null) {
			// The adapter is changed only on the UI thread, because filterGuides is also reached
			// from the version-refresh callback in onResume.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Every guide is removed from the adapter before matches are added back, so
					// each guide appears at most once whatever the previous filter was.
					for (Guide actGuide : guides) {
						listGuidesDataAdapter.remove(actGuide);
					}
					// An empty filter restores the full list rather than matching nothing.
					if (filterEditText.getText().length() > 0) {
						for (Guide actGuide : guides) {
							// Both the guide name and the typed text go through removeDiacritics,
							// so the prefix test ignores case and accents: a name "Žďár" and a
							// filter "zd" both become "zdar" and "zd", so the guide is kept.
							if (removeDiacritics(actGuide.getName()).startsWith(removeDiacritics(filterEditText.getText().toString()))) {
								listGuidesDataAdapter.add(actGuide);
							}
						}
					}
					else {
						listGuidesDataAdapter.addAll(guides);
					}
					listGuidesDataAdapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	/**
	 * Removes diacrtitics from given string. If given string is null, returns null.
	 * @param in Input string.
	 * @return String with removed diacritics.
	 */
	private static String removeDiacritics(String in) {
		if (in == null) {
			return null;
		}
		// Lower-casing happens before NFD decomposition; decomposition splits an accented letter
		// into its base letter plus combining marks, and the regex then drops the marks, e.g.
		// "Brnó" becomes "brno".
		return Normalizer.normalize(in.toLowerCase(), Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}
}

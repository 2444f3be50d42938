package cz.tellevia.audioguide.customgui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;

import cz.tellevia.audioguide.brno.AudioguideApp;
import cz.tellevia.audioguide.brno.R;
import cz.tellevia.audioguide.data.Guide;
import cz.tellevia.audioguide.exc.NoCachedirException;
import cz.tellevia.audioguide.files.ResourcesStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The guides of guides.xml side by side; a tap opens a downloaded guide, the middle button switches
 * to the list of guides.
 */
public class CoverFlowGuidesActivity extends Activity {

	private ArrayList<Guide> guides;
	private Gallery gallery;
	private AudioguideApp app;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.from_middle, R.anim.to_middle);
		setContentView(R.layout.coverflow);
		app = (AudioguideApp) getApplicationContext();
		gallery = (Gallery) findViewById(R.id.guideImageGallery);
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Guide guide = guides.get(position);
				try {
					if (AudioguideApp.isGuideDownloaded(guide, app)) {
						AudioguideApp.launchGuideMainActivity(guide, CoverFlowGuidesActivity.this);
					}
				} catch (NoCachedirException e) {
					AudioguideApp.showDefaultNoCacheError(CoverFlowGuidesActivity.this);
				}
			}
		});

		LowerView lw = (LowerView) findViewById(R.id.lowerView);
		lw.setMiddleButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (guides != null) {
					Intent intent = new Intent(CoverFlowGuidesActivity.this, ListGuidesActivity.class);
					intent.putParcelableArrayListExtra(ListGuidesActivity.GUIDES_INTENT_KEY, guides);
					startActivity(intent);
					finish();
				}
			}
		});

		AudioguideApp.showPleaseWaitDialogIfNeeded(new Runnable() {
			@Override
			public void run() {
				ResourcesStorage.getMainXmlFile("guides.xml", app, new ResourcesStorage.DownloadListener() {
					@Override
					public void onDownloadFinished(File xmlFile) {
						showGuides(xmlFile);
					}

					@Override
					public void onDownloadFailed(Exception ex) {
						AudioguideApp.showDefaultDownloadError(ex, CoverFlowGuidesActivity.this);
					}

					@Override
					public void onAlreadyDownloaded(File xmlFile) {
						showGuides(xmlFile);
					}
				});
			}
		}, this);
	}

	private void showGuides(File xmlFile) {
		final ArrayList<Guide> loadedGuides = AudioguideApp.readGuidesList(xmlFile);
		Collections.sort(loadedGuides, new AudioguideApp.GuideCityNameComparator());
		final ArrayList<String> names = new ArrayList<String>();
		for (Guide guide : loadedGuides) {
			names.add(guide.getName());
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				guides = loadedGuides;
				gallery.setAdapter(new ArrayAdapter<String>(CoverFlowGuidesActivity.this, R.layout.list_text_view, names));
			}
		});
	}
}

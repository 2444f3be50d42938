/*
 * Lists points and, on a tap, opens the info screen for the tapped point's id. The guide, action
 * tag, store order and localization are passed along.
 */
package cz.tellevia.audioguide.app;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cz.tellevia.audioguide.brno.AudioguideApp;
import cz.tellevia.audioguide.data.PointData;

/**
 * Activity which shows a list of points to user
 */
public class PointListActivity extends AbstractPointListActivity<PointData> {
	
	@Override
	protected AdapterView.OnItemClickListener getOnItemClickListener() {
		return new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The item is fetched only when the parent is a ListView; taps from any other
				// adapter view are ignored.
				ListView lv = null;
				if (parent instanceof ListView) {
					lv = (ListView)parent;
				}
				
				if (lv != null) {
					PointData pointData = (PointData) lv.getItemAtPosition(position);
					String pointId = pointData.getId();

					AudioguideApp.launchPointInfoActivity(PointListActivity.this, pointId, guide, actionTypeTag,
							storeOrder, localizationId);
				}
			}
		};
	}
}

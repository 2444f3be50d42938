/*
 * Lists the sub-points of one parent point, which arrives as a parcelable extra, and opens
 * SubPointInfoActivity for the tapped row. The click listener forwards the whole parent point
 * together with the chosen sub-point's id. It also forwards the inherited guide, type tag, store
 * order and localization fields.
 */
package cz.tellevia.audioguide.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import cz.tellevia.audioguide.brno.R;
import cz.tellevia.audioguide.customgui.LowerView;
import cz.tellevia.audioguide.data.PointData;
import cz.tellevia.audioguide.data.SubPoint;

/**
 * Class which represents list view of all subpoints of a parent point.
 *
 */
public class SubPointListActivity extends AbstractPointListActivity<SubPoint> {

    // field constants
    /** Point data id. */
    public static final String POINT_DATA_ID_KEY = "pointDataID";
    /** Parent point for sub point list display. */
    private PointData pointData;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener reads pointData only at click time, so setting it after super.onCreate
        // works as long as no tap arrives first.
        pointData = getIntent().getParcelableExtra(POINT_DATA_ID_KEY);
        ((LowerView) findViewById(R.id.lowerView)).setMiddleButtonVisible(false);
    }

    @Override
    protected AdapterView.OnItemClickListener getOnItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // launch new subpoint info activity
                SubPoint subPoint = (SubPoint) parent.getItemAtPosition(position);
                Intent intent = new Intent(view.getContext(), SubPointInfoActivity.class);
                intent.putExtra(SubPointInfoActivity.GUIDE_INTENT_KEY, guide);
                intent.putExtra("pointId", pointData.getId());
                // SubPointInfoActivity.readPointData searches this parent's sub-points for the id
                // below and throws IllegalArgumentException when none matches, so both extras must
                // come from the same parent.
                intent.putExtra(SubPointInfoActivity.POINT_DATA_ID_KEY, pointData);
                intent.putExtra(SubPointInfoActivity.SUB_POINT_ID_KEY, subPoint.getId());
                intent.putExtra("actionTypeTag", actionTypeTag);
                intent.putExtra("storeOrder", storeOrder);
                intent.putExtra("localizationId", localizationId);
                startActivity(intent);
            }
        };
    }
}

package cz.tellevia.audioguide.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cz.tellevia.audioguide.brno.R;
import cz.tellevia.audioguide.customgui.LowerView;
import cz.tellevia.audioguide.data.PointData;
import cz.tellevia.audioguide.data.SubPoint;

/**
 * Activity that takes information about SubPoint, and displays
 * all this info about this subPoint user chose from SubPoint's list.
 *
 */
public class SubPointInfoActivity extends AbstractPointInfoActivity<SubPoint> {

    /** Key for the parent point data. */
    public static final String POINT_DATA_ID_KEY = "PointDataId";
    /** Key for id of the subpoint. */
    public static final String SUB_POINT_ID_KEY = "SubPointDataId";
    /** TAG for logging purposes. */
    protected static final String LOG_TAG = SubPointInfoActivity.class.getSimpleName();

    /** Parent point id. */
    private String parentPointId;
    /** Subpoint id. */
    private String subPointDataId;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sub-point info shows only the left button of the lower bar.
        LowerView lw = (LowerView) findViewById(R.id.lowerView);
        lw.setMiddleButtonVisible(false);
        lw.setRightButtonVisible(false);
        findViewById(R.id.moreInfoBtn).setVisibility(View.GONE);
    }

    @Override
    protected SubPoint readPointData(final Intent intent) {

        // The parent point comes from the activity's own intent, not the intent parameter.
        PointData parentPointData = getIntent().getExtras().getParcelable(POINT_DATA_ID_KEY);
        subPointDataId = getIntent().getExtras().getString(SUB_POINT_ID_KEY);

        parentPointId = parentPointData.getId();

        for (SubPoint item : parentPointData.getSubPoints()) {
            // The match is an exact string comparison of ids.
            if (item.getId().compareTo(subPointDataId) == 0) {
                return item;
            }
        }
        // An id absent from the parent's sub-points is an error rather than an empty screen.
        throw new IllegalArgumentException("SubPoint with id = \"" + subPointDataId + "\" not found.");
    }

    /** Start activity for a text of the current subpoint. In this case we transfer parent point id
     * and current subpoint id.
     * @param v view of which method is called
     */
    @Override
    public void textClick(final View v) {
        // This intent carries the parent point id plus the subpoint tag, so the text screen can
        // locate the subpoint inside its parent.
        Intent myIntent = new Intent(v.getContext(), PointTextActivity.class);
        // loaded point id
        myIntent.putExtra("PointId", parentPointId);
        // guide for the this point
        myIntent.putExtra(PointTextActivity.GUIDE_INTENT_KEY, guide);
        // type of this point
        myIntent.putExtra("ActionTypeTag", actionTypeTag);

        // order of the last poi in front list
        myIntent.putExtra("StoreOrder", storeOrder);
        myIntent.putExtra("subpointTag", subPointDataId);
        myIntent.putExtra("localizationKey", localizationId);
        startActivity(myIntent);
    }
}

package cz.tellevia.audioguide.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.tellevia.audioguide.brno.AudioguideApp;
import cz.tellevia.audioguide.brno.R;
import cz.tellevia.audioguide.data.SubPoint;

import java.util.ArrayList;

/**
 * Custom adapter for displaying subpoints in the ListView activity.
 *
 */
public class SubPointDataAdapter extends ArrayAdapter<SubPoint> {

    /** It is used to access asynchronous image manager, which is responsible for loading scaled
     *  versions of original images of points or subpoints into the memory. */
    public ImageManager imageManager;
    /** Path to the folder with app data. */
    private String folderPath;

    /**
     * SubPoints that will be displayed in List View activity.
     */
    private final ArrayList<SubPoint> items;
    /** Inflater that is responsible for generating UI from specified xml file. */
    private final LayoutInflater mInflater;

    /**
     * Custom adapter for displaying subpoints in the ListView activity.
     * @param activity
     *            Activity in which items will be displayed
     * @param textViewResourceId
     *            Id of the textView
     * @param objects
     *            Objects that will be displayed
     */
    public SubPointDataAdapter(final Activity activity, final int textViewResourceId, final ArrayList<SubPoint> objects) {
        super(activity, textViewResourceId, objects);
        this.items = objects;

        // we set the correct path for the data storage
        AudioguideApp application = (AudioguideApp) activity.getApplicationContext();
        SharedPreferences settingsActivity = PreferenceManager.getDefaultSharedPreferences(application);

        // Without a stored "StoragePath" the folder path stays null and thumbnails are skipped in
        // getView.
        folderPath = settingsActivity.getString("StoragePath", null);

        // create inflater from the context
        this.mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The display size is passed to the image manager, which loads scaled versions of the
        // images.
        int displayWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
        int displayHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
        imageManager = application.instantiateImageManager(displayWidth, displayHeight);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;

        if (v == null) {
            v = mInflater.inflate(R.layout.datalistrow, null);
            holder = new ViewHolder();
            holder.pointImage = (ImageView) v.findViewById(R.id.poiImage);
            holder.pointNrText = (TextView) v.findViewById(R.id.pointNrTextView);
            holder.pointTitleText = (TextView) v.findViewById(R.id.poiDescription);
            holder.pointText = (TextView) v.findViewById(R.id.pointText);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        SubPoint item = items.get(position);

        if (item != null) {

            holder.pointNrText.setText(item.getId());
            holder.pointTitleText.setText(item.getTitle());
            holder.pointText.setMaxLines(4);
            holder.pointText.setText(Html.fromHtml(item.getText()),
                    TextView.BufferType.SPANNABLE);
            String fileName = item.getThumbImg();
            if (folderPath != null && fileName != null) {
                // The file name is set as the image view's tag before the asynchronous load.
                holder.pointImage.setTag(fileName);
                imageManager.displayImage(fileName, folderPath, holder.pointImage);
            } else {
                // a recycled row shows no other sub-point's thumbnail
                holder.pointImage.setImageDrawable(null);
            }
        }
        return v;
    }

    /**
     * Holder class for faster view objects displaying.
     *
     */
    public static class ViewHolder{
        /** Id of the point. */
        TextView pointNrText;
        /** Image of the point. */
        ImageView pointImage;
        /** Title of the point. */
        TextView pointTitleText;
        /** Text of the point. */
        TextView pointText;
    }
}

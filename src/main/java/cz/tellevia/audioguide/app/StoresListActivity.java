package cz.tellevia.audioguide.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cz.tellevia.audioguide.brno.AudioguideApp;
import cz.tellevia.audioguide.brno.R;
import cz.tellevia.audioguide.data.Store;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class represents list of stores of same type.
 *
 */
public class StoresListActivity extends AbstractWeatherActivity {

    /** Intent extra key for the list of stores. */
    public static final String STORES_INTENT_KEY = "Stores";
    /** Key which says in which localization is app. */
    public static final String LOCALIZATION_KEY = "localizationKey";
    /** Key which says in what type of point has started previous one. */
    public static final String ACTION_TYPE_TAG_KEY = "ActionTypeTag";
    /** Key that says in what category is specified any point. */
    public static final String POI_TYPE_KEY = "poiTypeKey";
    /** Store type : icon alias. */
    private static final Map<String, String> iconsAliases;
    static {
        // The aliases map a store type to the icon base name used in drawables, such as "muzeum"
        // to "muzea"; the map is made unmodifiable after filling.
        Map<String, String> iconsAliasesTemp = new HashMap<String, String>();
        iconsAliasesTemp.put("programy", "zabava");
        iconsAliasesTemp.put("muzeum", "muzea");
        iconsAliases = Collections.unmodifiableMap(iconsAliasesTemp);
    }

    /**
     * Map of pairs : "store type string" - "image resource id". Store icons are in a drawable folder.
     * For each store two versions exist, for standard
     * and "pressed" button. Example: "canvas" file with standard image is marked as "canvas01.png",
     * and with "pressed" image as "canvas02.png".
     */
    private final Map<String, Integer[]> typesIcons = new HashMap<String, Integer[]>();

    /**
     * Map of pairs : "store type string" - "store type translation id from strings". (Store type
     * translation "accomodation" - "Ubytování"), this map is used to cache values of
     * those translations.
     */
    private final Map<String, Integer> typesCaptions = new HashMap<String, Integer>();

    /**
     * List of stores for list activity.
     */
    private ArrayList<Store> stores;

    /**
     * localizationId, as passed from previous activity with key "localizationKey".
     */
    private String localizationKey;

    /** Type of point(store). */
    private String actionTypeTag;

    @Override
    protected int getLayoutId() {
        return R.layout.stores_grid;
    }

    @Override
    protected int getInAnim() {
        return R.anim.slide_from_left;
    }

    @Override
    protected int getOutAnim() {
        return R.anim.slide_to_right;
    }
    /** Category of point(store). */
    private String poiType;
    /** Grid view of all the stores. */
    private GridView gridView;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All four extras are read without null checks, so the launching intent must carry an
        // extras bundle.
        stores = getIntent().getExtras().getParcelableArrayList(STORES_INTENT_KEY);
        localizationKey = getIntent().getExtras().getString(LOCALIZATION_KEY);
        actionTypeTag = getIntent().getExtras().getString(ACTION_TYPE_TAG_KEY);
        poiType = getIntent().getExtras().getString(POI_TYPE_KEY);
        gridView = (GridView) findViewById(R.id.centerGridView);
        gridView.setAdapter(new StoresDataAdapter(this, R.layout.list_text_view, stores));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
                // method for launching store activity

                Store store = (Store) gridView.getItemAtPosition(position);
                StoresListKey storesListKey = (StoresListKey) v.getTag();
                // The tapped cell is reset to its normal (index 0) icon before navigating, undoing
                // the pressed icon set by the touch listener.
                storesListKey.getStoreImageView().setImageResource(getImageResource(store.getType())[0]);
                // launch activity for this store type
                ((AudioguideApp) getApplicationContext()).launchPointListActivity(StoresListActivity.this, actionTypeTag, store, guide, poiType,
                        localizationKey);
            }
        });
    }

    /**
     * Method for getting translations for specific store type. Translations are valid in this case
     * only for application default locale.
     * @param type of store
     * @return store type translation, for example {@code Type store : "accomodation"} returns {@code Integer representation of ("Accomodation")}
     */
    public Integer getTypeCaption(final String type) {
        // if it has been already used, return it
        Integer value;
        // The caption cache holds only types that resolved by reflection; unknown types fall back
        // to pamatky each time and are never stored.
        if (typesCaptions.containsKey(type)) {
            value = typesCaptions.get(type);
        } else {
            try {
                // field in R.string class for getting field :
                Field stringField = R.string.class.getField(type);
                value = (Integer) stringField.get(null);
                // cache this value
                typesCaptions.put(type, value);
            } catch (NoSuchFieldException e) {
                // All three reflection failures fall back to the same pamatky caption.
                value = R.string.pamatky;
            } catch (IllegalArgumentException e) {
                value = R.string.pamatky;
            } catch (IllegalAccessException e) {
                value = R.string.pamatky;
            }
        }
        return value;
    }

    /**
     * Method for getting store icons. It first try to use specific aliases for some types
     * (if they correspond to some icons in drawables). Then, try to search for field icon ID
     * in R.drawable class for getting field.
     * @param type type of store
     * @return icons for store type, first input is for store which is not pressed, second is for pressed
     */
    public Integer[] getImageResource(final String type) {
        // if it has been already used, return it
        Integer[] value;
        // The cache lookup uses the raw type, while entries are stored under the aliased name; an
        // aliased type such as "programy" therefore misses the cache and is resolved by reflection
        // again.
        if (typesIcons.containsKey(type)) {
            value = typesIcons.get(type);
        } else {
            // before pressing some store has icon with 01 tag
            String imageName = type;
            // The alias replaces the type only for building the drawable name.
            if (iconsAliases.containsKey(type)) {
                imageName = iconsAliases.get(type);
            }
            try {
                // Both the "01" (normal) and "02" (pressed) drawables must exist; if either is
                // missing the pamatky pair is used. For example, "muzeum" resolves muzea01 and
                // muzea02.
                Field stringField01 = R.drawable.class.getField(imageName + "01");
                Field stringField02 = R.drawable.class.getField(imageName + "02");
                value = new Integer[]{(Integer) stringField01.get(null), (Integer) stringField02.get(null)};
                typesIcons.put(imageName, value);
            } catch (NoSuchFieldException e) {
                // Fallback pairs are not cached, so the same lookup is repeated on every call.
                value = new Integer[]{R.drawable.pamatky01, R.drawable.pamatky02};
            } catch (IllegalArgumentException e) {
                value = new Integer[]{R.drawable.pamatky01, R.drawable.pamatky02};
            } catch (IllegalAccessException e) {
                value = new Integer[]{R.drawable.pamatky01, R.drawable.pamatky02};
            }
        }
        return value;
    }

    /**
     * View holder for one store cell of the grid.
     */
    private class StoresListKey {

        /**
         * Name of store.
         */
        private final TextView storeNameView;
        /**
         * Image view of the store.
         */
        private final ImageView storeImageView;

        /**
         * Constructor which takes name of the store and image view of the store.
         * @param storeNameViewIn store name
         * @param storeImageViewIn store image
         */
        public StoresListKey(final TextView storeNameViewIn, final ImageView storeImageViewIn) {
            this.storeNameView = storeNameViewIn;
            this.storeImageView = storeImageViewIn;
        }

        /**
         * Getter for store name view.
         * @return text view
         */
        public TextView getStoreNameView() {
            return storeNameView;
        }

        /**
         * Getter for store image view.
         * @return image view
         */
        public ImageView getStoreImageView() {
            return storeImageView;
        }
    }

    /**
     * Adapter for stores data. We override only getView method, rest is default implementation of
     * ArrayAdapter.
     */
    private class StoresDataAdapter extends ArrayAdapter<Store> {

        /** Data of all the stores. */
        private final ArrayList<Store> items;
        /** Layout inflater which handles inflations of layouts into views. */
        private final LayoutInflater mInflater;

        /**
         * Default constructor.
         * @param activity
         *            current activity
         * @param textViewResourceId
         *            resource of text view
         * @param objects
         *            objects(store data) which are displayed in a grid
         */
        public StoresDataAdapter(final Activity activity, final int textViewResourceId, final ArrayList<Store> objects) {
            super(activity, textViewResourceId, objects);
            this.items = objects;
            this.mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Overridden definition of getting view displayed in a grid. Holder is used for better speed.
         */
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View v = convertView;
            TextView storeNameView;
            ImageView storeImageView;
            Store item = items.get(position);
            // Index 0 is the normal icon and index 1 the pressed icon.
            final Integer[] imageResources = getImageResource(item.getType());

            // A recycled view keeps its StoresListKey tag, so the child views are looked up only
            // when a new row is inflated.
            if (v == null) {
                v = mInflater.inflate(R.layout.stores_list_item, null);
                storeNameView = (TextView) v.findViewById(R.id.storeName);
                storeImageView = (ImageView) v.findViewById(R.id.storeImage);
                StoresListKey storesListKey = new StoresListKey(storeNameView, storeImageView);
                // holder pattern for better light-weight cell rendering
                v.setTag(storesListKey);

            } else {
                StoresListKey storesListKey = (StoresListKey) v.getTag();
                storeNameView = storesListKey.getStoreNameView();
                storeImageView = storesListKey.getStoreImageView();
            }

            storeNameView.setText(getTypeCaption(item.getType()));
            storeImageView.setImageResource(imageResources[0]);
            final ImageView view = storeImageView;
            // A new listener is set on every bind, so it always uses this position's icons even
            // when the view is recycled.
            storeImageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View v, final MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        view.setImageResource(imageResources[1]);
                    }
                    // Returning false leaves the touch unconsumed, so the grid's item click still
                    // fires.
                    return false;
                }
            });
            return v;
        }
    }
}

/*
 * Lets the user pick a category of nearby places. The chosen category's type codes are handed to
 * NearPlacesActivity together with the location extras this screen was started with. The static
 * showNearPlaces overloads start this screen either with a longitude and latitude (given directly,
 * taken from a feature's interior point, or taken from a bounding box centre) or with a flag
 * asking for the current location. CATEGORIES drives both the list on screen and the icon lookup
 * in findIcon. When the near places screen returns RESULT_OK, this screen passes it on and closes.
 */
package com.galrodor.android.droyd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galrodor.android.navdroyd.R;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.GeometryUtils;

public class PlaceCategoryActivity extends Activity
{
    /**
     * Entry 0 is the "all" category, whose codes repeat every single-category code in the same
     * order. It must stay first, because findIcon skips index 0 and openNearPlacesActivity treats
     * index 0 as "all". List positions equal array indices, because the adapter is built on this
     * array.
     */
    static final POIType[] CATEGORIES =
    {
        new POIType(R.string.poi_cat_all, R.drawable.icon_poi_general,
                "23150408", "23150411", "23150806", "23150805", "2117000", "23151004", "23150807", "23151007",
                "23150600", "23150501", "23150505", "23150815", "23150403", "2342600", "2230000", "23150416",
                "23150404", "23150420", "23150203", "23150313", "23150304", "23150318", "23150108", "23150315"),
        new POIType(R.string.poi_cat_hotel, R.drawable.icon_23150408, "23150408"),
        new POIType(R.string.poi_cat_restaurant, R.drawable.icon_23150411, "23150411"),
        new POIType(R.string.poi_cat_shopping, R.drawable.icon_23150806, "23150806"),
        new POIType(R.string.poi_cat_supermarket, R.drawable.icon_23150805, "23150805"),
        new POIType(R.string.poi_cat_parking_area, R.drawable.icon_2117000, "2117000"),
        new POIType(R.string.poi_cat_parking_garage, R.drawable.icon_23151004, "23151004"),
        new POIType(R.string.poi_cat_car_rental, R.drawable.icon_23150807, "23150807"),
        new POIType(R.string.poi_cat_gas_station, R.drawable.icon_23151007, "23151007"),
        new POIType(R.string.poi_cat_police, R.drawable.icon_23150600, "23150600"),
        new POIType(R.string.poi_cat_hospital, R.drawable.icon_23150501, "23150501"),
        new POIType(R.string.poi_cat_pharmacy, R.drawable.icon_23150505, "23150505"),
        new POIType(R.string.poi_cat_bank, R.drawable.icon_23150815, "23150815"),
        new POIType(R.string.poi_cat_sport_center, R.drawable.icon_23150403, "23150403"),
        new POIType(R.string.poi_cat_bowling_center, R.drawable.icon_2342600, "2342600"),
        new POIType(R.string.poi_cat_golf_course, R.drawable.icon_2230000, "2230000"),
        new POIType(R.string.poi_cat_amusement_park, R.drawable.icon_23150416, "23150416"),
        new POIType(R.string.poi_cat_casino, R.drawable.icon_23150404, "23150404"),
        new POIType(R.string.poi_cat_nightlife, R.drawable.icon_23150420, "23150420"),
        new POIType(R.string.poi_cat_theater, R.drawable.icon_23150203, "23150203"),
        new POIType(R.string.poi_cat_cinema, R.drawable.icon_23150313, "23150313"),
        new POIType(R.string.poi_cat_museum, R.drawable.icon_23150304, "23150304"),
        new POIType(R.string.poi_cat_historic, R.drawable.icon_23150318, "23150318"),
        new POIType(R.string.poi_cat_tourist_office, R.drawable.icon_23150108, "23150108"),
        new POIType(R.string.poi_cat_tourist_attraction, R.drawable.icon_23150315, "23150315")
    };

    /**
     * Returns the icon of the first single category that lists the code; for example "2117000"
     * gives icon_2117000, and a code that no single category lists gets the general icon.
     */
    public static int findIcon(String type)
    {
        // enumerate all categories except "all"
        for(int i=1; i<CATEGORIES.length; i++)
        {
            POIType cat = CATEGORIES[i];

            // enumerate all type codes of the category
            for(int j=0; j<cat.typecodes.length; j++)
                if(type.equals(cat.typecodes[j]))
                    return cat.icon;
        }

        // return the "all" icon as fallback
        return R.drawable.icon_poi_general;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setTitle(R.string.poi_title_categories);
        setContentView(R.layout.fullscreen_list);

        ListView list_view = (ListView)findViewById(R.id.list);
        list_view.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapter_view,
                                    View view, int index, long id)
            {
                // The tapped position is used directly as an index into CATEGORIES.
                openNearPlacesActivity(index);
            }
        });

        CategoryAdapter adapter = new CategoryAdapter();
        list_view.setAdapter(adapter);
    }

    public void openNearPlacesActivity(int cat_index)
    {
        Intent new_intent = new Intent(this, NearPlacesActivity.class);
        // REORDER_TO_FRONT brings an already running NearPlacesActivity to the front instead of
        // stacking a new one.
        new_intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Copies the extras set by the showNearPlaces launchers, either lon and lat or
        // atCurLocation, so the near places screen searches at the same spot.
        new_intent.putExtras(getIntent().getExtras());

        new_intent.putExtra("types", CATEGORIES[cat_index].typecodes);

        // the "all" category shows each place with its own icon
        if(cat_index==0)
            new_intent.putExtra("withIcons", true);

        // Waits for a result so that a RESULT_OK from the near places screen can close this screen
        // too.
        startActivityForResult(new_intent, REQUEST_CODE_NEAR_PLACES);
    }

    /**
     * onActivityResult matches only this request code.
     */
    private static final int REQUEST_CODE_NEAR_PLACES = 0x0000;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode==REQUEST_CODE_NEAR_PLACES && resultCode==RESULT_OK)
        {
            // pass the result on and close
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Uses an interior point of the feature's shape as longitude and latitude; if no such point is
     * found, nothing is opened.
     */
    public static void showNearPlaces(Activity this_act, Feature feature)
    {
        DoublePoint p = new DoublePoint();
        if(GeometryUtils.getInteriorPoint(feature.shape, p))
            showNearPlaces(this_act, p.x, p.y);
    }

    public static void showNearPlaces(Activity this_act, BoundingBox bb)
    {
        // Searches from the box centre; for example x 10, dx 2, y 50, dy 1 gives 11 and 50.5.
        double x = bb.x+bb.dx/2, y = bb.y+bb.dy/2;
        showNearPlaces(this_act, x, y);
    }

    /**
     * Sends no coordinates, only the atCurLocation flag, which openNearPlacesActivity forwards
     * along with the chosen type codes.
     */
    public static void showNearPlaces(Activity this_act)
    {
        Intent intent = new Intent(this_act, PlaceCategoryActivity.class);
        intent.putExtra("atCurLocation", true);
        this_act.startActivity(intent);
    }

    /**
     * The coordinates travel as lon and lat extras and are forwarded unchanged to the near places
     * screen.
     */
    public static void showNearPlaces(Activity this_act, double lon, double lat)
    {
        Intent intent = new Intent(this_act, PlaceCategoryActivity.class);
        intent.putExtra("lon", lon);
        intent.putExtra("lat", lat);
        this_act.startActivity(intent);
    }

    /**
     * Backed by CATEGORIES itself, so row positions match category indices.
     */
    class CategoryAdapter extends ArrayAdapter<POIType>
    {
        public  CategoryAdapter()
        {
            super(PlaceCategoryActivity.this, R.layout.poi_cat_row, CATEGORIES);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // The base adapter inflates or reuses a poi_cat_row view, and its text is then
            // replaced by the category's string resource, with the icon set as the left drawable.
            // The cast requires the row layout's root to be a TextView.
            TextView text = (TextView) super.getView(position, convertView, parent);
            text.setText(getString(CATEGORIES[position].name));
            text.setCompoundDrawablesWithIntrinsicBounds(CATEGORIES[position].icon,0,0,0);

            return text;
        }
    }
}

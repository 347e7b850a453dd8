/*
 * Lists the places nearest to either the device's current fine location or a longitude and
 * latitude passed in the intent, and lets the user open one on the map or route to it.
 * handleIntent picks the source; useCurrentLocation waits for a single location fix behind a
 * progress dialog, then hands the position to useLocation. useLocation asks the map component for
 * nearby features of the intent's type codes and fills the shared features vector, which
 * PlaceAdapter draws and the click handler indexes into. Any empty result or missing fix ends in
 * fail, which closes the activity once its alert is dismissed.
 */
package com.galrodor.android.droyd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galrodor.android.geomap.MapComponentAndroid;
import com.galrodor.android.navdroyd.R;
import com.galrodor.android.util.AndroidUtils;
import com.galrodor.android.util.ListDialogBuilder;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.navigation.Location;
import com.galrodor.map.geomap.gui.OnFeaturesListener;
import com.galrodor.map.geomap.gui.guidance.LocationListener;
import com.galrodor.map.geomap.gui.guidance.LocationProducer;
import com.galrodor.map.geomap.gui.guidance.SensorData;

import java.text.DecimalFormat;
import java.util.Vector;

public class NearPlacesActivity extends Activity {
    
    public static final String PARAM_TYPES = "types";
    public static final String PARAM_AT_CUR_LOCATION = "atCurLocation";
    public static final String PARAM_LON = "lon";
    public static final String PARAM_LAT = "lat";
    public static final String PARAM_WITH_ICONS = "withIcons";
    
    ListView list_view = null;
    /**
     * Shared by the query callback, the adapter and the click handler, so a list position maps
     * straight to its feature.
     */
    Vector<Feature> features = new Vector<Feature>();
    DecimalFormat dist_format = new DecimalFormat("@@");
    
    ProgressDialog pbarDialog = null;
    LocationListener locationListener = null;
    boolean withIcons = false;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fullscreen_list);
        
        list_view = (ListView)findViewById(R.id.list);
       	list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        		// The position is used directly as an index because the adapter returns rows in
        		// the same order as this vector.
        		final Feature feature = features.get(position);
	   	    	final String name = (String)feature.properties.getProperty("Sehenswuerdigkeit");
    			openFeatureMenu(name,feature);
        	}
        });
       	
       	handleIntent(getIntent());
    }
    
    /**
     * Can be called more than once: clearing the field makes later calls do nothing, so the fix
     * callback, the last-location button and onDestroy can all call it.
     */
    protected void disposeLocationListener() {
    	if (locationListener != null) {
    		LocationProducer locProducer = ((DroydApplication)getApplication()).getLocationProducer();
        	if (locProducer != null)
        		locProducer.removeLocationListener(locationListener);
        	locationListener = null;
    	}
    }
    
    @Override 
    protected void onDestroy() {
    	disposeLocationListener();
    	super.onDestroy();
    }
    
	protected void openFeatureMenu(final String name, final Feature feature) {
	 	 ListDialogBuilder builder = new ListDialogBuilder(this);
	 	 if (name != null)
	 		 builder.setTitle(name);
	 	 // Named places keep their own name. Unnamed ones get the localized fallback, so the map,
	 	 // guidance and routing calls always receive a label, while the dialog title is only set
	 	 // for named places.
	 	 final String s;
	 	 if (name != null)
	 		 s = name;
	 	 else
	 		 s = getString(R.string.unnamed);
	 	 builder.addEntry(R.string.poi_menu_show_map, new View.OnClickListener() {
	 		 	public void onClick(View view) {
	 		 		DroydMapActivity.showFeatureOnMap(NearPlacesActivity.this,s,feature);
	 		 		// Every menu action reports RESULT_OK and closes this list, so the caller
	 		 		// knows a place was acted on.
	 		 		setResult(Activity.RESULT_OK);
	 		 		finish();
	 		 	}
	 	 });
	 	 // Only one of the two entries is added: live guidance when it is enabled, otherwise route
	 	 // planning.
	 	 if (DroydMapActivity.GUIDANCE_ENABLED) {
	 		 builder.addEntry(R.string.map_menu_guide_here, new View.OnClickListener() {
	 		 	public void onClick(View view) {
	 		 		DroydMapActivity.startGuidance(NearPlacesActivity.this,s,feature);
	 		 		setResult(Activity.RESULT_OK);
	 		 		finish();
	 		 	}
	 	 	});
	 	 }
	 	 else {
	 		 builder.addEntry(R.string.map_menu_find_route, new View.OnClickListener() {
	 		 	public void onClick(View view) {
	 		 		DroydMapActivity.startRoutePlaning(NearPlacesActivity.this,s,feature);
	 		 		setResult(Activity.RESULT_OK);
	 		 		finish();
	 		 	}
	 	 	});
	 	 }
	 	 builder.create().show();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// The intent is replaced before handling because useLocation reads the type codes from
		// getIntent(), not from the intent passed in here.
		setIntent(intent);
		handleIntent(intent);
	}
	
	protected void handleIntent(Intent intent) {
		if (intent.getBooleanExtra(PARAM_AT_CUR_LOCATION,false))
    		useCurrentLocation();
    	else {
    		// Missing coordinates default to 0, so an intent without them searches around
    		// longitude 0, latitude 0.
    		double lon = intent.getDoubleExtra(PARAM_LON,0);
    		double lat = intent.getDoubleExtra(PARAM_LAT,0);
    		useLocation(lon,lat);
    	}
    	// The adapter reads this flag each time a row is drawn, not when the list is built.
    	withIcons = intent.getBooleanExtra(PARAM_WITH_ICONS,false);
	}
	
	void useCurrentLocation() {
		LocationProducer locProducer = ((DroydApplication)getApplication()).getLocationProducer();
		// Needs a producer that can supply a fine location; otherwise the user only gets the
		// disabled-location alert, which finishes the activity.
		if (locProducer != null && locProducer.isLocationAvailable(LocationProducer.FLAG_LOCATION_FINE)) {
			locationListener = new LocationListener() {	
				public void onSensorChanged(SensorData data) {}
				public void onLocationChanged(Location loc) {
					// Only the first fix is used: the listener removes itself before doing
					// anything else.
					disposeLocationListener();
					// pbarDialog is null if the user has already dismissed the dialog, so this
					// check avoids dismissing it twice.
					if (pbarDialog != null)
						pbarDialog.dismiss();
					if (loc != null)
						useLocation(loc.posX,loc.posY);
					else
						fail(R.string.location_not_resolved);
				}
			};
			locProducer.addLocationListener(locationListener, LocationProducer.FLAG_LOCATION_FINE);
			 
			 pbarDialog = new ProgressDialog(this);
			 pbarDialog.setOwnerActivity(this);
			 pbarDialog.setCancelable(true);
			 pbarDialog.setMessage(getString(R.string.lookup_location));
			 AndroidUtils.finishOnCancel(pbarDialog,android.R.string.cancel,this);
			 pbarDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface arg0) {
						// Clearing the field here is what lets the fix callback know that the
						// dialog has already gone.
						pbarDialog = null;
					}
			 });
			 
			 // The last known fix is copied into this object only when getLastLocation returns
			 // true, and only then is the shortcut button offered.
			 final Location lastLocation = new Location();
			 if (locProducer.getLastLocation(LocationProducer.FLAG_LOCATION_FINE, lastLocation)) {
				 pbarDialog.setButton(DialogInterface.BUTTON_POSITIVE,getString(R.string.last_location),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The listener is removed first so a later live fix cannot start a
							// second search after the user has chosen the cached position.
							disposeLocationListener();
							useLocation(lastLocation.posX,lastLocation.posY);
						}
					});
			 }
			 	
			 pbarDialog.show();
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.gps_disabled);
			AndroidUtils.finishOnCancel(builder,android.R.string.ok,this);
			builder.show();
		}
	}
	
	/**
	 * x is the longitude and y the latitude, in the order handleIntent and the location callback
	 * pass them.
	 */
	void useLocation(double x,double y) {
		String[] typecodes = getIntent().getStringArrayExtra(PARAM_TYPES);
		MapComponentAndroid map_component = ((DroydApplication)getApplication()).getMapComponent();
    	// The callback clears the list before refilling it, so a repeated search replaces the old
    	// results instead of adding to them.
    	map_component.findNearestFeatures(typecodes,x,y,30,new OnFeaturesListener() {
			public void onFeatures(Feature[] feature_array) {
       			features.clear();
       			if (feature_array == null || feature_array.length == 0)
       				fail(R.string.nothing_found_nearby);
       			else {
       				for (int i = 0; i < feature_array.length; i++)
           				features.add(feature_array[i]);
           			((PlaceAdapter)list_view.getAdapter()).notifyDataSetChanged();
       			}
    		}
    	});
    	// A new adapter is set on every call; it holds no rows of its own and always reads the
    	// shared features vector.
    	PlaceAdapter place_adapter = new PlaceAdapter();
    	list_view.setAdapter(place_adapter);
    	registerForContextMenu(list_view);
	}
	
	protected void fail(int msg_id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg_id);
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.ok,null);
		AlertDialog dialog = builder.create();
		// Dismissing the alert by any means, whether OK, back or cancel, closes the activity,
		// since there is nothing left to show.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface arg0) {
				finish();
			}
		});
		dialog.show();
	}

	class PlaceAdapter extends BaseAdapter {
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		/**
		 * "@@" keeps exactly two significant digits.
		 */
		DecimalFormat dist_format = new DecimalFormat("@@");
		
		public int getCount() {
			return features.size();
		}

		public Object getItem(int position) {
			return features.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int index, View view, ViewGroup parent) {
			if (view == null)
                view = inflater.inflate(R.layout.poi_row,null);
            
            TextView name_view = (TextView)view.findViewById(R.id.poi_row_name);
            TextView dist_view = (TextView)view.findViewById(R.id.poi_row_distance);
            
            Feature entry = features.get(index);
            
            // The distance property is read as metres. For example, 856 gives "860m" and 1234
            // gives 1234/1000 = 1.234, shown as "1.2km".
            double dist = ((Double)entry.properties.getProperty("#distance")).doubleValue();
            String dist_string;
            if (dist < 1000)
            	dist_string = dist_format.format(dist)+"m";
            else
            	dist_string = dist_format.format(dist/1000)+"km";
            dist_view.setText(dist_string);
            
            String name = (String)entry.properties.getProperty("Sehenswuerdigkeit");
            if (name == null)
            	name = NearPlacesActivity.this.getString(R.string.unnamed);
            name_view.setText(name);
            
            if (withIcons) {
            	int icon = PlaceCategoryActivity.findIcon(entry.type);
            	name_view.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
            }
             
			return view;
		}
		
	}
	
}

package com.galrodor.android.geomap.gui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.galrodor.android.geomap.MapApplication;
import com.galrodor.android.geomap.MapComponentAndroid;
import com.galrodor.android.geomap.routing.LocationProducerAndroid;
import com.galrodor.android.geomap.util.LocationBuffer;
import com.galrodor.android.geomap.util.ResourceLocatorAndroid;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.gui.MapNavigator;
import com.galrodor.map.geomap.gui.control.MapControllerInteraction;
import com.galrodor.map.geomap.gui.guidance.GuidanceModule;
import com.galrodor.map.geomap.layout.street.StreetMapRenderable;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.layout.street.transform.LinearPointTransformation;
import com.galrodor.map.geomap.util.locator.StreamLocator;

import java.util.HashSet;

/**
 * Base class for map view activity. Loads and handles Settings, provides
 * default layout, user interface and common functions.
 */
public class MapActivity extends Activity {
	
	/**
	 * Log tag
	 */
	private static final String LOGTAG = "MapActivity";

	protected boolean is_running = false;

	/**
	 * The application class
	 */
	protected MapApplication mapApplication = null;
	
	/**
	 * The map component of this activity
	 */
	protected MapComponentAndroid mapComponent = null;
	
	/**
	 * The guidance module of this activity
	 */
	protected GuidanceModule guidanceModule = null;

	/**
	 * The map view
	 */
	protected MapViewInterface map_view = null;
	
	/**
	 * The preferences
	 */
	protected SharedPreferences preferences = null;

	/**
	 * The location producer
	 */
	protected LocationProducerAndroid locationProducer = null;
	
	/**
	 * Buffer for locations
	 */
	protected LocationBuffer locations = new LocationBuffer(32);
	
	/**
	 * Load map data automatically on demand
	 */
	protected boolean requestLoading = true;
	
	/**
	 * Run a benchmark on map creation
	 */
	protected boolean run_benchmark = false;

	/**
	 * Show last location on map
	 */
	protected boolean showLocation = false;
	
	/**
	 * Collects preferences changed while activity is stopped 
	 */
	protected HashSet<String> changed_prefs = new HashSet<String>();

	/**
	 * The resource locator
	 */
	protected StreamLocator locator = null;
	
	protected DoublePoint p = new DoublePoint();
	
	boolean cleanupOnFinish = true;

	/**
	 * Map theme, set in constructor to activate custom theme configuration
	 */
	protected String default_theme = null;

	/**
	 * Type of magnification, set in constructor 
	 */
	protected float default_magnification = 1.0f;
	
	/**
	 * Map detail, set in constructor
	 */
	protected float default_detail = 1.0f;
	
	/**
	 * Map quality, set in constructor
	 */
	protected float default_quality = 1.0f;
	
	/**
	 * Set in constructor
	 */
	protected String[] locationProviders = {"gps", "network"};
	
	/**
	 * Runs initDefaultValues() from the constructor. A subclass override therefore runs before
	 * that subclass's own field initializers, so it must not depend on its own initialized fields.
	 */
	public MapActivity() {
		super();
		initDefaultValues();
	}
	
	/**
	 * Hook for subclasses to set default_theme, default_magnification, default_detail,
	 * default_quality and locationProviders. The base version leaves the values as declared.
	 */
	protected void initDefaultValues() { }
	

	/********* Activity events ****************************************************/
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		System.out.println("********** +ONCREATE " + Thread.currentThread().getId());
		
		// The application supplies these shared objects. They are assigned before
		// initContentView() and loadSharedPreferences(), which both use mapComponent,
		// guidanceModule and locator.
		mapApplication = (MapApplication) getApplication();
		mapComponent = mapApplication.getMapComponent();
		guidanceModule  = mapApplication.getGuidanceModule();
		
		locationProducer = mapApplication.getLocationProducer();
		
		locator = new ResourceLocatorAndroid(getAssets());

		super.onCreate(savedInstanceState);

		// init preferences
		preferences = getSharedPreferences();
		// The listener is held in a field so it stays reachable while registered. is_running is
		// still false here, so changes made before onResume are only queued in changed_prefs.
		preferences.registerOnSharedPreferenceChangeListener(prefs_listener);

		// The content view must exist before preferences are loaded, because the control scheme
		// handler and loadPosition() read map_view.
		initContentView();
		loadSharedPreferences();
		
		System.out.println("********** -ONCREATE " + Thread.currentThread().getId());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// is_running is set first so that preference commits made while queued keys are applied go
		// straight to the handler. They are then not added to changed_prefs while it is being
		// iterated.
		is_running = true;
		handleChangedPreferences();
		map_view.resume();
		guidanceModule.setRunning(true);
	}
	
	@Override
	protected void onPause() {
		guidanceModule.setRunning(false);
		map_view.pause();
		// From here on, preference changes are queued until the next onResume. The current view
		// position is saved as this activity leaves the foreground.
		is_running = false;
		savePosition(preferences);
		super.onPause();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Android calls this when the activity is recreated for a configuration change. Clearing
		// the flag keeps the application-wide map state for the new instance instead of cleaning
		// it up in onDestroy.
		cleanupOnFinish = false;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	protected void onDestroy()
	{
		System.out.println("********** +ONDESTROY " + Thread.currentThread().getId());
		preferences.unregisterOnSharedPreferenceChangeListener(prefs_listener);
		// Application cleanup runs only on a real finish, not after
		// onRetainNonConfigurationInstance().
		if (cleanupOnFinish) ((MapApplication)getApplication()).cleanup();
		super.onDestroy();
		System.out.println("********** -ONDESTROY " + Thread.currentThread().getId());
	}



	/********* Provide map and component access ***********************************/
	
	/**
	 * Returns the map component of this activity
	 * @return the map component of this activity
	 */
	public MapComponentAndroid getMapComponent() {
		return mapComponent;
	}
	
	/**
	 * Get the map renderable of this activity
	 * 
	 * @return the map renderable of this activity
	 */
	public StreetMapRenderable getMapRenderable() {
		return mapComponent.getMapRenderable();
	}
	
	/**
	 * Get the map navigator of this activity
	 * 
	 * @return the map navigator of this activity
	 */
	public MapNavigator getMapNavigator() {
		return mapComponent.getMapNavigator();
	}
	
	/**
	 * Drops the loaded map data from memory and requests an update so the map is rebuilt.
	 */
	public void clearMap() {
		map_view.getMapComponent().getMapRenderable().clearMemory();
		map_view.getMapComponent().requestMapUpdate();
	}
	

	/********* Shared preferences handling ****************************************/
	
	/**
	 * Returns the shared preferences for this activity.
	 */
	public SharedPreferences getSharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}
	
	/**
	 * Put a boolean value to the shared preferences.
	 * @param key  the key of the preference entry
	 * @param value  the value of the preference entry
	 */
	public void prefPutBoolean (String key, boolean value) {
		// Each commit notifies prefs_listener. The setting is applied at once while running,
		// otherwise its key is queued.
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	/**
	 * Put a float value to the shared preferences.
	 * @param key  the key of the preference entry
	 * @param value  the value of the preference entry
	 */
	public void prefPutFloat (String key, float value) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putFloat(key, value);
		editor.commit();
	}
	
	/**
	 * Put a String to the shared preferences.
	 * @param key  the key of the preference entry
	 * @param value  the value of the preference entry
	 */
	public void prefPutString (String key, String value) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putString(key, value);
		editor.commit();
	}
	

	public boolean isMyPositionEnabled() {
		return preferences.getBoolean (STATE_KEY_ORIENTATION_LOCATION, false);
	}
	
	public void enableMyPosition(boolean value) {
		prefPutBoolean (STATE_KEY_ORIENTATION_LOCATION, value);
	}

	public boolean isTrackingEnabled() {
		return preferences.getBoolean (STATE_KEY_ORIENTATION_TRACKING, false);
	}
	
	public void enableTracking(boolean value) {
		prefPutBoolean (STATE_KEY_ORIENTATION_TRACKING, value);
	}
	
	/**
	 * Get perspective of 3D map display.
	 * @return perspective, or 0 for 2D map
	 */
	public float getPerspective() {
		return preferences.getFloat(STATE_KEY_RENDERING_PERSPECTIVE, 0);
	}
	
	/**
	 * Set perspective for 3D map display.
	 * @param perspective  the perspective in range 0..1
	 */
	public void setPerspective(float perspective) {
		// Two separate commits, so the listener sees the perspective first and then fast
		// animation. Map buffer animation is enabled only for the flat 2D view (perspective 0).
		prefPutFloat(STATE_KEY_RENDERING_PERSPECTIVE, perspective);
		prefPutBoolean(STATE_KEY_RENDERING_FAST_ANIMATION, (perspective == 0)); 
	}
	
	/**
	 * Get map theme
	 * @return  map theme loaded from preferences
	 */
	public String getMapTheme() {
		// Falls back to default_theme, which stays null unless a subclass sets it.
		return preferences.getString (STATE_KEY_LAYOUT_MAP_THEME, default_theme);
	}
	
	/**
	 * Set map theme
	 * @param  map_theme  the map theme
	 */
	public void setMapTheme(String map_theme) {
		prefPutString(STATE_KEY_LAYOUT_MAP_THEME, map_theme);
	}
	
	/********* Utility functions **************************************************/
	
	/**
	 * Rotates the map to north.
	 */
	public void showNorth() {
		MapNavigator navigator = map_view.getMapComponent().getMapNavigator();
		
		DrawPointTransformation transform = navigator.getTransformation();
		// The navigator's transformation is changed and then passed to navigateTo(), whereas
		// recenterMap() uses setTransformation().
		transform.setRotation(0);
		navigator.navigateTo(transform);
	}
	
	/**
	 * Shows an overview of the map.
	 */
	public void showOverview() {
		// Uses the whole-world box when the feature database reports an empty box.
		BoundingBox bb = getMapBoundingBox();
		map_view.getMapComponent().getMapNavigator().displayBoundingBox (bb);
	}
	
	/**
	 * Recenters the map at the specified location.
	 * @param lon	the longitude of the point
	 * @param lat	the latitude of the point
	 */
	public void recenterMap(double lon, double lat) {
		DrawPointTransformation transform = getMapNavigator().getTransformation();
		transform.setPosition(lon, lat);
		getMapNavigator().setTransformation(transform);
	}
	
	/**
	 * Initializes the default content view. Called from onCreate.
	 * 
	 * The default implementation sets the view to a canvas map view.
	 */
	protected void initContentView() {
		// Subclasses may install a different view, but map_view must be set here. onResume,
		// onPause and several preference handlers use it without a null check.
		map_view = new MapViewCanvas(this);
		map_view.setMapComponent(mapComponent);
		setContentView ((View) map_view);
	}
	
	
	
	/********* Shared preferences handling ****************************************/
	
	protected static final String STATE_KEY_LAYOUT_MAP_THEME = "render.theme";
	protected static final String STATE_KEY_DEBUG_LOADING = "debug.loading";
	protected static final String STATE_KEY_DEBUG_LABELING = "debug.labeling";
	protected static final String STATE_KEY_RENDERING_ANTIALIAS = "render.antialias";
	protected static final String STATE_KEY_RENDERING_SUBPIXEL_TEXT = "render.subpixel";
	protected static final String STATE_KEY_RENDERING_DETAIL = "render.detail";
	protected static final String STATE_KEY_RENDERING_QUALITY = "render.scale";
	protected static final String STATE_KEY_RENDERING_MAGNIFIER = "render.magnifier";
	protected static final String STATE_KEY_RENDERING_PERSPECTIVE = "render.perspective";
	protected static final String STATE_KEY_RENDERING_FAST_ANIMATION = "render.fast_animation";
	protected static final String STATE_KEY_CONTROL_SCHEME = "control.scheme";
	protected static final String STATE_KEY_ORIENTATION_LOCATION = "orientation.location";
	protected static final String STATE_KEY_ORIENTATION_TRACKING = "orientation.tracking";
	protected static final String STATE_KEY_ORIENTATION_COMPASS = "orientation.compass";


	protected static final String STATE_KEY_POSITION_LONGITUDE = "view.longitude";
	protected static final String STATE_KEY_POSITION_LATITUDE = "view.latitude";
	protected static final String STATE_KEY_POSITION_SIZE = "view.size";
	protected static final String STATE_KEY_POSITION_ROTATION = "view.rotation";

    //
    // listen to changes in the preferences
    //
    SharedPreferences.OnSharedPreferenceChangeListener prefs_listener 
    	= new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
	    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Keys arriving while stopped go into a set, so a key changed several times is applied
			// once. Its handler reads the latest stored value.
			if (is_running) {
				handleChangedPreference (sharedPreferences, key);
			}
			else {
				changed_prefs.add (key);
			}
	    }
    };
    
    //
    // load and sets all shared preferences
    //
    protected void loadSharedPreferences() {
    	// The theme is applied first. Its handler also reapplies the control scheme, so the scheme
    	// ends up applied twice during loading.
    	handleSharedPreference (preferences, STATE_KEY_LAYOUT_MAP_THEME);
    	
    	handleSharedPreference (preferences, STATE_KEY_DEBUG_LOADING);
    	handleSharedPreference (preferences, STATE_KEY_DEBUG_LABELING);
    	
    	handleSharedPreference (preferences, STATE_KEY_RENDERING_ANTIALIAS);
    	handleSharedPreference (preferences, STATE_KEY_RENDERING_SUBPIXEL_TEXT);
    	handleSharedPreference (preferences, STATE_KEY_RENDERING_MAGNIFIER);
    	handleSharedPreference (preferences, STATE_KEY_RENDERING_DETAIL);
    	handleSharedPreference (preferences, STATE_KEY_RENDERING_QUALITY);
    	handleSharedPreference (preferences, STATE_KEY_RENDERING_PERSPECTIVE);
    	handleSharedPreference (preferences, STATE_KEY_RENDERING_FAST_ANIMATION);
    	
    	handleSharedPreference (preferences, STATE_KEY_CONTROL_SCHEME);
    	
    	// Only the location key is listed. Its handler reads the tracking and compass keys as
    	// well, so one call covers all three.
    	handleSharedPreference (preferences, STATE_KEY_ORIENTATION_LOCATION);
    	
    	// The position is restored last, after magnification, detail and quality have been set on
    	// the same transformation.
    	loadPosition(preferences);
    }
    
    //
    // handles all changed preferences
    //
    protected void handleChangedPreferences() {
    	for (String key : changed_prefs) {
    		handleChangedPreference(preferences, key);
    	}
    	// The set is cleared only after the loop. This method runs only while is_running is true,
    	// so handlers do not add to the set during iteration.
    	changed_prefs.clear();
    }
    
    /**
     * Override point for reacting to a single changed key; the base version applies it through
     * handleSharedPreference().
     */
    protected void handleChangedPreference(SharedPreferences sharedPreferences, String key) {
    	handleSharedPreference(preferences, key);
    }

    //
    // sets a shared preference
    //
    protected void handleSharedPreference(SharedPreferences sharedPreferences, String key) {
    	// Keys not matched below are ignored.
    	if (key.equals(STATE_KEY_LAYOUT_MAP_THEME)) {
    		String theme = sharedPreferences.getString (STATE_KEY_LAYOUT_MAP_THEME, default_theme);
    		
    		// set map theme
    		try {
    			mapComponent.setTheme (theme, locator);
    		}
    		catch (Exception e) {
    			// on fail, reset preferences and try again
    			Log.e(LOGTAG, "invalid map theme: " + theme, e);
    			// Removing the stored theme also notifies prefs_listener. While running, the theme
    			// key is then handled again with default_theme. If default_theme fails too, the
    			// error is only logged.
    			sharedPreferences.edit().remove (STATE_KEY_LAYOUT_MAP_THEME).commit();
    			try {
					mapComponent.setTheme (default_theme, locator);
				} catch (Exception e1) {
	    			Log.e(LOGTAG, "invalid default map theme: " + default_theme, e1);
				}
    		}
    		
    		// After every theme change the control scheme is applied again.
    		handleSharedPreference(sharedPreferences, STATE_KEY_CONTROL_SCHEME);
    		
    	} else if (key.equals(STATE_KEY_DEBUG_LOADING)) {
    		// Loading and labeling default to enabled when the key is missing.
    		boolean loading = sharedPreferences.getBoolean (STATE_KEY_DEBUG_LOADING, true);

    		mapComponent.getMapRenderable().enableAutoLoad (loading);

    		mapComponent.getMapNavigator().enableLoading (loading);
    	} else if (key.equals(STATE_KEY_DEBUG_LABELING)) {
    		boolean labeling = sharedPreferences.getBoolean (STATE_KEY_DEBUG_LABELING, true);
    		mapComponent.getRenderContext().enableLabeling (labeling);
    		mapComponent.requestMapUpdate();
    		
    	} else if (key.equals(STATE_KEY_RENDERING_MAGNIFIER)) {
    		// Magnification, detail and quality change the renderable's transformation in place;
    		// the update request redraws with the new value.
    		DrawPointTransformation transform = getMapComponent().getMapRenderable().getTransformation();
    		transform.setMagnification (sharedPreferences.getFloat (STATE_KEY_RENDERING_MAGNIFIER, default_magnification));
    		mapComponent.requestMapUpdate();

    	} else if (key.equals(STATE_KEY_RENDERING_DETAIL)) {
    		DrawPointTransformation transform = getMapComponent().getMapRenderable().getTransformation();
    		transform.setDetail (sharedPreferences.getFloat (STATE_KEY_RENDERING_DETAIL, default_detail));
    		mapComponent.requestMapUpdate();

    	} else if (key.equals(STATE_KEY_RENDERING_QUALITY)) {
    		DrawPointTransformation transform = getMapComponent().getMapRenderable().getTransformation();
    		transform.setQuality (sharedPreferences.getFloat (STATE_KEY_RENDERING_QUALITY, default_quality));
    		mapComponent.requestMapUpdate();
    	
    	} else if (key.equals(STATE_KEY_RENDERING_PERSPECTIVE)) {
    		// A perspective change requests both a redraw and map loading.
    		mapComponent.setPerspective (sharedPreferences.getFloat (STATE_KEY_RENDERING_PERSPECTIVE, 0), 0);
    		mapComponent.requestMapUpdate();
    		mapComponent.requestLoading();
    		
    	} else if (key.equals(STATE_KEY_RENDERING_FAST_ANIMATION)) {
    		getMapRenderable().enableMapBufferAnimation (sharedPreferences.getBoolean (STATE_KEY_RENDERING_FAST_ANIMATION, true));
    		
    	} else if (key.equals (STATE_KEY_CONTROL_SCHEME)) {
    		MapControllerInteraction mc = map_view.getMapComponent().getControllerInteraction();
    		if (mc != null) {
    			// The scheme is stored as a string. "1" or a missing key enables drag-to-move, and
    			// any other value disables it. Without a controller interaction nothing changes.
    			boolean drag_enabled = sharedPreferences.getString (STATE_KEY_CONTROL_SCHEME, "1").equals ("1");
    			mc.enableDragToMove (drag_enabled);
    		}
    	} else if ((key.equals (STATE_KEY_ORIENTATION_LOCATION)) ||
    			   (key.equals (STATE_KEY_ORIENTATION_TRACKING)) ||
    			   (key.equals (STATE_KEY_ORIENTATION_COMPASS))
    			  ) {
    		updateLocationSettings(sharedPreferences);
    	}
    }
    
    //
    // enable/ disable and set properties of SimpleTracker
    //
    protected void updateLocationSettings(SharedPreferences sharedPreferences) {
		// The screen is kept on only when the location is shown and tracking is on. Compass
		// orientation is applied only while centering on the location. Tracking defaults to true
		// here.
		boolean centerToLocation = false;
		
		if (sharedPreferences.getBoolean(STATE_KEY_ORIENTATION_LOCATION, false)) {
			centerToLocation = sharedPreferences.getBoolean(STATE_KEY_ORIENTATION_TRACKING, true);
			boolean updateOrientation = sharedPreferences.getBoolean(STATE_KEY_ORIENTATION_COMPASS, true);
			guidanceModule.enableSimpleTracker(centerToLocation, centerToLocation && updateOrientation);
		}
		else {
			guidanceModule.disableSimpleTracker();
		}
		
		((View)map_view).setKeepScreenOn(centerToLocation);
    }
	
    //
    // load map position and size
    //
    protected void loadPosition(SharedPreferences sharedPreferences) {
    	// The saved size marks that a position was saved. If longitude, latitude or rotation are
    	// missing, they default to 0.
    	if (sharedPreferences.contains (STATE_KEY_POSITION_SIZE)) {
		    double size  = sharedPreferences.getFloat (STATE_KEY_POSITION_SIZE, 1);
			double lon = sharedPreferences.getFloat (STATE_KEY_POSITION_LONGITUDE, 0);
			double lat = sharedPreferences.getFloat (STATE_KEY_POSITION_LATITUDE, 0);
			double rot = sharedPreferences.getFloat (STATE_KEY_POSITION_ROTATION, 0);
			
			StreetMapRenderable map_renderable = map_view.getMapComponent().getMapRenderable();
			DrawPointTransformation transform = map_renderable.getTransformation();
			transform.setPosition (lon, lat);
			transform.setSize (size);
			transform.setRotation (rot);
    	}
    }
	
    //
    // save map position and size
    //
    protected void savePosition(SharedPreferences sharedPreferences) {
    	SharedPreferences.Editor editor = sharedPreferences.edit();

		StreetMapRenderable map_renderable = map_view.getMapComponent().getMapRenderable();
		DrawPointTransformation transformation = map_renderable.getTransformation();
		
		DoublePoint pos = transformation.getPosition();
		
		// Values are stored as float. A longitude near 100 degrees round-trips only to within
		// about 7.6e-6 degrees (2^-17).
		editor.putFloat(STATE_KEY_POSITION_LONGITUDE, (float) pos.x);
		editor.putFloat(STATE_KEY_POSITION_LATITUDE, (float) pos.y);
		editor.putFloat(STATE_KEY_POSITION_SIZE, (float) transformation.getSize());
		editor.putFloat(STATE_KEY_POSITION_ROTATION, (float) transformation.getRotation());
		
		editor.commit();
    }
    
    /**
     * Override to choose the area shown the first time, when no position has been saved.
     */
    protected BoundingBox getInitBoundingBox() {
    	return getMapBoundingBox();
    }
    
    protected BoundingBox getMapBoundingBox() {
    	BoundingBox bb = new BoundingBox();
    	
    	mapComponent.getFeatureDatabase().getBoundingBox(bb);
    	
    	// With no map data, the box covers the whole world: x -180, y -90, width 360, height 180.
    	if (bb.isEmpty()) {
    		bb.x = -180;
    		bb.y = -90;
    		bb.dx = 360;
    		bb.dy = 180;
    	}
    	return bb;
    }
    
    protected void mapDataLoaded() {
    	BoundingBox bb = getMapBoundingBox();

    	StreetMapRenderable map_renderable = map_view.getMapComponent().getMapRenderable();
		DrawPointTransformation transform = map_renderable.getTransformation();
		
		// The larger side of the box is passed as the last bound; for the whole-world box that is
		// 360. The transformation must be a LinearPointTransformation, or the cast below throws
		// ClassCastException.
		double max_size = Math.max (bb.dx, bb.dy);
    	transform.setBounds (bb.x, bb.y, bb.x + bb.dx, bb.y + bb.dy, 0.001, max_size);
    	((LinearPointTransformation)transform).enableMinimizeVerticalStretch (true);

    	// A position restored by loadPosition() is kept; only without one is the initial bounding
    	// box displayed.
    	if (! preferences.contains (STATE_KEY_POSITION_SIZE)) {
    		transform.setDisplayArea(getInitBoundingBox());
    	}
    }
}

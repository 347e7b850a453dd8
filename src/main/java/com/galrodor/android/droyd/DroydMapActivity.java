/*
 * Runs the map screen and switches it between a browsing layout and a navigation layout, passing
 * the guidance module's route and guidance callbacks on to dialogs, the navigation bar and spoken
 * or toast maneuver messages. Preferences flow through handleSharedPreference into theme, map
 * view, vehicle, route option, verbosity and unit settings on the guidance module. Map touches
 * become point selections, marker toggles or pin and marker menus, and incoming intents are
 * dispatched by handleIntent to view, route or plan actions. The static helpers build those
 * intents. The guidance module comes from the application, so onCreate registers the listener
 * before it checks whether guidance is already running, and onDestroy unregisters it.
 */
package com.galrodor.android.droyd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.galrodor.android.geomap.gui.MapActivity;
import com.galrodor.android.geomap.gui.MapViewCanvas;
import com.galrodor.android.geomap.gui.MapViewGL;
import com.galrodor.android.geomap.routing.LocationProducerAndroid;
import com.galrodor.android.navdroyd.R;
import com.galrodor.android.reporting.HelpActivity;
import com.galrodor.android.reporting.ReportBuilder;
import com.galrodor.android.tts.TTS;
import com.galrodor.android.tts.TTSAndroid;
import com.galrodor.android.util.AndroidUtils;
import com.galrodor.android.util.ListDialogBuilder;
import com.galrodor.android.util.SettingsActivity;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.navigation.CrossingDescriptionItem;
import com.galrodor.map.geomap.feature.navigation.Location;
import com.galrodor.map.geomap.feature.navigation.NavigationConfig;
import com.galrodor.map.geomap.feature.navigation.RouteFeature;
import com.galrodor.map.geomap.feature.navigation.RoutingTask;
import com.galrodor.map.geomap.feature.navigation.WayDescriptionItem;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.GeometryUtils;
import com.galrodor.map.geomap.geo.shape.DoublePointShape;
import com.galrodor.map.geomap.gui.MapNavigator;
import com.galrodor.map.geomap.gui.guidance.GuidanceData;
import com.galrodor.map.geomap.gui.guidance.GuidanceListener;
import com.galrodor.map.geomap.gui.guidance.RouteSimulator;
import com.galrodor.map.geomap.gui.guidance.StringMarker;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.layout.svg.SVGImage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

/**
 * The state shared across callbacks is the guidance module, navControl (non-null only in the
 * navigation layout), topView (the panel in top_layout) and selectedMarker. Both layouts are built
 * through initMapLayout, which also recreates map_view.
 */
public class DroydMapActivity extends MapActivity {
	/**
	 * Intent actions that handleIntent dispatches on and that the static startGuidance, showRoute
	 * and startRoutePlaning helpers set.
	 */
	public static final String ACTION_ROUTE      = "route";
	public static final String ACTION_ROUTE_PLAN = "routePlan";
	/**
	 * Mutable and static, so it applies to every instance. When true, the pin and marker menus
	 * offer "guide here" and start guidance directly. When false, they offer "find route" and open
	 * the route planning panel instead.
	 */
	public static boolean GUIDANCE_ENABLED = true;
	
	/**
	 * Start-point extras, written only by showRoute.
	 */
	public static final String PARAM_START_LON = "startLon"; 
	public static final String PARAM_START_LAT = "startLat"; 
	public static final String PARAM_START_TEXT = "startText"; 
	public static final String PARAM_GOAL_LON = "goalLon"; 
	public static final String PARAM_GOAL_LAT = "goalLat"; 
	public static final String PARAM_GOAL_TEXT = "goalText"; 
	/**
	 * Read by applyTransformParams: a missing lon or lat falls back to the current map centre, and
	 * a missing or non-positive scale keeps the current size.
	 */
	public static final String PARAM_LON = "lon";
	public static final String PARAM_LAT = "lat";
	public static final String PARAM_SCALE = "scale";
	/**
	 * When this boolean extra is true, applyTransformParams reads the marker text and coordinates
	 * below and adds a user marker there.
	 */
	public static final String PARAM_MARKER_ADD = "addMarker";
	public static final String PARAM_MARKER_STYLE = "markerStyle";
	public static final String PARAM_MARKER_LON = "markerLon";
	public static final String PARAM_MARKER_LAT = "markerLat";
	public static final String PARAM_MARKER_TEXT = "markerText";
	
	/**
	 * A one-shot callback: waitForPoint installs it, and the next short or long map touch delivers
	 * its adjusted coordinates to it instead of the usual marker handling.
	 */
	public interface OnPointSelectedListener
	{
		public void onPointSelected(double x, double y);
	}
	
	private static final String LOGTAG = DroydMapActivity.class.getSimpleName();

	/**
	 * Request codes matched in onActivityResult. Every result is also passed to the RouteView when
	 * that view is on top.
	 */
	protected static final int REQUEST_MANAGE_MAPS = 1;
	protected static final int REQUEST_CODE_FIND = 2;
	protected static final int REQUEST_CODE_SETTINGS = 3;
	protected static final int REQUEST_CODE_ROUTE_DESCRIPTION = 4;
	protected static final int REQUEST_CODE_BOOKMARK_ID = 5;
	protected static final int REQUEST_CODE_TRACKS = 6;
	protected static final int REQUEST_PIN = 7;
	protected static final int REQUEST_SOURCE_PIN = 8;
	protected static final int REQUEST_TARGET_PIN = 9;
	
	/**
	 * Ids for showDialog. onCreateDialog asks ReportBuilder first, so an id that ReportBuilder
	 * answers would never reach the cases here.
	 */
	protected static final int DIALOG_FIND = 1;
	protected static final int DIALOG_ROUTE_PROGRESS = 2;
	protected static final int DIALOG_ROUTE_FAIL = 3;
	protected static final int DIALOG_BOOKMARK = 4;
	
	/**
	 * Loaded in onCreate from the inherited resource locator. The arrow and its shadow become the
	 * location icon when guidance starts.
	 */
	SVGImage iconArrow = null;
	SVGImage iconArrowShadow = null;
	SVGImage iconMan = null;
	SVGImage iconBike = null;
	SVGImage iconCar = null;
	SVGImage iconTruck = null;
	
	/**
	 * Set by a short touch on a user or bookmark marker and cleared when a long touch adds a new
	 * address marker. The marker menu entries read this field when they are clicked, not when the
	 * menu is opened.
	 */
	StringMarker selectedMarker = null;
	/**
	 * Non-null only between onPrepareDialog and the dismiss listener of the progress dialog, so
	 * progress updates go nowhere once the dialog has closed.
	 */
	ProgressDialog routeCalcProgress = null;
	/**
	 * True speaks maneuver messages through tts; false shows them as a long Toast instead.
	 */
	boolean navVoice = true;
	/**
	 * Null when constructing TTSAndroid throws VerifyError; voice messages are then dropped
	 * without a fallback.
	 */
	private TTS tts;
	
	OnPointSelectedListener onPointSelectedListener = null;
	
	/**
	 * Created only for the map_nav layout and set to null for any other layout, which is why every
	 * use checks for null.
	 */
	NavControl navControl = null;
	/**
	 * The single panel currently added to top_layout, kept in step by setTopView.
	 */
	View topView = null;
	TextView debugText = null;

	/**
	 * Set in onCreate from AndroidUtils.isDebug. It enables the GL map view, the tracks menu item
	 * and the debug settings screen.
	 */
	boolean debug = false;
	
	// 0 = metric, 1 = imperial (yard), 2 = imperial (foot)
	int measurement = 0;
	/**
	 * Read once in onCreate from RouteDescriptionActivity and used when formatting maneuver
	 * distances.
	 */
	char decimalSeparator = '.';
	
	/**
	 * Recomputed in updateLocationSettings. While it is true, any touch on the map turns tracking
	 * off before the base touch handling runs.
	 */
	boolean trackingEnabled = false;
	
	PinDatabase pinDatabase = null;
	
	// Collects route calculation results for waitForRoute()
	Hashtable<String, String> testResult = null;
	
	/**
	 * Starts at -1, which matches no layout id, so the first initMapLayout call always inflates a
	 * layout.
	 */
	int curLayoutId = -1;

	/**
	 * Runs the base defaults first so the magnification and theme set here override them.
	 */
	@Override
	protected void initDefaultValues()
	{
		super.initDefaultValues();
		default_magnification = 1.5f;
		default_theme = "themes/theme-osm.cfg";
	}
	
	/**
	 * The module is application-scoped and outlives this activity; the anonymous listener is its
	 * only link back to this instance and is removed again in onDestroy.
	 */
	protected void initGuidanceModule()
	{
        DroydApplication app = (DroydApplication)this.getApplicationContext();
		guidanceModule = app.getGuidanceModule();
		guidanceModule.setGuidanceListener(new GuidanceListener() {
			
			// Description buttons are hidden only outside guidance, because the navigation layout
			// has its own controls.
			public void onRouteClear()
			{
				if (!guidanceModule.isGuidance())
				{
					findViewById(R.id.description_buttons).setVisibility(View.GONE);
				}
			}
			
			// During guidance, progress is shown as text in the navigation bar; otherwise the
			// modal progress dialog is opened.
			public void onRouteCalcStart(RoutingTask routingTask)
			{
				if (guidanceModule.isGuidance())
				{
					if (navControl != null)
					{
						navControl.setNavText(getString(R.string.map_calc_route));
					}
				}
				else
				{
					showDialog(DIALOG_ROUTE_PROGRESS);
				}
			}
			
			// The throttle stamp belongs to this listener instance. Because it starts at 0, the
			// first callback always passes. For callbacks at t, t+200 and t+600 ms, only t and
			// t+600 update the UI. A progress of 0.437 shows as 43 percent.
			long lastProgressUpdate = 0;
			public void onRouteCalcProgress(float progress)
			{
				long curTime = System.currentTimeMillis();
		    	if (curTime - lastProgressUpdate >= 500)
		    	{
					lastProgressUpdate = curTime;
					if (routeCalcProgress != null)
					{
						routeCalcProgress.setMessage(getString(R.string.map_calc_route));
						routeCalcProgress.setProgress((int)(progress * 100));
					}
					if (guidanceModule.isGuidance())
					{
						if (navControl != null)
						{
							navControl.setNavProgress((int)(progress * 100));
						}
					}
		    	}
			}
			
			// The failure dialog appears only outside guidance. Whatever route the module still
			// holds, possibly null, is reported to routeCalcDone so a waitForRoute caller wakes
			// up.
			public void onRouteCalcFail()
			{
				if (routeCalcProgress != null) routeCalcProgress.dismiss();
				if (!guidanceModule.isGuidance())
				{
					showDialog(DIALOG_ROUTE_FAIL);
				}
				if (navControl != null)
				{
					navControl.setNavText(null);
				}
				
				routeCalcDone(guidanceModule.getRoute());
			}
			
			// The order matters: the buttons are shown and the RouteView refreshed before
			// routeCalcDone records the result.
			public void onRouteCalcDone()
			{
				if (routeCalcProgress != null) routeCalcProgress.dismiss();
				if (!guidanceModule.isGuidance())
				{
					findViewById(R.id.description_buttons).setVisibility(View.VISIBLE);
				}
				updateRouteView();
				if (navControl != null)
				{
					navControl.setNavText(null);
				}
				
				routeCalcDone(guidanceModule.getRoute());
			}
			
			// Abort shows no dialog but still reports to routeCalcDone, so a thread blocked in
			// waitForRoute is released.
			public void onRouteCalcAbort()
			{
				if (routeCalcProgress != null) routeCalcProgress.dismiss();
				if (navControl != null)
				{
					navControl.setNavText(null);
				}
				
				routeCalcDone(guidanceModule.getRoute());
			}
			
			// Guidance start and stop swap between the navigation and browsing layouts through
			// enableGuidanceGUI.
			public void onGuidanceStart()
			{
				enableGuidanceGUI(true);
			}
			
			public void onGuidanceStop()
			{
				enableGuidanceGUI(false);
			}
			
			public void onGuidanceData(GuidanceData guidanceData)
			{
				if (navControl != null)
				{
					navControl.setGuidanceData(guidanceData);
				}
			}
			
			public void onManeuverMessage(WayDescriptionItem wd, double distance)
			{
				issueManeuverMessage(wd, distance);
			}
			
			// Passing distance 0 makes createManeuverMessage pick the plain description without a
			// distance.
			public String createManeuverLabel(WayDescriptionItem wd)
			{
				return createManeuverMessage(wd, 0);
			}
		});
	}

	/**
	 * Has no effect unless waitForRoute has installed testResult. Length and time come from the
	 * absolute values of the last crossing-description item. "time" is stored last, so a waiter
	 * that sees it also sees the route keys. The notify is made while holding the table's lock, as
	 * Object.notify requires.
	 */
	protected void routeCalcDone(RouteFeature route)
	{
		if (testResult != null)
		{
			if (route != null)
			{
				testResult.put("route-shape", route.shape.toString());
				CrossingDescriptionItem item = route.crossingDescription.getItem(route.crossingDescription.getNumOfItems()-1);
				testResult.put("route-length", Double.toString(item.absoluteDistance));
				testResult.put("route-time", Double.toString(item.absoluteTime));
			}
			testResult.put("time", Long.toString(System.currentTimeMillis()));
			synchronized(testResult)
			{
				testResult.notify();
			}
		}
	}
	
	/**
	 * Blocks the calling thread until routeCalcDone has stored "time" in the same table. The map holds
	 * "time" and, when a route exists, "route-shape", "route-length" and "route-time". An
	 * interrupt ends the wait early and returns whatever was collected so far. It must not be
	 * called on the UI thread that delivers the route callbacks.
	 */
	public Hashtable<String, String> waitForRoute()
	{
		// A fresh table each call; routeCalcDone reaches it through the field, not through a
		// parameter.
		testResult = new Hashtable<String, String>();
		try
		{
			synchronized(testResult)
			{
				// The loop checks before waiting, so a result that arrives before wait is not
				// missed; it also repeats after a spurious wakeup.
				while (!testResult.containsKey("time"))
				{
					testResult.wait();
				}
			}
		}
		catch(InterruptedException iex)
		{
		}
		return testResult;
	}
	
	/**
	 * Preference keys handled in handleSharedPreference; the disclaimer key only records that the
	 * disclaimer has been shown.
	 */
	static final String KEY_MAP_STYLE             = "KEY_MAP_STYLE";
	static final String KEY_MAP_RENDER            = "KEY_MAP_RENDER";
	static final String KEY_MAP_TERRAIN           = "KEY_MAP_TERRAIN";
	static final String KEY_MAP_CONTOUR           = "KEY_MAP_CONTOUR";
	static final String KEY_MAP_VEHICLE_TYPE      = "KEY_MAP_VEHICLE_TYPE";
	static final String KEY_MAP_ROUTE_OPTIONS     = "KEY_MAP_ROUTE_OPTIONS";
	static final String KEY_MAP_GUIDANCE_VERBOSITY= "KEY_MAP_GUIDANCE_VERBOSITY";
	static final String KEY_MAP_TRAFFIC_LAYER     = "KEY_MAP_TRAFFIC_LAYER";
	static final String KEY_MAP_WIKIPEDIA_LAYER   = "KEY_MAP_WIKIPEDIA_LAYER";
	static final String KEY_MAP_NAVIGATION_VOICE  = "KEY_MAP_NAVIGATION_VOICE";
	static final String KEY_MAP_GPX_LOG           = "KEY_MAP_GPX_LOG";
	static final String KEY_MAP_MEASUREMENT       = "KEY_MAP_MEASUREMENT";
	static final String KEY_MAP_ROUTE_DISCLAIMER  = "KEY_MAP_ROUTE_DISCLAIMER";
	
	/**
	 * Stored preference values that the setters below map to NavigationConfig constants.
	 */
	static final String ROUTE_OPTIONS_FASTEST    = "fastest";
	static final String ROUTE_OPTIONS_SHORTEST   = "shortest";
	
	static final String VEHICLE_TYPE_FOOT        = "foot";
	static final String VEHICLE_TYPE_BICYCLE     = "bicycle";
	static final String VEHICLE_TYPE_CAR         = "car";
	static final String VEHICLE_TYPE_TRUCK       = "truck";
	
	static final String MEASUREMENT_AUTO         = "auto";
	static final String MEASUREMENT_METRIC       = "metric";
	static final String MEASUREMENT_IMPERIAL_YARD= "imperialYard";
	static final String MEASUREMENT_IMPERIAL_FOOT= "imperialFoot";
	
	/**
	 * Builds the theme file name from style, terrain and render mode. For style "road" with
	 * terrain on and render "3d" the path is "themes/theme-road-terrain-3d.cfg"; with terrain off
	 * and render "perspective" it is "themes/theme-road.cfg". Application elevation is switched on
	 * or off to match the terrain setting.
	 */
	public void updateTheme()
	{
		boolean terrain = preferences.getBoolean(KEY_MAP_TERRAIN, false);		
		String renderString = preferences.getString(KEY_MAP_RENDER, "2d");
		String styleString = preferences.getString(KEY_MAP_STYLE, "road");

		String terrainString = terrain ? "-terrain" : "";
		if (renderString.equals("3d"))
			terrainString += "-3d";
		DroydApplication app = (DroydApplication)this.getApplication();
		app.enableElevation(terrain);
		
		setMapTheme("themes/theme-" + styleString + terrainString + ".cfg");
	}
	
	/**
	 * Long and short touches are told apart by OnLongTouchListener with the given arguments. Both
	 * handlers give a pending point selection first claim on the touch.
	 */
	protected View.OnTouchListener createMapTouchListener()
	{
		return new OnLongTouchListener(300, 10) {
			@Override
			public void onLongTouch(View v, MotionEvent e)
			{
				// The touch position is adjusted by map_view.removeDensity, and that adjusted
				// point is used for the point selection, the marker lookup and the feature lookup
				// alike.
				DoublePoint pos = new DoublePoint(e.getX(), e.getY());
				map_view.removeDensity(pos);

				if (!handlePointSelection(pos.x, pos.y))
				{
					// A long touch toggles: on empty map it adds an address marker and clears the
					// selection, and on any marker it removes that marker.
					StringMarker marker = guidanceModule.getStringMarkerAt(pos.x, pos.y);
					if (marker == null)
					{
						guidanceModule.addAddressMarker(pos.x, pos.y);
						selectedMarker = null;
					}
					else
					{
						guidanceModule.removeMarker(marker);
					}
				}
			}

			@Override
			public void onShortTouch(View v, MotionEvent e)
			{
				DoublePoint pos = new DoublePoint(e.getX(), e.getY());
				map_view.removeDensity(pos);
				
				if (!handlePointSelection(pos.x, pos.y))
				{
					StringMarker marker = guidanceModule.getStringMarkerAt(pos.x, pos.y);
					// Only user and bookmark markers open the marker menu. Other markers, or no
					// marker, fall through to the feature lookup, where only "pin" features react.
					if (marker != null && (guidanceModule.isUserMarker(marker) || guidanceModule.isBookmarkMarker(marker)))
					{
						selectedMarker = marker;
						openMarkerMenu();
					}
					else
					{
						Feature feature = getMapComponent().getFeatureAt(pos.x, pos.y);
						if (feature != null) onFeatureSelected(feature);
					}
				}
			}

			@Override
			public boolean onTouch(View v, MotionEvent e)
			{
				// Any touch, including the start of a long touch, ends tracking so that the map
				// does not snap back to the current position while the user moves it.
				if (trackingEnabled)
				{
					enableTracking(false);
				}
				return super.onTouch(v, e);
			}
		};
	}
	
    /**
     * The old view is paused and dropped first. The GL view is chosen only when debug is set and
     * render is "3d"; otherwise a canvas view is used.
     */
    protected void initMapView()
    {
        if (map_view != null)
        {
        	map_view.pause();
        	map_view = null;
        }
        
        if (debug && preferences.getString(KEY_MAP_RENDER, "2d").equals("3d"))
        {
        	map_view = new MapViewGL(this);
        }
        else
        {
        	map_view = new MapViewCanvas(this);
        }
        // The new view takes the map_view id before it is attached, so the findViewById below
        // still finds the placeholder from the inflated layout.
        map_view.resume();
        ((View)map_view).setId(R.id.map_view);
        
        // Inserting the new view at the placeholder's index with its layout params keeps the
        // layout's stacking and positioning rules.
        View dummyMapView = findViewById(R.id.map_view);
        RelativeLayout baseView = (RelativeLayout)findViewById(R.id.main_layout);
        int index = baseView.indexOfChild(dummyMapView);
        baseView.removeView(dummyMapView);
        baseView.addView((View)map_view, index, dummyMapView.getLayoutParams());
        
        map_view.setMapComponent(mapComponent);
        ((View)map_view).setOnTouchListener(createMapTouchListener());
        registerForContextMenu((View)map_view);
    }

    /**
     * Does nothing when the layout is already current. Otherwise it inflates the layout, rebuilds
     * the map view and recreates or clears navControl. Each button is optional because the two
     * layouts contain different controls.
     */
    protected void initMapLayout(int layout_id)
    {
    	if (curLayoutId != layout_id)
    	{
    		curLayoutId = layout_id;
	    	setContentView(layout_id);
	    	initMapView();
	    	
	        if (layout_id == R.layout.map_nav)
	        {
	        	navControl = new NavControl(findViewById(R.id.main_layout));
	        }
	        else
	        {
	        	navControl = null;
	        }
	
	        View button;
	        
	        	button = findViewById(R.id.map_zoom_in);
	        	if (button != null)
	        	{
		        	button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v)
						{
							if (guidanceModule.isGuidance())
							{
								DrawPointTransformation transform = getMapNavigator().getTransformation();
								// During guidance, zooming changes the transformation size
								// directly instead of using the navigator commands. Because 0.7 ×
								// 1.43 ≈ 1.001, zooming in and then out restores the size: 0.003
								// becomes 0.0021 and then about 0.003003.
								transform.setSize(transform.getSize() * 0.7);
								getMapNavigator().setTransformation(transform);
							}
							else
							{
								// zoom in
								getMapComponent().getMapNavigator().navigateCommand(MapNavigator.NAV_ZOOM_IN);
							}
						}
					});
	        	}

	        	button = findViewById(R.id.map_rotate_left);
	        	if (button != null)
	        	{
		        	button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v)
						{
							// rotate left
							getMapComponent().getMapNavigator().navigateCommand(MapNavigator.NAV_TURN_LEFT);
						}
					});
	        	}
	
	        	button = findViewById(R.id.map_north);
	        	if (button != null)
	        	{
		        	button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v)
						{
							// rotate to north
							getMapComponent().getMapNavigator().navigateCommand(MapNavigator.NAV_SET_NORTH);
						}
					});
	        	}
	
	        	button = findViewById(R.id.map_rotate_right);
	        	if (button != null)
	        	{
		        	button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v)
						{
							// rotate right
							getMapComponent().getMapNavigator().navigateCommand(MapNavigator.NAV_TURN_RIGHT);
						}
					});
	        	}

	        	button = findViewById(R.id.map_zoom_out);
	        	if (button != null)
	        	{
		        	button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v)
						{
							if (guidanceModule.isGuidance())
							{
								DrawPointTransformation transform = getMapNavigator().getTransformation();
								transform.setSize(transform.getSize() * 1.43);
								getMapNavigator().setTransformation(transform);
							}
							else
							{
								// zoom out
								getMapComponent().getMapNavigator().navigateCommand(MapNavigator.NAV_ZOOM_OUT);
							}
						}
					});
	        	}

	        button = findViewById(R.id.button_up);
	        if (button != null)
	        {
	        	button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v)
					{
						guidanceModule.previousRouteDescription();
					}
				});
	        }
	
	        button = findViewById(R.id.button_down);
	        if (button != null)
	        {
	        	button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v)
					{
						guidanceModule.nextRouteDescription();
					}
				});
	        }
	
	        button = findViewById(R.id.button_description);
	        if (button != null)
	        {
	        	button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v)
					{
						RouteDescriptionActivity.showRouteDescription(DroydMapActivity.this, REQUEST_CODE_ROUTE_DESCRIPTION);
					}
				});
	        }
	        
	        // The label names the mode a click switches to. From flat (0) the button sets
	        // perspective 2, moves the screen centre down to 0.95 and reads "2D"; the other branch
	        // returns to flat with centre 0.8.
	        final Button textButton = (Button)findViewById(R.id.toggle_perspective);
	        if (textButton != null)
	        {
	        	textButton.setText("2D");
	        	textButton.setOnClickListener(new View.OnClickListener() {
					@SuppressWarnings("deprecation")
					public void onClick(View v)
					{
						if (mapComponent.getPerspective() == 0)
						{
							mapComponent.setPerspective(2, 0);
							mapComponent.getMapRenderable().getTransformation().setScreenCenter(0.5, 0.95);
							textButton.setText("2D");
						}
						else
						{
							mapComponent.setPerspective(0, 0);
							mapComponent.getMapRenderable().getTransformation().setScreenCenter(0.5, 0.8);
							textButton.setText("3D");
						}
					}
	        	});
	        }
    	}
    }

    /**
     * The title feature is requested before initMapLayout calls setContentView, as Android
     * requires for window features.
     */
    @Override
	protected void initContentView()
	{
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initMapLayout(R.layout.map);
        mapDataLoaded();
    }
    
    /**
     * Makes the trace toggle and debug text visible when the current layout has them.
     * showDebugInfo needs debug_text to be found here first.
     */
    protected void initDebug()
    {
    	ToggleButton toggleTrace = (ToggleButton)findViewById(R.id.toggle_trace);
    	if (toggleTrace != null)
    	{
    		toggleTrace.setVisibility(View.VISIBLE);
    		toggleTrace.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					toggleTrace();
				}
			});
    	}
    	
    	debugText = (TextView)findViewById(R.id.debug_text);
    	if (debugText != null)
    	{
    		debugText.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * minDiff and maxDiff keep the extremes of system time minus GPS fix time over the activity's
     * lifetime. For system 12:00:01.500 and GPS 12:00:00.250 the difference is 1250 ms, shown as
     * "dif: 1.25".
     */
    SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.SSS");
    long minDiff = Long.MAX_VALUE;
    long maxDiff = Long.MIN_VALUE;
    public void showDebugInfo(Location location)
    {
    	Date date = new Date();
    	long sysTime = System.currentTimeMillis();
    	long gpsTime = location.timeStamp;
    	long diff = sysTime - gpsTime;
    	if (diff < minDiff) minDiff = diff;
    	if (diff > maxDiff) maxDiff = diff;
    	
    	date.setTime(sysTime);
    	String text = "sys: "+format.format(date)+"\n";
    	date.setTime(gpsTime);
    	text += "gps: "+format.format(date)+"\n";
    	text += "dif: "+(diff / 1000.0)+"\n";
    	text += "min: "+(minDiff / 1000.0)+"\n";
    	text += "max: "+(maxDiff / 1000.0);
    	debugText.setText(text);
    }
    
	/** Called when the activity is first created. */
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
		// debug and tts are set before super.onCreate. A VerifyError from the TTS class is caught
		// so the activity still starts without speech.
		this.debug = AndroidUtils.isDebug(this);
		
		try
		{
			tts = new TTSAndroid(this);
		}
		catch(VerifyError ve)
		{
			tts = null;
		}
		
        super.onCreate(savedInstanceState);

		// A crash report is checked only on a fresh start, not when the activity is recreated from
		// saved state.
		if (savedInstanceState == null)
		{
        	ReportBuilder.checkCrashReport(this);
		}

        iconArrow = new SVGImage(locator, "resources/svg/nav_pos.svg");
        iconArrowShadow = new SVGImage(locator, "resources/svg/nav_pos_shadow.svg");
        iconMan = new SVGImage(locator, "resources/svg/man.svg");
        iconBike = new SVGImage(locator, "resources/svg/bike.svg");
        iconCar = new SVGImage(locator, "resources/svg/car.svg");
        iconTruck = new SVGImage(locator, "resources/svg/truck.svg");

        // The guidance module may already be guiding, because it lives in the application, so the
        // navigation layout is restored right away in that case.
        initGuidanceModule();
        if (guidanceModule.isGuidance())
        {
        	enableGuidanceGUI(true);
        }

        // The launch intent is handled only on a fresh create so that recreation does not replay
        // it; later intents arrive through onNewIntent.
        if (savedInstanceState == null)
        {
        	handleIntent(getIntent());
        }
        
        DroydApplication app = (DroydApplication)this.getApplication();
        app.resetTestProvider();
        pinDatabase = app.getPinDatabase();
        
    	decimalSeparator = RouteDescriptionActivity.getDecimalSeparator(this);
    }

    /**
     * The map component and the guidance listener are detached so that neither the view nor the
     * application-scoped module keeps calling into this destroyed activity.
     */
    @Override
	protected void onDestroy()
	{
		super.onDestroy();

		map_view.setMapComponent(null);
		guidanceModule.setGuidanceListener(null);
		
		if (tts != null) tts.shutdown();
	}

	/**
	 * The progress dialog's cancel button and a back-key cancel both abort the route calculation.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = ReportBuilder.onCreateDialog(this, id);
		if (dialog != null) return dialog;
		
		switch(id)
		{
		case DIALOG_ROUTE_PROGRESS:
			{
				ProgressDialog route_dialog = new ProgressDialog(this);
				route_dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				route_dialog.setCancelable(true);
				route_dialog.setMessage(getString(R.string.map_calc_route));
				route_dialog.setMax(100);
				route_dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
				    		new DialogInterface.OnClickListener()
				    		{
					    		public void onClick(DialogInterface dialog, int which)
					    		{
					    			guidanceModule.abortRouteCalc();
					    		}

				    		});
				route_dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
		    			guidanceModule.abortRouteCalc();
					}
				});

				// Clearing the field on dismiss stops onRouteCalcProgress from updating a closed
				// dialog.
				route_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog)
					{
						routeCalcProgress = null;
					}
				});
				return route_dialog;
			}
		case DIALOG_ROUTE_FAIL:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// Not cancelable, so it is closed only through OK.
				builder.setCancelable(false);
				builder.setMessage(getString(R.string.map_no_route));
				builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
				return builder.create();
			}
		}
		
	    return super.onCreateDialog(id);
	}

	/**
	 * Runs on every showDialog for the reused dialog, so it stores the reference again (the
	 * dismiss listener cleared it) and resets the progress to 0.
	 */
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		switch(id)
		{
		case DIALOG_ROUTE_PROGRESS:
			routeCalcProgress = (ProgressDialog)dialog;
			routeCalcProgress.setProgress(0);
			break;
		}
	}

	/**
	 * Applies each listed key in this order after the base preferences. The Wikipedia and contour
	 * layers are not in this list; they are applied through the "render.theme" branch in
	 * handleSharedPreference.
	 */
	public void loadSharedPreferences()
	{
		super.loadSharedPreferences();
		handleSharedPreference(preferences, KEY_MAP_STYLE);
		handleSharedPreference(preferences, KEY_MAP_RENDER);
		handleSharedPreference(preferences, KEY_MAP_TERRAIN);
		handleSharedPreference(preferences, KEY_MAP_VEHICLE_TYPE);
		handleSharedPreference(preferences, KEY_MAP_ROUTE_OPTIONS);
		handleSharedPreference(preferences, KEY_MAP_GUIDANCE_VERBOSITY);
		handleSharedPreference(preferences, KEY_MAP_TRAFFIC_LAYER);
		handleSharedPreference(preferences, KEY_MAP_NAVIGATION_VOICE);
		handleSharedPreference(preferences, KEY_MAP_GPX_LOG);
		handleSharedPreference(preferences, KEY_MAP_MEASUREMENT);

		handleChangedPreferences();
	}

	public void handleSharedPreference(SharedPreferences sharedPreferences, String key)
	{
		super.handleSharedPreference(sharedPreferences, key);
		
		// After the base class handles a theme change, the Wikipedia, contour and traffic layer
		// switches are applied again, so their saved on/off state holds under the new theme.
		if (key.equals("render.theme"))
		{
			handleSharedPreference(sharedPreferences, KEY_MAP_WIKIPEDIA_LAYER);
			handleSharedPreference(sharedPreferences, KEY_MAP_CONTOUR);
			handleSharedPreference(sharedPreferences, KEY_MAP_TRAFFIC_LAYER);
		}
		else if (key.equals(KEY_MAP_STYLE) || key.equals(KEY_MAP_TERRAIN))
		{
			updateTheme();
		}
		else if (key.equals(KEY_MAP_VEHICLE_TYPE))
		{
			// A missing value maps to car, and a value that is not recognised also maps to car.
			setRouteVehicleType(sharedPreferences.getString(KEY_MAP_VEHICLE_TYPE, null));
		}
		else if (key.equals(KEY_MAP_ROUTE_OPTIONS))
		{
			setRouteOptions(sharedPreferences.getString(KEY_MAP_ROUTE_OPTIONS, null));
		}
		else if (key.equals(KEY_MAP_GUIDANCE_VERBOSITY))
		{
			setGuidanceVerbosity(sharedPreferences.getString(KEY_MAP_GUIDANCE_VERBOSITY, null));
		}
		else if (key.equals(KEY_MAP_TRAFFIC_LAYER))
		{
			boolean enabled = sharedPreferences.getBoolean(KEY_MAP_TRAFFIC_LAYER, false);
	        DroydApplication app = (DroydApplication)this.getApplicationContext();
	        app.enableTrafficLoader(enabled);
			getMapComponent().getMapRenderable().setLayerEnabled("TrafficInfo", enabled);
		}
		else if (key.equals(KEY_MAP_WIKIPEDIA_LAYER))
		{
			boolean enabled = sharedPreferences.getBoolean(KEY_MAP_WIKIPEDIA_LAYER, true);
			getMapComponent().getMapRenderable().setLayerEnabled("Wikipedia", enabled);
		}
		else if (key.equals(KEY_MAP_NAVIGATION_VOICE))
		{
			navVoice = sharedPreferences.getBoolean(KEY_MAP_NAVIGATION_VOICE, true);
		}
		else if (key.equals(KEY_MAP_RENDER))
		{
			// "3d" requests the GL view; "perspective" and every other value use the canvas view
			// with perspective 2 or 0. The theme is rebuilt afterwards in all cases.
			String render = sharedPreferences.getString(KEY_MAP_RENDER, "2d");
			if (render.equals("3d"))
			{
				if (!(map_view instanceof MapViewGL))
				{
					initMapView();
				}
			}
			else
			{
				if (!(map_view instanceof MapViewCanvas))
				{
					initMapView();
				}
				if (render.equals("perspective"))
				{
					setPerspective(2);
				}
				else
				{
					setPerspective(0);
				}
			}
			updateTheme();
		}
		else if (key.equals(KEY_MAP_GPX_LOG))
		{
			guidanceModule.enableGPXLog(sharedPreferences.getBoolean(KEY_MAP_GPX_LOG, false));
		}
		else if (key.equals(KEY_MAP_CONTOUR))
		{
			boolean enabled = sharedPreferences.getBoolean(KEY_MAP_CONTOUR, false);
			getMapComponent().getMapRenderable().setLayerEnabledWildcard("Contour*", enabled);
		}
		else if (key.equals(KEY_MAP_MEASUREMENT))
		{
			// Only the two imperial values are recognised; "auto", a missing value or any other
			// string sets metric.
			String measurement = sharedPreferences.getString(KEY_MAP_MEASUREMENT, MEASUREMENT_METRIC);
			if (measurement.equals(MEASUREMENT_IMPERIAL_YARD))
			{
				this.measurement = NavigationConfig.MEASUREMENT_IMPERIAL_YARD;
			}
			else if (measurement.equals(MEASUREMENT_IMPERIAL_FOOT))
			{
				this.measurement = NavigationConfig.MEASUREMENT_IMPERIAL_FOOT;
			}
			else
			{
				this.measurement = NavigationConfig.MEASUREMENT_METRIC;
			}
			guidanceModule.setMeasurementSystem(this.measurement);
		}
	}

	/**
	 * The Android GPS producer is installed before the base settings are applied. Tracking needs
	 * location on and defaults to on. The three rotation buttons are hidden only while both
	 * tracking and compass are enabled.
	 */
	protected void updateLocationSettings(SharedPreferences sharedPreferences)
	{
    	boolean locationEnabled = sharedPreferences.getBoolean("orientation.location", false);
    	if (locationEnabled)
    	{
    		useGPSLocation();
    	}
    	super.updateLocationSettings(sharedPreferences);

		trackingEnabled = locationEnabled && sharedPreferences.getBoolean("orientation.tracking", true);
    	int visibility = (trackingEnabled && sharedPreferences.getBoolean("orientation.compass", true)) ?
    			View.INVISIBLE : View.VISIBLE;
    	View button = findViewById(R.id.map_rotate_left);
    	if (button != null) button.setVisibility(visibility);

		button = findViewById(R.id.map_rotate_right);
		if (button != null) button.setVisibility(visibility);

    	button = findViewById(R.id.map_north);
    	if (button != null) button.setVisibility(visibility);
	}

	/**
	 * Returns false when external storage is not a directory or cannot be written.
	 */
	protected boolean checkSDCard()
	{
    	File sdcard = Environment.getExternalStorageDirectory();
    	if (!sdcard.isDirectory() || !sdcard.canWrite()) return false;
    	
    	return true;
	}

	/**
	 * Each result is first handled here and then, whatever its code, forwarded to the RouteView if
	 * that view is on top.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
		case REQUEST_MANAGE_MAPS:
			DroydApplication app = (DroydApplication)this.getApplication();
			app.updateData();
			break;
		case REQUEST_CODE_ROUTE_DESCRIPTION:
			if (resultCode == RESULT_OK)
			{
				// A result without "index" passes -1 to showRouteDescription.
				int index = data.getIntExtra("index", -1);
				guidanceModule.showRouteDescription(index);
			}
			break;
		case REQUEST_CODE_TRACKS:
			if (resultCode == RESULT_OK)
			{
				String file = data.getStringExtra("file");
				int startOffset = data.getIntExtra("startOffset", 0);
				startGPXLogSimulation(file, startOffset);
			}
			break;
		case REQUEST_PIN:
			if (resultCode == RESULT_OK)
			{
				mapComponent.requestMapUpdate();
			}
			break;
		}
		
		if (topView instanceof RouteView)
		{
			((RouteView)topView).onActivityResult(requestCode, resultCode, data);
		}
	}
	
	boolean traceEnabled = false;
	
	/**
	 * Alternates between starting and stopping method tracing into the trace file "NavDroyd" with
	 * a buffer of 1<<24 bytes, that is 16,777,216.
	 */
	public void toggleTrace()
	{
		if (traceEnabled)
		{
			Debug.stopMethodTracing();
			Log.i(LOGTAG, "stop tracing");
			traceEnabled = false;
		}
		else
		{
			traceEnabled = true;
			Log.i(LOGTAG, "start tracing");
			Debug.startMethodTracing("NavDroyd", 1<<24);
		}
	}

	/**
	 * Only features whose type is "pin" are handled; they open the pin menu and the method returns
	 * true.
	 */
	public boolean onFeatureSelected(final Feature feature)
	{
		boolean result = false;
		if (feature.type.equals("pin"))
		{
			openPinMenu(feature);
			result = true;
		}
		return result;
	}
	
    /**
     * A null value sets car only when the vehicle type is not already car; any unknown string also
     * sets car. The location icon is reset in every case.
     */
    protected void setRouteVehicleType(String value)
    {
    	if (value == null)
    	{
    		if (guidanceModule.getVehicleType() != NavigationConfig.VEHICLE_CAR)
    		{
    			guidanceModule.setVehicleType(NavigationConfig.VEHICLE_CAR);
    		}
    	}
    	else if (value.equals(VEHICLE_TYPE_FOOT))
    	{
    		guidanceModule.setVehicleType(NavigationConfig.VEHICLE_FEET);
    	}
    	else if (value.equals(VEHICLE_TYPE_BICYCLE))
    	{
    		guidanceModule.setVehicleType(NavigationConfig.VEHICLE_BICYCLE);
    	}
    	else if (value.equals(VEHICLE_TYPE_CAR))
    	{
    		guidanceModule.setVehicleType(NavigationConfig.VEHICLE_CAR);
    	}
    	else if (value.equals(VEHICLE_TYPE_TRUCK))
    	{
    		guidanceModule.setVehicleType(NavigationConfig.VEHICLE_TRUCK);
    	}
    	else
    	{
    		guidanceModule.setVehicleType(NavigationConfig.VEHICLE_CAR);
    	}
    	updateLocationIcon();
    }
    
    protected void updateLocationIcon()
    {
    	guidanceModule.setLocationIcon(null, 0);
    }

    /**
     * Null, "fastest" and any unrecognised value select the fastest route; only "shortest" selects
     * the shortest.
     */
    protected void setRouteOptions(String options)
    {
    	if (options == null || options.equals(ROUTE_OPTIONS_FASTEST))
    	{
    		guidanceModule.setOptimizationType(NavigationConfig.OPT_FASTEST);
    	}
    	else if (options.equals(ROUTE_OPTIONS_SHORTEST))
    	{
    		guidanceModule.setOptimizationType(NavigationConfig.OPT_SHORTEST);
    	}
    	else
    	{
    		guidanceModule.setOptimizationType(NavigationConfig.OPT_FASTEST);
    	}
    }

    /**
     * Null and unknown values map to medium. The route is recalculated only when the effective
     * verbosity actually changed and a route exists.
     */
    protected void setGuidanceVerbosity(String options)
    {
    	int oldVerbosity = guidanceModule.getGuidanceVerbosity();
    	if (options == null)
    	{
    		guidanceModule.setGuidanceVerbosity(NavigationConfig.VERBOSITY_MEDIUM);
    	}
    	else if (options.equals("no"))
    	{
    		guidanceModule.setGuidanceVerbosity(NavigationConfig.VERBOSITY_NO);
    	}
    	else if (options.equals("low"))
    	{
    		guidanceModule.setGuidanceVerbosity(NavigationConfig.VERBOSITY_LOW);
    	}
    	else if (options.equals("medium"))
    	{
    		guidanceModule.setGuidanceVerbosity(NavigationConfig.VERBOSITY_MEDIUM);
    	}
    	else if (options.equals("high"))
    	{
    		guidanceModule.setGuidanceVerbosity(NavigationConfig.VERBOSITY_HIGH);
    	}
    	else if (options.equals("all"))
    	{
    		guidanceModule.setGuidanceVerbosity(NavigationConfig.VERBOSITY_ALL);
    	}
    	else
    	{
    		guidanceModule.setGuidanceVerbosity(NavigationConfig.VERBOSITY_MEDIUM);
    	}
		int newVerbosity = guidanceModule.getGuidanceVerbosity();
		if (oldVerbosity != newVerbosity)
		{
			if (guidanceModule.getRoute() != null) guidanceModule.calculateRoute();
		}
    }

	/**
	 * Assumes the pin's shape is a point and reads its label from the "label" property. All
	 * entries capture the id, position and label when the menu is built.
	 */
	public void openPinMenu(Feature pinFeature)
	{
		DoublePointShape shape = (DoublePointShape)pinFeature.shape;
    	final long id = pinFeature.id;
    	final double lon = shape.x;
    	final double lat = shape.y;
    	final String label = (String)pinFeature.properties.getProperty("label");

		final ListDialogBuilder builder = new ListDialogBuilder(this);
        builder.setTitle(label);
        if (GUIDANCE_ENABLED)
        {
        	builder.addEntry(R.string.map_menu_guide_here, new View.OnClickListener() {
    	        public void onClick(View v)
    	        {
    	        	useGPSLocation();
    	        	// A user marker is added at the pin so that guidance has a marker to target.
    	        	StringMarker marker = guidanceModule.addUserMarker(label, lon, lat);
    	        	guidanceModule.startGuidance(marker);
    	        }
    	    });
        }
        else
        {
        	builder.addEntry(R.string.map_menu_find_route, new View.OnClickListener() {
    	        public void onClick(View v)
    	        {
    	        	useGPSLocation();
    	    		guidanceModule.setRouteEndMarker(new StringMarker(lon, lat, label));
    				showRouteView().setToCurLocation(false);
    				highlightRouteGoButton();
    	        }
    	    });
        }
        builder.addEntry(R.string.map_menu_search_nearby, new View.OnClickListener() {
            public void onClick(View v)
            {
            	PlaceCategoryActivity.showNearPlaces(DroydMapActivity.this, lon, lat);
            }
        });
        builder.addEntry(R.string.pin_details, new View.OnClickListener() {
            public void onClick(View v)
            {
            	PinDetailsActivity.viewPin(DroydMapActivity.this, REQUEST_PIN, id);
            }
        });
        builder.addEntry(R.string.edit_pin, new View.OnClickListener() {
            public void onClick(View v)
            {
            	PinDetailsActivity.modifyPin(DroydMapActivity.this, REQUEST_PIN, id);
            }
        });
        builder.addEntry(R.string.remove_pin, new View.OnClickListener() {
            public void onClick(View v)
            {
            	String message = getString(R.string.remove_pin_confirm, label);
            	// The pin is deleted only after the user confirms, and the map is then redrawn so
            	// that the pin disappears.
            	AndroidUtils.showConfirmationDialog(
            			DroydMapActivity.this,
            			message,
            			new Runnable() {
	        				public void run()
	        				{
	        					pinDatabase.removePin(id);
	        					// Update the pin display
	        					mapComponent.requestMapUpdate();
	        				}
            			});
            }
        });

		builder.create().show();
	}

	/**
	 * selectedMarker must be non-null when this is called, because its position and text are read
	 * immediately.
	 */
	public void openMarkerMenu()
	{
		final double lon = selectedMarker.lon;
		final double lat = selectedMarker.lat;
		
		final ListDialogBuilder builder = new ListDialogBuilder(this);
        builder.setTitle(selectedMarker.getText());
        if (GUIDANCE_ENABLED)
        {
        	builder.addEntry(R.string.map_menu_guide_here, new View.OnClickListener() {
    	        public void onClick(View v)
    	        {
    	        	useGPSLocation();
    	        	guidanceModule.startGuidance(selectedMarker);
    	        }
    	    });
        }
        else
        {
        	builder.addEntry(R.string.map_menu_find_route, new View.OnClickListener() {
    	        public void onClick(View v)
    	        {
    	        	useGPSLocation();
    	    		guidanceModule.setRouteEndMarker(selectedMarker);
    				showRouteView().setToCurLocation(false);
    				highlightRouteGoButton();
    	        }
    	    });
        }
        builder.addEntry(R.string.map_menu_search_nearby, new View.OnClickListener() {
            public void onClick(View v)
            {
            	PlaceCategoryActivity.showNearPlaces(DroydMapActivity.this, lon, lat);
            }
        });
        builder.addEntry(R.string.add_pin, new View.OnClickListener() {
            public void onClick(View v)
            {
            	// This entry and the removal entry check selectedMarker again because they read
            	// the field at click time.
            	if (selectedMarker != null)
            	{
            		PinRecord pin = new PinRecord();
            		pin.label = selectedMarker.getText();
            		pin.time = System.currentTimeMillis();
            		pin.lon = selectedMarker.lon;
            		pin.lat = selectedMarker.lat;
            		PinDetailsActivity.addPin(DroydMapActivity.this, REQUEST_PIN, pin);
            	}
            }
        });
        builder.addEntry(R.string.map_menu_remove_marker, new View.OnClickListener() {
            public void onClick(View v)
            {
            	if (selectedMarker != null)
            	{
            		guidanceModule.removeMarker(selectedMarker);
            	}
            }
        });

		builder.create().show();
	}

	/**
	 * Replaces the location source with a RouteSimulator along the current route; without a route
	 * it does nothing. useGPSLocation switches back to the real producer.
	 */
	protected void startRouteSimulation()
	{
		RouteFeature route = guidanceModule.getRoute();
		if (route != null)
		{
			guidanceModule.setLocationProducer(new RouteSimulator(this.mapComponent, route));
			guidanceModule.startGuidance();
		}
	}
	
	/**
	 * A failing simulation is only logged.
	 */
	protected void startGPXLogSimulation(String file, int startOffset)
	{
		try
		{
			guidanceModule.startGPXLogSimulation(file, startOffset);
		}
		catch(Exception ex)
		{
			Log.e(LOGTAG, "could not simulate gpx track "+file, ex);
		}
	}

	/**
	 * The layout is switched first because initMapLayout rebuilds map_view and navControl, and the
	 * lines after it use both.
	 */
	protected void enableGuidanceGUI(boolean enable)
	{
		if (enable)
		{
	        // Switch to the navigation layout
	        initMapLayout(R.layout.map_nav);

			// In navigation mode, map keys and controller interaction are off and the screen stays
			// on. Labels are hidden, and perspective 2 with a low screen centre (0.95) and size
			// 0.003 shows the area ahead.
			map_view.enableNavigationKeys(false);

			// Disable map interaction
			mapComponent.enableControllerInteraction(false);

			// Keep the screen on
			this.findViewById(R.id.main_layout).setKeepScreenOn(true);
			
			// Hide scale bar and statistics
			getMapRenderable().setLayerEnabled("ScaleBar", false);
			getMapRenderable().setLayerEnabled("Statistics", false);
			
			mapComponent.getRenderContext().enableLabeling(false);
			mapComponent.setPerspective(2, 0);
			DrawPointTransformation transform = 
				mapComponent.getMapRenderable().getTransformation();
			transform.setScreenCenter(0.5, 0.95);
			transform.setSize(0.003);

			guidanceModule.setLocationIcon(iconArrow, iconArrowShadow, 36, true, true);

			// The disclaimer appears only for route guidance, not in cruise mode.
			navControl.setCruiseMode(guidanceModule.isCruiseMode());
			
			if (!guidanceModule.isCruiseMode())
			{
				showRouteDisclaimer();
			}
		}
		else
		{
	        // After the browsing layout is restored, the render, location and vehicle settings are
	        // applied again to the new map view. The vehicle pass also resets the location icon
	        // that guidance had set to the arrow.
	        initMapLayout(R.layout.map);
	        handleSharedPreference(preferences, KEY_MAP_RENDER);
	        handleSharedPreference(preferences, "orientation.location");
	        handleSharedPreference(preferences, KEY_MAP_VEHICLE_TYPE);
			mapComponent.getRenderContext().enableLabeling(true);
			
			if (guidanceModule.getRoute() != null) findViewById(R.id.description_buttons).setVisibility(View.VISIBLE);

	        map_view.enableNavigationKeys(true);

			// Enable map interaction
			mapComponent.enableControllerInteraction(true);

			this.findViewById(R.id.main_layout).setKeepScreenOn(false);

			getMapRenderable().setLayerEnabled("ScaleBar", true);
			getMapRenderable().setLayerEnabled("Statistics", true);
		}
	}

	/**
	 * Installs the Android location producer when a simulator or other producer is active, then
	 * applies the GPX log setting again.
	 */
	public void useGPSLocation()
	{
		if (!(guidanceModule.getLocationProducer() instanceof LocationProducerAndroid))
		{
			guidanceModule.setLocationProducer(locationProducer);
		}
		handleSharedPreference(preferences, KEY_MAP_GPX_LOG);
	}

    /**
     * A distance of 0 or less yields the plain maneuver description; a positive distance yields
     * the description with the distance.
     */
    protected String createManeuverMessage(WayDescriptionItem wd, double distance)
    {
    	return distance <= 0 ?
    			RouteDescriptionActivity.getDescription(this.decimalSeparator, this.measurement, wd) :
    			RouteDescriptionActivity.getDistanceDescription(
    					this.decimalSeparator, this.measurement, wd, distance);
    }
    
	/**
	 * The distance is rounded to 10: 347 becomes 350 and 344 becomes 340, while 4 becomes 0, which
	 * selects the plain description. Any speech in progress is stopped so the new message replaces
	 * it.
	 */
	protected void issueManeuverMessage(WayDescriptionItem wd, double _distance)
	{
		final double distanceAccuracy = 10;
		
		double distance = Math.round(_distance / distanceAccuracy) * distanceAccuracy;
		final String message = createManeuverMessage(wd, distance);
		
		if (message != null)
		{
	    	if (navVoice)
	    	{
	    		if (tts != null)
	    		{
	    			tts.stop();
	    			tts.speak(message);
	    		}
	    	}
	    	else
	    	{
	    		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	    	}
		}
	}

	protected void stopGuidance()
	{
		guidanceModule.stopGuidance();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		this.handleIntent(intent);
	}

	/**
	 * VIEW turns off my-position and applies the position and marker extras. ROUTE starts guidance
	 * to the goal extras. ROUTE_PLAN sets the goal marker only when all three goal extras are
	 * present; otherwise it opens an empty route panel with focus.
	 */
	protected void handleIntent(Intent intent)
	{
		String action = intent.getAction();
        if (action != null)
        {
    		if (action.equals(Intent.ACTION_VIEW))
    		{
		        enableMyPosition(false);
		        applyTransformParams(intent);
    		}
            else if (action.equals(ACTION_ROUTE))
            {
            	startGuidance(intent);
            }
            else if (action.equals(ACTION_ROUTE_PLAN))
            {
            	if (intent.hasExtra(PARAM_GOAL_LON) && intent.hasExtra(PARAM_GOAL_LAT) && intent.hasExtra(PARAM_GOAL_TEXT))
            	{
            		// The goal coordinates default to 0 only formally, because the surrounding
            		// check has already confirmed that both extras exist.
            		double lon = intent.getDoubleExtra(PARAM_GOAL_LON, 0);
            		double lat = intent.getDoubleExtra(PARAM_GOAL_LAT, 0);
            		String label = intent.getStringExtra(PARAM_GOAL_TEXT);
                	StringMarker marker = guidanceModule.addUserMarker(label, lon, lat);
                	guidanceModule.setRouteEndMarker(marker);
        			showRouteView().setToCurLocation(false);
        			highlightRouteGoButton();
            	}
            	else
            	{
        			RouteView routeView = showRouteView();
        			routeView.setToCurLocation(false);
        			routeView.requestFocus(true);
            	}
            }
    	}
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.map, menu);
		return true;
	}
	
	/**
	 * The tracks item is hidden outside debug. The toggle reads "show location" unless both
	 * my-position and tracking are on.
	 */
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (!debug)
		{
			MenuItem menuItem = menu.findItem(R.id.map_menu_tracks);
			if (menuItem != null) menuItem.setVisible(false);
		}

		boolean start = false;
		if (!isMyPositionEnabled() || !isTrackingEnabled()) { start = true; }

		int title = start ? R.string.map_menu_show_location : R.string.map_menu_hide_location;

		MenuItem menuItem = menu.findItem(R.id.map_menu_location_toggle);
		menuItem.setTitle(title);
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
        switch (item.getItemId())
        {
        case R.id.map_menu_find:
        	showSearchView(new SearchText.OnFeaturesSelectedListener() {
				public void onFeaturesSelected(String value, double lon, double lat, Feature[] features)
				{
					guidanceModule.addUserMarker(value, lon, lat);
					recenterMap(lon, lat);
				}
        	});
            break;

        case R.id.map_menu_routing:
        	{
    			RouteView routeView = showRouteView();
    			if (guidanceModule.getRouteStartMarker() == null)
    			{
    				routeView.setToCurLocation(false);
    			}
    			routeView.requestFocus(true);
            }
            break;

        // Cycles the states: from off to position with tracking, from position without tracking to
        // tracking, and from position with tracking to both off.
        case R.id.map_menu_location_toggle:
        	if (isMyPositionEnabled())
        	{
        		if (isTrackingEnabled())
        		{
        			enableMyPosition(false);
        			enableTracking(false);
        		}
        		else
        		{
        			enableTracking(true);
        		}
        	}
        	else
        	{
    			enableMyPosition(true);
    			enableTracking(true);
        	}
        	break;
            
        case R.id.map_menu_location_places:
        	PlaceCategoryActivity.showNearPlaces(this);
        	break;

        case R.id.map_menu_my_pins:
        	PinListActivity.showPinList(this, REQUEST_PIN);
        	break;
		    
        case R.id.map_menu_settings:
        	// Debug builds also get the debug settings screen.
        	if (debug)
        	{
			    SettingsActivity.show(this, new int[]{R.xml.settings_map, R.xml.settings_debug});
			}
        	else
        	{
        		SettingsActivity.show(this, new int[]{R.xml.settings_map});
        	}
        	break;

        case R.id.map_menu_location_cruise:
        	startCruiseMode();
        	break;

        case R.id.map_menu_tracks:
        	TracksActivity.showTracks(this, guidanceModule.getGPXLogDir(), REQUEST_CODE_TRACKS);
        	break;

        case R.id.map_menu_problem:
        	ReportBuilder.showProblemReportDialog(this);
        	break;
        	
        case R.id.map_menu_info:
        	HelpActivity.showHelp(this,
        			getString(R.string.about_navdroyd),
        			new String[]{"info.html", "license_eula.html", "license_osm.html"});
        	break;
        }

		// Returns true for every item, including ids not handled here.
		return true;
	}
	
	protected void showShortManual()
	{
		HelpActivity.showHelp(this, getString(R.string.short_manual), new String[]{"short_manual.html"}, HelpActivity.STYLE_DIALOG);
	}
	
	/**
	 * Holds at most one panel: the previous view is removed before the new one is added. When the
	 * current layout has no top_layout, topView is simply set to null.
	 */
	protected void setTopView(View view)
	{
    	LinearLayout top_layout = (LinearLayout)findViewById(R.id.top_layout);
    	if (top_layout == null)
    	{
    		topView = null;
    	}
    	else
    	{
    		if (topView != null)
    		{
    			top_layout.removeView(topView);
    		}
    		if (view != null)
    		{
    			top_layout.addView(view);
    		}
    		topView = view;
    	}
	}
	
	protected View getTopView()
	{
		return topView;
	}
	
	/**
	 * The marker is added independently of the view change. Missing lon or lat keep the current
	 * centre, and a scale of 0 or less keeps the current size.
	 */
	protected void applyTransformParams(Intent intent)
	{
		DrawPointTransformation transform = getMapNavigator().getTransformation();
		DoublePoint p = transform.getPosition();
		if (intent.getBooleanExtra(PARAM_MARKER_ADD, false))
		{
			String text = intent.getStringExtra(PARAM_MARKER_TEXT);
			double lon = intent.getDoubleExtra(PARAM_MARKER_LON, 0);
			double lat = intent.getDoubleExtra(PARAM_MARKER_LAT, 0);
			guidanceModule.addUserMarker(text, lon, lat);
		}
		double lon = intent.getDoubleExtra(PARAM_LON, p.x);
		double lat = intent.getDoubleExtra(PARAM_LAT, p.y);
		double scale = intent.getDoubleExtra(PARAM_SCALE, 0);
		transform.setPosition(lon, lat);
		if (scale > 0) transform.setSize(scale);
		getMapNavigator().setTransformation(transform);
	}

	
	protected void startGuidance(Intent intent)
	{
		// Missing goal extras fall back to 0,0 and a null label.
		double goalLon = intent.getDoubleExtra(PARAM_GOAL_LON, 0);
		double goalLat = intent.getDoubleExtra(PARAM_GOAL_LAT, 0);
		String goalText = intent.getStringExtra(PARAM_GOAL_TEXT);
		StringMarker goalMarker = guidanceModule.addUserMarker(goalText, goalLon, goalLat);
		guidanceModule.startGuidance(goalMarker);
	}

	public void startGuidance()
	{
		useGPSLocation();
		guidanceModule.startGuidance();
	}
	
	/**
	 * Clearing the end marker makes the guidance module start without a destination.
	 */
	public void startCruiseMode()
	{
		guidanceModule.setRouteEndMarker(null);
		useGPSLocation();
		guidanceModule.startGuidance();
	}
	
	protected void showSearchView(SearchText.OnFeaturesSelectedListener listener)
	{
		SearchView searchView = new SearchView(this, R.layout.search_input_small);
    	searchView.setOnFeaturesSelectedListener(listener);
    	setTopView(searchView);
    	searchView.requestFocus();
	}
	
	/**
	 * Consumes the pending listener: it is cleared after the call, so a listener that registers
	 * itself again from inside its own callback is removed anyway.
	 */
	protected boolean handlePointSelection(double x, double y)
	{
		if (onPointSelectedListener == null) return false;
		onPointSelectedListener.onPointSelected(x, y);
		onPointSelectedListener = null;
		return true;
	}
	
	public void waitForPoint(OnPointSelectedListener _listener)
	{
		onPointSelectedListener = _listener;
	}
	
	protected void highlightRouteGoButton()
	{
		View topView = getTopView();
    	if (topView instanceof RouteView)
    	{
    		((RouteView)topView).highlightGoButton();
    	}
	}

	protected void updateRouteView()
	{
		View topView = getTopView();
    	if (topView instanceof RouteView)
    	{
    		((RouteView)topView).update(true);
    	}
	}
	
	/**
	 * The flag is committed before the dialog is shown, so the disclaimer appears once per
	 * preference store, however it is closed.
	 */
	protected void showRouteDisclaimer()
	{
		SharedPreferences settings = getSharedPreferences();
		
		if (!settings.contains(KEY_MAP_ROUTE_DISCLAIMER))
		{
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(KEY_MAP_ROUTE_DISCLAIMER, true);
			editor.commit();
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.route_disclaimer);
			builder.setCancelable(true);
			builder.setPositiveButton(android.R.string.ok, null);
			builder.show();
		}
	}
	
	/**
	 * Creates a new RouteView each time, replacing any current top panel, and may show the
	 * one-time disclaimer.
	 */
	protected RouteView showRouteView()
	{
    	RouteView routeView = new RouteView(this);
 
    	routeView.enableGuidance(GUIDANCE_ENABLED);
    	setTopView(routeView);
    	routeView.requestFocus();
    	
    	showRouteDisclaimer();

		return routeView;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			// The options menu is blocked during guidance.
			case KeyEvent.KEYCODE_MENU:
				// The options menu is blocked during guidance
				if (guidanceModule.isGuidance())
				{
					return true;
				}
				break;
				
			// Back first closes a top panel, then stops guidance, and only then falls through to
			// the default handling.
			case KeyEvent.KEYCODE_BACK:
				if (getTopView() != null)
				{
					setTopView(null);
					return true;
				}
				if (guidanceModule.isGuidance())
				{
					stopGuidance();
					return true;
				}
		}

		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Starts the map activity class registered in DroydApplication, with no action.
	 */
	public static void showMap(Activity this_act)
	{
		Intent intent = new Intent(this_act, DroydApplication.MAP_ACTIVITY_CLASS);
		this_act.startActivity(intent);
	}

	/**
	 * The view size is twice the larger side of the bounding box, with a minimum of 0.003: for dx
	 * 0.01 and dy 0.004 it is 0.02, and for a point it is 0.003. Nothing happens if no interior
	 * point can be found.
	 */
	public static void showFeatureOnMap(Activity this_act, String text, Feature feature)
	{
		BoundingBox bb = new BoundingBox();
		DoublePoint p = new DoublePoint();
		feature.shape.getBoundingBox(bb);
		if (GeometryUtils.getInteriorPoint(feature.shape, p))
		{
			double size = Math.max(0.003, 2 * Math.max(bb.dx, bb.dy));
			showPointOnMap(this_act, text, p.x, p.y, size);
		}
	}

	/**
	 * Centres on the middle of the box and uses the same size rule as showFeatureOnMap; an empty
	 * box does nothing.
	 */
	public static void showBoundingBoxOnMap(Activity this_act, String text, BoundingBox bb)
	{
		if (bb.isEmpty()) return;
		double lon = bb.x + bb.dx / 2;
		double lat = bb.y + bb.dy / 2;
		double size = Math.max(0.003, 2 * Math.max(bb.dx, bb.dy));
		showPointOnMap(this_act, text, lon, lat, size);
	}

	public static void showPointOnMap(Activity this_act, double lon, double lat)
	{
		showPointOnMap(this_act, null, lon, lat, 0);
	}

	/**
	 * Show a point on the map
	 * 
	 * @param this_act
	 * @param text the point label. If null, no marker is added to the map
	 * @param lon longitude
	 * @param lat latitude
	 * @param scale if <= 0, the current scale is kept
	 */
	public static void showPointOnMap(Activity this_act, String text, double lon, double lat, double scale)
	{
		// CLEAR_TOP with SINGLE_TOP hands the intent to an existing instance through onNewIntent
		// when it is on top, instead of starting another one.
		Intent intent = new Intent(this_act, DroydApplication.MAP_ACTIVITY_CLASS);

		intent.setAction(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra(PARAM_LON, lon);
		intent.putExtra(PARAM_LAT, lat);
		if (scale > 0) intent.putExtra(PARAM_SCALE, scale);
		if (text != null)
		{
			intent.putExtra(PARAM_MARKER_ADD, true);
			intent.putExtra(PARAM_MARKER_LON, lon);
			intent.putExtra(PARAM_MARKER_LAT, lat);
			intent.putExtra(PARAM_MARKER_TEXT, text);
		}

		this_act.startActivity(intent);
	}

	/**
	 * Targets an interior point of the feature and does nothing when none is found.
	 */
	public static void startGuidance(Activity this_act, String text, Feature feature)
	{
		DoublePoint p = new DoublePoint();
		if (GeometryUtils.getInteriorPoint(feature.shape, p))
		{
			startGuidance(this_act, text, p.x, p.y);
		}
	}

	/**
	 * handleIntent turns this into a user marker at the goal and starts guidance to it.
	 */
	public static void startGuidance(Activity this_act, String text, double lon, double lat)
	{
		Intent intent = new Intent(this_act, DroydApplication.MAP_ACTIVITY_CLASS);
		
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setAction(DroydMapActivity.ACTION_ROUTE);

		intent.putExtra(PARAM_GOAL_LON, lon);
		intent.putExtra(PARAM_GOAL_LAT, lat);
		intent.putExtra(PARAM_GOAL_TEXT, text);
		this_act.startActivity(intent);
	}
	
	/**
	 * Without goal extras, handleIntent opens an empty, focused route panel.
	 */
	public static void startRoutePlaning(Activity this_act)
	{
		Intent intent = new Intent(this_act, DroydApplication.MAP_ACTIVITY_CLASS);
		
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setAction(DroydMapActivity.ACTION_ROUTE_PLAN);
		
		this_act.startActivity(intent);
	}
	
	/**
	 * With all three goal extras present, handleIntent sets the route end marker and highlights
	 * the route panel's go button.
	 */
	public static void startRoutePlaning(Activity this_act, String text, double lon, double lat)
	{
		Intent intent = new Intent(this_act, DroydApplication.MAP_ACTIVITY_CLASS);
		
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setAction(DroydMapActivity.ACTION_ROUTE_PLAN);

		intent.putExtra(PARAM_GOAL_LON, lon);
		intent.putExtra(PARAM_GOAL_LAT, lat);
		intent.putExtra(PARAM_GOAL_TEXT, text);
		this_act.startActivity(intent);
	}

	public static void startRoutePlaning(Activity this_act, String text, Feature feature)
	{
		DoublePoint p = new DoublePoint();
		if (GeometryUtils.getInteriorPoint(feature.shape, p))
		{
			startRoutePlaning(this_act, text, p.x, p.y);
		}
	}

	/**
	 * Sends the ROUTE action, so handleIntent reads the goal extras; the start extras are included
	 * alongside them.
	 */
	static public void showRoute(Activity this_act, String startText, double start_lon, double start_lat,
			double goal_lon, double goal_lat, String goalText)
	{
		Intent intent = new Intent(this_act, DroydApplication.MAP_ACTIVITY_CLASS);
		
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setAction(DroydMapActivity.ACTION_ROUTE);
		intent.putExtra(PARAM_START_LON, start_lon);
		intent.putExtra(PARAM_START_LAT, start_lat);
		intent.putExtra(PARAM_START_TEXT, startText);
		intent.putExtra(PARAM_GOAL_LON, goal_lon);
		intent.putExtra(PARAM_GOAL_LAT, goal_lat);
		intent.putExtra(PARAM_GOAL_TEXT, goalText);
		this_act.startActivity(intent);
	}
}

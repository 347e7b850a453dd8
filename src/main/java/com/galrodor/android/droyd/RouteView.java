/*
 * Provides the route input panel: two search fields for the start and end of a route, buttons to
 * pick each endpoint another way, icons for travel mode and route preference, a go button and a
 * menu of route actions. The endpoints live in the shared GuidanceModule as its start and end
 * StringMarkers. Each input path sets one of them and then calls update, which refreshes both
 * fields, enables the go button once both endpoints exist and pulses it when an endpoint changed.
 * Pressing go first calls updateLocation, so an endpoint that stands for the current location gets
 * its coordinates before the route is calculated. Pin picks arrive through onActivityResult, which
 * the hosting activity has to pass on to this view.
 */
package com.galrodor.android.droyd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.galrodor.android.geomap.MapComponentAndroid;
import com.galrodor.android.navdroyd.R;
import com.galrodor.android.util.ListDialogBuilder;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.navigation.Location;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.GeometryUtils;
import com.galrodor.map.geomap.gui.guidance.GuidanceModule;
import com.galrodor.map.geomap.gui.guidance.LocationListener;
import com.galrodor.map.geomap.gui.guidance.LocationProducer;
import com.galrodor.map.geomap.gui.guidance.Marker;
import com.galrodor.map.geomap.gui.guidance.OnMarkerListener;
import com.galrodor.map.geomap.gui.guidance.SensorData;
import com.galrodor.map.geomap.gui.guidance.StringMarker;

public class RouteView extends FrameLayout
{

	/**
	 * Host activity; supplies the shared preferences, the pin database, map point picking,
	 * recentering and the guidance and simulation start calls.
	 */
	DroydMapActivity mapActivity = null;

	MapComponentAndroid mapComponent = null;

	Button goButton = null;

	double sourceLon = 0, sourceLat = 0;
	double targetLon = 0, targetLat = 0;
	
	
	/**
	 * Application-wide guidance module taken from DroydApplication; it owns the route start and
	 * end markers that this view reads and replaces.
	 */
	GuidanceModule guidanceModule;
	SearchText sourceText, targetText;
	/**
	 * Holds the progress dialog from the last location lookup so that onDetachedFromWindow can
	 * dismiss it.
	 */
	Dialog dialog = null;
	String region = null;
	
	/**
	 * When false, the route actions menu leaves out the start guidance and simulate entries.
	 */
	boolean guidanceEnabled = true;

	/**
	 * Each endpoint listener gets a boolean flag, where false means the source (start) and true
	 * means the target (end).
	 */
	public RouteView (DroydMapActivity mapActivity)
	{
		super (mapActivity);
		this.mapActivity = mapActivity;

		setLayoutParams (new FrameLayout.LayoutParams (LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		// Inflates route_input into this layout, so the findViewById calls below find views inside
		// this panel.
		LayoutInflater.from (getContext ()).inflate (R.layout.route_input, this);

		DroydApplication app = (DroydApplication) getContext ().getApplicationContext ();
		mapComponent = app.getMapComponent ();
		guidanceModule = app.getGuidanceModule();
		
		sourceText = (SearchText) findViewById (R.id.source_input);
		targetText = (SearchText) findViewById (R.id.target_input);

		sourceText.setOnFeaturesSelectedListener (new FeaturesSelectListener (false));

		targetText.setOnFeaturesSelectedListener (new FeaturesSelectListener (true));

		((ImageButton) findViewById (R.id.source_select)).setOnClickListener (new LocationTypeListener (false));
		((ImageButton) findViewById (R.id.target_select)).setOnClickListener (new LocationTypeListener (true));

		
		((ImageButton) findViewById (R.id.route_travel_by)).setOnClickListener (new OnClickListener () {
			@Override
			public void onClick (View v)
			{
				showTravelByOptions ();
			}			
		});
		((ImageButton) findViewById (R.id.route_options)).setOnClickListener (new OnClickListener () {
			
			@Override
			public void onClick (View v)
			{
				showRouteOptions ();
			}
		});

		goButton = (Button) findViewById (R.id.route_calc);
		goButton.setOnClickListener (new OnClickListener () {

			@Override
			public void onClick (View v)
			{
				// updateLocation returns true when it has taken over: it started a lookup that
				// calculates the route later, or it gave up with a dialog. Only a false result
				// calculates the route here, and the pulse animation is cleared in both cases.
				if (!updateLocation())
					guidanceModule.calculateRoute ();
				v.setAnimation (null);
			}
		});

		((ImageButton) findViewById (R.id.route_more)).setOnClickListener (new OnClickListener () {
			
			@Override
			public void onClick (View v)
			{
				showRouteActions ();				
			}
		});
		
		// Passing false fills the fields from any markers that already exist without pulsing the
		// go button.
		update (false);
	}

	public void enableGuidance (boolean enable)
	{
		guidanceEnabled = enable;
	}
	
	public void requestFocus (boolean target)
	{
		(target ? targetText : sourceText).requestFocus ();
	}

	/**
	 * Canceled results and missing data are ignored. A missing "id" extra yields -1 and is
	 * skipped, as is an id with no pin record. The pin becomes a new StringMarker with no tag, so
	 * updateText shows it as a blue label.
	 */
	public void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		if (resultCode != Activity.RESULT_OK || data == null)
			return;
		switch (requestCode) {
			case DroydMapActivity.REQUEST_SOURCE_PIN:
			case DroydMapActivity.REQUEST_TARGET_PIN: {
				long pinId = data.getLongExtra ("id", -1);
				if (pinId >= 0) {
					PinRecord rec = mapActivity.pinDatabase.getPin (pinId);
					if (rec != null) {
						StringMarker marker = new StringMarker (rec.lon, rec.lat, rec.label);
						if (requestCode == DroydMapActivity.REQUEST_TARGET_PIN)
							guidanceModule.setRouteEndMarker (marker);
						else
							guidanceModule.setRouteStartMarker (marker);
						update (true);
					}
				}
				break;
			}
		}

	}

	// if a route marker stands for the current location, a location lookup is started
	// and the route is calculated once a location is available; returns false if no lookup is needed
	public boolean updateLocation ()
	{
		StringMarker startMarker = guidanceModule.getRouteStartMarker ();
		StringMarker endMarker = guidanceModule.getRouteEndMarker ();

		if(!(startMarker instanceof CurrentLocationMarker || 
			endMarker instanceof CurrentLocationMarker)) {
			return false;
		}
			
		LocationProducer locationProducer = guidanceModule.getLocationProducer();
		
		// Without a location producer, true is still returned, so the go handler does not
		// calculate a route with a marker that has no position.
		if (locationProducer == null)
			return true;

		// The same flag is passed for the availability check, the listener and the last
		// location, so they all refer to one source.
		final boolean gpsAvailable = locationProducer.isLocationAvailable (LocationProducer.FLAG_LOCATION_FINE);
		// When a fine location is not available, only a notice is shown. Returning true keeps the
		// route from being calculated.
		if (!gpsAvailable) {
			AlertDialog.Builder builder = new AlertDialog.Builder (getContext ());
			builder.setMessage (R.string.gps_disabled);
			builder.setCancelable (true);
			builder.setNegativeButton (android.R.string.ok, null);
			builder.show ();

			return true;
		}

		
		Activity act = (Activity) getContext ();

		// The cancel button has no listener of its own. Cancelling only dismisses the dialog, and
		// the dismiss listener below then unregisters the location listener, so no route is
		// calculated.
		final ProgressDialog pbarDialog = new ProgressDialog (act);
		pbarDialog.setOwnerActivity (act);
		pbarDialog.setMessage (act.getString (R.string.lookup_location));
		pbarDialog.setCancelable (true);
		pbarDialog.setButton (Dialog.BUTTON_NEGATIVE,
			act.getString (android.R.string.cancel), (DialogInterface.OnClickListener) null);
		dialog = pbarDialog;

		// On the first fix the dialog is dismissed, which unregisters this listener through the
		// dismiss listener. The fix is then copied into each current-location endpoint, and the
		// route is calculated.
		final LocationListener routeLocationListener = new LocationListener () {
			@Override
			public void onLocationChanged (Location location)
			{
				pbarDialog.dismiss ();
				RouteView.this.updateCurLocationMarker (location.posX, location.posY);
				RouteView.this.guidanceModule.calculateRoute ();
			}

			@Override
			public void onSensorChanged(SensorData data)
			{
				// not used
			}
		};

		locationProducer.addLocationListener (routeLocationListener, LocationProducer.FLAG_LOCATION_FINE);

		// The fix, last-location and cancel paths and the detach handler all end by dismissing the
		// dialog, so the listener is removed in each of them.
		pbarDialog.setOnDismissListener (new DialogInterface.OnDismissListener () {
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				locationProducer.removeLocationListener(routeLocationListener);
			}
		});

		// getLastLocation fills this object and returns whether a last location exists. The "last
		// location" button is offered only in that case and uses the stored position without
		// waiting for a new fix.
		final Location lastLocation = new Location ();
		if (locationProducer.getLastLocation (LocationProducer.FLAG_LOCATION_FINE, lastLocation)) {
			pbarDialog.setButton (Dialog.BUTTON_POSITIVE, act.getString (R.string.last_location),
				new DialogInterface.OnClickListener () {
					@Override
					public void onClick (DialogInterface dlg, int which)
					{
						pbarDialog.dismiss();
						RouteView.this.updateCurLocationMarker (lastLocation.posX, lastLocation.posY);
						RouteView.this.guidanceModule.calculateRoute ();
					}
				});
		}

		pbarDialog.show ();
		
		return true;
	}

	/**
	 * The CurrentLocationMarker has only a label at first; its coordinates are written later by
	 * updateCurLocationMarker. update(target) pulses the go button only when the target was set,
	 * so callers that set the source pulse it themselves.
	 */
	public void setToCurLocation (boolean target)
	{
		String curLocText = mapActivity.getString(R.string.map_menu_my_location);
		if (target)
			guidanceModule.setRouteEndMarker (new CurrentLocationMarker(curLocText));
		else
			guidanceModule.setRouteStartMarker (new CurrentLocationMarker(curLocText));
		update (target);
	}

	/**
	 * The markers are changed in place rather than replaced. The module keeps the same objects, so
	 * lastSource and lastTarget stay equal and update would not pulse for this change.
	 */
	protected void updateCurLocationMarker (double lon, double lat)
	{
		StringMarker startMarker = guidanceModule.getRouteStartMarker ();
		StringMarker endMarker = guidanceModule.getRouteEndMarker ();

		if (startMarker instanceof CurrentLocationMarker) {
			startMarker.lon = lon;
			startMarker.lat = lat;
		}
		if (endMarker instanceof CurrentLocationMarker) {
			endMarker.lon = lon;
			endMarker.lat = lat;
		}
	}

	/**
	 * Last endpoints seen by update. They are compared by reference to tell whether an endpoint
	 * was replaced since the previous update.
	 */
	StringMarker lastSource = null, lastTarget = null;

	protected void update (boolean justUpdated)
	{
		StringMarker start = guidanceModule.getRouteStartMarker ();
		StringMarker end = guidanceModule.getRouteEndMarker ();

		updateText (false);
		updateText (true);

		boolean enabled = start != null && end != null;
		goButton.setEnabled (enabled);

		// The go button pulses only when the caller reports a user change, both endpoints are set
		// and at least one marker object differs from the previous update. For example, picking
		// the same user marker again keeps both references equal, so the animation is cleared
		// instead.
		if (justUpdated && enabled && (lastTarget != end || lastSource != start)) {
			highlightGoButton ();
		} else {
			goButton.setAnimation (null);
		}

		lastSource = start;
		lastTarget = end;

		// The more-actions button is enabled only while the module holds a calculated route.
		findViewById (R.id.route_more).setEnabled (guidanceModule.getRoute () != null);

		updateTravelBy ();
		updateRouteOptions ();
	}

	/**
	 * Markers with a tag come from a search result and are shown as ordinary editable text.
	 * Untagged markers (pins, map points, current location, user markers) are shown as a
	 * highlighted label through setLabel, and a missing marker clears the field.
	 */
	protected void updateText (boolean target)
	{
		SearchText view = target ? targetText : sourceText;
		StringMarker marker = target ? guidanceModule.getRouteEndMarker () : guidanceModule.getRouteStartMarker ();

		if (marker == null) {
			view.setTextNoAutoComplete ("");
		}
		else if (marker.tag != null) {
			view.setTextNoAutoComplete (marker.getText ());
		}
		else {
			setLabel (target, marker.getText ());
		}
	}

	protected void highlightGoButton (){
		// Scales between 90% and 110% around the button's centre. Each half cycle takes 500 ms and
		// then reverses, and the pulse repeats until the animation is cleared.
		ScaleAnimation anim = new ScaleAnimation (0.9f, 1.1f, 0.9f, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f,
			Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration (500);
		anim.setRepeatMode (Animation.REVERSE);
		anim.setRepeatCount (Animation.INFINITE);

		goButton.startAnimation (anim);
	}

	protected void updateTravelBy (){
		SharedPreferences prefs = mapActivity.getSharedPreferences();
		// The value defaults to "car" when unset. A stored value other than the four listed leaves
		// the icon unchanged.
		String value = prefs.getString ("KEY_MAP_VEHICLE_TYPE", "car");
		ImageButton btn = (ImageButton) findViewById (R.id.route_travel_by);
		
		if (value.equals ("foot"))
			btn.setImageResource (R.drawable.route_foot);
		else if (value.equals ("bicycle"))
			btn.setImageResource (R.drawable.route_bike);
		else if (value.equals ("car"))
			btn.setImageResource (R.drawable.route_car);
		else if (value.equals ("truck"))
			btn.setImageResource (R.drawable.route_truck);
	}	
	
	protected void updateRouteOptions (){
		SharedPreferences prefs = mapActivity.getSharedPreferences();
		// The value defaults to "fastest"; any other stored value keeps the current icon.
		String value = prefs.getString ("KEY_MAP_ROUTE_OPTIONS", "fastest");
		ImageButton btn = (ImageButton) findViewById(R.id.route_options);
		
		if(value.equals("fastest"))
			btn.setImageResource(R.drawable.route_fastest);
		else if(value.equals("shortest"))
			btn.setImageResource(R.drawable.route_shortest);
	}
	
	protected void showTravelByOptions (){
		ListDialogBuilder builder = new ListDialogBuilder (getContext());
		builder.setTitle(R.string.travel_by);
		builder.setItemLayout (R.layout.simple_list_item);
		builder.addEntry (R.string.by_foot, R.drawable.route_foot, new TravelByListener("foot"));
		builder.addEntry (R.string.car, R.drawable.route_car, new TravelByListener("car"));
		builder.show ();
	}
	
	/**
	 * Writes the chosen vehicle type under the same key that updateTravelBy reads, refreshes the
	 * icon and pulses go when both endpoints are set. commit writes synchronously, so the
	 * preference is stored before the icon is refreshed.
	 */
	class TravelByListener implements OnClickListener {
		String value = null;
		
		public TravelByListener (String value) { this.value = value; }
		
		@Override
		public void onClick (View v) {
			SharedPreferences prefs = mapActivity.getSharedPreferences();
			SharedPreferences.Editor edit = prefs.edit ();
			edit.putString ("KEY_MAP_VEHICLE_TYPE", value);
			edit.commit();
			updateTravelBy();
			if(goButton.isEnabled()) highlightGoButton();
		}
	}
	
	protected void showRouteOptions (){
		ListDialogBuilder builder = new ListDialogBuilder (getContext());
		builder.setTitle(R.string.route_options);
		builder.setItemLayout (R.layout.simple_list_item);
		builder.addEntry (R.string.fastest, R.drawable.route_fastest, new RouteOptionListener("fastest"));
		builder.addEntry (R.string.shortest, R.drawable.route_shortest, new RouteOptionListener("shortest"));
		builder.show ();
	}
	
	/**
	 * Stores the route preference under the key read by updateRouteOptions and refreshes its icon.
	 * It pulses go only when the button is enabled.
	 */
	class RouteOptionListener implements OnClickListener {
		String value = null;
		
		public RouteOptionListener (String value) { this.value = value; }
		
		@Override
		public void onClick (View v) {
			SharedPreferences prefs = mapActivity.getSharedPreferences();
			SharedPreferences.Editor edit = prefs.edit ();
			
			edit.putString("KEY_MAP_ROUTE_OPTIONS", value);
			edit.commit();
			
			updateRouteOptions();
			if(goButton.isEnabled()) highlightGoButton();
		}
	}
	
	/**
	 * Guidance and simulation entries first clear the activity's top view. After reversing the
	 * route, update(false) refreshes the fields without pulsing. Clearing the route refreshes with
	 * a pulse check and returns focus to the source field.
	 */
	protected void showRouteActions (){
		ListDialogBuilder builder = new ListDialogBuilder (getContext());
		builder.setTitle(R.string.route_options);
		builder.setItemLayout (R.layout.simple_list_item);
		
		if(guidanceEnabled) {
			builder.addEntry (R.string.start_guidance, 
					new OnClickListener(){
						@Override
						public void onClick (View v)
						{
							mapActivity.setTopView(null);
							mapActivity.startGuidance();
						}});
			builder.addEntry (R.string.simulate_route, 
					new OnClickListener(){
						@Override										
						public void onClick (View v)
						{
							mapActivity.setTopView(null);
							mapActivity.startRouteSimulation();
						}
	
			});
		}
		builder.addEntry (R.string.reverse_route, 
				new OnClickListener(){
					@Override										
					public void onClick (View v)
					{
						guidanceModule.revertRoute();
						update(false);
					}});
		builder.addEntry (R.string.clear_route, 
				new OnClickListener(){
					@Override										
					public void onClick (View v)
					{
						guidanceModule.clearRoute();
						update(true);
						sourceText.requestFocus();
					}});
		
		builder.show ();
	}

	
	/**
	 * Shows the text in blue and installs a movement method that handles no key, touch or
	 * trackball events and selects the whole text on focus. The first edit therefore replaces the
	 * entire label.
	 */
	public void setLabel (boolean target, String feature)
	{
		SearchText view = target ? targetText : sourceText;
		final SpannableStringBuilder sb = new SpannableStringBuilder (feature);

		final ForegroundColorSpan span = new ForegroundColorSpan (Color.BLUE);

		sb.setSpan (span, 0, sb.length (), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		view.setTextNoAutoComplete (sb);

		// the label is shown highlighted until the user edits the text
		final SearchText v2 = view;
		// The watcher is added after the text is set, so showing the label does not trigger it. On
		// the first edit it restores arrow-key movement, drops the blue span and removes itself,
		// so it runs only once.
		view.addTextChangedListener (new TextWatcher () {
			@Override
			public void afterTextChanged(Editable s)
			{
				v2.setMovementMethod (new ArrowKeyMovementMethod ());
				s.removeSpan (span);
				v2.removeTextChangedListener (this);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		});
		view.setMovementMethod (new MovementMethod () {
			
			@Override
			public boolean onTrackballEvent (TextView widget, Spannable buffer, MotionEvent event)
			{
				return false;
			}
			
			@Override
			public boolean onTouchEvent (TextView widget, Spannable buffer, MotionEvent event)
			{
				return false;
			}
			
			@Override
			public boolean onGenericMotionEvent (TextView widget, Spannable buffer, MotionEvent event)
			{
				return false;
			}
			
			@Override
			public void onTakeFocus (TextView widget, Spannable buffer, int direction)
			{
				// Selecting everything on focus lets the next typed character overwrite the whole
				// label.
				Selection.setSelection (buffer,0,buffer.length());
			}
			
			@Override
			public boolean onKeyUp (TextView widget, Spannable buffer, int keyCode, KeyEvent event)
			{
				return false;
			}
			
			@Override
			public boolean onKeyOther (TextView view, Spannable text, KeyEvent event)
			{
				return false;
			}
			
			@Override
			public boolean onKeyDown (TextView widget, Spannable buffer, int keyCode, KeyEvent event)
			{
				return false;
			}
			
			@Override
			public void initialize (TextView widget, Spannable text)
			{
			}
			
			@Override
			public boolean canSelectArbitrarily ()
			{
				return false;
			}
			
		});
	}

	public void setFocus (boolean target)
	{
		(target ? targetText : sourceText).requestFocus ();
	}

	/**
	 * Passing null to waitForPoint ends any pending map point pick, and the stored progress dialog
	 * is dismissed, which also unregisters its location listener.
	 */
	@Override
	protected void onDetachedFromWindow ()
	{
		mapActivity.waitForPoint (null);
		if (dialog != null)
			dialog.dismiss ();
	}

	/**
	 * The tapped point is turned into an address marker asynchronously. The callback casts it to
	 * StringMarker, sets the chosen endpoint and pulses go. After a source is picked, focus moves
	 * to the target field.
	 */
	protected void waitForPoint (final boolean target)
	{
		mapActivity.waitForPoint (new DroydMapActivity.OnPointSelectedListener () {

			@Override
			public void onPointSelected (final double lon, double lat)
			{
				guidanceModule.addAddressMarker (lon, lat, new OnMarkerListener () {
					@Override
					public void onMarker (Marker marker)
					{
						if (target)
							guidanceModule.setRouteEndMarker ((StringMarker) marker);
						else
							guidanceModule.setRouteStartMarker ((StringMarker) marker);
						update (true);
						if (!target)
							targetText.requestFocus ();
					}
				});
			}
		});
	}

	/**
	 * Search results with no features are ignored. The interior point of the first feature's shape
	 * is computed only to check that one exists; the marker is placed at the lon/lat passed in.
	 * Setting the tag to the features makes updateText show the result as plain text.
	 */
	class FeaturesSelectListener implements SearchText.OnFeaturesSelectedListener
	{
		boolean target = false;

		public FeaturesSelectListener (boolean target)
		{
			this.target = target;
		}

		@Override
		public void onFeaturesSelected (String feature, double lon, double lat, Feature[] features)
		{
			if (features==null || features.length==0) return;
			DoublePoint p=new DoublePoint();
			if (GeometryUtils.getInteriorPoint (features[0].shape, p)) {
				StringMarker marker = guidanceModule.addUserMarker (feature, lon, lat);
				marker.tag = features;
				if (target) {
					guidanceModule.setRouteEndMarker (marker);
				}
				else {
					guidanceModule.setRouteStartMarker (marker);
				}
				update (true);
				// The map is recentered on the selected result's coordinates.
				mapActivity.recenterMap(lon, lat);
			}
		}
	}

	/**
	 * Opens a list with current location, saved pins and a point on the map, followed by one entry
	 * per user marker that is a StringMarker.
	 */
	class LocationTypeListener implements OnClickListener
	{
		boolean target = false;

		public LocationTypeListener (boolean target)
		{
			this.target = target;
		}

		@Override
		public void onClick (View arg0)
		{
			ListDialogBuilder builder = new ListDialogBuilder (getContext ());
			builder.addEntry (R.string.map_menu_my_location, new OnClickListener () {
				@Override
				public void onClick (View v)
				{
					// setToCurLocation(false) calls update without pulsing, so the go button is
					// highlighted here for a source choice.
					mapActivity.useGPSLocation ();
					setToCurLocation (target);
					if (!target && goButton.isEnabled ())
						highlightGoButton ();
					if (!target)
						targetText.requestFocus ();					
				}
			});

			builder.addEntry (R.string.my_pins, new OnClickListener () {
				@Override
				public void onClick (View v)
				{
					// The request code tells onActivityResult which endpoint the chosen pin should
					// replace.
					PinListActivity.pickPin (mapActivity, target ? DroydMapActivity.REQUEST_TARGET_PIN : DroydMapActivity.REQUEST_SOURCE_PIN);
				}
			});
			
			builder.addEntry (R.string.map_menu_point_on_map, new OnClickListener () {
				@Override
				public void onClick (View v)
				{
					Toast.makeText (getContext (), R.string.map_select_point, Toast.LENGTH_LONG).show ();
					waitForPoint (target);
				}
			});

            // User markers that are not StringMarkers are skipped, because route endpoints must be
            // StringMarkers.
            int num=guidanceModule.getUserMarkerNum();
            for(int i=0;i<num;i++) {
                    Marker m=guidanceModule.getUserMarker(i);
                    if(!(m instanceof StringMarker)) continue;
                    final StringMarker marker=(StringMarker)m;
                    
                    String label=marker.getText();
                    
                    builder.addEntry (label, new OnClickListener () {
                            @Override
                            public void onClick (View v)
                            {
                                    if (target) {
                                            guidanceModule.setRouteEndMarker (marker);
                                    } else {
                                            guidanceModule.setRouteStartMarker (marker);
                                    }
                                    update (true);
                                    if (!target)
                                            targetText.requestFocus ();
                            }
                    });
            }
            
			builder.create ().show ();

		}
	}

}

package com.galrodor.android.navdroyd;

import static com.galrodor.android.navdroyd.MainActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.pm.ApplicationInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galrodor.android.droyd.DroydApplication;
import com.galrodor.android.droyd.DroydMapActivity;
import com.galrodor.android.droyd.RouteDescriptionActivity;
import com.galrodor.android.droyd.ShowAddressActivity;
import com.galrodor.android.droyd.TracksActivity;
import com.galrodor.android.geomap.gui.MapViewInterface;
import com.galrodor.map.geomap.feature.navigation.NavigationConfig;
import com.galrodor.map.geomap.feature.navigation.RouteFeature;
import com.galrodor.map.geomap.feature.navigation.WayDescription;
import com.galrodor.map.geomap.geo.GeometryUtils;
import com.galrodor.map.geomap.gui.guidance.GPXSimulator;
import com.galrodor.map.geomap.gui.guidance.GuidanceModule;
import com.galrodor.map.geomap.gui.guidance.LocationProducer;
import com.galrodor.map.geomap.gui.guidance.RouteSimulator;
import com.galrodor.map.geomap.gui.guidance.StringMarker;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Route planning, route description and guidance on the map screen. Routing runs through the
 * "EBMDFiles" loader that NavDroydApplication.updateData builds for an .ebmd file, and so through
 * the MicroMap stand-in (stubs/MicroMap): its routes are straight lines with the great-circle
 * length. The map itself comes from an .smd file beside it.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutingAndGuidanceTest
{
	static final double START_LON = 9.18, START_LAT = 48.78;
	static final double GOAL_LON = 9.20, GOAL_LAT = 48.80;
	/** 256 m north of the start */
	static final double NEAR_LAT = 48.7823;

	File smd, ebmd;

	@Before
	public void writeMaps() throws Exception
	{
		smd = new File(NavDroydConfig.DATA_FOLDER, "OSM_Test.smd");
		ebmd = new File(NavDroydConfig.DATA_FOLDER, "OSM_Test_Country.ebmd");
		// the map covers the routes
		MainActivityTest.writeSmd(smd, "id = \"1\" type = \"2117000\" point = \"9.18 48.78\" name = \"Stuttgart\"",
				"id = \"2\" type = \"4110000\" polyline = \"9.17 48.77, 9.21 48.81\" name = \"Weinsteige\"");
		Files.write(ebmd.toPath(), new byte[] { 'E', 'B', 'M', 'D' });
	}

	@After
	public void removeMaps()
	{
		smd.delete();
		ebmd.delete();
	}

	/**
	 * Runs the main looper, its clock on in steps of 50 ms, and draws a frame of the screen each
	 * step as the device does after an invalidate (guidance matches 100 ms after each repaint),
	 * until the condition holds; the feature database works on its own thread.
	 */
	static void await(Activity activity, BooleanSupplier condition) throws InterruptedException
	{
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			activity.getWindow().getDecorView().draw(canvas);
			Thread.sleep(20);
		}
		idle();
		assertTrue(condition.getAsBoolean());
	}

	static NavDroydMapActivity startMap(Intent intent)
	{
		if (intent == null)
			intent = new Intent(RuntimeEnvironment.getApplication(), NavDroydMapActivity.class);
		NavDroydMapActivity map = Robolectric.buildActivity(NavDroydMapActivity.class, intent).setup().get();
		idle();
		return map;
	}

	static GuidanceModule guidance(NavDroydMapActivity map)
	{
		return ((DroydApplication)map.getApplication()).getGuidanceModule();
	}

	/** Taps the entry with this text in the newest list dialog (ListDialogBuilder). */
	static void choose(String text)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = (ListView)shadowOf(dialog).getView();
		ListAdapter entries = list.getAdapter();
		for (int i = 0; i < entries.getCount(); i++)
		{
			if (((TextView)entries.getView(i, null, list)).getText().toString().equals(text))
			{
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no entry " + text);
	}

	/** great-circle distance in meters, the length of the stand-in's routes */
	static double length(double lon1, double lat1, double lon2, double lat2)
	{
		return GeometryUtils.EARTH_RADIUS * GeometryUtils.sphereDistanceDeg(lon1, lat1, lon2, lat2);
	}

	static void simulateLocation(Context context, double lon, double lat, float speed)
	{
		android.location.Location loc = new android.location.Location(LocationManager.GPS_PROVIDER);
		loc.setLongitude(lon);
		loc.setLatitude(lat);
		loc.setAccuracy(5);
		loc.setSpeed(speed);
		loc.setTime(System.currentTimeMillis());
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(loc);
		idle();
	}

	/**
	 * Menu Routing opens the RouteView with my location as start; the goal comes from the
	 * recent markers, travel by foot and the shortest route are chosen; Go waits for a GPS fix and
	 * then draws the straight-line route of the stand-in.
	 */
	@Test
	public void routingMenuPlansRouteFromMyLocationAfterFix() throws Exception
	{
		Intent view = new Intent(RuntimeEnvironment.getApplication(), NavDroydMapActivity.class);
		view.setAction(Intent.ACTION_VIEW);
		view.putExtra(DroydMapActivity.PARAM_MARKER_ADD, true);
		view.putExtra(DroydMapActivity.PARAM_MARKER_LON, GOAL_LON);
		view.putExtra(DroydMapActivity.PARAM_MARKER_LAT, GOAL_LAT);
		view.putExtra(DroydMapActivity.PARAM_MARKER_TEXT, "Goal");
		NavDroydMapActivity map = startMap(view);
		GuidanceModule module = guidance(map);

		shadowOf(map).clickMenuItem(R.id.map_menu_routing);
		idle();
		// the one-time disclaimer
		assertEquals(map.getString(R.string.route_disclaimer), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(map.getString(R.string.map_menu_my_location), ((TextView)map.findViewById(R.id.source_input)).getText().toString());

		map.findViewById(R.id.target_select).performClick();
		choose("Goal");
		assertEquals("Goal", module.getRouteEndMarker().getText());
		map.findViewById(R.id.route_travel_by).performClick();
		choose(map.getString(R.string.by_foot));
		map.findViewById(R.id.route_options).performClick();
		choose(map.getString(R.string.shortest));
		assertEquals("foot", map.getSharedPreferences().getString("KEY_MAP_VEHICLE_TYPE", null));
		assertEquals("shortest", map.getSharedPreferences().getString("KEY_MAP_ROUTE_OPTIONS", null));

		map.findViewById(R.id.route_calc).performClick();
		idle();
		ProgressDialog lookup = (ProgressDialog)ShadowDialog.getLatestDialog();
		assertTrue(lookup.isShowing());
		assertNull(module.getRoute());

		simulateLocation(map, START_LON, START_LAT, 0);
		await(map, () -> module.getRoute() != null);
		RouteFeature route = module.getRoute();
		assertEquals(length(START_LON, START_LAT, GOAL_LON, GOAL_LAT), route.crossingDescription.getItem(route.crossingDescription.getNumOfItems() - 1).absoluteDistance, 1);
		assertEquals(View.VISIBLE, map.findViewById(R.id.description_buttons).getVisibility());
	}

	static Intent routeRequest(double lon, double lat, String text)
	{
		Intent route = new Intent(RuntimeEnvironment.getApplication(), NavDroydMapActivity.class);
		route.setAction(DroydMapActivity.ACTION_ROUTE);
		route.putExtra(DroydMapActivity.PARAM_GOAL_LON, lon);
		route.putExtra(DroydMapActivity.PARAM_GOAL_LAT, lat);
		route.putExtra(DroydMapActivity.PARAM_GOAL_TEXT, text);
		return route;
	}

	/** A "route" request opens guidance to its goal; the first fix routes from there. */
	@Test
	public void routeRequestGuidesToItsGoal() throws Exception
	{
		NavDroydMapActivity map = startMap(routeRequest(GOAL_LON, GOAL_LAT, "Goal"));
		GuidanceModule module = guidance(map);

		assertTrue(module.isGuidance());
		assertEquals("Goal", module.getRouteEndMarker().getText());
		assertNotNull(map.findViewById(R.id.nav_maneuver));
		assertEquals(map.getString(R.string.waiting_for_gps), ((TextView)map.findViewById(R.id.nav_text)).getText().toString());
		// the next-maneuver field switched off and on again before the first fix
		map.findViewById(R.id.nav_next_maneuver).performClick();
		map.findViewById(R.id.nav_next_maneuver).performClick();

		simulateLocation(map, START_LON, START_LAT, 0);
		await(map, () -> module.getRoute() != null);
		RouteFeature route = module.getRoute();
		assertEquals(length(START_LON, START_LAT, GOAL_LON, GOAL_LAT), route.crossingDescription.getItem(route.crossingDescription.getNumOfItems() - 1).absoluteDistance, 1);
	}

	/**
	 * Plans a route from my location to the goal that a "routePlan" request names: Go waits for a
	 * fix, and the last-location button takes the one known from before.
	 */
	static NavDroydMapActivity planRoute(double goalLon, double goalLat) throws Exception
	{
		NavDroydMapActivity map = goFromLastLocation(goalLon, goalLat);
		GuidanceModule module = guidance(map);
		await(map, () -> module.getRoute() != null);
		return map;
	}

	/** The route planner of a "routePlan" request, Go and the last-location button tapped; not yet idled. */
	static NavDroydMapActivity goFromLastLocation(double goalLon, double goalLat) throws Exception
	{
		Intent plan = new Intent(RuntimeEnvironment.getApplication(), NavDroydMapActivity.class);
		plan.setAction(DroydMapActivity.ACTION_ROUTE_PLAN);
		plan.putExtra(DroydMapActivity.PARAM_GOAL_LON, goalLon);
		plan.putExtra(DroydMapActivity.PARAM_GOAL_LAT, goalLat);
		plan.putExtra(DroydMapActivity.PARAM_GOAL_TEXT, "Goal");
		// a fix the phone had before the map opened
		simulateLocation(RuntimeEnvironment.getApplication(), START_LON, START_LAT, 0);
		NavDroydMapActivity map = startMap(plan);

		map.findViewById(R.id.route_calc).performClick();
		idle();
		AlertDialog lookup = (AlertDialog)ShadowDialog.getLatestDialog();
		lookup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return map;
	}

	/**
	 * The up and down buttons step through the manoeuvres on the map; the description list
	 * has a header with start, end, distance and time and a row per manoeuvre, and choosing a row
	 * shows that manoeuvre on the map.
	 */
	@Test
	public void routeDescriptionListsManeuversAndShowsChosenOne() throws Exception
	{
		NavDroydMapActivity map = planRoute(START_LON, NEAR_LAT);

		// the stand-in's route has two manoeuvres, at its start and at its end; up starts at the end
		map.findViewById(R.id.button_up).performClick();
		assertEquals(NEAR_LAT, map.getMapNavigator().getTransformation().getPosition().y, 1e-6);
		map.findViewById(R.id.button_up).performClick();
		assertEquals(START_LAT, map.getMapNavigator().getTransformation().getPosition().y, 1e-6);
		map.findViewById(R.id.button_down).performClick();
		assertEquals(NEAR_LAT, map.getMapNavigator().getTransformation().getPosition().y, 1e-6);

		map.findViewById(R.id.button_description).performClick();
		Intent started = shadowOf(map).getNextStartedActivityForResult().intent;
		RouteDescriptionActivity description = Robolectric.buildActivity(RouteDescriptionActivity.class, started).setup().get();
		ListView list = description.getListView();
		assertEquals(map.getString(R.string.map_menu_my_location), ((TextView)list.findViewById(R.id.route_header_street_start)).getText().toString());
		assertEquals("Goal", ((TextView)list.findViewById(R.id.route_header_street_end)).getText().toString());
		String length = (int)length(START_LON, START_LAT, START_LON, NEAR_LAT) / 10 * 10 + "m";
		// by car (the default), off the road network at the speed routing/routing_config.xsv gives
		String time = (int)(length(START_LON, START_LAT, START_LON, NEAR_LAT) / 5.6) + "sec";
		assertEquals(length + " - " + time, ((TextView)list.findViewById(R.id.route_header_description)).getText().toString());
		ListAdapter rows = list.getAdapter();
		assertEquals(3, rows.getCount());
		// texts and icons from the rules in assets/guidance: the start, then the destination
		int[] icons = { R.drawable.guide_depart, R.drawable.guide_dest };
		for (int i = 1; i < rows.getCount(); i++)
		{
			View row = rows.getView(i, null, list);
			assertFalse(((TextView)row.findViewById(R.id.description)).getText().toString().isEmpty());
			assertEquals(icons[i - 1], shadowOf(((ImageView)row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
		}
		assertTrue(((TextView)rows.getView(1, null, list).findViewById(R.id.distance)).getText().toString().startsWith(length + " - "));

		// back on the map at the start, the second row shows the end
		map.findViewById(R.id.button_up).performClick();
		list.performItemClick(null, 2, 1);
		assertTrue(description.isFinishing());
		shadowOf(map).receiveResult(started, shadowOf(description).getResultCode(), shadowOf(description).getResultIntent());
		assertEquals(NEAR_LAT, map.getMapNavigator().getTransformation().getPosition().y, 1e-6);
	}

	/**
	 * Guidance started from the route planner shows the map_nav panel; its fields fill from
	 * the next fix, the measure field cycles from speed to altitude, the manoeuvre ahead is spoken,
	 * and Back stops guidance.
	 */
	@Test
	public void guidanceShowsPanelSpeaksManeuverAndBackStops() throws Exception
	{
		// 250 m on: standing there, the "soon" message is due
		NavDroydMapActivity map = planRoute(START_LON, NEAR_LAT);
		GuidanceModule module = guidance(map);

		map.findViewById(R.id.route_more).performClick();
		choose(map.getString(R.string.start_guidance));
		assertTrue(module.isGuidance());
		assertNotNull(map.findViewById(R.id.nav_progress));

		simulateLocation(map, START_LON, START_LAT, 0);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		await(map, () -> !shadowOf(tts).getSpokenTextList().isEmpty());
		WayDescription maneuvers = module.getRoute().getGuidanceWayDescription();
		assertEquals(maneuvers.getItem(maneuvers.getNumOfItems() - 1).getText('.', 0), shadowOf(tts).getLastSpokenText());
		String length = (int)length(START_LON, START_LAT, START_LON, NEAR_LAT) / 10 * 10 + "m";
		assertEquals(length, ((TextView)map.findViewById(R.id.distance_text)).getText().toString());
		assertEquals(length, ((TextView)map.findViewById(R.id.nav_maneuver)).getText().toString());
		assertEquals("0km/h", ((TextView)map.findViewById(R.id.measure_text)).getText().toString());

		assertEquals(map.getString(R.string.speed), ((TextView)map.findViewById(R.id.measure_head)).getText().toString());
		map.findViewById(R.id.measure_text).performClick();
		assertEquals(map.getString(R.string.altitude), ((TextView)map.findViewById(R.id.measure_head)).getText().toString());

		assertTrue(map.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(module.isGuidance());
		assertNull(map.findViewById(R.id.nav_progress));
	}

	/** Failed route: without an .ebmd file no loader routes, and the failed-route dialog shows. */
	@Test
	public void routeWithoutRoutingDataShowsFailedRouteDialog() throws Exception
	{
		ebmd.delete();
		NavDroydMapActivity map = goFromLastLocation(START_LON, NEAR_LAT);
		await(map, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
				&& ShadowDialog.getLatestDialog().isShowing());
		assertEquals(map.getString(R.string.map_no_route), shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).getMessage().toString());
		assertNull(guidance(map).getRoute());
	}

	/** Cancelling the progress dialog aborts the route calculation: no route, no failure. */
	@Test
	public void cancellingProgressDialogAbortsRoute() throws Exception
	{
		NavDroydMapActivity map = goFromLastLocation(START_LON, NEAR_LAT);
		GuidanceModule module = guidance(map);
		// the feature database's worker waits until the dialog is cancelled
		CountDownLatch cancelled = new CountDownLatch(1);
		map.getMapComponent().getFeatureDatabase().runOnWorkerThread(() -> {
			try { cancelled.await(); } catch (InterruptedException e) { }
		});
		idle();
		ProgressDialog progress = (ProgressDialog)ShadowDialog.getLatestDialog();
		assertEquals(map.getString(R.string.map_calc_route), shadowOf(progress).getMessage().toString());
		progress.cancel();
		idle();
		cancelled.countDown();
		await(map, () -> !module.isCalculatingRoute());
		assertNull(module.getRoute());
		assertFalse(progress.isShowing());
		assertSame(progress, ShadowDialog.getLatestDialog());
	}

	/** Cruise mode is guidance without a goal; its panel counts the distance covered. */
	@Test
	public void cruiseModeCountsDistanceCovered() throws Exception
	{
		cruise(startMap(null));
	}

	/** Cruise mode after a planned route leading east counts the drive north as on a fresh map. */
	@Test
	public void cruiseModeAfterRouteCountsDistanceCovered() throws Exception
	{
		cruise(planRoute(GOAL_LON, START_LAT));
	}

	/** Starts cruise mode from the menu and drives from the start 256 m north. */
	static void cruise(NavDroydMapActivity map) throws Exception
	{
		GuidanceModule module = guidance(map);
		shadowOf(map).clickMenuItem(R.id.map_menu_location_cruise);
		idle();
		assertTrue(module.isGuidance());
		assertTrue(module.isCruiseMode());
		assertEquals(View.GONE, map.findViewById(R.id.nav_progress).getVisibility());
		assertEquals(map.getString(R.string.covered), ((TextView)map.findViewById(R.id.distance_head)).getText().toString());

		simulateLocation(map, START_LON, START_LAT, 0);
		await(map, () -> module.getLocationProducer() != null && ((TextView)map.findViewById(R.id.distance_text)).getText().length() > 0);
		// the guidance samples the distance once a second
		Thread.sleep(1000);
		simulateLocation(map, START_LON, NEAR_LAT, 5);
		TextView covered = (TextView)map.findViewById(R.id.distance_text);
		await(map, () -> !"0m".equals(covered.getText().toString()));
		// at least the 256 m between the fixes (the stand-in's guide moves on at their speed)
		assertTrue(Integer.parseInt(covered.getText().toString().replace("m", "")) >= 250);
	}

	/** The route simulation moves along the route at the speed of the routing config. */
	@Test
	public void routeSimulationMovesAlongRoute() throws Exception
	{
		NavDroydMapActivity map = planRoute(START_LON, NEAR_LAT);
		GuidanceModule module = guidance(map);
		map.findViewById(R.id.route_more).performClick();
		choose(map.getString(R.string.simulate_route));
		assertTrue(module.isGuidance());
		assertTrue(module.getLocationProducer() instanceof RouteSimulator);

		com.galrodor.map.geomap.feature.navigation.Location at = new com.galrodor.map.geomap.feature.navigation.Location();
		long start = System.currentTimeMillis();
		await(map, () -> module.getLocationProducer().getLastLocation(LocationProducer.FLAG_LOCATION_FINE, at) && at.posY > START_LAT);
		// by car, 5.6 m/s off the road network
		double covered = length(START_LON, START_LAT, at.posX, at.posY);
		assertEquals(START_LON, at.posX, 1e-9);
		assertTrue(covered <= 5.6 * (System.currentTimeMillis() - start) / 1000.0 + 0.1);
	}

	/**
	 * In a debuggable build the Tracks menu lists the GPX logs; the chosen one is replayed (a track
	 * segment's extensions skipped), and guidance takes the goal its tags name.
	 */
	@Test
	public void tracksMenuReplaysGpxLogToItsGoal() throws Exception
	{
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		NavDroydMapActivity map = startMap(null);
		GuidanceModule module = guidance(map);
		File gpx = new File(module.getGPXLogDir(), "trace-test.gpx");
		gpx.getParentFile().mkdirs();
		Files.write(gpx.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\"><metadata>"
				+ "<extensions><tags targetLon=\"" + GOAL_LON + "\" targetLat=\"" + GOAL_LAT + "\" targetLabel=\"Goal\" vehicleType=\"1\"/></extensions></metadata>"
				+ "<trk><trkseg><trkpt lon=\"" + START_LON + "\" lat=\"" + START_LAT + "\"><time>2020-05-01T10:00:00.000Z+0000</time></trkpt>"
				+ "<trkpt lon=\"" + START_LON + "\" lat=\"" + NEAR_LAT + "\"><time>2020-05-01T10:01:00.000Z+0000</time></trkpt>"
				+ "<extensions><course>0</course></extensions></trkseg></trk></gpx>\n").getBytes("UTF-8"));
		try
		{
			shadowOf(map).clickMenuItem(R.id.map_menu_tracks);
			Intent started = shadowOf(map).getNextStartedActivityForResult().intent;
			TracksActivity tracks = Robolectric.buildActivity(TracksActivity.class, started).setup().get();
			ListView list = (ListView)tracks.findViewById(R.id.list);
			assertEquals("trace-test.gpx", list.getAdapter().getItem(0));
			list.performItemClick(null, 0, 0);
			AlertDialog offset = ShadowAlertDialog.getLatestAlertDialog();
			offset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			assertTrue(tracks.isFinishing());
			shadowOf(map).receiveResult(started, shadowOf(tracks).getResultCode(), shadowOf(tracks).getResultIntent());

			assertTrue(module.getLocationProducer() instanceof GPXSimulator);
			assertTrue(module.isGuidance());
			assertEquals("Goal", module.getRouteEndMarker().getText());
			assertEquals(NavigationConfig.VEHICLE_FEET, module.getVehicleType());
			// the first fix of the log routes from there
			await(map, () -> module.getRoute() != null);
			RouteFeature route = module.getRoute();
			assertEquals(length(START_LON, START_LAT, GOAL_LON, GOAL_LAT), route.crossingDescription.getItem(route.crossingDescription.getNumOfItems() - 1).absoluteDistance, 1);
		}
		finally
		{
			gpx.delete();
		}
	}

	/**
	 * A long press on the map adds a marker whose text the "EBMDFiles" loader's address
	 * lookup gives; the stand-in's map knows no roads, so no address is found, and
	 * ShowAddressActivity's dialog says so.
	 */
	@Test
	public void addressLookupForMarkerAndDialog() throws Exception
	{
		NavDroydMapActivity map = startMap(null);
		GuidanceModule module = guidance(map);
		ViewGroup layout = (ViewGroup)map.findViewById(R.id.main_layout);
		View mapView = null;
		for (int i = 0; i < layout.getChildCount(); i++)
			if (layout.getChildAt(i) instanceof MapViewInterface)
				mapView = layout.getChildAt(i);
		mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// "..." until the lookup on the feature database's worker answers
		StringMarker marker = module.getStringMarkerAt(100, 100);
		await(map, () -> !"...".equals(marker.getText()));
		assertEquals("Unknown address", marker.getText());

		ShowAddressActivity.showPointAddress(map, marker.lon, marker.lat);
		Intent started = shadowOf(map).getNextStartedActivity();
		ShowAddressActivity show = Robolectric.buildActivity(ShowAddressActivity.class, started).setup().get();
		await(show, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(map.getString(R.string.map_no_address_found), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(show.isFinishing());
	}
}

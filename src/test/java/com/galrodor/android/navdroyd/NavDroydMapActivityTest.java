/*
 * Robolectric tests that drive the map activity as a user would, on a small map file rewritten
 * into the shared data folder before each test and deleted after it. Each test starts the activity
 * through an ActivityController, feeds it touches, button clicks, keys, menu items, preference
 * changes, location fixes or intents, and then checks the navigator's transformation, the guidance
 * markers, the shown dialogs or the queued intents. Target follows animated moves through a
 * NavigationListener, and settle puts the map at their end so the next relative move starts from a
 * known state. Background work is awaited by polling with sleep and idle, at most 100 rounds of 50
 * ms.
 */
package com.galrodor.android.navdroyd;

import static com.galrodor.android.navdroyd.MainActivityTest.idle;
import static com.galrodor.android.navdroyd.MainActivityTest.nextStarted;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galrodor.android.droyd.DroydMapActivity;
import com.galrodor.android.droyd.RouteView;
import com.galrodor.android.droyd.SearchText;
import com.galrodor.android.util.SettingsActivity;
import com.galrodor.android.reporting.HelpActivity;
import com.galrodor.map.geomap.feature.navigation.NavigationConfig;
import com.galrodor.map.geomap.gui.NavigationEvent;
import com.galrodor.map.geomap.gui.NavigationListener;
import com.galrodor.map.geomap.gui.guidance.GuidanceModule;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.stubs.FeatureServer;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * NavDroyd's map screen without routing, driven as a user would under Robolectric. The map data is
 * a small .smd written into NavDroydConfig.DATA_FOLDER before each test.
 */
@RunWith(RobolectricTestRunner.class)
public class NavDroydMapActivityTest
{
	/**
	 * The one map file setUp writes and tearDown deletes; it sits in the folder the application
	 * scans, so every test sees the road, the town and the hotel loaded.
	 */
	static final File MAP = new File(NavDroydConfig.DATA_FOLDER, "OSM_MapTest.smd");

	/** A road from 9.1 48.7 to 9.3 48.9, the town Stuttgart and a hotel beside it. */
	static void writeMap() throws Exception
	{
		// The road spans 9.1 to 9.3 by 48.7 to 48.9, whose middle, 9.2 48.8, is where the first
		// test expects the map to open and which lies on the road's own diagonal.
		MainActivityTest.writeSmd(MAP,
			"id = \"1\" type = \"31011010\" polyline = \"9.1 48.7, 9.3 48.9\" name = \"Hauptstrasse\"",
			"id = \"2\" type = \"2117000\" point = \"9.18 48.78\" name = \"Stuttgart\"",
			"id = \"3\" type = \"23150408\" point = \"9.19 48.79\" name = \"Hotel Am Markt\"");
	}

	/**
	 * Runs before every test, rewriting the same file, so a test never depends on what an earlier
	 * one left behind.
	 */
	@Before
	public void setUp() throws Exception
	{
		writeMap();
	}

	@After
	public void tearDown()
	{
		// Deleting after each test keeps the shared data folder free of this map, which the start
		// screen's no-maps test in MainActivityTest relies on.
		MAP.delete();
	}

	static ActivityController<NavDroydMapActivity> start(Intent intent)
	{
		// setup() runs create, start and resume in order; idle() then runs the tasks they posted
		// to the main looper, so the map is in place when the caller looks at it.
		ActivityController<NavDroydMapActivity> map = Robolectric.buildActivity(NavDroydMapActivity.class, intent).setup();
		idle();
		return map;
	}

	static void close(ActivityController<NavDroydMapActivity> map)
	{
		// Calling finish first means the following pause, stop and destroy see isFinishing() true,
		// as when the user leaves the screen; the controller needs them in this order.
		map.get().finish();
		map.pause().stop().destroy();
	}

	/** The transformation the map is on, or heads for while it animates. */
	static class Target implements NavigationListener
	{
		/**
		 * Null until the first non-intermediate event arrives; settle hands it straight to the
		 * navigator, so a move must have been made after the Target was built.
		 */
		DrawPointTransformation transform;

		Target(NavDroydMapActivity map)
		{
			// Registered in the constructor, so a Target records only the moves made after it
			// exists.
			map.getMapNavigator().addNavigationListener(this);
		}

		public void handleNavigationEvent(NavigationEvent event)
		{
			// Intermediate events are the frames of an animation; skipping them leaves transform
			// at the point the move heads for, so an assertion can check it before any frame is
			// drawn.
			if (event.type != NavigationEvent.TYPE_INTERMEDIATE_TRANSFORM)
				transform = event.transform.cloneTransform();
		}
	}

	/** The animation, which runs as frames are drawn, comes to its end. */
	static void settle(NavDroydMapActivity map, Target target)
	{
		// No frames are drawn in the test, so this puts the map where the animation would end; the
		// next zoom or rotation then starts from that end point and not from a state part way
		// through.
		map.getMapNavigator().setTransformation(target.transform);
	}

	static MotionEvent touch(int action, float... xy)
	{
		// Values come in x,y pairs, one pair per pointer; four values give two pointers, and an
		// odd trailing value is dropped by the integer division.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++)
		{
			props[i] = new MotionEvent.PointerProperties();
			// Pointer ids equal their indexes, so the pointer index 1 encoded into
			// ACTION_POINTER_DOWN or ACTION_POINTER_UP names the second pair.
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now; meta state, button state, device id, edge flags,
		// source and flags are 0 and both precisions are 1.
		return MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	static View mapView(NavDroydMapActivity map)
	{
		return map.findViewById(R.id.map_view);
	}

	/** A long press: down, held beyond the listener's 300 ms, up. */
	static void longPress(NavDroydMapActivity map, float x, float y)
	{
		// Advancing the looper's clock by 400 ms runs the delayed task the down event posted, so
		// the long press fires while the finger is still down; a plain idle() would not move the
		// clock.
		mapView(map).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		mapView(map).dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
		idle();
	}

	static void tap(NavDroydMapActivity map, float x, float y)
	{
		// Down and up follow with no time between them, so the gesture stays a short tap; the idle
		// after it runs the resulting work, such as opening the marker menu.
		mapView(map).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
		mapView(map).dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
		idle();
	}

	/** The entries of a list dialog (ListDialogBuilder). */
	static String[] entries(AlertDialog dialog)
	{
		// The dialog's content view is the ListView; every row is cast to TextView, so a row
		// layout of another kind fails here with a ClassCastException.
		ListView list = (ListView)shadowOf(dialog).getView();
		String[] texts = new String[list.getAdapter().getCount()];
		for (int i = 0; i < texts.length; i++)
			texts[i] = ((TextView)list.getAdapter().getView(i, null, list)).getText().toString();
		return texts;
	}

	static void choose(AlertDialog dialog, int index)
	{
		((ListView)shadowOf(dialog).getView()).performItemClick(null, index, 0);
		idle();
	}

	/**
	 * The map opens on the loaded data; drag, pinch, buttons and keys move it; the position
	 * is kept for the next start, and the theme follows the style and render settings.
	 */
	@Test
	public void mapShowsDataMovesAndKeepsPosition()
	{
		// as from the start screen, which has loaded the maps before the map screen opens
		MainActivity main = MainActivityTest.start();
		// The Map button only queues an intent; the map activity is then built from that very
		// intent, as the start screen would launch it.
		main.findViewById(R.id.button_map).performClick();
		ActivityController<NavDroydMapActivity> controller = start(shadowOf(main).getNextStartedActivity());
		NavDroydMapActivity map = controller.get();
		// Shows that the start screen's loading found the map file written in setUp.
		assertFalse(((NavDroydApplication)map.getApplication()).isMapEmpty());
		DrawPointTransformation shown = map.getMapNavigator().getTransformation();
		assertEquals(9.2, shown.getPosition().x, 0.01);
		assertEquals(48.8, shown.getPosition().y, 0.01);
		assertEquals("themes/theme-road.cfg", map.getMapTheme());
		// Built after the first view is read, so it records only the gestures and buttons below.
		Target target = new Target(map);

		// drag 100 pixels to the left: the map moves east
		View view = mapView(map);
		// The finger goes from x 200 to 100 at a fixed y; the content follows it left, so the
		// view's centre lands on a larger longitude while the latitude stays within 0.01.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 200));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 200));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 200));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 200));
		idle();
		DrawPointTransformation dragged = map.getMapNavigator().getTransformation();
		assertTrue(dragged.getPosition().x > shown.getPosition().x + 0.01);
		assertEquals(shown.getPosition().y, dragged.getPosition().y, 0.01);
		// two fingers spread apart: the map zooms in
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
		// ACTION_POINTER_DOWN combined with index 1 shifted by ACTION_POINTER_INDEX_SHIFT reports
		// the second finger going down, 100 pixels from the first.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 200, 200));
		// The fingers spread from 100 to 200 pixels apart; the assertion only asks the size to
		// fall below 80 percent of the dragged one.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 200, 250, 200));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 200, 250, 200));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 50, 200));
		idle();
		// Read from the Target and not the navigator, since the pinch may end in an animation that
		// has not run yet.
		double size = target.transform.getSize();
		assertTrue(size < dragged.getSize() * 0.8);

		// Each press follows a settle, so it acts on the recorded end point: from size s, zoom in
		// must give s/2 and zoom out s again, each within 0.1 percent of s.
		settle(map, target);
		map.findViewById(R.id.map_zoom_in).performClick();
		assertEquals(size / 2, target.transform.getSize(), 1e-3 * size);
		settle(map, target);
		map.findViewById(R.id.map_zoom_out).performClick();
		assertEquals(size, target.transform.getSize(), 1e-3 * size);
		settle(map, target);
		map.findViewById(R.id.map_rotate_left).performClick();
		// Rotate left must give a quarter of pi (45 degrees); north then brings the rotation back
		// to 0.
		assertEquals(Math.PI / 4, target.transform.getRotation(), 1e-9);
		settle(map, target);
		map.findViewById(R.id.map_north).performClick();
		assertEquals(0, target.transform.getRotation(), 1e-9);
		settle(map, target);
		double x = target.transform.getPosition().x;
		// onKeyDown is called on the view directly; the left key must move the centre to a smaller
		// longitude.
		view.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		assertTrue(target.transform.getPosition().x < x);
		settle(map, target);
		// The key 3 must halve the size, as the zoom-in button does.
		view.onKeyDown(KeyEvent.KEYCODE_3, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_3));
		assertEquals(size / 2, target.transform.getSize(), 1e-3 * size);
		settle(map, target);

		// Read after the last settle and before closing, as the position kept for the next start
		// must match it.
		DrawPointTransformation before = map.getMapNavigator().getTransformation();
		close(controller);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(map);
		// commit() writes at once, so the next start reads the night style and the perspective
		// render.
		prefs.edit().putString("KEY_MAP_STYLE", "night").putString("KEY_MAP_RENDER", "perspective").commit();
		// Started without an intent, so the map must come from the kept state and not from the
		// middle of the data.
		NavDroydMapActivity again = start(null).get();
		DrawPointTransformation kept = again.getMapNavigator().getTransformation();
		assertEquals(before.getPosition().x, kept.getPosition().x, 1e-5);
		assertEquals(before.getPosition().y, kept.getPosition().y, 1e-5);
		// The size tolerance is relative, a millionth of the kept size.
		assertEquals(before.getSize(), kept.getSize(), 1e-6 * before.getSize());
		assertEquals("themes/theme-night.cfg", again.getMapTheme());
		// The perspective render setting must give the map component a perspective of 2.
		assertEquals(2, again.getMapComponent().getPerspective(), 1e-9);
	}

	/** A long press adds an address marker, a tap opens its menu, a second long press removes it. */
	@Test
	public void longPressTogglesMarkerAndTapOpensItsMenu()
	{
		NavDroydMapActivity map = start(null).get();
		GuidanceModule guidance = ((NavDroydApplication)map.getApplication()).getGuidanceModule();
		// The guidance module belongs to the application, which holds the user markers; a fresh
		// map file starts with none.
		assertEquals(0, guidance.getUserMarkerNum());

		// A long press on pixel 100,150 adds one marker there.
		longPress(map, 100, 150);
		assertEquals(1, guidance.getUserMarkerNum());

		// A tap on the same pixel hits that marker and opens its list dialog with four entries in
		// this order.
		tap(map, 100, 150);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(new String[] { map.getString(R.string.map_menu_guide_here), map.getString(R.string.map_menu_search_nearby),
				map.getString(R.string.add_pin), map.getString(R.string.map_menu_remove_marker) }, entries(menu));
		// Dismissed so that no dialog is open during the second long press.
		menu.dismiss();

		// A second long press on the same pixel toggles the marker off, bringing the count back to
		// 0.
		longPress(map, 100, 150);
		assertEquals(0, guidance.getUserMarkerNum());
	}

	/** Find opens the search bar; the chosen name becomes a marker and the map centres on it. */
	@Test
	@Config(shadows = MainActivityTest.AndroidFilter.class)
	public void findMarksChosenNameAndCentresMap() throws Exception
	{
		NavDroydMapActivity map = start(null).get();
		GuidanceModule guidance = ((NavDroydApplication)map.getApplication()).getGuidanceModule();
		// The search field exists only after the Find menu item has been chosen.
		shadowOf(map).clickMenuItem(R.id.map_menu_find);
		SearchText search = (SearchText)map.findViewById(R.id.address_input_text);
		assertNotNull(search);

		search.setText("Stutt");
		// Filtering runs on the Filter's worker thread under AndroidFilter, so sleep lets it work
		// and idle delivers its results on the main looper; 100 rounds give about 5 seconds.
		for (int i = 0; i < 100 && search.getAdapter().getCount() == 0; i++)
		{
			Thread.sleep(50);
			idle();
		}
		assertEquals("Stuttgart", search.getAdapter().getItem(0).toString());
		// Acts as a tap on the first suggestion, with null parent and view, position 0 and id 0.
		search.getOnItemClickListener().onItemClick(null, null, 0, 0);
		// The marker comes from further background work, so it is awaited the same way.
		for (int i = 0; i < 100 && guidance.getUserMarkerNum() == 0; i++)
		{
			Thread.sleep(50);
			idle();
		}

		// Marker 0 carries the chosen name, and the map is centred on the town's point, 9.18
		// 48.78.
		assertEquals("Stuttgart", ((com.galrodor.map.geomap.gui.guidance.StringMarker)guidance.getUserMarker(0)).getText());
		DrawPointTransformation shown = map.getMapNavigator().getTransformation();
		assertEquals(9.18, shown.getPosition().x, 1e-4);
		assertEquals(48.78, shown.getPosition().y, 1e-4);
	}

	/** Report a problem asks first, then mails device information and the log through a chooser. */
	@Test
	public void problemReportMailsDeviceInfoAndLog()
	{
		NavDroydMapActivity map = start(null).get();
		// Without removing it, the manual's intent would be taken for the chooser below.
		shadowOf(map).getNextStartedActivity(); // the manual of the first start
		shadowOf(map).clickMenuItem(R.id.map_menu_problem);
		idle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(ask).getMessage().toString().contains("NavDroyd"));
		// Only the confirmation starts the mail; the dialog is shown first.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		Intent chooser = shadowOf(map).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the send intent in EXTRA_INTENT, so the mail's fields are read from
		// that inner intent.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] { map.getString(R.string.reporter_mail_to) }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Problem NavDroyd 1.0 (1)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The body must carry both the device section with the version line and the log file
		// section.
		assertTrue(text, text.contains("*** Device ***") && text.contains("Version : 1.0 (1)") && text.contains("*** Log file ***"));
	}

	static String[] helpAssets(Intent intent)
	{
		// Checks that the intent targets HelpActivity before its asset list is returned.
		assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
		return intent.getStringArrayExtra(HelpActivity.PARAM_ASSETS);
	}

	/** The manual at the first start, recent changes once per version, and Info, Manual, Recent changes in the menu. */
	@Test
	public void helpScreensAtStartAndFromMenu()
	{
		// The three starts must come in this order: the first queues the manual, the second the
		// recent changes, and the third nothing, since the shown state is kept between starts.
		ActivityController<NavDroydMapActivity> first = start(null);
		assertArrayEquals(new String[] { "short_manual.html" }, helpAssets(shadowOf(first.get()).getNextStartedActivity()));
		close(first);
		ActivityController<NavDroydMapActivity> second = start(null);
		assertArrayEquals(new String[] { "recent_changes.html" }, helpAssets(shadowOf(second.get()).getNextStartedActivity()));
		close(second);
		NavDroydMapActivity map = start(null).get();
		// The queue is empty on the third start, so none of the help screens comes back.
		assertNull(shadowOf(map).getNextStartedActivity());

		shadowOf(map).clickMenuItem(R.id.map_menu_info);
		Intent info = shadowOf(map).getNextStartedActivity();
		assertArrayEquals(new String[] { "info.html", "license_eula.html", "license_osm.html" }, helpAssets(info));
		assertEquals(map.getString(R.string.about_navdroyd), info.getStringExtra(HelpActivity.PARAM_TITLE));
		shadowOf(map).clickMenuItem(R.id.map_menu_manual);
		Intent manual = shadowOf(map).getNextStartedActivity();
		assertArrayEquals(new String[] { "short_manual.html" }, helpAssets(manual));
		// 0 is only the default used when the extra is missing.
		assertEquals(HelpActivity.STYLE_DIALOG, manual.getIntExtra(HelpActivity.PARAM_STYLE, 0));
		shadowOf(map).clickMenuItem(R.id.map_menu_recent_changes);
		assertArrayEquals(new String[] { "recent_changes.html" }, helpAssets(shadowOf(map).getNextStartedActivity()));
	}

	/** ACTION_VIEW places the map and a marker; "routePlan" opens the route planner. */
	@Test
	public void viewRequestPlacesMapAndRoutePlanOpensPlanner()
	{
		Intent view = new Intent(Intent.ACTION_VIEW);
		// The same point serves as view centre and marker position, so both checks below use 9.25
		// 48.85.
		view.putExtra(DroydMapActivity.PARAM_LON, 9.25);
		view.putExtra(DroydMapActivity.PARAM_LAT, 48.85);
		view.putExtra(DroydMapActivity.PARAM_SCALE, 0.02);
		view.putExtra(DroydMapActivity.PARAM_MARKER_ADD, true);
		view.putExtra(DroydMapActivity.PARAM_MARKER_LON, 9.25);
		view.putExtra(DroydMapActivity.PARAM_MARKER_LAT, 48.85);
		view.putExtra(DroydMapActivity.PARAM_MARKER_TEXT, "Meeting point");
		ActivityController<NavDroydMapActivity> controller = start(view);
		NavDroydMapActivity map = controller.get();
		GuidanceModule guidance = ((NavDroydApplication)map.getApplication()).getGuidanceModule();

		DrawPointTransformation shown = map.getMapNavigator().getTransformation();
		assertEquals(9.25, shown.getPosition().x, 1e-6);
		assertEquals(48.85, shown.getPosition().y, 1e-6);
		// The scale extra becomes the transformation's size as it stands.
		assertEquals(0.02, shown.getSize(), 1e-9);
		assertEquals("Meeting point", ((com.galrodor.map.geomap.gui.guidance.StringMarker)guidance.getUserMarker(0)).getText());
		// A view request with a position leaves my-position off, so no location fix can move the
		// map away from it.
		assertFalse(map.isMyPositionEnabled());

		// newIntent delivers the request to the running activity; after idle the top layout must
		// hold only a RouteView.
		controller.newIntent(new Intent(DroydMapActivity.ACTION_ROUTE_PLAN));
		idle();
		ViewGroup top = (ViewGroup)map.findViewById(R.id.top_layout);
		assertEquals(1, top.getChildCount());
		assertTrue(top.getChildAt(0) instanceof RouteView);
	}

	static void assertRotateButtons(NavDroydMapActivity map, int visibility)
	{
		// The three rotate controls must share the one visibility.
		for (int id : new int[] { R.id.map_rotate_left, R.id.map_north, R.id.map_rotate_right })
			assertEquals(visibility, map.findViewById(id).getVisibility());
	}

	static void moveTo(NavDroydMapActivity map, double lon, double lat)
	{
		// A GPS fix with 5 m accuracy and the current time.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLongitude(lon);
		location.setLatitude(lat);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		// The shadow LocationManager hands the fix to the registered listeners; idle runs what
		// they posted.
		shadowOf((LocationManager)map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		idle();
	}

	/** The menu shows my location and tracks it, with the compass turning the map; a second choice hides it. */
	@Test
	public void showLocationTracksFedPositions()
	{
		NavDroydMapActivity map = start(null).get();
		// Showing the location also turns on tracking; the compass then turns the map, so the
		// rotate buttons hide and the screen stays on.
		shadowOf(map).clickMenuItem(R.id.map_menu_location_toggle);
		idle();
		assertTrue(map.isMyPositionEnabled() && map.isTrackingEnabled());
		assertRotateButtons(map, View.INVISIBLE);
		assertTrue(mapView(map).getKeepScreenOn());

		// a position beyond the middle half of the view brings the map back onto it
		moveTo(map, 9.29, 48.71);
		DrawPointTransformation shown = map.getMapNavigator().getTransformation();
		assertEquals(9.29, shown.getPosition().x, 1e-4);
		assertEquals(48.71, shown.getPosition().y, 1e-4);

		// without compass orientation the rotate buttons come back
		PreferenceManager.getDefaultSharedPreferences(map).edit().putBoolean("orientation.compass", false).commit();
		idle();
		assertRotateButtons(map, View.VISIBLE);

		// Choosing the item again turns the location off; a later fix must leave the centre at
		// 9.29.
		shadowOf(map).clickMenuItem(R.id.map_menu_location_toggle);
		idle();
		assertFalse(map.isMyPositionEnabled());
		assertFalse(mapView(map).getKeepScreenOn());
		moveTo(map, 9.15, 48.75);
		assertEquals(9.29, map.getMapNavigator().getTransformation().getPosition().x, 1e-4);
	}

	/** An elevation file in raw format covering the map, with its tile table empty. */
	static File writeElevation()
	{
		// The file sits in the data folder, so the application can find it once terrain is
		// switched on.
		File file = new File(NavDroydConfig.DATA_FOLDER, "Elevation_Test.sqlite");
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE mapinfo (property TEXT, value TEXT)");
		db.execSQL("CREATE TABLE bigtile (id INTEGER, tile BLOB)");
		// Bounds 9 to 10 by 48 to 49 cover the whole map data, one zoom level 0 and 16 by 16
		// tiles; the bigtile table gets no rows.
		String[][] info = { { "minLongitude", "9" }, { "minLatitude", "48" }, { "maxLongitude", "10" }, { "maxLatitude", "49" },
				{ "minZoomLevel", "0" }, { "maxZoomLevel", "0" }, { "tileWidth", "16" }, { "tileHeight", "16" },
				{ "zeroTileNumX", "1" }, { "zeroTileNumY", "1" }, { "tileFormat", "raw" } };
		for (String[] row : info)
			db.execSQL("INSERT INTO mapinfo VALUES (?, ?)", row);
		db.close();
		return file;
	}

	/**
	 * Style, terrain, contour, units, verbosity: the map settings from the menu change the
	 * theme, load the elevation file, show contour lines and set the guidance units and verbosity.
	 */
	@Test
	public void mapSettingsChangeThemeTerrainAndUnits()
	{
		File elevation = writeElevation();
		// The finally deletes the elevation file even when an assertion fails, so it never reaches
		// later tests.
		try
		{
			NavDroydMapActivity map = start(null).get();
			NavDroydApplication app = (NavDroydApplication)map.getApplication();
			GuidanceModule guidance = app.getGuidanceModule();
			shadowOf(map).getNextStartedActivity(); // the manual of the first start
			shadowOf(map).clickMenuItem(R.id.map_menu_settings);
			Intent intent = shadowOf(map).getNextStartedActivity();
			// Only the map page is asked for; the debug page is added only in a debuggable build,
			// as the next test shows.
			assertArrayEquals(new int[] { R.xml.settings_map }, intent.getIntArrayExtra(SettingsActivity.PREF_RES_IDS));
			// A separate settings activity built from that intent; its preference changes must
			// reach the still running map activity.
			SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

			// Terrain on adds -terrain to the theme, enables elevation and adds the Terrain layer;
			// the contour layer exists but stays off until its own switch.
			SettingsAndHelpTest.tap(settings, "KEY_MAP_TERRAIN");
			assertEquals("themes/theme-road-terrain.cfg", map.getMapTheme());
			assertTrue(app.isElevationEnabled());
			assertNotNull(map.getMapRenderable().getMapLayer("Terrain"));
			assertFalse(map.getMapRenderable().getMapLayer("ContourLines").isEnabled());
			SettingsAndHelpTest.tap(settings, "KEY_MAP_CONTOUR");
			assertTrue(map.getMapRenderable().getMapLayer("ContourLines").isEnabled());

			// The tap opens the list dialog that choose picks from; with terrain still on, the
			// theme becomes hiking-terrain.
			SettingsAndHelpTest.tap(settings, "KEY_MAP_STYLE");
			choose(settings, "KEY_MAP_STYLE", "hiking");
			assertEquals("themes/theme-hiking-terrain.cfg", map.getMapTheme());

			SettingsAndHelpTest.tap(settings, "KEY_MAP_MEASUREMENT");
			choose(settings, "KEY_MAP_MEASUREMENT", "imperialYard");
			// Measurement and verbosity are read back from the guidance module.
			assertEquals(NavigationConfig.MEASUREMENT_IMPERIAL_YARD, guidance.getMeasurementSystem());
			SettingsAndHelpTest.tap(settings, "KEY_MAP_GUIDANCE_VERBOSITY");
			choose(settings, "KEY_MAP_GUIDANCE_VERBOSITY", "high");
			assertEquals(NavigationConfig.VERBOSITY_HIGH, guidance.getGuidanceVerbosity());

			// Terrain off drops the suffix and disables elevation again.
			SettingsAndHelpTest.tap(settings, "KEY_MAP_TERRAIN");
			assertEquals("themes/theme-hiking.cfg", map.getMapTheme());
			assertFalse(app.isElevationEnabled());
		}
		finally
		{
			elevation.delete();
		}
	}

	/**
	 * Traffic layer, debug page: in a debuggable build the settings add the debug page; the
	 * traffic layer shows the traffic of the Mosaic server, a FeatureServer stand-in reached
	 * through the JVM proxy setting; the debug page's labeling switch turns labels off.
	 */
	@Test
	public void trafficLayerFromServerAndDebugSettings() throws Exception
	{
		// The temporary file holds one traffic segment on the same line as the road.
		File traffic = File.createTempFile("traffic", ".cfg");
		java.nio.file.Files.write(traffic.toPath(), "features = [ { type = \"lmst_seg\" polyline = \"9.1 48.7, 9.3 48.9\" } ]".getBytes("UTF-8"));
		// Port 0 lets the server pick a free port, which getPort reports for the proxy setting.
		FeatureServer server = new FeatureServer(traffic, 0);
		// With these JVM proxy properties, HTTP requests go to the local server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getPort());
		try
		{
			Context context = RuntimeEnvironment.getApplication();
			// The debuggable flag is set before the start, so the settings intent below includes
			// the debug page.
			shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
			NavDroydMapActivity map = start(null).get();
			shadowOf(map).getNextStartedActivity(); // the manual of the first start
			shadowOf(map).clickMenuItem(R.id.map_menu_settings);
			Intent intent = shadowOf(map).getNextStartedActivity();
			assertArrayEquals(new int[] { R.xml.settings_map, R.xml.settings_debug }, intent.getIntArrayExtra(SettingsActivity.PREF_RES_IDS));
			SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

			// the road through the middle of the view is covered by traffic once the server has answered
			View view = mapView(map);
			// The view's centre shows 9.2 48.8, the middle of the road, so the road is the feature
			// found there.
			float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
			assertEquals("31011010", map.getMapComponent().getFeatureAt(x, y).type);
			// switched on after a style change, which brings a new theme
			SettingsAndHelpTest.tap(settings, "KEY_MAP_STYLE");
			choose(settings, "KEY_MAP_STYLE", "hiking");
			SettingsAndHelpTest.tap(settings, "KEY_MAP_TRAFFIC_LAYER");
			// The traffic appears only after the server has answered, so it is awaited by polling.
			for (int i = 0; i < 100 && !"lmst_seg".equals(map.getMapComponent().getFeatureAt(x, y).type); i++)
			{
				Thread.sleep(50);
				idle();
			}
			assertEquals("lmst_seg", map.getMapComponent().getFeatureAt(x, y).type);
			// Switching the layer off brings the road back at once, with no wait.
			SettingsAndHelpTest.tap(settings, "KEY_MAP_TRAFFIC_LAYER");
			assertEquals("31011010", map.getMapComponent().getFeatureAt(x, y).type);

			assertTrue(map.getMapComponent().getRenderContext().isLabelingEnabled());
			// The debug page's labeling switch must turn labels off in the render context.
			SettingsAndHelpTest.tap(settings, "debug.labeling");
			assertFalse(map.getMapComponent().getRenderContext().isLabelingEnabled());
		}
		finally
		{
			// Cleared so that later tests connect directly; the server is stopped and its file
			// deleted.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			server.stop();
			traffic.delete();
		}
	}

	/** Picks the entry with the given value in the open list preference dialog. */
	static void choose(SettingsActivity settings, String key, String value)
	{
		// findIndexOfValue turns the value into the position of its entry; a value not in the list
		// gives -1.
		android.preference.ListPreference list = (android.preference.ListPreference)settings.findPreference(key);
		// Clicks that position in the latest dialog, so the preference must have been tapped open
		// first.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(list.findIndexOfValue(value));
		idle();
	}
}

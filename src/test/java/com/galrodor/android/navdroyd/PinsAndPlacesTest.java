/*
 * These Robolectric tests drive the map screen through its pin and nearby-place workflows. Before
 * each test a map file is written, and after each test it is deleted. The helper open checks that
 * an intent names the expected activity, builds that activity with the intent and drains the main
 * looper. One test takes a pin from a marker through insert, list, view, edit, pick and removal,
 * checking PinDatabase along the way. Two tests cover the places list: one goes from the
 * categories to the place lookup and its messages, and the other uses TypesLoader to record which
 * place types a search asks the feature database for.
 */
package com.galrodor.android.navdroyd;

import static com.galrodor.android.navdroyd.NavDroydMapActivityTest.choose;
import static com.galrodor.android.navdroyd.NavDroydMapActivityTest.entries;
import static com.galrodor.android.navdroyd.MainActivityTest.idle;
import static com.galrodor.android.navdroyd.NavDroydMapActivityTest.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import com.galrodor.android.droyd.DroydApplication;
import com.galrodor.android.droyd.NearPlacesActivity;
import com.galrodor.android.droyd.PinDatabase;
import com.galrodor.android.droyd.PinDetailsActivity;
import com.galrodor.android.droyd.PinListActivity;
import com.galrodor.android.droyd.PlaceCategoryActivity;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.loader.FeatureLoaderSimple;
import com.galrodor.map.geomap.feature.vicinity.VicinityFeatureEnumeration;
import com.galrodor.map.geomap.feature.vicinity.VicinityFeatureLoader;
import com.galrodor.map.geomap.feature.vicinity.VicinityMeasure;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Pins and nearby places of the map screen, under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class PinsAndPlacesTest
{
	@Before
	public void setUp() throws Exception
	{
		// Each test starts from a freshly written map, so no test depends on state left by
		// another.
		NavDroydMapActivityTest.writeMap();
	}

	@After
	public void tearDown()
	{
		NavDroydMapActivityTest.MAP.delete();
	}

	static <T extends Activity> T open(Class<T> activity, Intent intent)
	{
		// If the intent targets a different activity class, this fails here instead of building an
		// activity with the wrong intent.
		assertEquals(activity.getName(), intent.getComponent().getClassName());
		// setup() runs create, start and resume; idle() then runs the work they posted, so the
		// lists and dialogs exist when this returns.
		T opened = Robolectric.buildActivity(activity, intent).setup().get();
		idle();
		return opened;
	}

	static String text(Activity activity, int id)
	{
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	static ListView list(Activity activity)
	{
		return (ListView)activity.findViewById(R.id.list);
	}

	/**
	 * A pin added from a marker is stored, listed, viewed, edited, picked and removed after
	 * confirmation.
	 */
	@Test
	public void pinFromMarkerIsListedEditedPickedAndRemoved()
	{
		NavDroydMapActivity map = start(null).get();
		// Consuming that intent lets the next getNextStartedActivity return the one this test
		// triggers.
		shadowOf(map).getNextStartedActivity(); // the manual of the first start
		NavDroydMapActivityTest.longPress(map, 100, 150);
		NavDroydMapActivityTest.tap(map, 100, 150);
		// A long press places a marker at (100, 150) and a tap opens its menu; entry index 2
		// starts the ACTION_INSERT intent checked next.
		choose(ShadowAlertDialog.getLatestAlertDialog(), 2);

		Intent insert = shadowOf(map).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		PinDetailsActivity add = open(PinDetailsActivity.class, insert);
		((TextView)add.findViewById(R.id.labelText)).setText("Home");
		((TextView)add.findViewById(R.id.noteText)).setText("Blue door");
		add.findViewById(R.id.save).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		// The save creates pin.sqlite in the base folder, which shows the pin reached the database
		// on disk.
		assertTrue(new File(NavDroydConfig.BASE_FOLDER, "pin.sqlite").isFile());

		// with the marker gone, a tap on the pin opens the pin's menu
		NavDroydMapActivityTest.longPress(map, 100, 150);
		NavDroydMapActivityTest.tap(map, 100, 150);
		AlertDialog pinMenu = ShadowAlertDialog.getLatestAlertDialog();
		// The pin's label becomes the menu title, and its five entries must appear in exactly this
		// order.
		assertEquals("Home", shadowOf(pinMenu).getTitle().toString());
		assertArrayEquals(new String[] { map.getString(R.string.map_menu_guide_here), map.getString(R.string.map_menu_search_nearby),
				map.getString(R.string.pin_details), map.getString(R.string.edit_pin), map.getString(R.string.remove_pin) }, entries(pinMenu));
		pinMenu.dismiss();

		shadowOf(map).clickMenuItem(R.id.map_menu_my_pins);
		PinListActivity pins = open(PinListActivity.class, shadowOf(map).getNextStartedActivity());
		assertEquals(1, list(pins).getAdapter().getCount());
		// The adapter's item id is the pin's row id, and the same id is reused for picking,
		// removal and the final database lookup.
		long id = list(pins).getAdapter().getItemId(0);
		list(pins).performItemClick(null, 0, id);
		PinDetailsActivity view = open(PinDetailsActivity.class, shadowOf(pins).getNextStartedActivity());
		assertEquals("Home", text(view, R.id.labelText));
		assertEquals("Blue door", text(view, R.id.noteText));

		shadowOf(view).clickMenuItem(R.id.edit);
		PinDetailsActivity edit = open(PinDetailsActivity.class, shadowOf(view).getNextStartedActivity());
		((TextView)edit.findViewById(R.id.labelText)).setText("Home sweet home");
		edit.findViewById(R.id.save).performClick();
		PinDatabase db = ((DroydApplication)map.getApplication()).getPinDatabase();
		// Reading from PinDatabase itself shows the edit was stored: the new label is there and
		// the untouched note is kept.
		android.database.Cursor stored = db.getCursor("label", "note");
		assertTrue(stored.moveToFirst());
		assertEquals("Home sweet home", stored.getString(0));
		assertEquals("Blue door", stored.getString(1));
		stored.close();

		Intent pick = new Intent(map, PinListActivity.class).setAction(Intent.ACTION_PICK);
		// Because the action is ACTION_PICK, a row click returns the id under RESULT_ID with
		// RESULT_OK instead of opening the details.
		PinListActivity picker = open(PinListActivity.class, pick);
		list(picker).performItemClick(null, 0, id);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(id, shadowOf(picker).getResultIntent().getLongExtra(PinListActivity.RESULT_ID, -1));

		// The listener is called directly on the earlier pin list; index 4 in the five-entry menu
		// is remove, which first asks for confirmation naming the current label.
		list(pins).getOnItemLongClickListener().onItemLongClick(list(pins), null, 0, id);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(new String[] { map.getString(R.string.show_map), map.getString(R.string.map_menu_guide_here),
				map.getString(R.string.map_menu_search_nearby), map.getString(R.string.edit_pin), map.getString(R.string.remove_pin) }, entries(menu));
		choose(menu, 4);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(map.getString(R.string.remove_pin_confirm, "Home sweet home"), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(null, db.getPin(id));
		// After confirming, the pin is gone from the database and the open list has refreshed to
		// zero rows.
		assertEquals(0, list(pins).getAdapter().getCount());
	}

	static void waitForRows(NearPlacesActivity places) throws InterruptedException
	{
		// Polls at most 100 times, 50 ms apart (about 5 s), while the list has no adapter or no
		// rows; it stops early once a showing alert that is not a ProgressDialog appears. It never
		// fails itself, so callers assert on what they find.
		for (int i = 0; i < 100 && (list(places).getAdapter() == null || list(places).getAdapter().getCount() == 0)
				&& !(ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
						&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog)); i++)
		{
			Thread.sleep(50);
			idle();
		}
	}

	/**
	 * The categories, then the places of all types at the current location, which the test
	 * feeds in; with only .smd maps (NavDroydApplication turns their vicinity search off, the
	 * nearby places come from .ebmd maps) the lookup ends in "nothing found"; with GPS off the
	 * GPS message shows.
	 */
	@Test
	public void placesAtCurrentLocationAndTheirMessages() throws Exception
	{
		NavDroydMapActivity map = start(null).get();
		shadowOf(map).getNextStartedActivity(); // the manual of the first start
		shadowOf(map).clickMenuItem(R.id.map_menu_location_places);
		PlaceCategoryActivity categories = open(PlaceCategoryActivity.class, shadowOf(map).getNextStartedActivity());
		// Position 0 is the "all" entry, and choosing it sends an intent carrying 24 types.
		assertEquals(25, list(categories).getAdapter().getCount());
		assertEquals(map.getString(R.string.poi_cat_all), ((TextView)list(categories).getAdapter().getView(0, null, list(categories))).getText().toString());

		list(categories).performItemClick(null, 0, 0);
		Intent near = shadowOf(categories).getNextStartedActivity();
		assertTrue(near.getBooleanExtra(NearPlacesActivity.PARAM_AT_CUR_LOCATION, false));
		assertEquals(24, near.getStringArrayExtra(NearPlacesActivity.PARAM_TYPES).length);
		NearPlacesActivity places = open(NearPlacesActivity.class, near);
		// With no location known yet, a lookup message shows; moveTo then supplies the position at
		// 9.18, 48.78.
		assertEquals(map.getString(R.string.lookup_location), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		NavDroydMapActivityTest.moveTo(map, 9.18, 48.78);
		waitForRows(places);
		assertEquals(map.getString(R.string.nothing_found_nearby), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Confirming the "nothing found" message finishes the places activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(places.isFinishing());

		// With the GPS provider disabled, reopening with the same intent shows the GPS message
		// instead of starting a lookup.
		shadowOf((LocationManager)map.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		open(NearPlacesActivity.class, near);
		assertEquals(map.getString(R.string.gps_disabled), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** A vicinity loader that finds nothing and keeps the types it was asked for. */
	static class TypesLoader extends FeatureLoaderSimple implements VicinityFeatureLoader
	{
		/**
		 * Written in loadFeaturesInVicinity and read by the test's polling loops, which only sleep
		 * and never idle; volatile makes the write visible to the polling thread.
		 */
		volatile String[] types;

		TypesLoader()
		{
			super(new FeatureCollection("types"));
		}

		public VicinityFeatureEnumeration loadFeaturesInVicinity(String[] features, VicinityMeasure measure)
		{
			// Records the requested types and returns null, so the search finds nothing, and the
			// test checks only what was asked.
			types = features;
			return null;
		}

		public void enableVicinity(boolean enable)
		{
		}
	}

	/** A new intent to the open places list searches the place types of that intent. */
	@Test
	public void newIntentSearchesItsTypes() throws Exception
	{
		NavDroydMapActivity map = start(null).get();
		TypesLoader loader = new TypesLoader();
		((DroydApplication)map.getApplication()).getMapComponent().getFeatureDatabase().addFeatureLoader(loader);
		// A base intent with a fixed location and no types; each use below copies it and adds its
		// own PARAM_TYPES.
		Intent near = new Intent(map, NearPlacesActivity.class).putExtra(NearPlacesActivity.PARAM_LON, 9.18).putExtra(NearPlacesActivity.PARAM_LAT, 48.78);
		ActivityController<NearPlacesActivity> places = Robolectric.buildActivity(NearPlacesActivity.class,
				new Intent(near).putExtra(NearPlacesActivity.PARAM_TYPES, new String[] { "city" })).setup();
		// Waits up to 100 × 50 ms for the loader to be asked, without failing; the assertion after
		// the loop does the check.
		for (int i = 0; i < 100 && loader.types == null; i++)
			Thread.sleep(50);
		assertArrayEquals(new String[] { "city" }, loader.types);

		// newIntent hands the second intent to the same running activity; the loop then waits
		// until the recorded first type is no longer "city".
		places.newIntent(new Intent(near).putExtra(NearPlacesActivity.PARAM_TYPES, new String[] { "road" }));
		for (int i = 0; i < 100 && loader.types[0].equals("city"); i++)
			Thread.sleep(50);
		assertArrayEquals(new String[] { "road" }, loader.types);
	}
}

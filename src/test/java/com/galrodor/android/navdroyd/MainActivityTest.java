package com.galrodor.android.navdroyd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Filter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galrodor.android.droyd.DroydMapActivity;
import com.galrodor.android.droyd.PlaceCategoryActivity;
import com.galrodor.android.droyd.SearchText;
import com.galrodor.android.geomap.MapComponentAndroid;
import com.galrodor.android.reporting.ReportBuilder;
import com.galrodor.android.util.SettingsActivity;
import com.galrodor.map.geomap.feature.sdf.SDFFeatureFactory;
import com.galrodor.map.geomap.feature.smd.SMDBuilder;
import com.galrodor.sdf.parser.SDFParser;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * NavDroyd's start screen under Robolectric; {@code mvn -B -o test -Dtest=MainActivityTest} starts
 * it. Map files are looked for in NavDroydConfig.DATA_FOLDER, which keeps the first test's folder.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	static MainActivity start()
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return main;
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Writes a map file of the given SDF features, with a name index, as SMDBuilder builds it. */
	public static void writeSmd(File smd, String... features) throws Exception
	{
		smd.getParentFile().mkdirs();
		SMDBuilder builder = SMDBuilder.createSMDBuilder();
		builder.setFile(smd);
		builder.setNameIndexConfig(new SDFParser().parseString("default = { namePattern = [ { typecode = \"*\" property = \"name\" } ] discriminatePattern = [ ] }"));
		builder.startBuildup();
		for (String feature : features)
			builder.addFeature(SDFFeatureFactory.create(new SDFParser().parseString(feature), null));
		builder.finishBuildup(null);
	}

	static Intent nextStarted(Activity from, Class<?> activity)
	{
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(activity.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** No maps, so the start offers the map manager; the three buttons open their screens. */
	@Test
	public void startWithoutMapsOffersManagerAndButtonsOpenScreens()
	{
		MainActivity main = start();

		AlertDialog noMaps = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.no_maps_found), shadowOf(noMaps).getMessage().toString());
		noMaps.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		nextStarted(main, ManageMapsActivity.class);

		main.findViewById(R.id.button_map).performClick();
		nextStarted(main, NavDroydMapActivity.class);
		main.findViewById(R.id.button_find).performClick();
		assertTrue(nextStarted(main, PlaceCategoryActivity.class).getBooleanExtra("atCurLocation", false));
		main.findViewById(R.id.button_route).performClick();
		assertEquals(DroydMapActivity.ACTION_ROUTE_PLAN, nextStarted(main, NavDroydMapActivity.class).getAction());
		assertFalse(main.isFinishing());
	}

	/**
	 * The map opened by the Map button loads an asset theme without labelGenerator; closing it
	 * disposes the map component (MapActivity.onDestroy, app.cleanup) without an exception.
	 */
	@Test
	public void mapFromStartScreenClosesCleanly()
	{
		MainActivity main = start();
		main.findViewById(R.id.button_map).performClick();
		ActivityController<NavDroydMapActivity> map = Robolectric.buildActivity(NavDroydMapActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		idle();
		NavDroydApplication app = (NavDroydApplication)main.getApplication();
		MapComponentAndroid shown = app.getMapComponent();

		map.get().finish();
		map.pause().stop().destroy();
		assertTrue(shown.isDisposed());
		assertNotSame(shown, app.getMapComponent());
	}

	/** A written crash report is offered at the next start; mailing it opens the chooser. */
	@Test
	public void crashReportIsOfferedAndMailed() throws Exception
	{
		ReportBuilder.saveCrashReport(RuntimeEnvironment.getApplication(), new IllegalStateException("lost the map"));
		MainActivity main = start();

		AlertDialog crash = (AlertDialog)ShadowDialog.getShownDialogs().get(0);
		assertEquals("NavDroyd crashed", shadowOf(crash).getTitle().toString());
		assertNotNull(crash.getButton(DialogInterface.BUTTON_NEGATIVE));
		crash.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { main.getString(R.string.reporter_mail_to) }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Crash NavDroyd 1.0 (1) java.lang.IllegalStateException", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("lost the map"));
		assertFalse(main.getFileStreamPath("crash.txt").exists());
	}

	/**
	 * Robolectric's ShadowFilter filters on the calling thread and with the Editable as constraint;
	 * Android's own Filter, kept by this empty shadow, filters on its worker thread with a String,
	 * as SearchText's filter (which waits for the main looper) expects.
	 */
	@Implements(Filter.class)
	public static class AndroidFilter
	{
	}

	/** With a map in the data folder the search box finds its names and offers three actions. */
	@Test
	@Config(shadows = AndroidFilter.class)
	public void searchFindsMapNamesAndOffersActions() throws Exception
	{
		File smd = new File(NavDroydConfig.DATA_FOLDER, "OSM_Test.smd");
		writeSmd(smd, "id = \"1\" type = \"2117000\" point = \"9.18 48.78\" name = \"Stuttgart\"");
		try
		{
			MainActivity main = start();
			assertNull(ShadowAlertDialog.getLatestAlertDialog());

			SearchText search = (SearchText)main.findViewById(R.id.search);
			search.setText("Stutt");
			for (int i = 0; i < 100 && search.getAdapter().getCount() == 0; i++)
			{
				Thread.sleep(50);
				idle();
			}
			assertEquals("Stuttgart", search.getAdapter().getItem(0).toString());
			// the tap on the first row of the drop-down list
			search.getOnItemClickListener().onItemClick(null, null, 0, 0);
			for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++)
			{
				Thread.sleep(50);
				idle();
			}

			AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Stuttgart", shadowOf(menu).getTitle().toString());
			ListView list = (ListView)shadowOf(menu).getView();
			ListAdapter entries = list.getAdapter();
			assertEquals(3, entries.getCount());
			assertEquals(main.getString(R.string.poi_menu_show_map), ((TextView)entries.getView(0, null, list)).getText().toString());
			assertEquals(main.getString(R.string.map_menu_guide_here), ((TextView)entries.getView(1, null, list)).getText().toString());
			assertEquals(main.getString(R.string.map_menu_search_nearby), ((TextView)entries.getView(2, null, list)).getText().toString());

			list.performItemClick(null, 0, 0);
			Intent show = nextStarted(main, NavDroydMapActivity.class);
			assertEquals(Intent.ACTION_VIEW, show.getAction());
			assertEquals(9.18, show.getDoubleExtra("lon", 0), 1e-4);
			assertEquals(48.78, show.getDoubleExtra("lat", 0), 1e-4);
			assertFalse(menu.isShowing());
		}
		finally
		{
			smd.delete();
		}
	}

	/** The options menu shows the info dialog, opens the map manager and the provider settings. */
	@Test
	public void optionsMenuShowsInfoAndOpensManagerAndSettings()
	{
		MainActivity main = start();
		assertNotNull(shadowOf(main).getOptionsMenu().findItem(R.id.info));

		shadowOf(main).clickMenuItem(R.id.info);
		idle();
		Dialog info = ShadowDialog.getLatestDialog();
		String text = shadowOf((AlertDialog)info).getMessage().toString();
		assertTrue(text, text.contains("NavDroyd") && text.contains("Version 1.0 (code 1)"));

		shadowOf(main).clickMenuItem(R.id.manage_maps);
		assertEquals(1, shadowOf(main).peekNextStartedActivityForResult().requestCode);
		nextStarted(main, ManageMapsActivity.class);

		shadowOf(main).clickMenuItem(R.id.map_menu_settings);
		Intent settings = nextStarted(main, SettingsActivity.class);
		assertArrayEquals(new int[] { R.xml.settings_map_provider }, settings.getIntArrayExtra(SettingsActivity.PREF_RES_IDS));
	}
}

package com.galrodor.android.filemgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.galrodor.android.navdroyd.ManageMapsActivity;
import com.galrodor.android.navdroyd.NavDroydConfig;
import com.galrodor.android.navdroyd.R;
import com.galrodor.android.util.SettingsActivity;
import com.galrodor.stubs.MapFileServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The map manager against the stand-in map file server (stubs/), reached through the JVM proxy
 * setting for the host maps.mapapp.example. The update task runs on a real background thread, so
 * the tests idle the main looper until what they wait for has happened.
 */
@RunWith(RobolectricTestRunner.class)
public class ManageMapsActivityTest
{
	static final long TIME = 1700000000L;
	static final String AUSTRIA = "OSM_Europe_WesternEurope_Austria.ebmd";

	@Rule
	public TemporaryFolder served = new TemporaryFolder();
	MapFileServer server;

	@Before
	public void startServer() throws Exception
	{
		for (String folder : new String[] { NavDroydConfig.DATA_FOLDER, NavDroydConfig.TMP_FOLDER })
		{
			File[] files = new File(folder).listFiles();
			for (int i = 0; files != null && i < files.length; i++)
				files[i].delete();
		}
		serve("OSM_World_Overview.smd", 1500);
		serve("OSM_Europe_WesternEurope.smd", 2500);
		serve(AUSTRIA, 3000);
		serve("OSM_Europe_WesternEurope_Belgium.ebmd", 4000);
		Files.write(served.newFile("file_infos.txt").toPath(), ("name, timestamp, size\n"
				+ "OSM_World_Overview.smd, " + TIME + ", 1500\n"
				+ "OSM_Europe_WesternEurope.smd, " + TIME + ", 2500\n"
				+ AUSTRIA + ", " + TIME + ", 3000\n"
				+ "OSM_Europe_WesternEurope_Belgium.ebmd, " + TIME + ", 4000\n").getBytes());
		server = new MapFileServer(served.getRoot(), 0);
		proxy(server.getPort());
	}

	void serve(String name, int size) throws Exception
	{
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++)
			data[i] = (byte)(i * 7 + name.length());
		Files.write(served.newFile(name).toPath(), data);
	}

	static void proxy(int port)
	{
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port));
	}

	@After
	public void stopServer()
	{
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	static void await(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(condition.getAsBoolean());
	}

	static boolean finished(ManageMapsActivity maps)
	{
		return maps.updateTask == null || maps.updateTask.getStatus() == AsyncTask.Status.FINISHED;
	}

	/** Starts the screen and waits until it has the server's file list. */
	static ManageMapsActivity start() throws InterruptedException
	{
		ManageMapsActivity maps = Robolectric.buildActivity(ManageMapsActivity.class).setup().get();
		await(() -> finished(maps));
		return maps;
	}

	static String message(Dialog dialog)
	{
		return dialog instanceof AlertDialog && dialog.isShowing() ? String.valueOf(shadowOf((AlertDialog)dialog).getMessage()) : null;
	}

	/** Waits for the task's question (and for its worker to wait for the answer), then presses button. */
	static void answer(String text, int button) throws InterruptedException
	{
		await(() -> text.equals(message(ShadowAlertDialog.getLatestAlertDialog())) && workerWaits());
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
	}

	static boolean workerWaits()
	{
		for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
			if (e.getKey().getState() == Thread.State.WAITING && Arrays.toString(e.getValue()).contains("FileUpdateTask.queryUser"))
				return true;
		return false;
	}

	static void awaitMessage(String text) throws InterruptedException
	{
		await(() -> text.equals(message(ShadowAlertDialog.getLatestAlertDialog())));
	}

	static String text(View row, int id)
	{
		return ((TextView)row.findViewById(id)).getText().toString();
	}

	/** The list row labelled label; rows are built as the list builds them. */
	static View row(ManageMapsActivity maps, String label)
	{
		ListAdapter adapter = maps.listView.getAdapter();
		for (int i = 1; i < adapter.getCount(); i++)
		{
			View row = adapter.getView(i, null, maps.listView);
			if (label.equals(text(row, R.id.text)))
				return row;
		}
		fail(label);
		return null;
	}

	static void open(ManageMapsActivity maps, String... labels)
	{
		for (String label : labels)
			row(maps, label).performClick();
	}

	/** Long press: builds the row's context menu and picks the item titled title. */
	static void contextMenu(ManageMapsActivity maps, View row, int title)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(maps);
		row.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(maps.getString(title)))
				menu.performItemAction(menu.getItem(i), 0);
	}

	String dated(ManageMapsActivity maps, String size)
	{
		return ((ManageFilesActivity)maps).dateFormat.format(new Date(1000 * TIME)) + " - " + size;
	}

	/** The tree with its labels, sizes and dates; ticking marks the missing entry updatable. */
	@Test
	public void browseAndTick() throws Exception
	{
		ManageMapsActivity maps = start();
		assertEquals("OpenStreetMap", text(maps.headerView, R.id.text));
		assertEquals(1 + 7, maps.listView.getAdapter().getCount());
		assertEquals(dated(maps, "9K"), text(row(maps, "Europe"), R.id.size));

		open(maps, "Europe", "Western Europe");
		assertEquals("Western Europe", text(maps.headerView, R.id.text));
		assertFalse(((CheckBox)row(maps, "Austria").findViewById(R.id.checkbox)).isChecked());
		row(maps, "Austria").performClick();
		View austria = row(maps, "Austria");
		assertTrue(((CheckBox)austria.findViewById(R.id.checkbox)).isChecked());
		CharSequence size = ((TextView)austria.findViewById(R.id.size)).getText();
		assertEquals(dated(maps, "2K"), size.toString());
		assertEquals(1, ((Spanned)size).getSpans(0, size.length(), ForegroundColorSpan.class).length);
		assertEquals(dated(maps, "5K of 9K (57%)"), text(maps.headerView, R.id.size));

		row(maps, "Austria").performClick();
		assertFalse(((CheckBox)row(maps, "Austria").findViewById(R.id.checkbox)).isChecked());
		assertEquals(dated(maps, "9K"), text(maps.headerView, R.id.size));
	}

	/** Select all and update on a collection's context menu, then deselect all. */
	@Test
	public void collectionContextMenu() throws Exception
	{
		ManageMapsActivity maps = start();
		open(maps, "Europe");
		contextMenu(maps, row(maps, "Western Europe"), R.string.select_all);
		assertEquals(dated(maps, "9K of 9K (100%)"), text(row(maps, "Western Europe"), R.id.size));

		contextMenu(maps, row(maps, "Western Europe"), R.string.update);
		answer(maps.getString(R.string.ask_for_download_via_pc, "9 KB", NavDroydConfig.DATA_FOLDER), DialogInterface.BUTTON_NEGATIVE);
		await(() -> finished(maps));
		assertFalse(new File(NavDroydConfig.DATA_FOLDER, AUSTRIA).exists());

		contextMenu(maps, row(maps, "Europe"), R.string.deselect_all);
		assertEquals(dated(maps, "9K"), text(row(maps, "Europe"), R.id.size));
	}

	/** Update maps downloads the selection, resuming a partly loaded file with a Range request. */
	@Test
	public void updateMapsDownloadsAndResumes() throws Exception
	{
		File part = new File(NavDroydConfig.TMP_FOLDER, AUSTRIA);
		part.getParentFile().mkdirs();
		Files.write(part.toPath(), Arrays.copyOf(Files.readAllBytes(new File(served.getRoot(), AUSTRIA).toPath()), 1000));
		ManageMapsActivity maps = start();
		open(maps, "Europe", "Western Europe", "Austria");

		shadowOf(maps).clickMenuItem(R.id.update_maps);
		answer(maps.getString(R.string.ask_for_download_via_pc, "6 KB", NavDroydConfig.DATA_FOLDER), DialogInterface.BUTTON_POSITIVE);
		awaitMessage(maps.getString(R.string.update_successful));

		for (String name : new String[] { "OSM_World_Overview.smd", "OSM_Europe_WesternEurope.smd", AUSTRIA })
			assertArrayEquals(name, Files.readAllBytes(new File(served.getRoot(), name).toPath()),
					Files.readAllBytes(new File(NavDroydConfig.DATA_FOLDER, name).toPath()));
		assertTrue(server.requests.toString(), server.requests.contains("GET /1/latest/" + AUSTRIA + " bytes=1000-2999"));
		boolean progress = false;
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			progress |= dialog instanceof ProgressDialog && ((ProgressDialog)dialog).getButton(DialogInterface.BUTTON_NEGATIVE) != null;
		assertTrue(progress);
	}

	/** A partial file older than the server's file belongs to an earlier version: it is loaded anew. */
	@Test
	public void stalePartialDownloadIsLoadedAnew() throws Exception
	{
		writePart(new byte[1000]).setLastModified(1000 * (TIME - 60));
		updateAustriaToServedFile();
	}

	/** A server without Range support sends the whole file: the kept part is dropped, not added to. */
	@Test
	public void partialDownloadFromServerIgnoringRange() throws Exception
	{
		writePart(Arrays.copyOf(Files.readAllBytes(new File(served.getRoot(), AUSTRIA).toPath()), 1000));
		server.ignoreRange = true;
		updateAustriaToServedFile();
	}

	/** Austria's partial download in the temporary folder. */
	static File writePart(byte[] content) throws Exception
	{
		File part = new File(NavDroydConfig.TMP_FOLDER, AUSTRIA);
		part.getParentFile().mkdirs();
		Files.write(part.toPath(), content);
		return part;
	}

	/** Ticks Austria, updates with download, and expects the installed file to be the served one. */
	void updateAustriaToServedFile() throws Exception
	{
		ManageMapsActivity maps = start();
		open(maps, "Europe", "Western Europe", "Austria");

		shadowOf(maps).clickMenuItem(R.id.update_maps);
		answer(maps.getString(R.string.ask_for_download_via_pc, "6 KB", NavDroydConfig.DATA_FOLDER), DialogInterface.BUTTON_POSITIVE);
		awaitMessage(maps.getString(R.string.update_successful));
		assertArrayEquals(Files.readAllBytes(new File(served.getRoot(), AUSTRIA).toPath()),
				Files.readAllBytes(new File(NavDroydConfig.DATA_FOLDER, AUSTRIA).toPath()));
	}

	/** An entry deselected while its file is there stays deselected on the next start. */
	@Test
	public void deselectionOfLoadedEntryIsKept() throws Exception
	{
		new File(NavDroydConfig.DATA_FOLDER).mkdirs();
		Files.write(new File(NavDroydConfig.DATA_FOLDER, AUSTRIA).toPath(), new byte[3000]);
		ManageMapsActivity maps = start();
		open(maps, "Europe", "Western Europe", "Austria");
		assertFalse(((CheckBox)row(maps, "Austria").findViewById(R.id.checkbox)).isChecked());
		maps.writeFileSelection();

		maps = start();
		open(maps, "Europe", "Western Europe");
		assertFalse(((CheckBox)row(maps, "Austria").findViewById(R.id.checkbox)).isChecked());
	}

	/** Via PC writes the download page with the zip link instead of downloading. */
	@Test
	public void downloadViaPcWritesLinks() throws Exception
	{
		ManageMapsActivity maps = start();
		open(maps, "Europe", "Western Europe", "Austria");

		shadowOf(maps).clickMenuItem(R.id.update_maps);
		answer(maps.getString(R.string.ask_for_download_via_pc, "6 KB", NavDroydConfig.DATA_FOLDER), DialogInterface.BUTTON_NEUTRAL);
		awaitMessage(maps.getString(R.string.via_pc_written, "NavDroyd-downloads.html"));

		String page = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "NavDroyd-downloads.html").toPath()));
		assertTrue(page, page.contains(".zip\">Link 1</a>") && page.contains("href=\"http://dl.mapapp.example/maps/BA"));
		assertTrue(page, page.contains("AA") && page.contains("BA") && page.contains("CA"));
		assertFalse(new File(NavDroydConfig.DATA_FOLDER, AUSTRIA).exists());
	}

	/** Back at the top with an obsolete and a missing file removes the one and loads the other. */
	@Test
	public void backWhenInconsistentRemovesAndLoads() throws Exception
	{
		ManageMapsActivity maps = start();
		File old = new File(NavDroydConfig.DATA_FOLDER, "OSM_Old.smd");
		Files.write(old.toPath(), new byte[2048]);
		open(maps, "Europe", "Western Europe", "Austria");

		maps.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		maps.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("OpenStreetMap", text(maps.headerView, R.id.text));
		maps.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		answer(maps.getString(R.string.ask_for_remove, "2 KB", NavDroydConfig.DATA_FOLDER), DialogInterface.BUTTON_POSITIVE);
		answer(maps.getString(R.string.ask_for_download_via_pc, "6 KB", NavDroydConfig.DATA_FOLDER), DialogInterface.BUTTON_POSITIVE);
		awaitMessage(maps.getString(R.string.update_successful));

		assertFalse(old.exists());
		assertTrue(new File(NavDroydConfig.DATA_FOLDER, AUSTRIA).exists());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(maps.isFinishing());
	}

	/** Turned while the update asks, the update started by back still closes the screen when done. */
	@Test
	public void backWhenInconsistentClosesAfterATurn() throws Exception
	{
		ActivityController<ManageMapsActivity> turned = Robolectric.buildActivity(ManageMapsActivity.class).setup();
		ManageMapsActivity maps = turned.get();
		await(() -> finished(maps));
		open(maps, "Europe", "Western Europe", "Austria");
		for (int i = 0; i < 3; i++)
			maps.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		String ask = maps.getString(R.string.ask_for_download_via_pc, "6 KB", NavDroydConfig.DATA_FOLDER);
		await(() -> ask.equals(message(ShadowAlertDialog.getLatestAlertDialog())));

		turned.recreate();
		answer(ask, DialogInterface.BUTTON_POSITIVE);
		awaitMessage(maps.getString(R.string.update_successful));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// the callback calls finish on the instance that started the update; on a device the
		// turned instance shares its activity token, so the screen closes
		assertTrue(maps.isFinishing());
	}

	/** Menu Settings opens the map provider setting; choosing TeleAtlas stores its prefix. */
	@Test
	public void settingsChangeMapProvider() throws Exception
	{
		ManageMapsActivity maps = start();
		shadowOf(maps).clickMenuItem(R.id.map_menu_settings);
		Intent intent = shadowOf(maps).getNextStartedActivity();
		assertArrayEquals(new int[] { R.xml.settings_map_provider }, intent.getIntArrayExtra(SettingsActivity.PREF_RES_IDS));

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		ListPreference provider = (ListPreference)settings.findPreference("mapProvider");
		assertNotNull(provider);
		assertEquals("OSM", provider.getValue());
		provider.setValueIndex(1);
		assertEquals("TA", PreferenceManager.getDefaultSharedPreferences(maps).getString("mapProvider", null));
	}

	/** A map server that can't be reached ends with the update_error_server message. */
	@Test
	public void unreachableServer() throws Exception
	{
		ServerSocket closed = new ServerSocket(0);
		proxy(closed.getLocalPort());
		closed.close();
		ManageMapsActivity maps = start();
		awaitMessage(maps.getString(R.string.update_error_server));
	}
}

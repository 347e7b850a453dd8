/*
 * Drives the MapVizard window in JUnit tests with the native MicroMap loader option on, set either
 * by writing the ini file before start or through File > Options. Each test opens small dummy map
 * files, then checks one of four things: whether the panels are enabled, a route made through the
 * routing panel, the commands the simulation panel sends to a local gpsd server, or what the
 * Search panel lists. Helpers search the widget tree for a button by its exact text and fire a
 * Selection event on it. The route helper polls until a route is drawn on the map and listed in
 * the Way Description panel. Widget reads go through w.ui and widget changes through w.run.
 */
package com.galrodor.map.geomap.app.MapVizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.feature.ebmd.EBMDNativeGuidanceFeatureLoader;
import com.galrodor.map.geomap.feature.navigation.RouteFeature;
import com.galrodor.map.geomap.feature.sdf.SDFFeatureFactory;
import com.galrodor.map.geomap.feature.smd.SMDBuilder;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.parser.SDFParser;
import com.galrodor.stubs.GpsdServer;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.junit.Test;

/**
 * MapVizardOSA's features that reach the MicroMap library (here its stand-in from stubs/MicroMap) under an X
 * display (xvfb-run). MapVizard.ini lives in the working directory; each test starts from none.
 */
public class MapVizardNativeTest extends VizardWindow.Tests
{
	/**
	 * Key under which the feature database holds the native loader, and also the text of that
	 * loader's entry in the File > Close menu.
	 */
	static final String NATIVE = "EBMDNativeGuidanceFeatureLoader";

	/** Starts with the native loader on and opens a map file: the stand-in only records its name. */
	VizardWindow startNative (File map) throws Exception
	{
		// Writing the ini before start() makes the window come up with the native option already
		// selected; any ini left in the working directory is overwritten.
		Files.writeString (new File (MapVizardBase.INI_FILE).toPath (), "nativeMicroMap = \"true\"\n");
		VizardWindow w = start ();
		w.run (() -> w.app.openFile (map.getPath ()));
		return w;
	}

	/**
	 * Creates a file in the test's temporary folder whose only content is the text "map"; the
	 * tests vary just its name and extension.
	 */
	File map (String name) throws Exception
	{
		// newFile throws if the name already exists in the folder, so each test may use a given
		// name only once.
		File file = tmp.newFile (name);
		Files.writeString (file.toPath (), "map");
		return file;
	}

	/**
	 * Returns true for an empty list, because the loop returns false only when it meets a disabled
	 * control.
	 */
	static boolean enabled (List<Control> controls)
	{
		for (Control c : controls)
			if (!c.getEnabled ())
				return false;
		return true;
	}

	@SuppressWarnings ("unchecked")
	boolean panelsEnabled (VizardWindow w) throws Exception
	{
		ControlPanel panel = w.app.control_panel;
		// The && short-circuits, so the later panels are not read once one disabled control has
		// been found.
		return w.ui (() -> enabled (panel.search_panel.controls) && enabled (panel.routing_panel.controls)
				&& enabled (panel.way_description_panel.controls));
	}

	@Test
	public void nativeLoaderOpensMapsAndEnablesThePanels () throws Exception
	{
		// Both files sit in the same temporary folder, so openFiles can take their shared parent
		// plus the two bare names.
		File ebmd = map ("stuttgart.ebmd"), umap = map ("bw.umap");
		VizardWindow w = start ();
		assertFalse (panelsEnabled (w));
		w.menu ("File", "Options", "Native MicroMap Loader");
		assertTrue (panelsEnabled (w));
		w.run (() -> w.app.openFiles (ebmd.getParent (), new String[] { ebmd.getName (), umap.getName () }));
		FeatureDatabase db = w.app.map_panel.getFeatureDatabase ();
		// Both files end up in one loader instance, which reports them as canonical paths in the
		// order they were opened.
		EBMDNativeGuidanceFeatureLoader loader = (EBMDNativeGuidanceFeatureLoader)db.getFeatureLoader (NATIVE);
		assertEquals (Arrays.asList (ebmd.getCanonicalPath (), umap.getCanonicalPath ()), loader.getMapNames ());
		// Close lists the loader once, with all its maps
		w.menu ("File", "Close", NATIVE);
		// Closing must both remove the loader from the database and dispose it.
		assertTrue (db.getFeatureLoader (NATIVE) == null && loader.isDisposed ());
		w.close ();
		// the option is kept
		VizardWindow w2 = start ();
		// The second window can only show the check mark if the first one saved the option to the
		// ini file.
		assertTrue (w2.ui (() -> w2.app.nativeMicromapMenuItem.getSelection ()));
		assertTrue (panelsEnabled (w2));
	}

	static Button button (VizardWindow w, Control parent, String text) throws Exception
	{
		// Returns null when no button has exactly this text.
		return w.ui (() -> find (parent, text));
	}

	/**
	 * Searches depth first, testing the control itself and then each child in order, so the first
	 * match in that order wins. The text comparison is exact and case-sensitive.
	 */
	static Button find (Control control, String text)
	{
		if (control instanceof Button && ((Button)control).getText ().equals (text))
			return (Button)control;
		if (control instanceof org.eclipse.swt.widgets.Composite)
			for (Control c : ((org.eclipse.swt.widgets.Composite)control).getChildren ())
			{
				Button b = find (c, text);
				if (b != null)
					return b;
			}
		return null;
	}

	static void click (VizardWindow w, Button b) throws Exception
	{
		// Delivers a Selection event to the button's listeners instead of making a real mouse
		// click.
		w.fire (b, SWT.Selection, new Event ());
	}

	/** Waits for the route the routing panel asked for: drawn on the map and listed by the Way Description panel. */
	static RouteFeature route (VizardWindow w, DoublePoint from, DoublePoint to) throws Exception
	{
		RoutingPanel routing = w.app.control_panel.routing_panel;
		VizardWindow.await ("the route", () ->
			{
				RouteFeature r = routing.currentRoute;
				// Checks four conditions: the route is the map's dynamic feature at index 2
				// (compared by identity), the Way Description list has items, and the first and
				// last crossing items lie at from and to.
				return r != null && w.app.map_panel.getMapRenderable ().getDynamicFeature (2) == r
						&& w.ui (() -> w.app.control_panel.way_description_panel.list.getItemCount ()) > 0
						&& near (r.getCrossingDescription ().getItem (0), from)
						&& near (r.getCrossingDescription ().getItem (r.getCrossingDescription ().getNumOfItems () - 1), to);
			});
		// Reads currentRoute again after the wait ends.
		return routing.currentRoute;
	}

	static boolean near (com.galrodor.map.geomap.feature.navigation.CrossingDescriptionItem item, DoublePoint p)
	{
		// Checks each axis separately with a tolerance of 1e-5 degrees. The item's longitude is
		// compared with x and its latitude with y; for example 9.180004 against 9.18 passes, since
		// the difference is 4e-6.
		return Math.abs (item.longitude - p.x) < 1e-5 && Math.abs (item.latitude - p.y) < 1e-5;
	}

	@Test
	public void routingPanelRoutesAndGuidanceExportsCsv () throws Exception
	{
		VizardWindow w = startNative (map ("stuttgart.ebmd"));
		MapVizardBase app = w.app;
		RoutingPanel routing = app.control_panel.routing_panel;
		Control panel = routing.getComposite ();
		// origin: the middle of the view
		w.run (() ->
			{
				// The transformation is fetched, changed and then set back on the navigator.
				DrawPointTransformation t = app.map_panel.getMapNavigator ().getTransformation ();
				t.setDisplayArea (9.18, 48.78, 0.5);
				app.map_panel.getMapNavigator ().setTransformation (t);
			});
		// Waiting for the view to report the new position keeps Origin from taking the old centre.
		w.awaitView ("Stuttgart", t -> t.getPosition ().x == 9.18);
		click (w, button (w, panel, "Origin"));
		DoublePoint origin = new DoublePoint (9.18, 48.78);
		assertEquals (origin, routing.routeStart);
		// destination: the map's right-click menu, at the point clicked (with "Drag to Move", where the
		// right button does not zoom out)
		Combo control = w.ui (() ->
			{
				for (Control c : app.control_panel.navigation_panel.getComposite ().getChildren ())
					if (c instanceof Combo && ((Combo)c).indexOf ("Drag to Move") == 1)
						return (Combo)c;
				throw new AssertionError ("no Control combo");
			});
		w.run (() -> control.select (1));
		// Combo.select does not notify listeners, so a Selection event is fired afterwards to make
		// the application switch modes.
		w.fire (control, SWT.Selection, new Event ());
		Rectangle r = w.canvasBounds ();
		Robot robot = new Robot ();
		// Right-clicks a quarter of the canvas width and height in from its top-left corner, in
		// screen coordinates; an 800x600 canvas, for example, gives the point 200,150 inside it.
		robot.mouseMove (r.x + r.width / 4, r.y + r.height / 4);
		robot.mousePress (InputEvent.BUTTON3_DOWN_MASK);
		robot.mouseRelease (InputEvent.BUTTON3_DOWN_MASK);
		// Real mouse input arrives asynchronously, so the test waits for the context menu to show.
		VizardWindow.await ("the menu", () -> w.ui (() -> app.map_panel.contextMenu.isVisible ()));
		// Copies the click position twice: click keeps the map coordinate, while pixel is
		// transformed back to canvas pixels and must land within 2 pixels of the quarter point.
		DoublePoint click = new DoublePoint (app.map_panel.clickPosition), pixel = new DoublePoint (click);
		w.view ().transform (pixel);
		assertEquals (r.width / 4, pixel.x, 2);
		assertEquals (r.height / 4, pixel.y, 2);
		w.run (() ->
			{
				// Selects the Destination item by notifying its listeners directly, then hides the
				// menu.
				for (MenuItem item : app.map_panel.contextMenu.getItems ())
					if (item.getText ().equals ("Destination"))
						item.notifyListeners (SWT.Selection, new Event ());
				app.map_panel.contextMenu.setVisible (false);
			});
		assertEquals (click, routing.routeEnd);
		route (w, origin, click);
		// More than 50 pixels of the colour 0x00a000 in the canvas capture count as the route
		// being drawn.
		w.awaitCanvas ("the route drawn", image -> MapVizardWindowTest.count (image, 0x00a000) > 50);

		// Execute "Revert": the way back
		w.run (() -> routing.actionCombo.select (2));
		click (w, button (w, panel, "Execute"));
		RouteFeature back = route (w, click, origin);
		// Sends Arm to the Guidance menu item before the export item's enabled state is read.
		w.run (() -> VizardWindow.find (app.shell.getMenuBar (), "Guidance").notifyListeners (SWT.Arm, new Event ()));
		assertTrue (w.ui (() -> app.exportRouteToCsvMenuItem.getEnabled ()));

		// Guidance > Export current to CSV and Export&Compare to CSV: what their file dialogs lead to
		File csv = new File (tmp.getRoot (), "route.csv");
		// Calls the export directly with the path that the file dialog would have supplied.
		RouteCrossingCsvExport.exportRouteToCsv (back, w.ui (() -> routing.getCurrentNavigationConfig ()), routing.routeStart,
				routing.routeEnd, csv.getPath ());
		List<String> lines = Files.readAllLines (csv.toPath ());
		// The first line holds the clicked point and then the origin, each as latitude;longitude
		// with format_6_us.
		assertEquals (Utils.format_6_us.format (click.y) + ";" + Utils.format_6_us.format (click.x) + ";48.78;9.18", lines.get (0));
		// Expects two lines beyond one per crossing item; 12 items, for example, give 14 lines.
		assertEquals (2 + back.getCrossingDescription ().getNumOfItems (), lines.size ());
		EBMDNativeGuidanceFeatureLoader loader = (EBMDNativeGuidanceFeatureLoader)app.map_panel.getFeatureDatabase ().getFeatureLoader (NATIVE);
		// The compared result goes to a second file next to the CSV, with ".comp.csv" added to its
		// name.
		RouteCrossingCsvCompare.exportRouteToCsvCompare (csv.getPath (), csv.getPath () + ".comp.csv", loader);
		List<String> compared = Files.readAllLines (new File (csv.getPath () + ".comp.csv").toPath ());
		assertEquals (lines.subList (0, 2), compared.subList (0, 2));
		assertEquals (lines.size (), compared.size ());
		// The eighth field of each data line must be "=", since the compared route came from this
		// same loader.
		for (String line : compared.subList (2, compared.size ()))
			assertTrue (line, line.split (";")[7].equals ("="));
	}

	@Test
	public void simulationPanelPlaysTheRouteBack () throws Exception
	{
		// Port 0 lets the operating system choose a free port, which is read back with getPort.
		GpsdServer gpsd = new GpsdServer (0, new double[][] { { 9.1, 48.7 } }, 200);
		Files.writeString (new File (MapVizardBase.INI_FILE).toPath (), "nativeMicroMap = \"true\"\n"
				+ "gpsdHostSimulation = \"127.0.0.1\"\ngpsdPortSimulation = \"" + gpsd.getPort () + "\"\n");
		VizardWindow w = start ();
		File ebmd = map ("stuttgart.ebmd");
		w.run (() -> w.app.openFile (ebmd.getPath ()));
		RoutingPanel routing = w.app.control_panel.routing_panel;
		SimulationPanel simulation = w.app.control_panel.simulationPanel;
		Control panel = simulation.getComposite ();
		// Start stays disabled until a route exists.
		assertFalse (w.ui (() -> simulation.startButton.getEnabled ()));
		DoublePoint origin = new DoublePoint (9.0, 48.6), destination = new DoublePoint (9.2, 48.8);
		w.run (() -> { routing.setOrigin (origin); routing.setDestination (destination); });
		route (w, origin, destination);
		assertTrue (w.ui (() -> simulation.startButton.getEnabled () && !simulation.stopButton.getEnabled ()));

		// Start: the route goes to the guidance and the playback is asked for; each button sends its command
		click (w, button (w, panel, "Start"));
		assertTrue (w.ui (() -> !simulation.startButton.getEnabled () && simulation.pauseButton.getEnabled ()));
		// The clicks come in the same order as the expected messages; ">" sends step_forward with
		// 10 and "<<" sends step_back with 100.
		for (String b : new String[] { "Pause", "Resume", "Restart", ">", "<<" })
			click (w, button (w, panel, b));
		// setSelection sends no event, so the click that follows delivers Selection with the check
		// already on, and loop true is sent.
		w.run (() -> simulation.loopButton.setSelection (true));
		click (w, simulation.loopButton);
		// Waits for at least 9 messages. The first message received is not compared, and the next
		// 8 must match exactly, in this order.
		VizardWindow.await ("the commands", () -> gpsd.received.size () >= 9);
		assertEquals (Arrays.asList ("?WATCH={\"json\":true}", "?OSA_CMD={\"action\":\"loop\",\"value\":false}",
				"?OSA_CMD={\"action\":\"pause\"}", "?OSA_CMD={\"action\":\"resume\"}", "?OSA_CMD={\"action\":\"restart\"}",
				"?OSA_CMD={\"action\":\"step_forward\",\"value\":10}", "?OSA_CMD={\"action\":\"step_back\",\"value\":100}",
				"?OSA_CMD={\"action\":\"loop\",\"value\":true}"), gpsd.received.subList (1, 9));

		// Stop: the route is back in the routing panel
		click (w, button (w, panel, "Stop"));
		// After Stop the routing panel must hold the route between the same points again.
		route (w, origin, destination);
		assertTrue (w.ui (() -> simulation.startButton.getEnabled () && simulation.restartButton.getEnabled () == false));
		gpsd.stop ();
	}

	/** What the Search panel lists for the text typed into its field. */
	static List<String> search (VizardWindow w, String text) throws Exception
	{
		SearchPanel search = w.app.control_panel.search_panel;
		// Reads the result list in the same call as setText, so this expects the list to be filled
		// by the time setText returns.
		return w.ui (() -> { search.search_text.setText (text); return Arrays.asList (search.result_list.getItems ()); });
	}

	@Test
	public void searchPanelFindsSmdNamesAndAsksTheNativeLoader () throws Exception
	{
		File smd = new File (tmp.getRoot (), "cities.smd");
		SMDBuilder builder = SMDBuilder.createSMDBuilder ();
		builder.setFile (smd);
		// The name index takes the "name" property of every typecode ("*").
		builder.setNameIndexConfig (new SDFParser ().parseString (
				"default = { namePattern = [ { typecode = \"*\" property = \"name\" } ] discriminatePattern = [ ] }"));
		builder.startBuildup ();
		// Two city features; only Stuttgart starts with "Stutt".
		Vector<?> features = new SDFParser ().parseString ("f = [\n"
				+ " { id = \"1\" type = \"city\" point = \"9.18 48.78\" name = \"Stuttgart\" }\n"
				+ " { id = \"2\" type = \"city\" point = \"8.4 49.0\" name = \"Karlsruhe\" }\n"
				+ "]").getVector ("f");
		for (Object node : features)
			builder.addFeature (SDFFeatureFactory.create ((SDFNode)node, null));
		builder.finishBuildup (null);

		VizardWindow w = startNative (smd);
		// the name, then the path of the name index searched
		assertEquals (Arrays.asList ("Stuttgart, /default=Stutt"), search (w, "Stutt"));
		// the .smd closed and an .ebmd open: the native name loader answers, with no names from the stand-in
		w.menu ("File", "Close", smd.getCanonicalPath ());
		File ebmd = map ("stuttgart.ebmd");
		w.run (() -> w.app.openFile (ebmd.getPath ()));
		assertTrue (w.app.map_panel.getFeatureDatabase ().getFeatureLoader (NATIVE) != null);
		// With the .smd closed, the native loader returns no names, so the list is empty.
		assertEquals (Arrays.asList (), search (w, "Stutt"));
	}
}

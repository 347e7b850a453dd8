/*
 * Drives the MapVizard desktop window end to end. Each test starts the app with start and then
 * acts on it the way a user would, through menus, fired SWT events, or Robot mouse and key input.
 * It then waits with awaitView, awaitCanvas or await until the view transformation, the drawn
 * canvas or the feature database shows the result. Widget calls are wrapped in w.ui, which hands
 * back a value, or in w.run. Settings survive in the ini file in the working directory, so some
 * tests close one window and start a second one to see what was kept. The hand-made LAKE_CFG and
 * WALK_GPX sources, with their expected bounding boxes, give the tests known data and known view
 * centres.
 */
package com.galrodor.map.geomap.app.MapVizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.gui.widget.WidgetRenderable;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.util.ObjectEnumeration;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.imageio.ImageIO;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Slider;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Test;

/**
 * MapVizardOSA's window features under an X display (xvfb-run). MapVizard.ini lives in the working
 * directory; each test starts from none.
 */
public class MapVizardWindowTest extends VizardWindow.Tests
{
	/**
	 * 24-bit RGB values without alpha, compared with what VizardWindow.rgb reads from canvas
	 * pixels; the corner pixel (2,2) shows the background and the centre shows the globe.
	 */
	static final int STUTTGART_BACKGROUND = 0x28283c, STUTTGART_EARTH = 0xeeeade;

	/** A hand-made source: a lake, a road and a town near Stuttgart. */
	static final String LAKE_CFG =
		"featureSources = {\n" +
		"  lake = {\n" +
		"    type = \"sdf\"\n" +
		"    features = [\n" +
		"      { type = \"water\" name = \"Lake\" polygon = \"8.9 48.6, 9.3 48.6, 9.3 48.9, 8.9 48.9\" }\n" +
		"      { type = \"road\" name = \"B 10\" polyline = \"8.5 48.5, 9.2 48.8, 9.8 49.0\" }\n" +
		"      { type = \"city\" name = \"Stuttgart\" point = \"9.18 48.78\" }\n" +
		"    ]\n" +
		"  }\n" +
		"}\n";

	/**
	 * One track of three points and one waypoint; together they span longitude 8.6 to 9.5 (Camp)
	 * and latitude 48.5 to 48.9, which gives WALK_BOX.
	 */
	static final String WALK_GPX =
		"<?xml version=\"1.0\"?>\n<gpx version=\"1.1\" creator=\"hand\">\n" +
		"<trk><name>Walk</name><trkseg><trkpt lat=\"48.5\" lon=\"8.6\"/><trkpt lat=\"48.6\" lon=\"9.0\"/>" +
		"<trkpt lat=\"48.9\" lon=\"9.4\"/></trkseg></trk>\n" +
		"<wpt lat=\"48.7\" lon=\"9.5\"><name>Camp</name></wpt>\n</gpx>\n";

	/**
	 * Each test starts with no ini file, so the second start below can only show these settings if
	 * closing the first window saved them.
	 */
	@Test
	public void osaStartsWithItsWindowAndKeepsItsSettings () throws Exception
	{
		File gpx = write ("walk.gpx", WALK_GPX);
		VizardWindow w = start ();
		MapVizardBase app = w.app;
		assertEquals ("MapVizard - Acme Mapping Edition", w.ui (() -> app.shell.getText ()));
		// SWT's MenuItem.getText keeps the mnemonic ampersand, so the File label is expected as
		// "&File".
		assertEquals (Arrays.asList ("&File", "View", "Tools", "Guidance", "Help"), w.ui (() ->
			{
				List<String> labels = new ArrayList<> ();
				for (MenuItem item : app.shell.getMenuBar ().getItems ())
					labels.add (item.getText ());
				return labels;
			}));
		assertEquals (Arrays.asList ("Navigate", "Search", "Routing", "Simulation", "Way Description", "Rendering", "Layers"),
			w.ui (() ->
				{
					List<String> labels = new ArrayList<> ();
					// The control panel's composite is an ExpandBar, and its items are listed in
					// display order.
					for (ExpandItem item : ((ExpandBar)app.control_panel.getComposite ()).getItems ())
						labels.add (item.getText ());
					return labels;
				}));
		// the globe of the default theme: earth in the middle, the theme's background in the corners
		w.awaitCanvas ("the Stuttgart globe", image -> VizardWindow.rgb (image, 2, 2) == STUTTGART_BACKGROUND
				&& VizardWindow.rgb (image, image.getWidth () / 2, image.getHeight () / 2) == STUTTGART_EARTH);

		// The bounds, theme and opened file are changed here so that the second start can read
		// each of them back.
		w.run (() -> app.shell.setBounds (30, 40, 700, 500));
		w.menu ("View", "Theme", "OSM");
		w.run (() -> app.openFile (gpx.getPath ()));
		w.close ();
		// Starting from no ini file, the file exists once the window has closed.
		assertTrue (new File (MapVizardBase.INI_FILE).isFile ());

		// A fresh window in the same working directory reads the ini file written by the first.
		VizardWindow w2 = start ();
		assertEquals (new org.eclipse.swt.graphics.Rectangle (30, 40, 700, 500), w2.ui (() -> w2.app.shell.getBounds ()));
		assertEquals ("theme_osm.cfg", w2.app.theme);
		assertTrue (w2.ui (() -> VizardWindow.find (w2.app.themeMenu, "OSM").getSelection ()));
		// The recent-files list holds the canonical path, even though openFile was given getPath.
		assertEquals (gpx.getCanonicalPath (), w2.app.recent_files.elementAt (0));
		w2.close ();
	}

	/**
	 * Coordinates are doubles produced by loaders and computed extents, so each of the four fields
	 * is compared within 1e-6 rather than exactly.
	 */
	static void assertBox (BoundingBox expected, BoundingBox actual)
	{
		assertEquals (expected.x, actual.x, 1e-6);
		assertEquals (expected.y, actual.y, 1e-6);
		assertEquals (expected.dx, actual.dx, 1e-6);
		assertEquals (expected.dy, actual.dy, 1e-6);
	}

	/** Waits until the source is loaded and hands back its bounding box. */
	static BoundingBox loaded (VizardWindow w, String name) throws Exception
	{
		// getFeatureLoader gives null until a source is registered; getBoundingBox fills bb and
		// returns whether it could, so the poll waits for a loader that exists, succeeds and has a
		// non-empty extent.
		FeatureDatabase db = w.app.map_panel.getFeatureDatabase ();
		BoundingBox bb = new BoundingBox ();
		VizardWindow.await (name + " loaded", () -> db.getFeatureLoader (name) != null
				&& db.getFeatureLoader (name).getBoundingBox (bb) && !bb.isEmpty ());
		return bb;
	}

	/**
	 * From LAKE_CFG: longitude 8.5 (road start) to 9.8 (road end) gives dx 1.3, and latitude 48.5
	 * to 49.0 gives dy 0.5, so the centre is (9.15, 48.75).
	 */
	static final BoundingBox LAKE_BOX = new BoundingBox (8.5, 48.5, 1.3, 0.5);
	/**
	 * x 8.6 with dx 0.9 reaches the waypoint at 9.5; y 48.5 with dy 0.4 reaches the last track
	 * point at 48.9.
	 */
	static final BoundingBox WALK_BOX = new BoundingBox (8.6, 48.5, 0.9, 0.4);

	@Test
	public void opensClosesAndGoesToMapData () throws Exception
	{
		File cfg = write ("maps/lake.cfg", LAKE_CFG);
		File gpx = write ("maps/walk.gpx", WALK_GPX);
		// The gpx loader is keyed by its canonical path, while the .cfg source is keyed by its own
		// name, "lake".
		String walk = gpx.getCanonicalPath ();
		VizardWindow w = start ("--file", cfg.getPath ());
		MapVizardBase app = w.app;
		FeatureDatabase db = app.map_panel.getFeatureDatabase ();
		// the hand-made source's features (lost once the .cfg node was disposed)
		assertBox (LAKE_BOX, loaded (w, "lake"));

		// File > Open File...: the dialog hands its folder and the chosen names to openFiles
		w.run (() -> app.openFiles (gpx.getParent (), new String[] { "walk.gpx" }));
		assertBox (WALK_BOX, loaded (w, walk));

		// Go To: "All" first, then each source
		Combo go_to = app.control_panel.navigation_panel.go_to_combo;
		List<String> items = w.ui (() -> Arrays.asList (go_to.getItems ()));
		assertEquals ("All", items.get (0));
		// The gpx entry shows as its path cut down by Utils.clipString(walk, 20, 40). Only "All"
		// has a fixed place, so the rest is compared as a set.
		assertEquals (new HashSet<> (Arrays.asList ("All", "lake", Utils.clipString (walk, 20, 40))), new HashSet<> (items));
		w.run (() -> go_to.select (items.indexOf ("lake")));
		// A programmatic select sends no event in SWT, so the Selection the combo would get from a
		// user is fired by hand.
		w.fire (go_to, SWT.Selection, new Event ());
		// Going to "lake" centres the view on LAKE_BOX: 8.5 + 1.3/2 = 9.15 and 48.5 + 0.5/2 =
		// 48.75.
		w.awaitView ("the lake", t -> Math.abs (t.getPosition ().x - 9.15) < 1e-6 && Math.abs (t.getPosition ().y - 48.75) < 1e-6);

		// The Close submenu lists each open file by its path.
		w.menu ("File", "Close", walk);
		VizardWindow.await ("walk.gpx closed", () -> db.getFeatureLoader (walk) == null);
		// Recent Files still holds the closed file, and choosing it loads it again under the same
		// key.
		w.menu ("File", "Recent Files", walk);
		loaded (w, walk);
		w.menu ("File", "Close All Files");
		// Both loaders have to be gone before Open Directory runs, so the reloads below come from
		// the folder and not from what was left open.
		VizardWindow.await ("all closed", () -> db.getFeatureLoader ("lake") == null && db.getFeatureLoader (walk) == null);

		// File > Open Directory...: the dialog hands its folder to openDirectory
		w.run (() -> app.openDirectory (gpx.getParent ()));
		assertBox (LAKE_BOX, loaded (w, "lake"));
		assertBox (WALK_BOX, loaded (w, walk));
		w.close ();
	}

	/**
	 * Images are compared by reference, so a button is found only when getResourceImage hands back
	 * the same Image object the panel put on it. The search throws inside the UI call if no button
	 * matches.
	 */
	Button navButton (VizardWindow w, String image) throws Exception
	{
		return w.ui (() ->
			{
				for (Control c : w.app.control_panel.navigation_panel.getComposite ().getChildren ())
					if (c instanceof Button && ((Button)c).getImage () == Utils.getUtils ().getResourceImage (image))
						return (Button)c;
				throw new AssertionError ("no button " + image);
			});
	}

	/** The view moved by a button: signs of the longitude and latitude change, 0 for (nearly) none. */
	static boolean moved (DoublePoint before, DrawPointTransformation t, int sx, int sy)
	{
		// The larger of the two moves sets the scale. A changing axis must have the right sign and
		// more than a third of that move, and a still axis less than a third. For example, dx 0.1
		// and dy 0.02 give m 0.1, which passes for (1, 0) because 0.02 < 0.033.
		double dx = t.getPosition ().x - before.x, dy = t.getPosition ().y - before.y;
		double m = Math.max (Math.abs (dx), Math.abs (dy));
		return m > 1e-6 && (sx == 0 ? Math.abs (dx) < m / 3 : Math.signum (dx) == sx && Math.abs (dx) > m / 3)
				&& (sy == 0 ? Math.abs (dy) < m / 3 : Math.signum (dy) == sy && Math.abs (dy) > m / 3);
	}

	/**
	 * A KeyDown carrying Return as its character, the event each position field acts on.
	 */
	static Event enter ()
	{
		Event e = new Event ();
		e.character = '\r';
		return e;
	}

	@Test
	public void navigatePanelMovesTheView () throws Exception
	{
		File cfg = write ("lake.cfg", LAKE_CFG);
		File gpx = write ("walk.gpx", WALK_GPX);
		VizardWindow w = start ("--file", cfg.getPath (), gpx.getPath ());
		NavigationPanel nav = w.app.control_panel.navigation_panel;
		loaded (w, "lake");
		loaded (w, gpx.getCanonicalPath ());
		w.awaitView ("the walk", t -> WALK_BOX.contains (t.getPosition ()));

		// Each row holds an arrow's image, the expected sign of the longitude change and the
		// expected sign of the latitude change.
		Object[][] arrows = { { "up.png", 0, 1 }, { "up_right.png", 1, 1 }, { "right.png", 1, 0 }, { "down_right.png", 1, -1 },
				{ "down.png", 0, -1 }, { "down_left.png", -1, -1 }, { "left.png", -1, 0 }, { "up_left.png", -1, 1 } };
		for (Object[] arrow : arrows)
		{
			// The position is taken afresh before each arrow, so every check looks at the move of
			// that one button.
			DoublePoint before = w.view ().getPosition ();
			w.fire (navButton (w, (String)arrow[0]), SWT.Selection, new Event ());
			w.awaitView ((String)arrow[0], t -> moved (before, t, (Integer)arrow[1], (Integer)arrow[2]));
		}
		double size = w.view ().getSize ();
		w.fire (navButton (w, "zoom_in.png"), SWT.Selection, new Event ());
		w.awaitView ("zoomed in", t -> t.getSize () < size);
		w.fire (navButton (w, "zoom_out.png"), SWT.Selection, new Event ());
		// Exact equality expects zooming out to undo zooming in without rounding drift.
		w.awaitView ("zoomed out", t -> t.getSize () == size);
		w.fire (navButton (w, "turn_left.png"), SWT.Selection, new Event ());
		// awaitView hands back the transformation that met the condition, so the left turn's angle
		// can be reused.
		double left = w.awaitView ("turned left", t -> t.getRotation () > 0).getRotation ();
		w.fire (navButton (w, "north.png"), SWT.Selection, new Event ());
		w.awaitView ("north up", t -> t.getRotation () == 0);
		// angles run from 0 to 2 pi
		w.fire (navButton (w, "turn_right.png"), SWT.Selection, new Event ());
		// Rotations are kept in 0 to 2π, so one right turn from north lands at 2π minus the left
		// step; a left step of π/8 would give 15π/8.
		w.awaitView ("turned right", t -> Math.abs (t.getRotation () - (2 * Math.PI - left)) < 1e-9);
		w.fire (navButton (w, "north.png"), SWT.Selection, new Event ());
		w.awaitView ("north up", t -> t.getRotation () == 0);
		w.fire (navButton (w, "home.png"), SWT.Selection, new Event ());
		// Home shows all data. WALK_BOX lies inside LAKE_BOX, so the combined extent is LAKE_BOX
		// and its centre is (9.15, 48.75).
		w.awaitView ("all data", t -> Math.abs (t.getPosition ().x - 9.15) < 1e-6 && Math.abs (t.getPosition ().y - 48.75) < 1e-6);

		// the position fields, each ended with Return
		w.run (() -> { nav.lat_text.setText ("48.6"); nav.long_text.setText ("9.0"); });
		w.fire (nav.lat_text, SWT.KeyDown, enter ());
		w.awaitView ("48.6 9.0", t -> Math.abs (t.getPosition ().x - 9.0) < 1e-6 && Math.abs (t.getPosition ().y - 48.6) < 1e-6);
		// The combined field takes latitude, longitude and size, separated by tabs.
		w.run (() -> nav.pos_text.setText ("48.9\t9.4\t0.2"));
		w.fire (nav.pos_text, SWT.KeyDown, enter ());
		w.awaitView ("48.9 9.4 0.2", t -> Math.abs (t.getPosition ().x - 9.4) < 1e-6 && Math.abs (t.getSize () - 0.2) < 1e-9);
		// The size field takes a unit; getMetricSize is in metres, so "5km" must give 5000 within
		// 1.
		w.run (() -> nav.size_text.setText ("5km"));
		w.fire (nav.size_text, SWT.KeyDown, enter ());
		w.awaitView ("5 km", t -> Math.abs (t.getMetricSize () - 5000) < 1);
		// Go To > All
		w.run (() -> nav.go_to_combo.select (0));
		w.fire (nav.go_to_combo, SWT.Selection, new Event ());
		w.awaitView ("all data", t -> Math.abs (t.getPosition ().x - 9.15) < 1e-6 && Math.abs (t.getPosition ().y - 48.75) < 1e-6);

		// Control: a drag moves the map with "Drag to Move" and zooms into a rubber band otherwise
		Combo control = w.ui (() ->
			{
				for (Control c : nav.getComposite ().getChildren ())
					if (c instanceof Combo && ((Combo)c).getItemCount () == 2 && ((Combo)c).getItem (1).equals ("Drag to Move"))
						return (Combo)c;
				throw new AssertionError ("no Control combo");
			});
		w.run (() -> control.select (1));
		w.fire (control, SWT.Selection, new Event ());
		// Taken after switching to drag mode, so both drags below are measured from the same view.
		DrawPointTransformation before = w.view ();
		w.drag (100, 100, 120, 0);
		// In drag mode only the position moves; the size has to stay the same.
		w.awaitView ("moved east to west", t -> t.getPosition ().x < before.getPosition ().x && t.getSize () == before.getSize ());
		w.run (() -> control.select (0));
		w.fire (control, SWT.Selection, new Event ());
		w.drag (100, 100, 120, 80);
		// Back in the first mode the same kind of drag draws a rubber band and zooms into it, so
		// the size shrinks.
		w.awaitView ("zoomed into the band", t -> t.getSize () < before.getSize ());
		w.close ();
	}

	static int centre (BufferedImage image)
	{
		return VizardWindow.rgb (image, image.getWidth () / 2, image.getHeight () / 2);
	}

	/**
	 * The single colour of every tile the local proxy serves. A canvas centre of this colour means
	 * a background is drawn.
	 */
	static final int TILE = 0x20a050;

	@Test
	public void viewMenuSwitchesThemeProjectionAndBackground () throws Exception
	{
		// the tile servers can't be reached: the JVM's HTTP proxy is a server here that answers every tile
		ByteArrayOutputStream png = new ByteArrayOutputStream ();
		BufferedImage tile = new BufferedImage (256, 256, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = tile.createGraphics ();
		g.setColor (new Color (TILE));
		g.fillRect (0, 0, 256, 256);
		ImageIO.write (tile, "png", png);
		// Requests are handled on the HTTP server's threads, so the set of requested hosts has to
		// be concurrent.
		Set<String> hosts = ConcurrentHashMap.newKeySet ();
		// Port 0 lets the system pick a free port, which is read back for the proxy settings.
		HttpServer proxy = HttpServer.create (new InetSocketAddress ("127.0.0.1", 0), 0);
		proxy.createContext ("/", exchange ->
			{
				// A request through an HTTP proxy carries the absolute URL, so getHost gives the
				// tile server that was asked for.
				hosts.add (exchange.getRequestURI ().getHost ());
				exchange.sendResponseHeaders (200, png.size ());
				exchange.getResponseBody ().write (png.toByteArray ());
				exchange.close ();
			});
		proxy.start ();
		// These standard properties send the JVM's plain HTTP connections through the local
		// server. They are cleared in finally so that later tests don't inherit the proxy.
		System.setProperty ("http.proxyHost", "127.0.0.1");
		System.setProperty ("http.proxyPort", Integer.toString (proxy.getAddress ().getPort ()));
		try
		{
			VizardWindow w = start ();
			MapVizardBase app = w.app;
			// the globe of each theme stands on the theme's background colour
			for (int i = 0; i < app.themes.length; i += 2)
			{
				RenderColor c = SDFUtil.getColor (app.sdf_loader.getSDFNode (app.themes[i + 1]), "map.background");
				// The theme's background colour is packed into 24-bit RGB so it can be compared
				// with a canvas pixel.
				int background = (c.getRedByte () << 16) | (c.getGreenByte () << 8) | c.getBlueByte ();
				w.menu ("View", "Theme", app.themes[i]);
				w.awaitCanvas (app.themes[i + 1], image -> VizardWindow.rgb (image, 2, 2) == background);
				// one set of on-map widgets: those of the theme before are gone
				int widget_sets = 0;
				// Switching themes must replace the on-map widgets, not add to them, so exactly
				// one WidgetRenderable may be found; nextObject gives null at the end.
				ObjectEnumeration overlays = app.map_panel.getMapComponent ().getOverlayRenderables ();
				for (Object o; (o = overlays.nextObject ()) != null;)
					if (o instanceof WidgetRenderable)
						widget_sets++;
				assertEquals (1, widget_sets);
			}
			// The expected transformation classes are listed in the same order as the label pairs
			// in projections, so i / 2 picks the class for each pair.
			String[] transformations = { "LinearPointTransformation", "MercatorTransformation", "SpherePointTransformation" };
			for (int i = 0; i < app.projections.length; i += 2)
			{
				w.menu ("View", "Projection", app.projections[i]);
				assertEquals (transformations[i / 2], w.view ().getClass ().getSimpleName ());
			}
			// each background on the projection it recommends (so no question is asked), after none
			for (int i = 3; i < app.backgrounds.length; i += 3)
			{
				w.menu ("View", "Background", "None");
				// Switching the background off first means the centre turning to TILE afterwards
				// can only come from the background just chosen.
				w.awaitCanvas ("no background", image -> centre (image) != TILE);
				w.menu ("View", "Projection", app.backgrounds[i + 2]);
				w.menu ("View", "Background", app.backgrounds[i]);
				w.awaitCanvas (app.backgrounds[i + 1], image -> centre (image) == TILE);
			}
			// with another projection in force, switching the background off asks nothing about the
			// background unticked
			w.menu ("View", "Projection", "Orthographic");
			w.menu ("View", "Background", "None");
			// Exactly two tile hosts were requested through the proxy over the whole run.
			assertEquals (new HashSet<> (Arrays.asList ("tile.openstreetmap.org", "wms.jpl.nasa.gov")), hosts);
		}
		finally
		{
			// Runs even when an assertion fails, so the proxy settings and the server never
			// outlive this test.
			System.clearProperty ("http.proxyHost");
			System.clearProperty ("http.proxyPort");
			proxy.stop (0);
		}
	}

	@Test
	public void layersAndRenderingPanelsChangeTheMap () throws Exception
	{
		File gpx = write ("walk.gpx", WALK_GPX);
		VizardWindow w = start ("--file", gpx.getPath ());
		MapVizardBase app = w.app;
		loaded (w, gpx.getCanonicalPath ());
		w.awaitView ("the walk", t -> WALK_BOX.contains (t.getPosition ()));
		// The corner pixel shows the Earth layer's colour once the walk is in view; the toggling
		// below checks this pixel.
		w.awaitCanvas ("land", image -> VizardWindow.rgb (image, 2, 2) == STUTTGART_EARTH);

		Tree tree = app.control_panel.layer_panel.tree;
		TreeItem earth = w.ui (() ->
			{
				List<String> names = new ArrayList<> ();
				for (TreeItem item : tree.getItems ())
					names.add (item.getText ());
				// Eight layers in alphabetical order, with Earth at index 1, the item returned.
				assertEquals (Arrays.asList ("Areas", "Earth", "Land", "Places", "Roads", "Route", "Track Points", "Tracks"), names);
				return tree.getItem (1);
			});
		// the list as a person sees it: its labels and ticks are drawn
		w.run (() -> ((ExpandBar)app.control_panel.getComposite ()).getItem (0).setExpanded (false));
		VizardWindow.await ("the layer list drawn", () ->
			{
				BufferedImage image = new Robot ().createScreenCapture (w.bounds (tree));
				// The bottom-right pixel near the corner is taken as the list's empty colour. More
				// than 500 pixels differing from it in a screen capture mean that labels and ticks
				// are drawn.
				return image.getWidth () * image.getHeight () - count (image, VizardWindow.rgb (image, image.getWidth () - 3, image.getHeight () - 3)) > 500;
			});
		for (boolean on : new boolean[] { false, true })
		{
			// setChecked sends no event, so a Selection with detail CHECK and the item is fired,
			// as SWT sends for a click on a check box.
			w.run (() -> earth.setChecked (on));
			Event e = new Event ();
			e.detail = SWT.CHECK;
			e.item = earth;
			w.fire (tree, SWT.Selection, e);
			// With Earth on the corner pixel has the Earth colour, and with it off it has some
			// other colour.
			w.awaitCanvas (on ? "land" : "no land", image -> (VizardWindow.rgb (image, 2, 2) == STUTTGART_EARTH) == on);
		}

		// Perspective, Magnification, Detail, Quality
		List<Slider> sliders = w.ui (() ->
			{
				List<Slider> list = new ArrayList<> ();
				// Each slider sits in a two-child composite with the slider second; the order
				// found gives perspective, magnification, detail and quality.
				for (Control c : app.control_panel.rendering_panel.getComposite ().getChildren ())
					if (c instanceof Composite && ((Composite)c).getChildren ().length == 2)
						list.add ((Slider)((Composite)c).getChildren ()[1]);
				return list;
			});
		int[] selections = { 50, 150, 50, 150 };
		// The untilted image is taken before any slider moves, so it can be compared with the
		// image afterwards.
		BufferedImage flat = w.canvas ();
		for (int i = 0; i < 4; i++)
		{
			Slider slider = sliders.get (i);
			int selection = selections[i];
			w.run (() -> slider.setSelection (selection));
			w.fire (slider, SWT.Selection, new Event ());
		}
		// Expected values for selections 50 and 150: perspective 10^0.5 − 1 ≈ 2.162, magnification
		// 2.0, detail 0.5 and quality 2.0.
		assertEquals (Math.pow (10, 0.5) - 1, app.map_panel.getMapComponent ().getPerspective (), 1e-9);
		DrawPointTransformation t = w.view ();
		assertEquals (2.0, t.getMagnification (), 1e-9);
		assertEquals (0.5, t.getDetail (), 1e-9);
		assertEquals (2.0, t.getQuality (), 1e-9);
		// Any differing pixel over the whole image counts as the tilt having reached the canvas.
		w.awaitCanvas ("the tilted map", image -> !Arrays.equals (image.getRGB (0, 0, image.getWidth (), image.getHeight (), null, 0, image.getWidth ()),
				flat.getRGB (0, 0, flat.getWidth (), flat.getHeight (), null, 0, flat.getWidth ())));

		Button fast = w.ui (() ->
			{
				for (Control c : app.control_panel.rendering_panel.getComposite ().getChildren ())
					if (c instanceof Button && ((Button)c).getText ().equals ("Fast animation"))
						return (Button)c;
				throw new AssertionError ("no Fast animation");
			});
		w.run (() -> fast.setSelection (true));
		w.fire (fast, SWT.Selection, new Event ());
		// Fast animation is read from the renderable's flag straight away, with no canvas wait.
		assertTrue (app.map_panel.getMapRenderable ().isMapBufferAnimation ());
	}

	@Test
	public void optionsPersistAndMapCacheIsCleared () throws Exception
	{
		// Two files in the cache folder, named by the command-line option below, give Clear Map
		// Cache something to remove.
		File cache = tmp.newFolder ("cache");
		write ("cache/1_2_3.tile", "x");
		write ("cache/index", "y");
		File gpx = write ("walk.gpx", WALK_GPX);
		String walk = gpx.getCanonicalPath ();
		VizardWindow w = start ("--map-cache", cache.getPath ());
		w.menu ("File", "Clear Map Cache");
		// An empty listing means each cached file was deleted while the folder itself was kept.
		assertEquals (0, cache.list ().length);

		// Each click flips an option. The second start finds Auto-Adjust View off and Reload maps
		// on startup on.
		w.menu ("File", "Options", "Auto-Adjust View");
		w.menu ("File", "Options", "Reload maps on startup");
		File cfg = write ("lake.cfg", LAKE_CFG);
		// Both sources are opened in one UI call, after the options were set, so reloading has
		// them to record.
		w.run (() -> { w.app.openFile (walk); w.app.openFile (cfg.getPath ()); });
		loaded (w, walk);
		loaded (w, "lake");
		w.close ();

		// the next start reopens the maps (a .cfg source through its file) and leaves the view where it was
		VizardWindow w2 = start ();
		loaded (w2, walk);
		loaded (w2, "lake");
		assertTrue (w2.ui (() -> w2.app.reloadMapsOnStartup.getSelection ()));
		assertFalse (w2.ui (() -> w2.app.autoAdjustMenuItem.getSelection ()));
		// Auto-Adjust View is off, so the half-second wait gives any late view change time to show
		// before the position is checked.
		Thread.sleep (500);
		assertEquals (new DoublePoint (0, 30), w2.view ().getPosition ());
	}

	@Test
	public void aboutShowsTheEditionAndTheJarVersion () throws Exception
	{
		// A jar of this name in the working directory carries the Version and Build-Date
		// attributes the About box is expected to show. It is deleted in finally.
		File jar = new File ("MapVizard.jar");
		Manifest manifest = new Manifest ();
		manifest.getMainAttributes ().put (Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes ().putValue ("Version", "2.3.1");
		manifest.getMainAttributes ().putValue ("Build-Date", "2009-06-30");
		// The jar holds only its manifest; closing the stream writes it.
		new JarOutputStream (new FileOutputStream (jar), manifest).close ();
		try
		{
			VizardWindow w = start ();
			// The menu is chosen with menuLater, and the box is then found by polling the shell's
			// child shells for the title.
			w.menuLater ("Help", "About MapVizard");
			Shell[] boxes = new Shell[1];
			// A one-element array lets the lambda hand the found shell out of the poll.
			VizardWindow.await ("the About box", () -> (boxes[0] = w.ui (() ->
				{
					for (Shell shell : w.app.shell.getShells ())
						if (shell.getText ().equals ("About MapVizard"))
							return shell;
					return null;
				})) != null);
			Shell about = boxes[0];
			List<String> texts = w.ui (() ->
				{
					List<String> list = new ArrayList<> ();
					for (Control c : about.getChildren ())
						list.add (c instanceof Link ? ((Link)c).getText () : c instanceof Label ? ((Label)c).getText () : ((Button)c).getText ());
					return list;
				});
			// Seven children in order, with the Ok button last at index 6; firing its Selection
			// must dispose the box.
			assertEquals (Arrays.asList ("MapVizard", w.app.about_text, "Version", "2.3.1", "Build Date", "2009-06-30", "Ok"), texts);
			w.fire ((Button)w.ui (() -> about.getChildren ()[6]), SWT.Selection, new Event ());
			assertTrue (w.ui (() -> about.isDisposed ()));
		}
		finally
		{
			jar.delete ();
		}
	}

	/**
	 * Swaps System.out for a UTF-8 buffer with autoflush while c runs, and puts the old stream
	 * back in finally even when c throws. Only output printed during the call is returned.
	 */
	static String stdout (Callable<Void> c) throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
		System.setOut (new PrintStream (bytes, true, "UTF-8"));
		try
		{
			c.call ();
		}
		finally
		{
			System.setOut (out);
		}
		return bytes.toString ("UTF-8");
	}

	@Test
	public void debugPanelButtonsRun () throws Exception
	{
		File gpx = write ("walk.gpx", WALK_GPX);
		VizardWindow w = start ("--debug-panel", "--file", gpx.getPath ());
		loaded (w, gpx.getCanonicalPath ());
		// The Debug section comes at index 7, after the seven standard sections at 0 to 6, only
		// when started with --debug-panel.
		assertEquals ("Debug", w.ui (() -> ((ExpandBar)w.app.control_panel.getComposite ()).getItem (7).getText ()));
		String out = stdout (() ->
			{
				for (Control c : w.ui (() -> w.app.control_panel.debug_panel.getComposite ().getChildren ()))
				{
					Button b = (Button)c;
					// check boxes off and on again
					int clicks = w.ui (() -> (b.getStyle () & SWT.CHECK) != 0 ? 2 : 1);
					for (int i = 0; i < clicks; i++)
					{
						// The selection is flipped before Selection is fired, the order a real
						// click would give.
						w.run (() -> b.setSelection (!b.getSelection ()));
						w.fire (b, SWT.Selection, new Event ());
					}
				}
				return null;
			});
		// The whole output is the failure message, so a missing line shows what was printed
		// instead.
		assertTrue (out, out.contains ("=========== Statistics ============="));
		assertTrue (out, out.contains ("Test region (created by MapVizard)"));
		// After all the debug actions the map has to be redrawn with land in the corner.
		w.awaitCanvas ("the map drawn again", image -> VizardWindow.rgb (image, 2, 2) == STUTTGART_EARTH);
	}

	@Test
	public void helpPrintsUsage () throws Exception
	{
		// --help runs in this JVM without a window. The whole printed text must match the
		// usage.txt resource next to this class, byte for byte after UTF-8 decoding.
		String out = stdout (() -> { new MapVizardOSA ().run (new String[] { "--help" }); return null; });
		try (InputStream in = getClass ().getResourceAsStream ("resources/usage.txt"))
		{
			assertEquals (new String (in.readAllBytes (), "UTF-8"), out);
		}
	}

	@Test
	public void themeControllerTooltipAndWidgetsWorkOnTheCanvas () throws Exception
	{
		File gpx = write ("walk.gpx", WALK_GPX);
		VizardWindow w = start ("--file", gpx.getPath ());
		loaded (w, gpx.getCanonicalPath ());
		DrawPointTransformation start = w.awaitView ("the walk", t -> WALK_BOX.contains (t.getPosition ()));
		// Screen coordinates of the canvas, so Robot positions are its offsets plus these.
		Rectangle r = w.canvasBounds ();
		Robot robot = new Robot ();
		// 30 ms between Robot events gives the window time to handle each one.
		robot.setAutoDelay (30);

		// controller: a click on the middle takes the keyboard, Up moves north, Page Up zooms in, the wheel zooms out
		robot.mouseMove (r.x + r.width / 2, r.y + r.height / 2);
		robot.mousePress (InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease (InputEvent.BUTTON1_DOWN_MASK);
		VizardWindow.await ("the canvas focused", () -> w.ui (() -> w.app.display.getFocusControl () == w.app.map_panel.getControl ()));
		robot.keyPress (KeyEvent.VK_UP);
		robot.keyRelease (KeyEvent.VK_UP);
		DrawPointTransformation north = w.awaitView ("moved north", t -> t.getPosition ().y > start.getPosition ().y);
		robot.keyPress (KeyEvent.VK_PAGE_UP);
		robot.keyRelease (KeyEvent.VK_PAGE_UP);
		DrawPointTransformation in = w.awaitView ("zoomed in", t -> t.getSize () < north.getSize ());
		// One wheel notch toward the user has to enlarge the view size again.
		robot.mouseWheel (1);
		w.awaitView ("zoomed out", t -> t.getSize () > in.getSize ());

		// widgets: the zoom buttons at the top right
		DrawPointTransformation before = w.view ();
		// The zoom widgets sit 20 pixels in from the right edge, with zoom in at 20 and zoom out
		// at 50 from the top.
		robot.mouseMove (r.x + r.width - 20, r.y + 20);
		robot.mousePress (InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease (InputEvent.BUTTON1_DOWN_MASK);
		DrawPointTransformation zoomed = w.awaitView ("widget zoomed in", t -> t.getSize () < before.getSize ());
		robot.mouseMove (r.x + r.width - 20, r.y + 50);
		robot.mousePress (InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease (InputEvent.BUTTON1_DOWN_MASK);
		w.awaitView ("widget zoomed out", t -> t.getSize () > zoomed.getSize ());

		// tooltip: resting on the waypoint (the Places colour) shows a box with its name
		BufferedImage map = w.canvas ();
		// The waypoint's pixels are averaged to find where to rest the mouse; for example, pixels
		// (10,20) and (12,22) give (11,21).
		int n = 0, sx = 0, sy = 0;
		for (int y = 0; y < map.getHeight (); y++)
			for (int x = 0; x < map.getWidth (); x++)
				if (VizardWindow.rgb (map, x, y) == STUTTGART_PLACES)
				{
					n++;
					sx += x;
					sy += y;
				}
		assertTrue (n > 0);
		robot.mouseMove (r.x + sx / n, r.y + sy / n);
		// More than 100 tooltip-coloured pixels and more than 10 dark ones inside the box mean a
		// box with text.
		w.awaitCanvas ("a tooltip with text", image -> count (image, TOOLTIP) > 100 && textInTooltip (image) > 10);
		// The mouse moves to the bottom-left corner, away from the waypoint, so the tooltip must
		// go.
		robot.mouseMove (r.x + 5, r.y + r.height - 5);
		w.awaitCanvas ("no tooltip", image -> count (image, TOOLTIP) == 0);
	}

	static final int TOOLTIP = 0xffffdc, STUTTGART_PLACES = 0xc82878;

	/** Dark pixels inside the tooltip box, off its border. */
	static int textInTooltip (BufferedImage image)
	{
		// Rectangle.add grows the box over each tooltip pixel found. It is called only after count
		// found tooltip pixels, because the && in the caller checks count first; otherwise box
		// would still be null.
		Rectangle box = null;
		for (int y = 0; y < image.getHeight (); y++)
			for (int x = 0; x < image.getWidth (); x++)
				if (VizardWindow.rgb (image, x, y) == TOOLTIP)
				{
					if (box == null)
						box = new Rectangle (x, y, 1, 1);
					box.add (x, y);
				}
		int n = 0;
		// A two-pixel margin keeps the box's border out of the count, and a green value under 100
		// counts as dark text.
		for (int y = box.y + 2; y < box.y + box.height - 2; y++)
			for (int x = box.x + 2; x < box.x + box.width - 2; x++)
				if (new Color (image.getRGB (x, y)).getGreen () < 100)
					n++;
		return n;
	}

	/**
	 * Counts exact 24-bit matches, with no tolerance for anti-aliased pixels.
	 */
	static int count (BufferedImage image, int rgb)
	{
		int n = 0;
		for (int y = 0; y < image.getHeight (); y++)
			for (int x = 0; x < image.getWidth (); x++)
				if (VizardWindow.rgb (image, x, y) == rgb)
					n++;
		return n;
	}
}

/*
 * Tests the Tools menu: the watermark check on a GPX file, the GPS settings dialogs for simulation
 * and tracking and how they persist in the ini file, GPS tracking against a local gpsd server, and
 * route matching through a local server reached as an HTTP proxy. Dialogs are found by title among
 * the main shell's child shells. Their controls are gathered depth first by class, and a button is
 * pressed by firing Selection on the first one whose label matches. markedTrack computes a track's
 * middle point from its four neighbours with middle, so exactly one point of five is expected to
 * be reported.
 */
package com.galrodor.map.geomap.app.MapVizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.parser.SDFParser;
import com.galrodor.stubs.GpsdServer;
import com.galrodor.stubs.RouteMatchServer;

import java.awt.Color;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

/**
 * MapVizardOSA's Tools menu and edit toolbar under an X display (xvfb-run), with stand-ins for gpsd and
 * the route matching server. MapVizard.ini lives in the working directory; each test starts from none.
 */
public class MapVizardToolsTest extends VizardWindow.Tests
{
	/** Waits for a dialog of the window by its title. */
	static Shell dialog (VizardWindow w, String title) throws Exception
	{
		// The one-element array lets the lambda store the shell it finds, so it can be returned
		// once await succeeds.
		Shell[] found = new Shell[1];
		VizardWindow.await ("the dialog " + title, () -> (found[0] = w.ui (() ->
			{
				for (Shell shell : w.app.shell.getShells ())
					if (!shell.isDisposed () && shell.getText ().equals (title))
						return shell;
				return null;
			})) != null);
		return found[0];
	}

	/** The dialog's controls of a class, depth first. */
	static <T extends Control> List<T> controls (VizardWindow w, Composite parent, Class<T> type) throws Exception
	{
		return w.ui (() ->
			{
				List<T> list = new ArrayList<> ();
				collect (parent, type, list);
				return list;
			});
	}

	/**
	 * Adds each parent before its children and keeps the children in order; matches nested inside
	 * a matching composite are collected too.
	 */
	static <T extends Control> void collect (Composite parent, Class<T> type, List<T> list)
	{
		for (Control c : parent.getChildren ())
		{
			if (type.isInstance (c))
				list.add (type.cast (c));
			if (c instanceof Composite)
				collect ((Composite)c, type, list);
		}
	}

	/** Presses a dialog's button by its label. */
	static void press (VizardWindow w, Shell shell, String label) throws Exception
	{
		// Reads each button's text in its own w.ui call and presses only the first button whose
		// text matches.
		for (Button b : controls (w, shell, Button.class))
			if (w.ui (() -> b.getText ().equals (label)))
			{
				w.fire (b, SWT.Selection, new Event ());
				return;
			}
		throw new AssertionError ("no button " + label);
	}

	/** Opens a GPSD Settings dialog through the menu, sets host and port and presses Ok. */
	static void gpsSettings (VizardWindow w, String menu, String host, int port) throws Exception
	{
		// The dialog is opened from the menu, and dialog() then waits for it to appear.
		w.menuLater ("Tools", menu, "GPS Settings...");
		Shell settings = dialog (w, "GPSD Settings");
		List<Text> fields = controls (w, settings, Text.class);
		w.run (() ->
			{
				// The first Text in collection order is the host and the second is the port.
				fields.get (0).setText (host);
				fields.get (1).setText (Integer.toString (port));
			});
		press (w, settings, "Ok");
		assertTrue (w.ui (() -> settings.isDisposed ()));
	}

	/**
	 * Weight that middle applies to the difference of its two averages.
	 */
	static final double SMOOTH_FACTOR = 0.31830988614222805;

	/** A track of five points whose middle one is where the watermark puts it, made from the four others. */
	static String markedTrack (double[] lon, double[] lat)
	{
		// Overwrites index 2 of the caller's arrays, so the values passed there are ignored.
		lon[2] = middle (lon);
		lat[2] = middle (lat);
		StringBuilder trk = new StringBuilder ("<trk><trkseg>");
		for (int i = 0; i < 5; i++)
			trk.append ("<trkpt lat=\"" + lat[i] + "\" lon=\"" + lon[i] + "\"/>");
		return trk.append ("</trkseg></trk>\n").toString ();
	}

	static double middle (double[] v)
	{
		// With lon {8.6, 8.71, _, 9.02, 9.2}: m13 = 8.865 and m04 = (8.655 + 9.11) / 2 = 8.8825,
		// so the result is 8.865 + 0.3183 * -0.0175 ≈ 8.85943.
		double m13 = (v[1] + v[3]) / 2, m04 = ((v[0] + v[1]) / 2 + (v[3] + v[4]) / 2) / 2;
		return m13 + SMOOTH_FACTOR * (m13 - m04);
	}

	@Test
	public void checkWatermarkFindsTheMarkedTrack () throws Exception
	{
		String marked = markedTrack (new double[] { 8.6, 8.71, 0, 9.02, 9.2 }, new double[] { 48.5, 48.63, 0, 48.69, 48.9 });
		// A hand-written track in which no point is computed by middle; its expected report is 0
		// of 5.
		String plain = "<trk><trkseg><trkpt lat=\"48.5\" lon=\"9.6\"/><trkpt lat=\"48.6\" lon=\"9.7\"/><trkpt lat=\"48.55\" lon=\"9.8\"/>" +
				"<trkpt lat=\"48.7\" lon=\"9.9\"/><trkpt lat=\"48.65\" lon=\"10.0\"/></trkseg></trk>\n";
		File gpx = write ("marked.gpx", "<?xml version=\"1.0\"?>\n<gpx version=\"1.1\" creator=\"hand\">\n" + marked + plain + "</gpx>\n");
		VizardWindow w = start ("--file", gpx.getPath ());
		MapVizardWindowTest.loaded (w, gpx.getCanonicalPath ());
		// The two tracks together span longitudes 8.6 to 10.0, so the view centres on 9.3.
		w.awaitView ("the tracks", t -> Math.abs (t.getPosition ().x - 9.3) < 1e-6);
		// the answer is a message box of the platform; its report per track goes to standard output
		boolean[] done = new boolean[1];
		String out = MapVizardWindowTest.stdout (() ->
			{
				Runnable pick = w.pick ("Tools", "Check Watermark");
				// The message box blocks until it is closed, so the menu action runs through
				// asyncExec while a Robot presses Enter every 500 ms. This goes on until done is
				// set or 20 seconds have passed.
				w.app.display.asyncExec (() -> { pick.run (); done[0] = true; });
				Robot robot = new Robot ();
				for (long end = System.currentTimeMillis () + 20000; !done[0] && System.currentTimeMillis () < end;)
				{
					Thread.sleep (500);
					robot.keyPress (KeyEvent.VK_ENTER);
					robot.keyRelease (KeyEvent.VK_ENTER);
				}
				return null;
			});
		assertTrue ("message box closed", done[0]);
		// One watermark point in five is reported as 20%.
		assertTrue (out, out.contains ("found 1 watermark points in 5 points (20%)"));
		assertTrue (out, out.contains ("found 0 watermark points in 5 points (0%)"));
	}

	@Test
	public void simulationGpsSettingsPersistInTheIniFile () throws Exception
	{
		// The ini starts with only loopSimulation, and the file saved later must still contain it.
		Files.writeString (new File (MapVizardBase.INI_FILE).toPath (), "loopSimulation = \"true\"\n");
		VizardWindow w = start ();
		gpsSettings (w, "Simulation", "gps.example", 4000);
		w.close ();
		SDFNode ini = new SDFParser ().parseStream (new FileInputStream (MapVizardBase.INI_FILE), MapVizardBase.INI_FILE);
		assertEquals ("gps.example", ini.getString ("gpsdHostSimulation"));
		assertEquals (4000, ini.getInteger ("gpsdPortSimulation"));
		assertTrue (ini.getBoolean ("loopSimulation"));

		// the next start shows them
		VizardWindow w2 = start ();
		w2.menuLater ("Tools", "Simulation", "GPS Settings...");
		Shell settings = dialog (w2, "GPSD Settings");
		List<Text> fields = controls (w2, settings, Text.class);
		assertEquals ("gps.example", w2.ui (() -> fields.get (0).getText ()));
		assertEquals ("4000", w2.ui (() -> fields.get (1).getText ()));
		press (w2, settings, "Cancel");
	}

	static final String WALK_GPX = MapVizardWindowTest.WALK_GPX;

	/**
	 * Counts a pixel as red when red > 200 and green and blue are both < 80.
	 */
	static boolean red (BufferedImage image, int x, int y)
	{
		Color c = new Color (image.getRGB (x, y));
		return c.getRed () > 200 && c.getGreen () < 80 && c.getBlue () < 80;
	}

	@Test
	public void gpsTrackingMovesTheMarkerAndTheView () throws Exception
	{
		File gpx = write ("walk.gpx", WALK_GPX);
		// Munich, then Berlin: both outside the view of the walk near Stuttgart, and each outside the
		// tracker's tolerance box around the other, so the view follows each fix
		GpsdServer gpsd = new GpsdServer (0, new double[][] { { 11.5, 48.1 }, { 13.4, 52.5 } }, 300);
		try
		{
			VizardWindow w = start ("--file", gpx.getPath ());
			MapVizardWindowTest.loaded (w, gpx.getCanonicalPath ());
			w.awaitView ("the walk", t -> MapVizardWindowTest.WALK_BOX.contains (t.getPosition ()));
			gpsSettings (w, "Tracking", "127.0.0.1", gpsd.getPort ());
			w.menu ("Tools", "Tracking", "Track GPS");
			// The view must end at the second fix, within 1e-6 degrees on each axis.
			w.awaitView ("the position", t -> Math.abs (t.getPosition ().x - 13.4) < 1e-6 && Math.abs (t.getPosition ().y - 52.5) < 1e-6);
			// the position marker, a red dot, in the middle of the view
			w.awaitCanvas ("the marker", image ->
				{
					// Looks for a red pixel in the 7x7 square around the canvas centre.
					int cx = image.getWidth () / 2, cy = image.getHeight () / 2;
					for (int y = cy - 3; y <= cy + 3; y++)
						for (int x = cx - 3; x <= cx + 3; x++)
							if (red (image, x, y))
								return true;
					return false;
				});
			// Picking the item a second time turns tracking off before the window closes.
			w.menu ("Tools", "Tracking", "Track GPS");
			w.close ();
			SDFNode ini = new SDFParser ().parseStream (new FileInputStream (MapVizardBase.INI_FILE), MapVizardBase.INI_FILE);
			assertEquals ("127.0.0.1", ini.getString ("gpsdHostTracker"));
			assertEquals (gpsd.getPort (), ini.getInteger ("gpsdPortTracker"));
		}
		finally
		{
			// Stops the server even if an assertion fails.
			gpsd.stop ();
		}
	}

	@Test
	public void routeMatchingOpensTheMatchedFile () throws Exception
	{
		File gpx = write ("walk.gpx", WALK_GPX);
		RouteMatchServer matcher = new RouteMatchServer (0);
		// With these properties set, the application's HTTP requests go to the local matching
		// server acting as a proxy.
		System.setProperty ("http.proxyHost", "127.0.0.1");
		System.setProperty ("http.proxyPort", Integer.toString (matcher.getPort ()));
		try
		{
			VizardWindow w = start ("--file", gpx.getPath ());
			MapVizardWindowTest.loaded (w, gpx.getCanonicalPath ());
			w.menu ("Tools", "Matching Dataset", "OpenStreetMap");
			w.menuLater ("Tools", "Start Route Matching");
			Shell progress = dialog (w, "Matching GPX routes");
			// The matched output is expected next to the input file, named after it with
			// "-matched.gpz" in place of its extension.
			File matched = new File (gpx.getParent (), "walk-matched.gpz");
			BoundingBox bb = MapVizardWindowTest.loaded (w, matched.getAbsolutePath ());
			// the matched route: the track's points
			MapVizardWindowTest.assertBox (new BoundingBox (8.6, 48.5, 0.8, 0.4), bb);
			List<String> texts = new ArrayList<> ();
			for (Label l : controls (w, progress, Label.class))
				texts.add (w.ui (() -> l.getText ()));
			// The labels, read depth first, alternate between a caption and its value after the
			// first one.
			assertEquals (List.of ("Matching walk.gpx finished", "dataset", "OSM", "model", "car_rgps", "matched points", "3"), texts);
			press (w, progress, "Ok");
			assertTrue (w.ui (() -> progress.isDisposed ()));
		}
		finally
		{
			// Clearing the proxy properties in finally keeps later tests in the same JVM from
			// sending requests through them.
			System.clearProperty ("http.proxyHost");
			System.clearProperty ("http.proxyPort");
			matcher.stop ();
		}
	}
}

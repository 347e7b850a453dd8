package com.galrodor.map.geomap.app.MapVizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.feature.FeatureEnumeration;
import com.galrodor.map.geomap.feature.model.PropertyDescription;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.gui.awt.MapComponentAWT;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.After;
import org.junit.Test;

/**
 * MapVizardOSA's editing under an X display (xvfb-run): a GPX file made with File > New File > GPX
 * (GTK's save dialog answered through GTK) gets features from the edit toolbar and the property
 * dialogs, is saved and opens again. Map clicks are AWT mouse events dispatched to the map canvas.
 */
public class MapVizardEditTest extends VizardWindow.Tests
{
	VizardWindow w;

	@After
	public void close () throws Exception
	{
		if (w != null)
			w.close ();
	}

	/** The edit toolbar's button by its tool tip. */
	ToolItem tool (String tip) throws Exception
	{
		return w.ui (() ->
			{
				for (ToolItem item : w.app.edit_extension.getToolbar ().getItems ())
					if (tip.equals (item.getToolTipText ()))
						return item;
				throw new AssertionError ("no tool " + tip);
			});
	}

	void press (ToolItem item) throws Exception
	{
		w.run (() -> item.notifyListeners (SWT.Selection, new Event ()));
	}

	/** Presses Add feature and picks the type from the popup it opens. */
	void addFeature (String... type) throws Exception
	{
		Menu[] shown = new Menu[1];
		Listener show = e -> { if (e.widget instanceof Menu && shown[0] == null) shown[0] = (Menu)e.widget; };
		w.run (() -> w.app.display.addFilter (SWT.Show, show));
		press (tool ("Add new feature"));
		VizardWindow.await ("the feature type popup", () -> shown[0] != null);
		w.run (() ->
			{
				w.app.display.removeFilter (SWT.Show, show);
				MenuItem item = VizardWindow.find (shown[0], type[0]);
				for (int i = 1; i < type.length; i++)
					item = VizardWindow.find (item.getMenu (), type[i]);
				shown[0].setVisible (false);
				item.notifyListeners (SWT.Selection, new Event ());
			});
	}

	/** Sends the map canvas AWT mouse events as the X server does; waits until the map has handled them. */
	void mouse (int id, int x, int y, int count) throws Exception
	{
		Component canvas = ((MapComponentAWT)w.app.map_panel.getMapComponent ()).getAWTComponent ();
		int mask = id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_DRAGGED ? InputEvent.BUTTON1_DOWN_MASK : 0;
		int button = id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1;
		EventQueue.invokeAndWait (() -> canvas.dispatchEvent (
				new MouseEvent (canvas, id, System.currentTimeMillis (), mask, x, y, count, false, button)));
		w.run (() -> { });
	}

	void click (int x, int y, int count) throws Exception
	{
		mouse (MouseEvent.MOUSE_PRESSED, x, y, count);
		mouse (MouseEvent.MOUSE_RELEASED, x, y, count);
		mouse (MouseEvent.MOUSE_CLICKED, x, y, count);
	}

	void drag (int x, int y, int x2, int y2) throws Exception
	{
		mouse (MouseEvent.MOUSE_PRESSED, x, y, 1);
		for (int i = 1; i <= 5; i++)
			mouse (MouseEvent.MOUSE_DRAGGED, x + (x2 - x) * i / 5, y + (y2 - y) * i / 5, 0);
		mouse (MouseEvent.MOUSE_RELEASED, x2, y2, 1);
	}

	/** Waits until the map shows a feature of the type at the canvas point. */
	void shown (String type, int x, int y) throws Exception
	{
		VizardWindow.await (type + " at " + x + "," + y, () -> w.ui (() ->
			{
				Feature f = w.app.map_panel.getMapComponent ().getFeatureAt (x, y);
				return f != null && f.type.equals (type);
			}));
	}

	/** The geographic position of a canvas point. */
	static DoublePoint at (DrawPointTransformation t, int x, int y)
	{
		DoublePoint p = new DoublePoint (x, y);
		t.inverseTransform (p);
		return p;
	}

	/** Whether the GPX text has an element of the name at the position. */
	static boolean has (String gpx, String element, DoublePoint p)
	{
		Matcher m = Pattern.compile ("<" + element + " lat=\"([^\"]*)\" lon=\"([^\"]*)\"").matcher (gpx);
		while (m.find ())
			if (Math.abs (Double.parseDouble (m.group (1)) - p.y) < 1e-9 && Math.abs (Double.parseDouble (m.group (2)) - p.x) < 1e-9)
				return true;
		return false;
	}

	/**
	 * Gives the main window the focus back, as a window manager does when a dialog closes (xvfb has
	 * none): the map takes mouse events only while its window is active.
	 */
	void activate () throws Exception
	{
		w.run (() -> w.app.shell.forceActive ());
		VizardWindow.await ("the main window active", () -> w.ui (() -> w.app.display.getActiveShell () == w.app.shell));
	}

	/** The feature properties dialog the map opens. */
	Shell propertiesDialog () throws Exception
	{
		Shell[] found = new Shell[1];
		VizardWindow.await ("the properties dialog", () -> (found[0] = w.ui (() ->
			{
				for (Shell shell : w.app.shell.getShells ())
					if (!shell.isDisposed () && shell.isVisible () && shell.getText ().startsWith ("Feature "))
						return shell;
				return null;
			})) != null);
		return found[0];
	}

	/** The basic page's button of a property of the type model. */
	Button propertyButton (Shell dialog, String property) throws Exception
	{
		for (Button b : MapVizardToolsTest.controls (w, dialog, Button.class))
			if (w.ui (() -> b.getData () instanceof PropertyDescription && ((PropertyDescription)b.getData ()).getName ().equals (property)))
				return b;
		throw new AssertionError ("no button for " + property);
	}

	/** The text field that follows the label in its row. */
	Text field (Shell dialog, String label) throws Exception
	{
		return w.ui (() ->
			{
				List<Control> all = new ArrayList<> ();
				MapVizardToolsTest.collect (dialog, Control.class, all);
				for (int i = 0; i < all.size () - 1; i++)
					if (all.get (i) instanceof Label && ((Label)all.get (i)).getText ().equals (label) && all.get (i + 1) instanceof Text)
						return (Text)all.get (i + 1);
				throw new AssertionError ("no field " + label);
			});
	}

	/** Answers the GTK save dialog with the file. */
	void saveAs (File file) throws Exception
	{
		VizardWindow.await ("the save dialog", () -> w.ui (() ->
			{
				long chooser = MapVizardExportTest.fileChooser ();
				if (chooser == 0)
					return false;
				GTK3.gtk_file_chooser_set_current_folder_uri (chooser, MapVizardExportTest.bytes (file.getParentFile ().toURI ().toString ()));
				GTK.gtk_file_chooser_set_current_name (chooser, MapVizardExportTest.bytes (file.getName ()));
				OS.g_signal_emit_by_name (chooser, MapVizardExportTest.bytes ("response"), GTK.GTK_RESPONSE_ACCEPT);
				return true;
			}));
	}

	/** Waits for the save's message, checks it and closes it. */
	void saved () throws Exception
	{
		Shell saving = MapVizardToolsTest.dialog (w, "Saving Changes");
		assertEquals ("Saving finished successfully.", w.ui (() -> ((Label)saving.getChildren ()[0]).getText ()));
		MapVizardToolsTest.press (w, saving, "Ok");
		activate ();
	}

	@Test
	public void newGpxEditedSavedAndOpenedAgain () throws Exception
	{
		File gpx = new File (tmp.getRoot (), "edits.gpx");
		// the collection of a loader is named "loader.loader"
		String name = gpx.getAbsolutePath () + "." + gpx.getAbsolutePath ();
		w = new VizardWindow (new MapVizardOSA ());
		MapVizardBase app = w.app;
		FeatureDatabase db = app.map_panel.getFeatureDatabase ();
		ToolBar bar = w.ui (() -> app.edit_extension.getToolbar ());
		Combo sources = w.ui (() -> (Combo)bar.getItem (0).getControl ());
		assertFalse ("nothing to edit yet", w.ui (() -> sources.isEnabled ()));

		// File > New File > GPX: an empty source for a file not yet written, chosen in the toolbar
		w.menuLater ("File", "New File", "GPX");
		saveAs (gpx);
		VizardWindow.await ("the new source in the toolbar", () -> w.ui (() -> sources.isEnabled () && sources.indexOf (name) >= 0));
		w.run (() -> sources.select (sources.indexOf (name)));
		w.fire (sources, SWT.Selection, new Event ());
		assertEquals (name, db.getEditCollection ().getName ());
		assertFalse (gpx.exists ());

		NavigationPanel nav = app.control_panel.navigation_panel;
		w.run (() -> nav.pos_text.setText ("48.7\t9.0\t0.5"));
		w.fire (nav.pos_text, SWT.KeyDown, MapVizardWindowTest.enter ());
		DrawPointTransformation view = w.awaitView ("48.7 9.0", t -> Math.abs (t.getSize () - 0.5) < 1e-9);
		int cx = w.ui (() -> app.map_panel.getControl ().getSize ().x) / 2, cy = w.ui (() -> app.map_panel.getControl ().getSize ().y) / 2;

		// Add feature: a waypoint by one click, its properties on both pages of the dialog
		addFeature ("Points", "Waypoint");
		click (cx, cy, 1);
		Shell dialog = propertiesDialog ();
		w.fire (propertyButton (dialog, "name"), SWT.Selection, new Event ());
		Text name_text = field (dialog, "name");
		w.run (() -> name_text.setText ("Camp"));
		Button desc = propertyButton (dialog, "desc");
		w.run (() -> desc.setSelection (true));
		w.fire (desc, SWT.Selection, new Event ());
		Text desc_text = field (dialog, "desc");
		w.run (() -> desc_text.setText ("by the lake"));
		TabFolder tabs = MapVizardToolsTest.controls (w, dialog, TabFolder.class).get (0);
		w.run (() -> tabs.setSelection (1));
		w.fire (tabs, SWT.Selection, new Event ());
		// the advanced page: a new name and value pair
		List<Button> advanced = MapVizardToolsTest.controls (w, w.ui (() -> (Composite)tabs.getItem (1).getControl ()), Button.class);
		w.fire (advanced.get (advanced.size () - 1), SWT.Selection, new Event ());
		List<Text> texts = MapVizardToolsTest.controls (w, w.ui (() -> (Composite)tabs.getItem (1).getControl ()), Text.class);
		w.run (() -> { texts.get (texts.size () - 2).setText ("cmt"); texts.get (texts.size () - 1).setText ("tents"); });
		MapVizardToolsTest.press (w, dialog, "Ok");
		activate ();
		shown ("gpx-waypoint", cx, cy);

		// Edit feature: a click selects the waypoint, a drag moves it
		press (tool ("Edit feature"));
		click (cx, cy, 1);
		drag (cx, cy, cx + 40, cy + 30);

		// File > Save All Files writes the file
		w.menu ("File", "Save All Files");
		saved ();
		String text = Files.readString (gpx.toPath ());
		assertTrue (text, has (text, "wpt", at (view, cx + 40, cy + 30)));
		assertTrue (text, text.contains ("<name>Camp</name>") && text.contains ("<cmt>tents</cmt>") && text.contains ("<desc>by the lake</desc>"));

		// a track by two clicks and a double click, then Edit points drags its end
		addFeature ("Lines", "Track");
		click (cx - 60, cy - 40, 1);
		mouse (MouseEvent.MOUSE_MOVED, cx + 60, cy - 40, 0);
		click (cx + 60, cy - 40, 1);
		click (cx + 60, cy - 40, 2);
		MapVizardToolsTest.press (w, propertiesDialog (), "Ok");
		activate ();
		shown ("gpx-track", cx, cy - 40);
		press (tool ("Edit feature points"));
		click (cx, cy - 40, 1);
		// the selected track's points as red boxes: a press picks the one drawn under it
		w.awaitCanvas ("the track's points", image -> VizardWindow.rgb (image, cx + 60, cy - 40) == 0xff0000);
		drag (cx + 60, cy - 40, cx + 60, cy - 80);

		// the toolbar's Save, then Reload
		press (tool ("Save changes"));
		saved ();
		press (tool ("Reload map data"));
		shown ("gpx-waypoint", cx + 40, cy + 30);
		text = Files.readString (gpx.toPath ());
		assertTrue (text, has (text, "trkpt", at (view, cx - 60, cy - 40)) && has (text, "trkpt", at (view, cx + 60, cy - 80))
				&& !has (text, "trkpt", at (view, cx + 60, cy - 40)));
		w.close ();

		// the saved file opens again with the edits
		w = new VizardWindow (new MapVizardOSA (), "--file", gpx.getPath ());
		String loader = gpx.getCanonicalPath ();
		MapVizardWindowTest.loaded (w, loader);
		List<String> features = new ArrayList<> ();
		FeatureEnumeration e = w.app.map_panel.getFeatureDatabase ().getFeatureCollection (loader + "." + loader).getFeatures ();
		for (Feature f = e.nextFeature (); f != null; f = e.nextFeature ())
		{
			DoubleGeometry g = new DoubleGeometry ();
			f.shape.getGeometry (g);
			features.add (f.type + " " + g.size + " " + f.properties.getProperty ("name") + " " + f.properties.getProperty ("desc")
					+ " " + f.properties.getProperty ("cmt"));
		}
		Collections.sort (features);
		assertEquals (List.of ("gpx-track 2 null null null", "gpx-trackpoint 1 null null null", "gpx-trackpoint 1 null null null",
				"gpx-waypoint 1 Camp by the lake tents"), features);
	}

	/** A feature of an opened GPX file moved with Edit feature and nothing else: the save writes the move. */
	@Test
	public void movedFeatureAloneIsSaved () throws Exception
	{
		File gpx = new File (tmp.getRoot (), "walk.gpx");
		Files.writeString (gpx.toPath (), MapVizardWindowTest.WALK_GPX);
		w = new VizardWindow (new MapVizardOSA (), "--file", gpx.getPath ());
		MapVizardWindowTest.loaded (w, gpx.getCanonicalPath ());
		w.awaitView ("the walk", t -> MapVizardWindowTest.WALK_BOX.contains (t.getPosition ()));
		NavigationPanel nav = w.app.control_panel.navigation_panel;
		// the waypoint Camp in the middle
		w.run (() -> nav.pos_text.setText ("48.7\t9.5\t0.5"));
		w.fire (nav.pos_text, SWT.KeyDown, MapVizardWindowTest.enter ());
		DrawPointTransformation view = w.awaitView ("48.7 9.5", t -> Math.abs (t.getSize () - 0.5) < 1e-9);
		int cx = w.ui (() -> w.app.map_panel.getControl ().getSize ().x) / 2, cy = w.ui (() -> w.app.map_panel.getControl ().getSize ().y) / 2;
		shown ("gpx-waypoint", cx, cy);

		press (tool ("Edit feature"));
		click (cx, cy, 1);
		drag (cx, cy, cx - 30, cy + 20);
		press (tool ("Save changes"));
		saved ();
		String text = Files.readString (gpx.toPath ());
		// moved by the drag's distance
		DoublePoint from = at (view, cx, cy), to = at (view, cx - 30, cy + 20);
		assertTrue (text, has (text, "wpt", new DoublePoint (9.5 + to.x - from.x, 48.7 + to.y - from.y)));
	}
}

/*
 * Each test gets a fresh window holding the SMD file written in start, and exportDialog and ok
 * must be called in that order: exportDialog opens the dialog and flattens its controls, the test
 * picks values by position in that list, then ok presses Ok and answers the GTK save dialog. After
 * ok returns, the written file is read back and checked. Raster files are checked with ImageIO,
 * PDF with PdfReader, SVG as text, and SMD by loading it again. The checks look at size and at the
 * theme's lake and road colours.
 */
package com.galrodor.map.geomap.app.MapVizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galrodor.android.navdroyd.MainActivityTest;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.FeatureEnumeration;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.feature.loader.FeatureLoader;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.C;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * MapVizardOSA's File > Export to menu items under an X display (xvfb-run): each dialog is filled in and its
 * Ok pressed; the save dialog it then opens (GTK's own, no SWT widgets) is answered through GTK.
 */
public class MapVizardExportTest extends VizardWindow.Tests
{
	/** theme_stuttgart.cfg's lake and road colours */
	static final int AREA = 0xaac8e6, ROAD = 0xe6a03c;

	/**
	 * The window under test, made in start; close checks it for null because start can fail before
	 * assigning it.
	 */
	VizardWindow w;

	/** MapVizardWindowTest's lake, road and town in an SMD file, open in the window */
	File lake;

	@Before
	public void start () throws Exception
	{
		lake = new File (tmp.getRoot (), "lake.smd");
		// A polygon, a polyline and a point, given as longitude then latitude; together they span
		// 8.5 to 9.8 east and 48.5 to 49.0 north.
		MainActivityTest.writeSmd (lake, "id = \"1\" type = \"water\" name = \"Lake\" polygon = \"8.9 48.6, 9.3 48.6, 9.3 48.9, 8.9 48.9\"",
			"id = \"2\" type = \"road\" name = \"B 10\" polyline = \"8.5 48.5, 9.2 48.8, 9.8 49.0\"",
			"id = \"3\" type = \"city\" name = \"Stuttgart\" point = \"9.18 48.78\"");
		w = new VizardWindow (new MapVizardOSA (), "--file", lake.getPath ());
		MapVizardWindowTest.loaded (w, lake.getCanonicalPath ());
		// The window centres on the data's extent: x (8.5 + 9.8) / 2 = 9.15 and y (48.5 + 49.0) /
		// 2 = 48.75, so this waits until the file's data is in view.
		w.awaitView ("the lake", t -> Math.abs (t.getPosition ().x - 9.15) < 1e-6 && Math.abs (t.getPosition ().y - 48.75) < 1e-6);
	}

	@After
	public void close () throws Exception
	{
		if (w != null)
			w.close ();
	}

	/** Opens File > Export to > item and hands back the controls of its dialog, in order. */
	List<Control> exportDialog (String item) throws Exception
	{
		w.menuLater ("File", "Export to", item);
		Shell[] dialog = new Shell[1];
		// The assignment inside the condition keeps the shell found, so the last poll's result is
		// the dialog; the first visible child shell of the main window is taken.
		VizardWindow.await (item, () -> (dialog[0] = w.ui (() ->
			{
				for (Shell shell : w.app.shell.getShells ())
					if (shell.isVisible ())
						return shell;
				return null;
			})) != null);
		return w.ui (() ->
			{
				List<Control> controls = new ArrayList<> ();
				// Flattens one level: a Composite's children stand in for it, except a Combo,
				// which SWT makes a Composite but which the tests pick as one control; so the
				// indexes 1, 3 and 5 used by the tests count in this flat list.
				for (Control c : dialog[0].getChildren ())
					if (c instanceof Composite && !(c instanceof Combo))
						for (Control b : ((Composite)c).getChildren ())
							controls.add (b);
					else
						controls.add (c);
				return controls;
			});
	}

	/** Presses the dialog's Ok and gives file as the name in the save dialog that follows; waits for the export. */
	void ok (List<Control> dialog, File file) throws Exception
	{
		Button ok = w.ui (() ->
			{
				for (Control c : dialog)
					if (c instanceof Button && ((Button)c).getText ().equals ("Ok"))
						return (Button)c;
				throw new AssertionError ("no Ok button");
			});
		// Counted down when the Ok listener returns, whether or not it throws, so waiting on it
		// means the export after the save dialog has finished.
		CountDownLatch done = new CountDownLatch (1);
		// not through ui(): the save dialog keeps the button's listener from returning
		w.app.display.asyncExec (() ->
			{
				try
				{
					ok.notifyListeners (SWT.Selection, new Event ());
				}
				finally
				{
					done.countDown ();
				}
			});
		// Polls on the UI thread while the Ok listener sits in the save dialog's nested event
		// loop; once the chooser shows, sets its folder and file name and emits response with
		// ACCEPT, as pressing Save would.
		VizardWindow.await ("the save dialog", () -> w.ui (() ->
			{
				long chooser = fileChooser ();
				if (chooser == 0)
					return false;
				GTK3.gtk_file_chooser_set_current_folder_uri (chooser, bytes (file.getParentFile ().toURI ().toString ()));
				GTK.gtk_file_chooser_set_current_name (chooser, bytes (file.getName ()));
				OS.g_signal_emit_by_name (chooser, bytes ("response"), GTK.GTK_RESPONSE_ACCEPT);
				return true;
			}));
		// The listener only returns after writing the file, so the file can be read as soon as
		// this passes.
		assertTrue ("export done", done.await (60, TimeUnit.SECONDS));
	}

	static byte[] bytes (String s)
	{
		// The native GTK calls take C strings, hence UTF-8 with a closing NUL byte.
		return (s + "\0").getBytes (StandardCharsets.UTF_8);
	}

	/** The visible GTK file chooser window (FileDialog's), or 0. */
	static long fileChooser ()
	{
		// Walks GTK's list of toplevel windows and keeps the last visible one whose type name is
		// GtkFileChooserDialog; the list itself is freed afterwards with g_list_free.
		long list = GTK.gtk_window_list_toplevels ();
		long found = 0;
		for (long l = list; l != 0; l = OS.g_list_next (l))
		{
			long window = OS.g_list_data (l);
			long name = OS.G_OBJECT_TYPE_NAME (window);
			// Copies the native type name, whose length comes from strlen, into Java bytes to
			// compare it.
			byte[] b = new byte[C.strlen (name)];
			C.memmove (b, name, b.length);
			if (new String (b, StandardCharsets.UTF_8).equals ("GtkFileChooserDialog") && GTK.gtk_widget_get_visible (window))
				found = window;
		}
		OS.g_list_free (list);
		return found;
	}

	static void select (VizardWindow w, Control combo, String item) throws Exception
	{
		w.run (() -> ((Combo)combo).select (((Combo)combo).indexOf (item)));
	}

	static int count (BufferedImage image, int rgb, int tolerance)
	{
		int n = 0;
		for (int y = 0; y < image.getHeight (); y++)
			for (int x = 0; x < image.getWidth (); x++)
			{
				int c = image.getRGB (x, y);
				// Compares each channel on its own within the tolerance; for AREA (170, 200, 230)
				// at tolerance 8, a pixel of 0xa8cae4 (168, 202, 228) counts, and the alpha byte
				// of getRGB is masked out.
				if (Math.abs (((c >> 16) & 0xff) - (rgb >> 16)) <= tolerance && Math.abs (((c >> 8) & 0xff) - ((rgb >> 8) & 0xff)) <= tolerance
						&& Math.abs ((c & 0xff) - (rgb & 0xff)) <= tolerance)
					n++;
			}
		return n;
	}

	@Test
	public void rasterImageInEachFormat () throws Exception
	{
		// Each pair is the format and size picked in the dialog's Combos at flat indexes 1 and 3;
		// the file's real size must match the size picked.
		String[][] exports = { { "png", "640x480" }, { "jpg", "1024x1280" }, { "bmp", "600x800" }, { "tiff", "1200x1600" } };
		for (String[] export : exports)
		{
			List<Control> dialog = exportDialog ("Raster Image...");
			select (w, dialog.get (1), export[0]);
			select (w, dialog.get (3), export[1]);
			File file = new File (tmp.getRoot (), "map." + export[0]);
			ok (dialog, file);
			BufferedImage image = ImageIO.read (file);
			assertEquals (export[1], image.getWidth () + "x" + image.getHeight ());
			// the lake, in the theme's colour (jpg: nearly)
			assertTrue (export[0], count (image, AREA, 8) > image.getWidth () * image.getHeight () / 20);
		}
	}

	static String pdfContent (PdfReader reader) throws Exception
	{
		ByteArrayOutputStream content = new ByteArrayOutputStream ();
		// Object 0 is the head of the PDF cross-reference table, so objects start at 1; every
		// stream's decoded bytes are joined, so an operator is found in any stream, not only a
		// page's content.
		for (int i = 1; i < reader.getXrefSize (); i++)
		{
			PdfObject o = reader.getPdfObject (i);
			if (o instanceof PRStream)
				content.write (PdfReader.getStreamBytes ((PRStream)o));
		}
		// ISO-8859-1 turns each byte into one character, so operators in binary content survive as
		// text.
		return content.toString ("ISO-8859-1");
	}

	static String rgb (int rgb)
	{
		// Writes each channel as a fraction of 255 with the PDF library's own number format, so
		// the result matches the operands before rg (fill colour) and RG (stroke colour) exactly.
		return com.lowagie.text.pdf.ByteBuffer.formatDouble ((rgb >> 16) / 255f) + " "
				+ com.lowagie.text.pdf.ByteBuffer.formatDouble (((rgb >> 8) & 0xff) / 255f) + " "
				+ com.lowagie.text.pdf.ByteBuffer.formatDouble ((rgb & 0xff) / 255f);
	}

	@Test
	public void vectorImageAsPdfSvgAndSvgz () throws Exception
	{
		// B4 is 250 x 353 mm, A5 148 x 210 mm, B1 707 x 1000 mm (in points)
		String[][] exports = { { "pdf", "B4", "Landscape", "1000x708" }, { "svg", "A5", "Portrait", "420x595" },
				{ "svgz", "B1", "Landscape", "2834x2004" } };
		for (String[] export : exports)
		{
			List<Control> dialog = exportDialog ("Vector Image...");
			select (w, dialog.get (1), export[0]);
			select (w, dialog.get (3), export[1]);
			select (w, dialog.get (5), export[2]);
			File file = new File (tmp.getRoot (), "map." + export[0]);
			ok (dialog, file);
			if (export[0].equals ("pdf"))
			{
				PdfReader reader = new PdfReader (file.getPath ());
				Rectangle page = reader.getPageSize (1);
				assertEquals (export[3], Math.round (page.getWidth ()) + "x" + Math.round (page.getHeight ()));
				// the lake and the road drawn in the theme's colours
				String content = pdfContent (reader);
				assertTrue (content.contains (rgb (AREA) + " rg") && content.contains (rgb (ROAD) + " RG"));
				reader.close ();
			}
			else
			{
				String svg;
				// svgz is the same SVG text compressed with gzip.
				try (InputStream in = export[0].equals ("svgz") ? new GZIPInputStream (new FileInputStream (file)) : new FileInputStream (file))
				{
					svg = new String (in.readAllBytes (), StandardCharsets.UTF_8);
				}
				String[] size = export[3].split ("x");
				assertTrue (svg, svg.contains ("width=\"" + size[0] + "\"") && svg.contains ("height=\"" + size[1] + "\""));
				// rgb(170,200,230) is AREA and rgb(230,160,60) is ROAD written in decimal.
				assertTrue (svg.contains ("fill:rgb(170,200,230)") && svg.contains ("stroke:rgb(230,160,60)"));
			}
		}
	}

	/** The features a loader of the window delivers, as "type x,y,w,h [properties]", sorted. */
	static String features (FeatureLoader loader) throws Exception
	{
		// The collection is set as the loader's export target, filled by a load, then detached
		// with null so later loads do not write into it.
		FeatureCollection collection = new FeatureCollection ("read");
		loader.exportFeatures (collection);
		FeatureLoadRequest request = new FeatureLoadRequest ();
		// A region of the whole globe, from -180,-90 over 360 by 180 degrees, so no feature is
		// left out by position.
		request.bounding_boxes = new BoundingRegion (-180, -90, 360, 180);
		loader.load (new FeatureLoadBlock (request));
		loader.exportFeatures (null);
		TreeSet<String> result = new TreeSet<> ();
		FeatureEnumeration e = collection.getFeatures ();
		for (Feature f = e.nextFeature (); f != null; f = e.nextFeature ())
		{
			BoundingBox b = new BoundingBox ();
			f.shape.getBoundingBox (b);
			TreeSet<String> props = new TreeSet<> ();
			for (java.util.Enumeration<?> n = f.properties.getPropertyNames (); n.hasMoreElements ();)
			{
				String name = (String)n.nextElement ();
				props.add (name + "=" + f.properties.getProperty (name));
			}
			// Locale.ROOT keeps a decimal point whatever the default locale; sorted sets make the
			// result independent of the order features and properties are delivered in.
			result.add (String.format (Locale.ROOT, "%s %.4f,%.4f,%.4f,%.4f %s", f.type, b.x, b.y, b.dx, b.dy, props));
		}
		return result.toString ();
	}

	/** Opens the file in the window as File > Open File... does and hands back its features. */
	String open (File smd) throws Exception
	{
		// Runs on the UI thread; the loader is then looked up under the file's canonical path.
		w.run (() -> w.app.openFiles (smd.getParent (), new String[] { smd.getName () }));
		MapVizardWindowTest.loaded (w, smd.getCanonicalPath ());
		return features (w.app.map_panel.getFeatureDatabase ().getFeatureLoader (smd.getCanonicalPath ()));
	}

	@Test
	public void mapDataFileOfAllDataAndOfTheView () throws Exception
	{
		String features = features (w.app.map_panel.getFeatureDatabase ().getFeatureLoader (lake.getCanonicalPath ()));
		assertTrue (features, features.contains ("water") && features.contains ("road") && features.contains ("city"));
		File all = new File (tmp.getRoot (), "all.smd");
		ok (exportDialog ("Map Data File..."), all);
		// Equal strings mean every feature came back with the same type, bounds and properties
		// after the round trip through the exported file.
		assertEquals (features, open (all));

		// the view on the west end of the road: its part there alone
		NavigationPanel nav = w.app.control_panel.navigation_panel;
		// The view moves to 48.55 north, 8.6 east at size 0.1; the road starts at 8.5, 48.5, while
		// the lake begins at 8.9 and the town lies at 9.18, so only the road reaches into it.
		w.run (() -> nav.pos_text.setText ("48.55\t8.6\t0.1"));
		w.fire (nav.pos_text, SWT.KeyDown, MapVizardWindowTest.enter ());
		w.awaitView ("the road's west end", t -> Math.abs (t.getPosition ().x - 8.6) < 1e-6 && Math.abs (t.getSize () - 0.1) < 1e-9);
		List<Control> dialog = exportDialog ("Map Data File...");
		Button current_view = w.ui (() -> (Button)dialog.get (3));
		// In the flat list, index 1 is unselected and index 3 selected, so the export takes the
		// current view instead of all data.
		w.run (() -> { ((Button)dialog.get (1)).setSelection (false); current_view.setSelection (true); });
		File view = new File (tmp.getRoot (), "view.smd");
		ok (dialog, view);
		String road = open (view);
		// A TreeSet prints as "[" then its entries, so the road must be the first and only kind of
		// feature in the file.
		assertTrue (road, road.startsWith ("[road ") && !road.contains ("water") && !road.contains ("city"));
	}
}

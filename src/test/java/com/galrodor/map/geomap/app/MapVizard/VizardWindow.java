package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Runs a MapVizard edition as its main does, on a thread of its own (SWT makes its Display there), and
 * drives the window from the test thread: every widget access goes through ui().
 */
final class VizardWindow
{
	static
	{
		// Robot reads the screen through X itself: through GTK, which SWT uses on the window's thread at
		// the same time, the two threads lock each other up
		System.setProperty ("awt.robot.gtk", "false");
	}

	final MapVizardBase app;
	final Thread thread;

	VizardWindow (MapVizardBase app, String... args) throws Exception
	{
		this.app = app;
		thread = new Thread (() ->
			{
				app.run (args);
				// run only prints an exception that ends its event loop, and its Display stays: SWT would
				// refuse every later window
				Display display = app.display;
				if (display != null && !display.isDisposed ())
					display.dispose ();
			}, "MapVizard");
		thread.start ();
		await ("the window", () ->
			{
				if (!thread.isAlive ())
					throw new AssertionError ("MapVizard ended before its window opened");
				return app.display != null && app.shell != null && ui (() -> app.shell.isVisible ());
			});
	}

	/** Runs c on the window's thread and hands back its result or its exception. */
	<T> T ui (Callable<T> c) throws Exception
	{
		FutureTask<T> task = new FutureTask<> (c);
		app.display.asyncExec (task);
		long end = System.currentTimeMillis () + 60000;
		for (;;)
			try
			{
				return task.get (100, TimeUnit.MILLISECONDS);
			}
			catch (ExecutionException e)
			{
				throw (Exception)e.getCause ();
			}
			catch (TimeoutException e)
			{
				if (!thread.isAlive ())
					throw new AssertionError ("MapVizard ended");
				if (System.currentTimeMillis () > end)
					throw e;
			}
	}

	void run (Runnable r) throws Exception
	{
		ui (() -> { r.run (); return null; });
	}

	/** Picks a menu item by its labels (mnemonics left out), as a click does: cascades are armed on the way. */
	void menu (String... path) throws Exception
	{
		run (pick (path));
	}

	/** As menu, for an item that opens a modal dialog: does not wait for it. */
	void menuLater (String... path)
	{
		app.display.asyncExec (pick (path));
	}

	Runnable pick (String... path)
	{
		return () ->
			{
				Menu menu = app.shell.getMenuBar ();
				for (int i = 0; i < path.length; i++)
				{
					MenuItem item = find (menu, path[i]);
					if (i < path.length - 1)
					{
						item.notifyListeners (SWT.Arm, new Event ());
						menu = item.getMenu ();
						continue;
					}
					// as GTK does, the radio item unticked gets a Selection too, before the one ticked
					if ((item.getStyle () & SWT.RADIO) != 0)
						for (MenuItem other : menu.getItems ())
							if (other != item && other.getSelection ())
							{
								other.setSelection (false);
								other.notifyListeners (SWT.Selection, new Event ());
							}
					if ((item.getStyle () & SWT.RADIO) != 0)
						item.setSelection (true);
					else if ((item.getStyle () & SWT.CHECK) != 0)
						item.setSelection (!item.getSelection ());
					item.notifyListeners (SWT.Selection, new Event ());
				}
			};
	}

	static MenuItem find (Menu menu, String label)
	{
		for (MenuItem item : menu.getItems ())
			if (item.getText ().replace ("&&", "\u0000").replace ("&", "").replace ('\u0000', '&').equals (label))
				return item;
		throw new AssertionError ("no menu item '" + label + "'");
	}

	/** Sends a widget the event a user's action makes. */
	void fire (Control control, int type, Event event) throws Exception
	{
		run (() -> control.notifyListeners (type, event));
	}

	DrawPointTransformation view () throws Exception
	{
		return app.map_panel.getMapNavigator ().getTransformation ();
	}

	/** Waits until the view fulfils the condition and has come to rest (animations are over). */
	DrawPointTransformation awaitView (String what, Predicate<DrawPointTransformation> condition) throws Exception
	{
		long end = System.currentTimeMillis () + 60000;
		String last = "";
		for (;;)
		{
			DrawPointTransformation t = view ();
			Thread.sleep (150);
			DrawPointTransformation t2 = view ();
			// on a loaded machine one frame of an animation may take longer than the pause above
			boolean animating = ui (() -> app.map_panel.getMapRenderable ().getAnimationTask () != null);
			if (!animating && condition.test (t2) && t.getPosition ().equals (t2.getPosition ()) && t.getSize () == t2.getSize ()
					&& t.getRotation () == t2.getRotation ())
				return t2;
			last = t2.getPosition () + " size " + t2.getSize () + " rotation " + t2.getRotation ();
			if (System.currentTimeMillis () > end)
				throw new AssertionError ("view not reached: " + what + " (view at " + last + ")");
		}
	}

	/** The map canvas as it is on the screen. */
	BufferedImage canvas () throws Exception
	{
		return new Robot ().createScreenCapture (canvasBounds ());
	}

	BufferedImage awaitCanvas (String what, Predicate<BufferedImage> condition) throws Exception
	{
		long end = System.currentTimeMillis () + 60000;
		for (;;)
		{
			BufferedImage image = canvas ();
			if (condition.test (image))
				return image;
			if (System.currentTimeMillis () > end)
				throw new AssertionError ("canvas does not show " + what);
			Thread.sleep (200);
		}
	}

	/** Where the map canvas is on the screen. */
	Rectangle canvasBounds () throws Exception
	{
		return bounds (app.map_panel.getControl ());
	}

	/** Where the control is on the screen. */
	Rectangle bounds (Control c) throws Exception
	{
		return ui (() ->
			{
				org.eclipse.swt.graphics.Point p = c.toDisplay (0, 0);
				return new Rectangle (p.x, p.y, c.getSize ().x, c.getSize ().y);
			});
	}

	/** Drags with the left button on the canvas, from (x, y) by (dx, dy), through the X server. */
	void drag (int x, int y, int dx, int dy) throws Exception
	{
		Rectangle r = canvasBounds ();
		Robot robot = new Robot ();
		robot.setAutoDelay (20);
		robot.mouseMove (r.x + x, r.y + y);
		robot.mousePress (InputEvent.BUTTON1_DOWN_MASK);
		for (int i = 1; i <= 10; i++)
			robot.mouseMove (r.x + x + dx * i / 10, r.y + y + dy * i / 10);
		robot.mouseRelease (InputEvent.BUTTON1_DOWN_MASK);
	}

	static int rgb (BufferedImage image, int x, int y)
	{
		return image.getRGB (x, y) & 0xffffff;
	}

	/** Closes the window as its close box does and waits until the program is through. */
	void close () throws Exception
	{
		Display display = app.display;
		if (thread.isAlive () && display != null && !display.isDisposed ())
			run (() -> app.shell.close ());
		thread.join (60000);
		if (thread.isAlive ())
			throw new AssertionError ("MapVizard did not end");
	}

	interface Condition
	{
		boolean holds () throws Exception;
	}

	static void await (String what, Condition condition) throws Exception
	{
		long end = System.currentTimeMillis () + 60000;
		while (!condition.holds ())
		{
			if (System.currentTimeMillis () > end)
				throw new AssertionError ("timed out waiting for " + what);
			Thread.sleep (100);
		}
	}

	/**
	 * What the window tests share: MapVizard.ini lives in the working directory and each test starts
	 * from none; the windows a test starts are closed after it.
	 */
	public abstract static class Tests
	{
		@Rule
		public TemporaryFolder tmp = new TemporaryFolder ();

		final List<VizardWindow> windows = new ArrayList<> ();

		@Before
		public void noIniFile ()
		{
			new File (MapVizardBase.INI_FILE).delete ();
		}

		/** A failed test leaves no window behind: SWT takes one Display at a time. */
		@After
		public void closeWindows () throws Exception
		{
			for (VizardWindow w : windows)
				w.close ();
		}

		VizardWindow start (String... args) throws Exception
		{
			VizardWindow w = new VizardWindow (new MapVizardOSA (), args);
			windows.add (w);
			return w;
		}

		File write (String name, String text) throws Exception
		{
			File file = new File (tmp.getRoot (), name);
			file.getParentFile ().mkdirs ();
			Files.writeString (file.toPath (), text);
			return file;
		}
	}
}

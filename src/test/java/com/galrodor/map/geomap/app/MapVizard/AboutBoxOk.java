package com.galrodor.map.geomap.app.MapVizard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

/**
 * Runs an edition's main (args[0], the rest are its arguments) in this JVM and, as its user would,
 * reads the About box that opens and presses Ok in it; prints the window's title and the About text.
 */
public final class AboutBoxOk
{
	public static void main (String[] args) throws Exception
	{
		Thread main = Thread.currentThread ();
		Thread user = new Thread (() ->
			{
				for (;;)
				{
					Display display = Display.findDisplay (main);
					try
					{
						if (display != null && !display.isDisposed ())
							display.syncExec (() -> pressOk (display));
						Thread.sleep (100);
					}
					catch (InterruptedException e)
					{
						return;
					}
					catch (RuntimeException e)
					{
						// the Display is still being made
					}
				}
			});
		user.setDaemon (true);
		user.start ();
		String[] rest = new String [args.length - 1];
		System.arraycopy (args, 1, rest, 0, rest.length);
		Class.forName (args[0]).getMethod ("main", String[].class).invoke (null, (Object)rest);
	}

	static void pressOk (Display display)
	{
		for (Shell dialog : display.getShells ())
			if (dialog.isVisible () && dialog.getText ().startsWith ("About"))
			{
				System.out.println ("window: " + ((Shell)dialog.getParent ()).getText ());
				for (Control c : dialog.getChildren ())
					if (c instanceof Link)
						System.out.println ("about: " + ((Link)c).getText ());
				for (Control c : dialog.getChildren ())
					if (c instanceof Button && ((Button)c).getText ().equals ("Ok"))
						c.notifyListeners (SWT.Selection, new Event ());
				return;
			}
	}
}

package com.galrodor.map.geomap.app.MapVizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The five editions with an expiry date, each in a JVM of its own under the same X display: their
 * dates (2009, 2010) have passed, so after the About box they end (System.exit) before the event loop.
 */
public class MapVizardEditionsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder ();

	@Test
	public void expiredEditionsShowTheAboutBoxAndExit () throws Exception
	{
		String[][] editions = {
			{ "MapVizardBury", "Sample Customer Edition", "expires at August, 1 2009" },
			{ "MapVizardIkinokta", "Bluefield Edition", "expires at April, 1 2010" },
			{ "MapVizardOsatek", "Redstone Edition", "expires at April, 1 2010" },
			{ "MapVizardPublic", "Public Edition", "expires at April, 1 2010" },
			{ "MapVizardQfree", "Greenway Edition", "expires at February, 1 2010" } };
		String cp = System.getProperty ("surefire.test.class.path", System.getProperty ("java.class.path"));
		List<Process> processes = new ArrayList<> ();
		try
		{
			for (String[] edition : editions)
			{
				File dir = tmp.newFolder (edition[0]);
				processes.add (new ProcessBuilder (new File (System.getProperty ("java.home"), "bin/java").getPath (), "-cp", cp,
						AboutBoxOk.class.getName (), MapVizardBase.class.getPackageName () + "." + edition[0])
						.directory (dir).redirectErrorStream (true).redirectOutput (new File (dir, "out.txt")).start ());
			}
			for (int i = 0; i < editions.length; i++)
			{
				assertTrue (editions[i][0] + " still runs", processes.get (i).waitFor (60, TimeUnit.SECONDS));
				String out = Files.readString (new File (tmp.getRoot (), editions[i][0] + "/out.txt").toPath ());
				assertEquals (out, 0, processes.get (i).exitValue ());
				assertTrue (out, out.contains ("window: MapVizard - " + editions[i][1] + "\n"));
				assertTrue (out, out.contains (editions[i][2]));
				// ended before the event loop: nothing was stored on the way out
				assertTrue (!new File (tmp.getRoot (), editions[i][0] + "/" + MapVizardBase.INI_FILE).exists ());
			}
		}
		finally
		{
			for (Process p : processes)
				p.destroyForcibly ();
		}
	}
}

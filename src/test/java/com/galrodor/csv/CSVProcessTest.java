/*
 * Writes a three-column CSV with a header into a temp folder and runs the CSVProcess main class
 * there through JavaProgram. It expects Weingut.csv to hold each data row as lat,lon,name>phone,
 * whether or not the name starts with "Weingut".
 */
package com.galrodor.csv;

import static org.junit.Assert.assertEquals;

import com.galrodor.JavaProgram;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CSVProcessTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesOneWeingutRowPerWinary() throws Exception {
		File dir = tmp.getRoot();
		Files.writeString(new File(dir, "winaries.csv").toPath(),
				"name,lon,lat,phone\nWeingut Alpha,9.18,48.78,0711 123\nBeta,8.5,49.1,06221 9\n");
		JavaProgram run = JavaProgram.run(dir, "com.galrodor.csv.CSVProcess");
		assertEquals(run.output, 0, run.exitCode);
		// Windows line ends are turned into \n so the expected text holds with either line
		// separator.
		assertEquals("48.78,9.18,Weingut Alpha>0711 123\n49.1,8.5,Beta>06221 9\n",
				Files.readString(new File(dir, "Weingut.csv").toPath()).replace("\r\n", "\n"));
	}
}

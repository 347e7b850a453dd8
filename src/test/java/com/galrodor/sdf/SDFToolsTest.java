/*
 * Command-line tests of SDFPreprocess and SDFPrettyPrinter, run through JavaProgram.run, which
 * reports an exit code and the captured output. Before each test, writeSources writes a resource
 * folder in which a.cfg includes colors.cfg twice, carries a # comment and refers to colors.road.
 * The tests check include expansion, directory mode, non-ASCII instructions, the error exit for a
 * missing source, and that pretty-printed output parses back to an equal tree.
 */
package com.galrodor.sdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galrodor.JavaProgram;
import com.galrodor.sdf.input.FileStreamFactory;
import com.galrodor.sdf.parser.SDFParser;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SDFToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File dir;

	@Before
	public void writeSources() throws Exception {
		dir = tmp.newFolder("res");
		write(dir, "colors.cfg", "# shared colours\ncolors = { road = \"red\" }\n");
		write(dir, "a.cfg", "$include colors.cfg$\n$include colors.cfg$\n"
				+ "map = { width = \"3\" # line width\n  color = <colors.road> }\n");
	}

	static void write(File dir, String name, String text) throws Exception {
		// Files.writeString encodes as UTF-8, which the non-ASCII file name and text rely on.
		Files.writeString(new File(dir, name).toPath(), text);
	}

	static String read(File file) throws Exception {
		return Files.readString(file.toPath());
	}

	@Test
	public void preprocessExpandsEachIncludeOnceAndDropsComments() throws Exception {
		File out = new File(tmp.getRoot(), "o.cfg");
		JavaProgram run = JavaProgram.run(tmp.getRoot(), "com.galrodor.sdf.SDFPreprocess",
				"--resourcedir", dir.getPath(), "--source", "a.cfg", "--out", out.getPath());
		// The program's output is the assertion message, so a failure shows what it printed.
		assertEquals(run.output, 0, run.exitCode);
		String text = read(out);
		// Equal first and last positions mean the colors block appears no more than once despite
		// the two includes.
		assertEquals(text, text.indexOf("colors = {"), text.lastIndexOf("colors = {"));
		// Both the # comment and the include instructions must be gone.
		assertFalse(text, text.contains("#") || text.contains("include"));
		assertTrue(text, text.contains("width = \"3\""));

		File outdir = tmp.newFolder("out");
		// Directory mode writes one output per input file, so colors.cfg appears in outdir as
		// well.
		run = JavaProgram.run(tmp.getRoot(), "com.galrodor.sdf.SDFPreprocess",
				"--resourcedir", dir.getPath(), "--indir", dir.getPath(), "--outdir", outdir.getPath());
		assertEquals(run.output, 0, run.exitCode);
		assertTrue(read(new File(outdir, "a.cfg")).contains("colors = {"));
		assertTrue(new File(outdir, "colors.cfg").isFile());
	}

	@Test
	public void preprocessKeepsNonAsciiInstructions() throws Exception {
		// Both the file name and the instruction text contain ß, which must survive reading and
		// writing.
		write(dir, "straße.cfg", "street = \"B10\"\n");
		write(dir, "b.cfg", "$include straße.cfg$\n$if street = \"Hauptstraße\"$ x = \"1\" $endif$\n");
		File out = new File(tmp.getRoot(), "o.cfg");
		JavaProgram run = JavaProgram.run(tmp.getRoot(), "com.galrodor.sdf.SDFPreprocess",
				"--resourcedir", dir.getPath(), "--source", "b.cfg", "--out", out.getPath());
		assertEquals(run.output, 0, run.exitCode);
		String text = read(out);
		// The include is expanded while the $if$ instruction is kept verbatim, ß included.
		assertTrue(text, text.contains("street = \"B10\"") && text.contains("$if street = \"Hauptstraße\"$"));
	}

	@Test
	public void preprocessOfMissingSourceFails() throws Exception {
		// The missing source fails before anything is written, so the relative output path is
		// never created.
		JavaProgram run = JavaProgram.run(tmp.getRoot(), "com.galrodor.sdf.SDFPreprocess",
				"--resourcedir", dir.getPath(), "--source", "missing.cfg", "--out", "o.cfg");
		assertEquals(1, run.exitCode);
		assertTrue(run.output, run.output.startsWith("Error: "));
	}

	@Test
	public void prettyPrintedTreeParsesBackEqual() throws Exception {
		File out = new File(tmp.getRoot(), "o.cfg");
		JavaProgram run = JavaProgram.run(tmp.getRoot(), "com.galrodor.sdf.SDFPrettyPrinter",
				"--resourcedir", dir.getPath(), "--source", "a.cfg", "--out", out.getPath());
		assertEquals(run.output, 0, run.exitCode);
		// The output is parsed by its full path, while the source uses a factory rooted at dir so
		// that its include resolves.
		SDFNode written = new SDFParser().parseResource(out.getPath(), new FileStreamFactory());
		SDFNode source = new SDFParser().parseResource("a.cfg", new FileStreamFactory(dir.getPath()));
		assertEquals(source, written);
		// The reference to colors.road resolves to "red", and width parses as the number 3.0.
		assertEquals("red", written.getString("map.color"));
		assertEquals(3.0, written.getDouble("map.width"), 0);
	}
}

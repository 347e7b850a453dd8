/*
 * Runs MapVizardOSA's windowless commands in a separate JVM through JavaProgram.run, with the
 * temporary folder as its directory, so relative paths in the arguments refer to that folder.
 * mapVizard makes an exit code of 0 a precondition and hands back the output. Each test then
 * checks the files written: .smd features read back through features, PNG pixels, or SQLite
 * tables. features turns any .smd into one sorted string, so the assertions don't depend on the
 * order of the features.
 */
package com.galrodor.map.geomap.app.MapVizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.galrodor.JavaProgram;
import com.galrodor.android.navdroyd.MainActivityTest;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.FeatureEnumeration;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.feature.loader.FeatureLoader;
import com.galrodor.map.geomap.feature.names.Name;
import com.galrodor.map.geomap.feature.names.NameTask;
import com.galrodor.map.geomap.feature.smd.SMDFeatureLoader;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;

/** The windowless commands of ShellCommands, each run as the README's MapVizard command in a JVM of its own. */
public class ShellCommandsTest {
	/**
	 * A fresh folder for each test, used both for the inputs written here and as the folder the
	 * separate JVM runs in.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String MAIN = "com.galrodor.map.geomap.app.MapVizard.MapVizardOSA";

	File write(String name, String text) throws Exception {
		File file = new File(tmp.getRoot(), name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * A non-zero exit fails the test with the program's output as the message.
	 */
	JavaProgram mapVizard(String... args) throws Exception {
		JavaProgram program = JavaProgram.run(tmp.getRoot(), MAIN, args);
		assertEquals(program.output, 0, program.exitCode);
		return program;
	}

	/**
	 * Four records in id, type, shape and property order, written into .smd files by writeSmd;
	 * MAP[0], the road, also feeds the render test.
	 */
	static final String[] MAP = {
			"id = \"1\" type = \"road\" polyline = \"8.0 48.0, 9.0 48.5\" name = \"B10\" lanes = \"2\"",
			"id = \"2\" type = \"city\" point = \"9.0 48.5\" name = \"STUTTGART\" population = \"600000\"",
			"id = \"3\" type = \"city\" point = \"13.4 52.5\" name = \"BERLIN\"",
			"id = \"4\" type = \"water\" polygon = \"8.2 48.1, 8.4 48.1, 8.4 48.3\" name = \"Lake\"" };

	/** The features of an .smd as "type x,y [properties]" (x,y: the lower left of the shape), sorted. */
	static String features(File smd) throws Exception {
		// The collection is handed to exportFeatures before the whole-world load, and is then
		// read.
		FeatureLoader loader = new ShellCommands().getFeatureLoader(smd.getPath());
		FeatureCollection collection = new FeatureCollection("read");
		loader.exportFeatures(collection);
		FeatureLoadRequest request = new FeatureLoadRequest();
		// Longitude −180 to 180 and latitude −90 to 90, so no feature is left out by area.
		request.bounding_boxes = new BoundingRegion(-180, -90, 360, 180);
		loader.load(new FeatureLoadBlock(request));
		// TreeSets sort both the feature lines and each feature's properties, so the string is the
		// same whatever order they load in.
		TreeSet<String> result = new TreeSet<>();
		FeatureEnumeration e = collection.getFeatures();
		for (Feature f = e.nextFeature(); f != null; f = e.nextFeature()) {
			BoundingBox fb = new BoundingBox();
			f.shape.getBoundingBox(fb);
			TreeSet<String> props = new TreeSet<>();
			for (java.util.Enumeration<?> n = f.properties.getPropertyNames(); n.hasMoreElements();) {
				String name = (String) n.nextElement();
				props.add(name + "=" + f.properties.getProperty(name));
			}
			// Locale.ROOT fixes the decimal point whatever the JVM's locale is.
			result.add(String.format(java.util.Locale.ROOT, "%s %.6f,%.6f %s", f.type, fb.x, fb.y, props));
		}
		loader.dispose();
		return result.toString();
	}

	/**
	 * --convert from an .smd and a .csv with all its options; the features load back from the .smd
	 * written with the rules applied and the road cut at the clip, and the name index finds the city.
	 */
	@Test
	public void convertWithOptionsAndFromSMD() throws Exception {
		MainActivityTest.writeSmd(new File(tmp.getRoot(), "map.smd"), MAP);
		write("pois.csv", "name,latitude,longitude\nfuel station,48.21234,8.51234\n");
		write("names.cfg", "default = { namePattern = [ { typecode = \"*\" property = \"name\" } ] discriminatePattern = [ ] }\n");
		// City names have their case fixed and keep all properties, pois take the type poi, and
		// the road's name property is renamed to ref.
		String rules = "rules = [\n"
				+ " { pattern = \"type=city\" transform = \"name=fixCase\" keepAllProps = \"true\" }\n"
				+ " { pattern = \"type=pois\" assign = \"type=poi\" keepAllProps = \"true\" }\n"
				+ " { pattern = \"type=road\" rename = \"name=ref\" }\n"
				+ "]";
		// The water is not an included type, only the name property is kept, and coordinates are
		// rounded to 1e-3. The clip spans longitude 8.4 to 9.1 and latitude 47.9 to 48.6, so
		// Berlin at 13.4 falls out.
		String out = mapVizard("--convert", "--source", "map.smd", "pois.csv", "--target", "a.smd",
				"--version", "0.3", "--name-index", "names.cfg", "--include-type", "road", "city", "pois",
				"--include-property", "name", "--precision", "1e-3", "--convert-features", rules,
				"--clip", "8.4,47.9,9.1,48.6").output;
		assertTrue(out, out.contains("conversion done"));

		// the csv point at the precision of 1e-3; Berlin clipped, the road cut, the water not included
		assertEquals("[city 9.000000,48.500000 [name=Stuttgart], poi 8.512000,48.212000 [name=fuel station], "
				+ "road 8.400000,48.200000 [ref=B10]]", features(new File(tmp.getRoot(), "a.smd")));

		SMDFeatureLoader smd = (SMDFeatureLoader) new ShellCommands().getFeatureLoader(
				new File(tmp.getRoot(), "a.smd").getPath());
		// Searching the name index for the prefix "Stutt" finds the city under its case-fixed
		// name.
		NameTask task = new NameTask();
		task.path = "Stutt";
		Name name = new Name();
		assertTrue(smd.getNames(task).nextName(name));
		assertEquals("Stuttgart", name.toString());
		smd.dispose();
	}

	/** An SMD version no builder is there for is named in the message. */
	@Test
	public void convertToUnknownVersion() throws Exception {
		MainActivityTest.writeSmd(new File(tmp.getRoot(), "map.smd"), MAP);
		// Run without mapVizard because the exit code isn't asserted; only the message naming the
		// version is checked.
		String out = JavaProgram.run(tmp.getRoot(), MAIN, "--convert", "--source", "map.smd",
				"--target", "a.smd", "--version", "2.0").output;
		assertTrue(out, out.contains("No smd builder available for version 2.0"));
	}

	/** --render draws the features of a source with a theme into a png without a window. */
	@Test
	public void renderToPng() throws Exception {
		write("map.cfg", "type = \"sdf\" features = [ { " + MAP[0] + " } ]\n");
		// A linear view with no latitude adjustment, a white background and 5-pixel red roads, so
		// only the road draws red.
		write("theme.cfg", "map = {\n"
				+ " renderEngine = \"render2D\"\n"
				+ " displayTransformation = { type = \"linear\" autoAdjustByLatitude = \"false\" adjustByLatitude = \"0\" }\n"
				+ " layers = {\n"
				+ "  earth = { type = \"background\" color = \"white\" }\n"
				+ "  lines = { type = \"line\" width = \"5\" fillColor = \"red\" features = { type = \"road\" } }\n"
				+ " }\n"
				+ " drawGroups = [ [ \"earth\" ] [ \"lines\" ] ]\n"
				+ "}\n");
		mapVizard("--render", "--source", "map.cfg", "--target", "map.png", "--map-area", "7.9,47.9,9.1,48.6",
				"--image-size", "120,70", "--theme", "theme.cfg");
		BufferedImage image = ImageIO.read(new File(tmp.getRoot(), "map.png"));
		assertEquals(120, image.getWidth());
		assertEquals(70, image.getHeight());
		// Only exact red counts; more than 100 such pixels mean the road was drawn, and the corner
		// pixel must stay white.
		int red = 0;
		for (int y = 0; y < 70; y++)
			for (int x = 0; x < 120; x++)
				if ((image.getRGB(x, y) & 0xffffff) == 0xff0000)
					red++;
		assertTrue("red pixels: " + red, red > 100);
		assertEquals(0xffffff, image.getRGB(2, 2) & 0xffffff);

		// a target without an extension is a png, also in a directory with a dot in its name
		new File(tmp.getRoot(), "maps.d").mkdir();
		mapVizard("--render", "--source", "map.cfg", "--target", "maps.d/map", "--map-area", "7.9,47.9,9.1,48.6",
				"--image-size", "120,70", "--theme", "theme.cfg");
		assertNotNull(ImageIO.read(new File(tmp.getRoot(), "maps.d/map")));
	}

	/** --svg2png fills a square of the given size with the wider side of the SVG, centred. */
	@Test
	public void svgToPng() throws Exception {
		write("a.svg", "<?xml version=\"1.0\"?>\n<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"200\" height=\"100\">\n"
				+ " <rect x=\"0\" y=\"0\" width=\"200\" height=\"100\" style=\"fill:#ff0000\"/>\n</svg>\n");
		// 200×100 scaled into 32 pixels gives a 32×16 image centred from y 8 to 24. So the centre
		// is opaque red and rows 3 and 28 are fully transparent.
		mapVizard("--svg2png", "--source", "a.svg", "--target", "a.png", "--size", "32");
		BufferedImage image = ImageIO.read(new File(tmp.getRoot(), "a.png"));
		assertEquals(32, image.getWidth());
		assertEquals(0xffff0000, image.getRGB(16, 16));
		assertEquals(0, image.getRGB(16, 3) >>> 24);
		assertEquals(0, image.getRGB(16, 28) >>> 24);
	}

	/** --svg2png of paths closed with Z, inside a group directly followed by another shape. */
	@Test
	public void svgToPngClosedPathsAndGroups() throws Exception {
		write("a.svg", "<?xml version=\"1.0\"?>\n<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"200\" height=\"100\">\n"
				+ " <g><path d=\"M 0 0 L 100 0 L 100 100 L 0 100 Z\" style=\"fill:#ff0000\"/></g>"
				+ "<rect x=\"100\" y=\"0\" width=\"100\" height=\"100\" style=\"fill:#0000ff\"/>\n</svg>\n");
		mapVizard("--svg2png", "--source", "a.svg", "--target", "a.png", "--size", "32");
		BufferedImage image = ImageIO.read(new File(tmp.getRoot(), "a.png"));
		// The left half of the drawing (x 0 to 16) is the red closed path, and the right half is
		// the blue rect that follows the group.
		assertEquals(0xffff0000, image.getRGB(8, 16));
		assertEquals(0xff0000ff, image.getRGB(24, 16));
	}

	/** --convert-elevation turns the 16-bit grey png tiles of an SQLite db into raw tiles. */
	@Test
	public void convertElevationToRaw() throws Exception {
		// Four 16-bit grey samples in a 2×2 tile, encoded as a 16-bit grey PNG.
		BufferedImage tile = new BufferedImage(2, 2, BufferedImage.TYPE_USHORT_GRAY);
		tile.getRaster().setPixels(0, 0, 2, 2, new int[] { 100, 0x1234, 7, 65000 });
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(tile, "png", png);
		try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + new File(tmp.getRoot(), "in.db"));
				Statement st = db.createStatement()) {
			// Tables in the layout the command reads: mapinfo gives the tile format and size, and
			// bigtile holds each tile with an id and a modified value.
			st.executeUpdate("CREATE TABLE mapinfo (property TEXT, value TEXT)");
			st.executeUpdate("CREATE TABLE bigtile (id INTEGER, tile BLOB, modified INTEGER)");
			PreparedStatement info = db.prepareStatement("INSERT INTO mapinfo VALUES (?, ?), (?, ?), (?, ?)");
			String[] values = { "tileFormat", "png", "tileWidth", "2", "tileHeight", "2" };
			for (int i = 0; i < values.length; i++)
				info.setString(i + 1, values[i]);
			info.execute();
			PreparedStatement ps = db.prepareStatement("INSERT INTO bigtile VALUES (?, ?, ?)");
			ps.setLong(1, 5);
			ps.setBytes(2, png.toByteArray());
			ps.setLong(3, 99);
			ps.execute();
		}
		mapVizard("--convert-elevation", "--source", "in.db", "--target", "out.db", "--target-format", "raw");
		try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + new File(tmp.getRoot(), "out.db"));
				Statement st = db.createStatement();
				PreparedStatement info = db.prepareStatement("SELECT value FROM mapinfo WHERE property = ?")) {
			info.setString(1, "tileFormat");
			ResultSet rs = info.executeQuery();
			assertTrue(rs.next());
			assertEquals("raw", rs.getString(1));
			rs = st.executeQuery("SELECT id, tile, modified FROM bigtile");
			assertTrue(rs.next());
			assertEquals(5, rs.getLong(1));
			// The four 16-bit samples come out as eight bytes, two per sample. The id 5 and
			// modified value 99 carry over unchanged, and mapinfo reports the raw format.
			assertEquals("[100, 0, 52, 18, 7, 0, -24, -3]", java.util.Arrays.toString(rs.getBytes(2)));
			assertEquals(99, rs.getLong(3));
		}
	}
}

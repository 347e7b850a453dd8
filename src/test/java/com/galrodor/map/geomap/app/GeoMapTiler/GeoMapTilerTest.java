package com.galrodor.map.geomap.app.GeoMapTiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galrodor.JavaProgram;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * GeoMapTiler's README command in a JVM of its own, in a temp folder holding a theme with an
 * inline (type "sdf") road and the tiler configuration: levels 0 and 1 of 128 pixel tiles.
 */
public class GeoMapTilerTest {
	static final String MAIN = "com.galrodor.map.geomap.app.GeoMapTiler.GeoMapTiler";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File dir;

	void write(String name, String text) throws Exception {
		Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Before
	public void writeConfig() throws Exception {
		dir = tmp.getRoot();
		write("theme.cfg", "map = {\n"
				+ " renderEngine = \"render2D\"\n"
				+ " background = \"white\"\n"
				+ " displayTransformation = { type = \"linear\" autoAdjustByLatitude = \"false\" adjustByLatitude = \"0\" }\n"
				+ " layers = { lines = { type = \"line\" width = \"3\" fillColor = \"red\" features = { type = \"road\" } } }\n"
				+ " drawGroups = [ [ \"lines\" ] ]\n"
				+ " featureSources = { inline = { type = \"sdf\" features = [\n"
				+ "  { type = \"road\" polyline = \"8.0 48.0, 9.0 48.5\" name = \"B10\" } ] } }\n"
				+ "}\n");
		write("tiler.cfg", "theme = \"theme.cfg\"\n"
				+ "tileWidth = \"128\" tileHeight = \"128\" tileFormat = \"png\"\n"
				+ "levelMin = \"0\" levelMax = \"1\"\n"
				+ "mapMinX = \"8.0\" mapMinY = \"48.0\" mapMaxX = \"9.0\" mapMaxY = \"48.5\"\n");
	}

	JavaProgram tiler(String... args) throws Exception {
		String[] all = new String[args.length + 4];
		all[0] = "--config";
		all[1] = "tiler.cfg";
		all[2] = "--resourcedir";
		all[3] = dir.getPath();
		System.arraycopy(args, 0, all, 4, args.length);
		JavaProgram run = JavaProgram.run(dir, MAIN, all);
		assertEquals(run.output, 0, run.exitCode);
		return run;
	}

	static int redPixels(BufferedImage image) {
		int red = 0;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				if ((image.getRGB(x, y) & 0xffffff) == 0xff0000)
					red++;
		return red;
	}

	@Test
	public void tilesToFilesSkippedUnlessClean() throws Exception {
		// a header path without a folder part
		tiler("--header", "header.txt", "--outputfile", "out/{level}/{x}_{y}.{format}");
		String header = new String(Files.readAllBytes(new File(dir, "header.txt").toPath()), StandardCharsets.UTF_8);
		assertTrue(header, header.contains("tilePattern \"out/{level}/{x}_{y}.{format}\"")
				&& header.contains("levelMin \"0\"") && header.contains("mapMinX \"8.0\""));
		// the road runs through the whole map (level 0) and 2 of the 4 level 1 tiles, touching the
		// others at their shared corner
		assertTrue(redPixels(ImageIO.read(new File(dir, "out/0/0_0.png"))) > 100);
		assertTrue(redPixels(ImageIO.read(new File(dir, "out/1/0_1.png"))) > 100);
		assertTrue(redPixels(ImageIO.read(new File(dir, "out/1/1_0.png"))) > 100);
		assertTrue(redPixels(ImageIO.read(new File(dir, "out/1/1_1.png"))) < 10);

		String again = tiler("--header", "header.txt", "--outputfile", "out/{level}/{x}_{y}.{format}").output;
		assertTrue(again, again.contains("already exist") && !again.contains("writing tile"));
		String clean = tiler("--header", "header.txt", "--outputfile", "out/{level}/{x}_{y}.{format}", "--clean").output;
		assertTrue(clean, clean.contains("writing tile (1,1,1)"));

		String none = tiler("--nooutput", "--levelMax", "0").output;
		assertTrue(none, none.contains("render tile (0,0,0)") && !none.contains("writing tile"));
	}

	@Test
	public void indexedTilesIntoDatabasesPartial() throws Exception {
		// the second of two runs: level 1 load packs 1 and 3, i.e. tiles (0,1) and (1,1), ids 3 and 4
		tiler("--header", "db/header.txt", "--outputdb", "db/a.db,db/b.db", "--tileColorIndexed", "true",
				"--partial", "2:2");
		assertFalse(new File(dir, "db/header.txt").exists());
		TreeMap<String, Integer> ids = new TreeMap<>();
		for (String db : new String[] { "a", "b" }) {
			try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + new File(dir, "db/" + db + ".db"));
					ResultSet rs = conn.createStatement().executeQuery("SELECT id, tile FROM map")) {
				while (rs.next()) {
					ids.put(db + rs.getLong(1), rs.getBytes(2).length);
					BufferedImage tile = ImageIO.read(new ByteArrayInputStream(rs.getBytes(2)));
					assertTrue(tile.getColorModel() instanceof IndexColorModel);
				}
				ResultSet info = conn.createStatement().executeQuery("SELECT value FROM mapinfo WHERE property = 'tileCount'");
				assertEquals("2", info.getString(1));
			}
		}
		assertEquals("[a4, b3]", ids.keySet().toString());
	}

	/**
	 * The browser window under xvfb-run, whose screen Xvfb keeps as an XWD file (-fbdir): the
	 * level 0 tile (128 pixels) is drawn in the middle of the 400 x 300 window.
	 */
	@Test
	public void browseFilesShowsLevelMinTile() throws Exception {
		tiler("--header", "header.txt", "--outputfile", "out/{level}/{x}_{y}.{format}");
		File fb = tmp.newFolder("fb");
		List<String> cmd = new ArrayList<>(Arrays.asList("xvfb-run", "-a", "-s", "-fbdir " + fb + " -screen 0 400x300x24",
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), MAIN,
				"--browse-files", "header.txt", "--width", "400", "--height", "300"));
		Process browser = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "browser.log")).start();
		try {
			int[] red = null;
			for (int i = 0; i < 300 && (red == null || red[0] < 100); i++) {
				Thread.sleep(100);
				File screen = new File(fb, "Xvfb_screen0");
				if (screen.length() > 0)
					red = redPixels(screen);
			}
			String log = new String(Files.readAllBytes(new File(dir, "browser.log").toPath()), StandardCharsets.UTF_8);
			assertTrue(log, red != null && red[0] > 100);
			assertTrue(log, log.contains("use mouse wheel or keys '+' and '-' to zoom the map"));
			// the road from the tile's left edge to its right edge, centred: x 136 to 263
			assertTrue(red[1] + "-" + red[2], Math.abs(red[1] - 136) < 8 && Math.abs(red[2] - 263) < 8);
		} finally {
			browser.descendants().forEach(ProcessHandle::destroy);
			browser.destroy();
		}
	}

	/** count, smallest and largest x of the pure red pixels of an XWD screen dump (32 bit pixels) */
	static int[] redPixels(File xwd) throws Exception {
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(xwd.toPath()));
		int width = b.getInt(16), height = b.getInt(20), bytes_per_line = b.getInt(48);
		int offset = b.getInt(0) + b.getInt(76) * 12;
		b.order(b.getInt(28) == 0 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
		int[] red = { 0, Integer.MAX_VALUE, -1 };
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				if ((b.getInt(offset + y * bytes_per_line + x * 4) & 0xffffff) == 0xff0000) {
					red[0]++;
					red[1] = Math.min(red[1], x);
					red[2] = Math.max(red[2], x);
				}
		return red;
	}
}

package com.galrodor.map.geomap.terrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

import com.galrodor.map.geomap.feature.ebmd.EBMDNative3FeatureLoader;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.geo.GeometryUtils;
import com.galrodor.map.geomap.gui.awt.MapComponentAWTGraphics;
import com.galrodor.map.geomap.render.awt.RenderEngineGraphics2D;
import com.galrodor.map.geomap.util.buffer.DoubleBuffer;
import com.galrodor.map.geomap.util.locator.awt.AWTSDFLoader;

/**
 * The elevation types of MapComponent's map.elevation (gtopo30, srtm, sqlite) on files the test
 * writes, each shading a terrain layer drawn as ShellCommands --render draws.
 */
public class ElevationFilesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	MapComponentAWTGraphics map;
	BufferedImage image;
	/** More settings of the terrain layer. */
	String terrain = "";

	/** A pyramid of 1000 m at column c, row r, falling 10 m per sample. */
	static short hill(int col, int row, int c, int r) {
		return (short) (1000 - 10 * (Math.abs(col - c) + Math.abs(row - r)));
	}

	/**
	 * Renders x0,y0,x1,y1 with a theme of one terrain layer (green at sea level to white at about
	 * 1100 m) over the given map.elevation; returns the number of colours drawn.
	 */
	int render(String elevation, double x0, double y0, double x1, double y1) throws Exception {
		Files.write(new File(tmp.getRoot(), "theme.cfg").toPath(), ("map = {\n"
				+ " renderEngine = \"render2D\"\n"
				+ " displayTransformation = { type = \"linear\" autoAdjustByLatitude = \"false\" adjustByLatitude = \"0\" }\n"
				+ " layers = { terrain = { type = \"terrain\" colorFunction = \"0 0 128 0, 20 255 255 255\" " + terrain + " } }\n"
				+ " drawGroups = [ [ \"terrain\" ] ]\n"
				+ " elevation = " + elevation + "\n"
				+ "}\n").getBytes(StandardCharsets.UTF_8));
		AWTSDFLoader sdf_loader = new AWTSDFLoader();
		sdf_loader.appendDefaultResourceLocators();
		sdf_loader.prependResourcePath(tmp.getRoot().getPath());
		map = new MapComponentAWTGraphics();
		map.init(sdf_loader.getSDFNode("theme.cfg"), sdf_loader.getDefaultResourceLocator());
		map.getMapRenderable().getTransformation().setDisplayArea(new BoundingBox(x0, y0, x1 - x0, y1 - y0));
		image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		RenderEngineGraphics2D engine = new RenderEngineGraphics2D();
		engine.setGraphics(image.createGraphics(), 100, 100);
		map.setRenderEngine(engine);
		map.load();
		map.performMapUpdate();
		HashSet<Integer> colours = new HashSet<>();
		for (int y = 0; y < 100; y++)
			for (int x = 0; x < 100; x++)
				colours.add(image.getRGB(x, y));
		return colours.size();
	}

	double metres(double x, double y) {
		return map.getElevationDatabase().getHeight(x, y) * GeometryUtils.EARTH_RADIUS;
	}

	/** The .DEM samples of a 1000 m hill at sample 20,10 of 41 by 21, rows north to south. */
	ByteBuffer hillDem() {
		ByteBuffer dem = ByteBuffer.allocate(41 * 21 * 2);
		for (int row = 20; row >= 0; row--)
			for (int col = 0; col <= 40; col++)
				dem.putShort(hill(col, row, 20, 10));
		return dem;
	}

	/** Writes dem/NAME.HDR, for samples of 0.05 degrees whose top left is 8,48.55, and dem/NAME.DEM. */
	void gtopo30(String name, int cols, int rows, ByteBuffer dem) throws IOException {
		new File(tmp.getRoot(), "dem").mkdir();
		Files.write(new File(tmp.getRoot(), "dem/" + name + ".HDR").toPath(), ("NCOLS " + cols + "\nNROWS " + rows
				+ "\nNODATA -9999\nULXMAP 8.0\nULYMAP 48.55\nXDIM 0.05\nYDIM 0.05\n").getBytes(StandardCharsets.US_ASCII));
		Files.write(new File(tmp.getRoot(), "dem/" + name + ".DEM").toPath(), dem.array());
	}

	/**
	 * A GTOPO30 .HDR with its .DEM (41 by 21 samples of 0.05 degrees from 8,47.5, rows north to
	 * south, big-endian), and the same .DEM gzipped (.DEM.gz, read first when present).
	 */
	@Test
	public void gtopo30HeaderAndDem() throws Exception {
		ByteBuffer dem = hillDem();
		gtopo30("plain", 41, 21, dem);
		Files.copy(new File(tmp.getRoot(), "dem/plain.HDR").toPath(), new File(tmp.getRoot(), "dem/zipped.HDR").toPath());
		try (OutputStream out = new GZIPOutputStream(new FileOutputStream(new File(tmp.getRoot(), "dem/zipped.DEM.gz")))) {
			out.write(dem.array());
		}

		for (String name : new String[] { "plain", "zipped" }) {
			assertTrue(render("{ type = \"gtopo30\" data = \"dem/" + name + "\" }", 8.0, 47.5, 10.0, 48.55) > 20);
			// the samples span 2.05 by 1.05 degrees; the top of the hill is sample 20,10
			assertEquals(1000.0, metres(8.0 + 20 / 40.0 * 2.05, 47.5 + 10 / 20.0 * 1.05), 0.5);
		}
	}

	/**
	 * The height field the terrain layer samples from a GTOPO30 tile (21 by 11 samples of 0.05
	 * degrees, all 1000 m but column 15, which holds NODATA): between data samples it keeps 1000 m,
	 * next to the NODATA column it is the no-data marker.
	 */
	@Test
	public void gtopo30HeightFieldKeepsHeightsAndNoData() throws Exception {
		ByteBuffer dem = ByteBuffer.allocate(21 * 11 * 2);
		for (int row = 10; row >= 0; row--)
			for (int col = 0; col <= 20; col++)
				dem.putShort((short) (col == 15 ? -9999 : 1000));
		gtopo30("flat", 21, 11, dem);
		render("{ type = \"gtopo30\" data = \"dem/flat\" }", 8.0, 48.0, 9.05, 48.55);

		// samples are 1.05 / 20 degrees apart in x and 0.55 / 10 in y
		DoublePointBuffer points = new DoublePointBuffer();
		points.addPoint(8.0 + 5.5 * 1.05 / 20, 48.0 + 4.5 * 0.55 / 10);
		points.addPoint(8.0 + 14.5 * 1.05 / 20, 48.0 + 4.5 * 0.55 / 10);
		short[] field = new short[2];
		map.getElevationDatabase().getHeightField(points, field);
		assertEquals(1000, field[0]);
		assertEquals(ElevationDatabase.NO_HEIGHT_SHORT, field[1]);
	}

	/**
	 * An SRTM3 tile N48E008.hgt.zip (1201 by 1201 samples, rows north to south, big-endian) in the
	 * directory of an srtm elevation: its heights shade the terrain layer and reach the map's
	 * elevation database.
	 */
	@Test
	public void srtmHgtZipTile() throws Exception {
		ByteBuffer hgt = ByteBuffer.allocate(1201 * 1201 * 2);
		for (int row = 1200; row >= 0; row--)
			for (int col = 0; col <= 1200; col++)
				hgt.putShort((short) (1000 - Math.abs(col - 600) / 2 - Math.abs(row - 600) / 2));
		new File(tmp.getRoot(), "srtm").mkdir();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(tmp.getRoot(), "srtm/N48E008.hgt.zip")))) {
			zip.putNextEntry(new ZipEntry("N48E008.hgt"));
			zip.write(hgt.array());
		}
		assertTrue(render("{ type = \"srtm\" dir = \"srtm\" }", 8.0, 48.0, 9.0, 49.0) > 20);
		assertEquals(1000.0, metres(8.5, 48.5), 0.5);
		assertEquals(700.0, metres(8.25, 48.75), 0.5);
	}

	/**
	 * SQLite elevation databases (tables mapinfo and bigtile) with one 16 by 16 tile over
	 * 8..9,48..48.5 in each tile format: 16-bit grey png, raw (little-endian), oed and lzma (16-bit
	 * little-endian heights, xz-compressed, decoded by the native MicroMap library, which no native
	 * map source has loaded before); then a theme whose microMapFile feature source holds its map.
	 */
	@Test
	public void sqliteTilesPngRawOedLzma() throws Exception {
		short[] heights = new short[16 * 16];
		for (int row = 0; row < 16; row++)
			for (int col = 0; col < 16; col++)
				heights[row * 16 + col] = hill(col, row, 8, 8);

		BufferedImage png = new BufferedImage(16, 16, BufferedImage.TYPE_USHORT_GRAY);
		png.getRaster().setDataElements(0, 0, 16, 16, heights);
		ByteArrayOutputStream png_out = new ByteArrayOutputStream();
		ImageIO.write(png, "png", png_out);

		ByteBuffer raw = ByteBuffer.allocate(2 * heights.length).order(ByteOrder.LITTLE_ENDIAN);
		raw.asShortBuffer().put(heights);

		// oed: a scale byte, then differences to the last height; the first as 0xf0 + 12 bits with
		// 15 in the last 4 bits, so the next difference follows in two bytes, the rest as one byte
		// each (difference + 183)
		ByteArrayOutputStream oed = new ByteArrayOutputStream();
		oed.write(1);
		oed.write(0xf0 | heights[0] >> 12);
		oed.write(heights[0] >> 4 & 0xff);
		oed.write((heights[0] & 0xf) << 4 | 15);
		oed.write(0);
		oed.write(heights[1] - heights[0]);
		for (int i = 2; i < heights.length; i++)
			oed.write(heights[i] - heights[i - 1] + 183);

		ByteArrayOutputStream lzma = new ByteArrayOutputStream();
		try (XZOutputStream out = new XZOutputStream(lzma, new LZMA2Options())) {
			out.write(raw.array());
		}

		Object[][] formats = { { "png", png_out.toByteArray() }, { "raw", raw.array() }, { "oed", oed.toByteArray() },
				{ "lzma", lzma.toByteArray() } };
		for (Object[] format : formats) {
			File db = new File(tmp.getRoot(), format[0] + ".db");
			try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + db.getPath());
					Statement st = connection.createStatement()) {
				st.executeUpdate("CREATE TABLE mapinfo (property TEXT, value TEXT)");
				st.executeUpdate("CREATE TABLE bigtile (id INTEGER PRIMARY KEY, tile BLOB, modified INTEGER)");
				String[][] mapinfo = { { "minLongitude", "8" }, { "minLatitude", "48" }, { "maxLongitude", "9" },
						{ "maxLatitude", "48.5" }, { "minZoomLevel", "0" }, { "maxZoomLevel", "0" }, { "tileWidth", "16" },
						{ "tileHeight", "16" }, { "zeroTileNumX", "1" }, { "zeroTileNumY", "1" }, { "tileFormat", (String) format[0] } };
				try (PreparedStatement insert = connection.prepareStatement("INSERT INTO mapinfo VALUES (?, ?)")) {
					for (String[] property : mapinfo) {
						insert.setString(1, property[0]);
						insert.setString(2, property[1]);
						insert.executeUpdate();
					}
				}
				try (PreparedStatement insert = connection.prepareStatement("INSERT INTO bigtile VALUES (?, ?, ?)")) {
					insert.setLong(1, 0);
					insert.setBytes(2, (byte[]) format[1]);
					insert.setLong(3, 0);
					insert.executeUpdate();
				}
			}
			assertTrue(format[0] + " shading", render("{ type = \"sqlite\" file = \"" + db.getName() + "\" }", 8.0, 48.0, 9.0, 48.5) > 20);
			// the top of the hill: sample 8,8 (rows from the north) of 16 samples per 1 by 0.5 degrees;
			// the interpolation weighs by 255ths and divides by 65535
			assertEquals(format[0] + " height", 1000.0, metres(8.5, 48.25), 8.0);
		}
		// a microMapFile source (EBMDNative3FeatureLoader, on the MicroMap library) holds its map
		File ebmd = new File(tmp.getRoot(), "bw.ebmd");
		Files.write(ebmd.toPath(), "map".getBytes(StandardCharsets.US_ASCII));
		render("{ type = \"sqlite\" file = \"lzma.db\" }\n featureSources = { bw = { type = \"microMapFile\" dir = \".\" file = \"bw.ebmd\" } }",
				8.0, 48.0, 9.0, 48.5);
		EBMDNative3FeatureLoader loader = (EBMDNative3FeatureLoader) map.getFeatureDatabase().getFeatureLoader("bw");
		assertEquals(1, loader.getMapNames().size());
		assertEquals(ebmd.getCanonicalFile(), new File((String) loader.getMapNames().get(0)).getCanonicalFile());
	}

	/** Adds tile id, 16 by 16 heights in the raw format, to the bigtile table of db. */
	static void rawTile(File db, long id, short[] heights) throws Exception {
		ByteBuffer raw = ByteBuffer.allocate(2 * heights.length).order(ByteOrder.LITTLE_ENDIAN);
		raw.asShortBuffer().put(heights);
		try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + db.getPath());
				PreparedStatement insert = connection.prepareStatement("INSERT INTO bigtile VALUES (?, ?, 0)")) {
			insert.setLong(1, id);
			insert.setBytes(2, raw.array());
			insert.executeUpdate();
		}
	}

	/** The level-zero tile of levels.db: 1000 m, rising 100 m a column eastward and 1 m a row southward. */
	static short parent(int col, int row) {
		return (short) (1000 + 100 * col + row);
	}

	/**
	 * Writes levels.db, an sqlite elevation of raw 16 by 16 tiles on levels 0 and 1 over 8,48 to
	 * 8 + 2^-10,48 + 2^-11 (level 1 pixels are 2^-15 by 2^-16 degrees): id 0 holds parent(),
	 * ids 2 to 4 are flat at 3000 m and id 1, the north-west tile of level 1, is missing. Renders
	 * it at level 1 with parent tiles on and returns its elevation.
	 */
	MosaicElevation levels() throws Exception {
		File db = new File(tmp.getRoot(), "levels.db");
		try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + db.getPath());
				Statement st = connection.createStatement()) {
			st.executeUpdate("CREATE TABLE mapinfo (property TEXT, value TEXT)");
			st.executeUpdate("CREATE TABLE bigtile (id INTEGER PRIMARY KEY, tile BLOB, modified INTEGER)");
		}
		String[][] mapinfo = { { "minLongitude", "8" }, { "minLatitude", "48" }, { "maxLongitude", "" + (8 + Math.scalb(1.0, -10)) },
				{ "maxLatitude", "" + (48 + Math.scalb(1.0, -11)) }, { "minZoomLevel", "0" }, { "maxZoomLevel", "1" }, { "tileWidth", "16" },
				{ "tileHeight", "16" }, { "zeroTileNumX", "1" }, { "zeroTileNumY", "1" }, { "tileFormat", "raw" } };
		try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + db.getPath());
				PreparedStatement insert = connection.prepareStatement("INSERT INTO mapinfo VALUES (?, ?)")) {
			for (String[] property : mapinfo) {
				insert.setString(1, property[0]);
				insert.setString(2, property[1]);
				insert.executeUpdate();
			}
		}
		short[] heights = new short[16 * 16];
		for (int i = 0; i < heights.length; i++)
			heights[i] = parent(i % 16, i / 16);
		rawTile(db, 0, heights);
		Arrays.fill(heights, (short) 3000);
		for (int id = 2; id <= 4; id++)
			rawTile(db, id, heights);
		render("{ type = \"sqlite\" file = \"levels.db\" useParentTiles = \"true\" }", 8, 48, 8 + Math.scalb(1.0, -10),
				48 + Math.scalb(1.0, -11));
		return (MosaicElevation) map.getElevationDatabase();
	}

	/**
	 * The height grid an sqlite elevation gives for a box reaching past the map: points left of the
	 * map, on rows after one with data, and on the row below the map's last one (which on level 0
	 * is counted as the first tile of level 1) have height 0.
	 */
	@Test
	public void sqliteHeightGridPastTheMap() throws Exception {
		MosaicElevation elevation = levels();
		double x = Math.scalb(1.0, -15), y = Math.scalb(1.0, -16);
		DoubleBuffer grid = new DoubleBuffer();
		// level 1 columns -5 to 4, rows 19 to 21, in the flat south-west tile
		assertEquals(10, elevation.getHeightField(new BoundingBox(8 - 5 * x, 48 + 11 * y, 8 * x, y), false, grid));
		assertEquals(0.0, grid.val[10 * 3 + 2], 0.0);
		assertEquals(3000.0, grid.val[15 * 3 + 2] * GeometryUtils.EARTH_RADIUS, 0.01);
		// level 0 columns 0 and 1, rows 15 and 16
		elevation.setPrecision(1);
		elevation.getHeightField(new BoundingBox(8, 48, 0, 0), false, grid);
		assertEquals(0.0, grid.val[2 * 3 + 2], 0.0);
	}

	/**
	 * The slope of an sqlite elevation at the map's west edge is the slope the samples give (100 m
	 * a column, about 14 degrees here), not one down to a height of 0 beyond the edge.
	 */
	@Test
	public void sqliteSlopeAtMapEdge() throws Exception {
		MosaicElevation elevation = levels();
		elevation.setPrecision(1);
		// level 0 columns 0 and 8 of row 8
		DoublePointBuffer points = new DoublePointBuffer();
		points.addPoint(8, 48 + 8 * Math.scalb(1.0, -15));
		points.addPoint(8 + 8 * Math.scalb(1.0, -14), 48 + 8 * Math.scalb(1.0, -15));
		short[] grads = new short[2];
		elevation.getGradientField(points, grads);
		assertEquals(elevation.getRealGradientX(grads[1]), elevation.getRealGradientX(grads[0]), 0.0);
		assertEquals(Math.tan(Math.toRadians(14)), elevation.getRealGradientX(grads[1]), 1e-9);
	}

	/**
	 * Where the parent tile of an sqlite elevation stands in for a missing level 1 tile, heights
	 * come from the parent's pixel at that place, and the tiles around do not write into the
	 * parent; once the tile is there, heights come from the tile.
	 */
	@Test
	public void sqliteParentTiles() throws Exception {
		MosaicElevation elevation = levels();
		// level 1 column 10, row 6 is level 0 column 5, row 3
		double x = 8 + 10 * Math.scalb(1.0, -15), y = 48 + 26 * Math.scalb(1.0, -16);
		assertEquals(parent(5, 3), metres(x, y), 0.01);
		// the height grid of columns 10 and 11, rows 5 and 6
		DoubleBuffer grid = new DoubleBuffer();
		elevation.getHeightField(new BoundingBox(x, y, 0, 0), false, grid);
		assertEquals(parent(5, 3), grid.val[2 * 3 + 2] * GeometryUtils.EARTH_RADIUS, 0.01);
		// the level 1 tiles next to the missing one left the parent's border as it was: east of its
		// last column, level 0 has no data
		elevation.setPrecision(1);
		DoublePointBuffer points = new DoublePointBuffer();
		points.addPoint(8 + 15.5 * Math.scalb(1.0, -14), 48 + 8 * Math.scalb(1.0, -15));
		short[] field = new short[1];
		elevation.getHeightField(points, field);
		assertEquals(ElevationDatabase.NO_HEIGHT_SHORT, field[0]);
		elevation.setPrecision(1e6);

		short[] heights = new short[16 * 16];
		Arrays.fill(heights, (short) 3000);
		rawTile(new File(tmp.getRoot(), "levels.db"), 1, heights);
		elevation.clearMemory();
		elevation.load(new BoundingBox(8, 48, Math.scalb(1.0, -10), Math.scalb(1.0, -11)), 1e6);
		assertEquals(3000.0, metres(x, y), 0.01);
	}

	/**
	 * A GTOPO30 .DEM of the highest height code, 32767, everywhere, read without interpolation: the
	 * terrain layer colours it with the top of its colour function.
	 */
	@Test
	public void gtopo30OfHighestHeight() throws Exception {
		ByteBuffer dem = ByteBuffer.allocate(41 * 21 * 2);
		while (dem.hasRemaining())
			dem.putShort(Short.MAX_VALUE);
		gtopo30("top", 41, 21, dem);
		render("{ type = \"gtopo30\" data = \"dem/top\" interpolate = \"false\" }", 8.5, 47.8, 9.5, 48.3);
		// white, shaded as flat ground: 255 * 148 / 256
		assertEquals(0x939393, image.getRGB(50, 50) & 0xffffff);
	}

	/**
	 * Slope arrows on a terrain layer sampled every second pixel (bufferScale 2) are drawn over the
	 * whole view, not only over the buffer's own size in its top left quarter.
	 */
	@Test
	public void arrowsWithBufferScale() throws Exception {
		gtopo30("hill", 41, 21, hillDem());
		terrain = "bufferScale = \"2\" arrowMinPPU = \"0\" arrowDist = \"20\"";
		render("{ type = \"gtopo30\" data = \"dem/hill\" }", 8.5, 47.8, 9.5, 48.3);
		// the dots of the arrows: green, yellow, orange or red
		HashSet<Integer> dots = new HashSet<>(java.util.Arrays.asList(0x00cc00, 0xe5e500, 0xcc6600, 0xcc0000));
		int bottom_right = 0;
		for (int y = 50; y < 100; y++)
			for (int x = 50; x < 100; x++)
				if (dots.contains(image.getRGB(x, y) & 0xffffff))
					bottom_right++;
		assertTrue("arrow pixels: " + bottom_right, bottom_right > 50);
	}
}

/*
 * startServer writes a GPX track and a theme that draws it as a red line, then starts two servers:
 * one plain and one with --multi-core 2. Each server gets a port found free and runs in a daemon
 * thread, and startup waits until the server answers "help". All tests share the static
 * connections and the plain server object, so clearDropsCaches can read its cache maps directly.
 * Images are judged by counting pure red pixels, text by substrings, and failures by the "server
 * error (status)" message prefix.
 */
package com.galrodor.map.geomap.app.GeoMapServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galrodor.scgi.SCGIResult;
import com.galrodor.scgi.SCGIServerConnection;
import com.galrodor.sdf.util.CommandLineArgs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * GeoMapServer on 127.0.0.1 (TCP SCGI), in a thread of the test JVM, with a theme and a GPX track
 * written into a temp folder; requests go through SCGIServerConnection as GeoMapTiler's
 * --browse-scgi sends them.
 */
public class GeoMapServerTest {
	/**
	 * A class rule gives one folder for all tests, matching the static servers that read the theme
	 * from it.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Kept so a test can inspect its tiler_entries and server_components caches after requests.
	 */
	static GeoMapServer server;
	/**
	 * conn talks to the plain server, multi_core to the server started with --multi-core 2.
	 */
	static SCGIServerConnection conn, multi_core;

	/** the tiler configuration sent as the body of the tile requests: 2x2 render packs */
	static final byte[] TILER = ("theme = \"theme.cfg\"\n"
			+ "tileWidth = \"128\" tileHeight = \"128\" tileFormat = \"png\"\n"
			+ "levelMin = \"0\" levelMax = \"1\" renderPackTileNum = \"2\" loadPackTileNum = \"2\"\n"
			+ "mapMinX = \"8.0\" mapMinY = \"48.0\" mapMaxX = \"9.0\" mapMaxY = \"48.5\"\n").getBytes(StandardCharsets.UTF_8);

	/**
	 * UTF-8 text into the shared temp root, replacing any file of that name.
	 */
	static void write(String name, String text) throws Exception {
		Files.write(new File(tmp.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@BeforeClass
	public static void startServer() throws Exception {
		// The track runs from (8, 48) to (9, 48.5), the opposite corners of the tiler's map box,
		// so it crosses the tiles diagonally.
		write("track.gpx", "<?xml version=\"1.0\"?>\n<gpx version=\"1.1\" creator=\"test\"><trk><name>B10</name><trkseg>"
				+ "<trkpt lat=\"48.0\" lon=\"8.0\"/><trkpt lat=\"48.5\" lon=\"9.0\"/></trkseg></trk></gpx>\n");
		// A linear display transformation with no latitude adjustment maps degrees evenly; the
		// track file is given by its absolute path in the temp root.
		write("theme.cfg", "map = {\n"
				+ " renderEngine = \"render2D\"\n"
				+ " background = \"white\"\n"
				+ " displayTransformation = { type = \"linear\" autoAdjustByLatitude = \"false\" adjustByLatitude = \"0\" }\n"
				+ " layers = { lines = { type = \"line\" width = \"3\" fillColor = \"red\" features = { type = \"gpx-track\" } } }\n"
				+ " drawGroups = [ [ \"lines\" ] ]\n"
				+ " featureSources = { track = { type = \"gpxFile\" file = \"" + new File(tmp.getRoot(), "track.gpx").getPath() + "\" } }\n"
				+ "}\n");
		server = new GeoMapServer(new CommandLineArgs(new String[] { "--scgi", "127.0.0.1:" + freePort(),
				"--resourcedir", tmp.getRoot().getPath() }));
		conn = serve(server);
		multi_core = serve(new GeoMapServer(new CommandLineArgs(new String[] { "--scgi", "127.0.0.1:" + freePort(),
				"--resourcedir", tmp.getRoot().getPath(), "--multi-core", "2" })));
	}

	/**
	 * Binding port 0 makes the OS pick a port; the socket closes on return so the server can bind
	 * it.
	 */
	static int freePort() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	/**
	 * server.run() runs on a daemon thread, so it never keeps the JVM alive after the tests;
	 * exceptions from run are only printed. Only ConnectException is retried: 100 ms apart,
	 * failing on the 102nd refused attempt (i = 101), roughly 10 seconds in all.
	 */
	static SCGIServerConnection serve(GeoMapServer server) throws Exception {
		Thread thread = new Thread() {
			public void run() {
				try {
					server.run();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
		SCGIServerConnection conn = new SCGIServerConnection("127.0.0.1", server.scgi_port);
		for (int i = 0; ; i++) {
			try {
				conn.invoke("help", new byte[0]);
				return conn;
			} catch (java.net.ConnectException e) {
				if (i > 100) throw e;
				Thread.sleep(100);
			}
		}
	}

	/**
	 * Decodes the response body with ImageIO, which gives null when no reader knows the format.
	 */
	static BufferedImage image(SCGIResult result) throws Exception {
		return ImageIO.read(new ByteArrayInputStream(result.getContent()));
	}

	/**
	 * The mask drops the alpha byte; only exact 0xff0000 counts, so anti-aliased edge pixels are
	 * left out.
	 */
	static int redPixels(BufferedImage image) {
		int red = 0;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				if ((image.getRGB(x, y) & 0xffffff) == 0xff0000)
					red++;
		return red;
	}

	static String text(SCGIResult result) {
		return new String(result.getContent(), StandardCharsets.UTF_8);
	}

	@Test
	public void tileHeaderTileAndTilePack() throws Exception {
		String header = text(conn.invoke("GetTileHeader", TILER));
		assertTrue(header, header.contains("tileWidth \"128\"") && header.contains("levelMax \"1\"")
				&& header.contains("mapMinX \"8.0\"") && header.contains("mapMaxX \"9.0\""));

		// level 0: the whole map, with the pixel rectangle as its box
		SCGIResult tile = conn.invoke("GetTile?id=0", TILER);
		assertEquals("image/png", tile.getParameter("Content-Type"));
		assertEquals("0", tile.getParameter("Tile-ID"));
		// At level 0 the box is in pixels, the whole 128 x 128 tile.
		assertEquals("0.0,0.0,128.0,128.0", tile.getParameter("Tile-BB"));
		assertEquals(128, image(tile).getWidth());
		assertTrue(redPixels(image(tile)) > 100);
		// level 3, top row: north of the tiled area (lat 48 - 48.5)
		assertEquals(0, conn.invoke("GetTile?id=21", TILER).getContent().length);

		// level 1 is one 2x2 render pack: four parts, x fastest, with geographic boxes
		SCGIResult[] parts = conn.invokeMulti("GetTilePack?id=4", TILER);
		// Ids count 1 tile at level 0 and 4 at level 1, so this pack's parts carry ids 1 to 4; by
		// the same count level 2 ends at 20.
		assertEquals(4, parts.length);
		for (int i = 0; i < 4; i++) {
			assertEquals(Integer.toString(i + 1), parts[i].getParameter("Tile-ID"));
			assertEquals(128, image(parts[i]).getHeight());
		}
		// Part 3, id 4, is the right column, so its box spans longitude 8.5 to 9.0.
		String[] bb = parts[3].getParameter("Tile-BB").split(",");
		assertEquals(8.5, Double.parseDouble(bb[0]), 1e-6);
		assertEquals(9.0, Double.parseDouble(bb[2]), 1e-6);
	}

	/** with --multi-core 2 the parts come as their tasks finish, each with its own tile's box */
	@Test
	public void tilePackOnTwoCores() throws Exception {
		// Parts may arrive in any order here, so each one's place comes from its own Tile-ID, not
		// from its array index.
		SCGIResult[] parts = multi_core.invokeMulti("GetTilePack?id=4", TILER);
		assertEquals(4, parts.length);
		for (SCGIResult part : parts) {
			// id 1 + x + 2y: 0.5 degree tiles, the top row from latitude 48.25
			int i = Integer.parseInt(part.getParameter("Tile-ID")) - 1;
			String[] bb = part.getParameter("Tile-BB").split(",");
			// Example: Tile-ID 4 gives i = 3, so x = 1 and y = 1, and minX 8.5 and minY 48.25 -
			// 0.5 = 47.75.
			assertEquals(8.0 + 0.5 * (i % 2), Double.parseDouble(bb[0]), 1e-6);
			assertEquals(48.25 - 0.5 * (i / 2), Double.parseDouble(bb[1]), 1e-6);
		}
	}

	@Test
	public void mapInEachRenderer() throws Exception {
		// Located by centre and scale with no width given; the test expects a 512-pixel-wide PNG.
		BufferedImage png = image(conn.invoke("GetMap?theme=theme.cfg&longitude=8.5&latitude=48.25&scale=50000", new byte[0]));
		assertEquals(512, png.getWidth());
		assertTrue(redPixels(png) > 100);

		// type=meta answers with JSON whose longitude bounds match the requested bounds.
		String meta = text(conn.invoke("GetMap?theme=theme.cfg&bounds=8,48,9,48.5&width=200&height=100&type=meta", new byte[0]));
		assertTrue(meta, meta.contains("\"minLongitude\" : 8.0,") && meta.contains("\"maxLongitude\" : 9.0,"));

		// The body must start with the "%PDF" file signature.
		SCGIResult pdf = conn.invoke("GetMap?theme=theme.cfg&bounds=8,48,9,48.5&type=pdf&pageFormat=A5&orientation=landscape", new byte[0]);
		assertEquals("application/pdf", pdf.getParameter("Content-Type"));
		assertTrue(text(pdf).startsWith("%PDF"));

		SCGIResult svgz = conn.invoke("GetMap?theme=theme.cfg&bounds=8,48,9,48.5&type=svgz", new byte[0]);
		assertEquals("image/svg+xml", svgz.getParameter("Content-Type"));
		// svgz is a gzip stream; it is unpacked before looking for the red stroke style.
		String svg = new String(new java.util.zip.GZIPInputStream(new ByteArrayInputStream(svgz.getContent())).readAllBytes(),
				StandardCharsets.UTF_8);
		assertTrue(svg, svg.contains("<svg") && svg.contains("stroke:red"));
	}

	@Test
	public void clearDropsCaches() throws Exception {
		// A tile header request and a map request each leave one cache entry: one for the tiler
		// body, one for the theme.
		conn.invoke("GetTileHeader", TILER);
		conn.invoke("GetMap?theme=theme.cfg&bounds=8,48,9,48.5&type=meta", new byte[0]);
		assertEquals(1, server.tiler_entries.size());
		assertEquals(1, server.server_components.size());

		// Tile resources are cleared by the same configuration body that created them, map
		// resources by the theme name.
		assertEquals("ok", text(conn.invoke("ClearTileResources", TILER)));
		assertEquals(0, server.tiler_entries.size());
		assertEquals("ok", text(conn.invoke("ClearMapResources?theme=theme.cfg", new byte[0])));
		assertEquals(0, server.server_components.size());

		conn.invoke("GetTileHeader", TILER);
		// ClearAllResources must also drop the tiler entry made just before.
		assertEquals("ok", text(conn.invoke("ClearAllResources", new byte[0])));
		assertEquals(0, server.tiler_entries.size());
	}

	@Test
	public void helpAndErrors() throws Exception {
		String help = text(conn.invoke("help", new byte[0]));
		assertTrue(help, help.contains("<a href=\"GetMap?help\">GetMap</a>"));
		String method = text(conn.invoke("GetMap?help", new byte[0]));
		assertTrue(method, method.contains("Documentation of method 'GetMap'") && method.contains("bounds"));

		// An unknown method is a client error (400), as are a non-numeric id and a jpg request
		// with alpha below; a missing theme file is a server error (500).
		assertStatus("400", "NoSuchMethod", TILER);
		// the method comes from the path part alone, not from a '/' in a query value
		assertEquals("ok", text(conn.invoke("ClearMapResources?theme=themes/theme.cfg", new byte[0])));
		assertStatus("400", "GetTile?id=x", TILER);
		// no image writer for jpg with alpha: an error, not an empty image
		assertStatus("400", "GetMap?theme=theme.cfg&bounds=8,48,9,48.5&type=jpg&alpha=true", new byte[0]);
		assertStatus("500", "GetTile?id=0", "theme = \"missing.cfg\"".getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * fail() throws an AssertionError, which is not an Exception, so a request that wrongly
	 * succeeds is not caught here and fails the test.
	 */
	static void assertStatus(String status, String command, byte[] body) {
		try {
			conn.invoke(command, body);
			fail(command);
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("server error (" + status + ")"));
		}
	}
}

package com.galrodor.map.geomap.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.GeometryUtils;
import com.galrodor.map.geomap.gui.awt.MapComponentAWTGraphics;
import com.galrodor.map.geomap.gui.tooltip.TooltipComponent;
import com.galrodor.map.geomap.layout.street.MapLayer;
import com.galrodor.map.geomap.render.awt.RenderEngineGraphics2D;
import com.galrodor.map.geomap.util.locator.awt.AWTHttpResourceLocator;
import com.galrodor.map.geomap.util.locator.awt.AWTSDFLoader;
import com.galrodor.stubs.ImageServer;
import com.galrodor.stubs.TileServer;

/**
 * What the map loads from servers besides features: tiles layers, the mosaic elevation and image
 * tooltips, from the stand-ins of stubs/ on 127.0.0.1, which the code's own hosts reach through
 * the JVM proxy setting. The configs are read as MapVizard reads them (theme, then background; an
 * HTTP locator last) and drawn as ShellCommands --render draws.
 */
public class ServerLayersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	MapComponentAWTGraphics map;

	@After
	public void clearProxy() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	static void proxy(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
	}

	/** The start of a theme's map node: the 2D engine and a linear display transformation. */
	static final String MAP = "map = {\n renderEngine = \"render2D\"\n"
			+ " displayTransformation = { type = \"linear\" autoAdjustByLatitude = \"false\" adjustByLatitude = \"0\" }\n";

	/** Renders 200 by 200 pixels of x0,y0,x1,y1 with theme.cfg (the given text) and the other configs. */
	BufferedImage render(String theme, String others, double x0, double y0, double x1, double y1) throws Exception {
		Files.write(new File(tmp.getRoot(), "theme.cfg").toPath(), theme.getBytes(StandardCharsets.UTF_8));
		AWTSDFLoader sdf_loader = new AWTSDFLoader();
		sdf_loader.appendDefaultResourceLocators();
		sdf_loader.appendResourceLocator(new AWTHttpResourceLocator());
		sdf_loader.prependResourcePath(tmp.getRoot().getPath());
		map = new MapComponentAWTGraphics();
		map.init(sdf_loader.getSDFNode("theme.cfg" + others), sdf_loader.getDefaultResourceLocator());
		map.getMapRenderable().getTransformation().setDisplayArea(new BoundingBox(x0, y0, x1 - x0, y1 - y0));
		BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		RenderEngineGraphics2D engine = new RenderEngineGraphics2D();
		engine.setGraphics(image.createGraphics(), 200, 200);
		map.setRenderEngine(engine);
		map.load();
		map.performMapUpdate();
		return image;
	}

	/**
	 * Tiles layers: MapVizard's backgrounds background_globalmosaic.cfg (urlPattern of a WMS) and
	 * background_osm.cfg (osmServer), and a mosaicServer layer, all from the TileServer stand-in
	 * cutting an image that is red west of 9 degrees east and blue east of it.
	 */
	@Test
	public void tilesLayersUrlPatternOsmServerAndMosaicServer() throws Exception {
		BufferedImage world = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 20; y++)
			for (int x = 0; x < 20; x++)
				world.setRGB(x, y, x < 10 ? 0xff0000 : 0x0000ff);
		File file = new File(tmp.getRoot(), "world.png");
		ImageIO.write(world, "png", file);
		TileServer server = new TileServer(file, 8.0, 47.5, 10.0, 49.5, 0);
		proxy(server.getPort());
		String[][] configs = { { "layers = { }", ",background_globalmosaic.cfg" }, { "layers = { }", ",background_osm.cfg" },
				{ "layers = { tiles = { type = \"tiles\" mosaicServer = \"http://tiles.vendor.example/mosaic\" mapName = \"world\" } }", "" } };
		try {
			for (String[] config : configs) {
				BufferedImage image = render(MAP + config[0] + "\n drawGroups = [ [ \"tiles\" ] ] }", config[1], 8.0, 47.5, 10.0, 49.5);
				assertEquals(config[1], 0xff0000, image.getRGB(50, 100) & 0xffffff);
				assertEquals(config[1], 0x0000ff, image.getRGB(150, 100) & 0xffffff);
			}
		} finally {
			server.stop();
		}
	}

	/**
	 * Elevation type mosaic (MosaicElevationHttpAWT): the TileServer stand-in's tiles of a 16-bit
	 * grey image of heights, a hill of 1000 m at 9 degrees east, 48.5 north, shade a terrain layer.
	 */
	@Test
	public void mosaicElevationFromServer() throws Exception {
		BufferedImage heights = new BufferedImage(21, 21, BufferedImage.TYPE_USHORT_GRAY);
		short[] data = new short[21 * 21];
		for (int row = 0; row < 21; row++)
			for (int col = 0; col < 21; col++)
				data[row * 21 + col] = (short) (1000 - 10 * (Math.abs(col - 10) + Math.abs(row - 10)));
		heights.getRaster().setDataElements(0, 0, 21, 21, data);
		File file = new File(tmp.getRoot(), "heights.png");
		ImageIO.write(heights, "png", file);
		TileServer server = new TileServer(file, 8.0, 47.5, 10.0, 49.5, 0);
		proxy(server.getPort());
		BufferedImage image;
		try {
			image = render(MAP + " layers = { terrain = { type = \"terrain\" colorFunction = \"0 0 128 0, 20 255 255 255\" } }\n"
					+ " drawGroups = [ [ \"terrain\" ] ]\n"
					+ " elevation = { type = \"mosaic\" mosaicServer = \"http://elevation.vendor.example/mosaic\" mapName = \"heights\" } }",
					"", 8.0, 47.5, 10.0, 49.5);
		} finally {
			server.stop();
		}
		HashSet<Integer> colours = new HashSet<>();
		for (int y = 0; y < 200; y++)
			for (int x = 0; x < 200; x++)
				colours.add(image.getRGB(x, y));
		assertTrue(colours.size() > 20);
		// the interpolation weighs by 255ths and divides by 65535
		assertEquals(1000.0, map.getElevationDatabase().getHeight(9.0, 48.5) * GeometryUtils.EARTH_RADIUS, 8.0);
	}

	static void image(File file, int width, int height, int rgb) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				image.setRGB(x, y, rgb);
		ImageIO.write(image, "png", file);
	}

	/** The pixels of the given colour in what the tooltip for the feature at render x,y draws. */
	int tooltipPixels(double x, double y, int rgb) {
		TooltipComponent tooltip = map.getTooltipListener().getTooltipComponent(x, y);
		BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		RenderEngineGraphics2D engine = new RenderEngineGraphics2D();
		engine.setGraphics(image.createGraphics(), 200, 200);
		tooltip.setBounds(0, 0, 200, 200);
		tooltip.render(null, engine, x, y);
		int count = 0;
		for (int j = 0; j < 200; j++)
			for (int i = 0; i < 200; i++)
				if ((image.getRGB(i, j) & 0xffffff) == rgb)
					count++;
		return count;
	}

	/**
	 * Image tooltips: for a city the image its property names at a url (FeatureTooltipFactoryImageURL),
	 * for a sight the image the Wikipedia API names for it (FeatureTooltipFactoryImageWikipedia and
	 * its apiCall), both from the ImageServer stand-in.
	 */
	@Test
	public void imageTooltipsFromUrlAndWikipedia() throws Exception {
		File folder = tmp.newFolder("images");
		image(new File(folder, "Stuttgart.png"), 40, 30, 0xff0000);
		image(new File(folder, "Fernsehturm.png"), 30, 20, 0x0000ff);
		ImageServer server = new ImageServer(folder, 0);
		proxy(server.getPort());
		try {
			render(MAP + " layers = { points = { type = \"symbol\" symbol = { type = \"circle\" size = \"9\" fillColor = \"green\" }\n"
					+ "  features = { type = \"city,sight\" loadProperties = \"image\" } } }\n"
					+ " drawGroups = [ [ \"points\" ] ]\n"
					+ " featureSources = { inline = { type = \"sdf\" features = [\n"
					+ "  { type = \"city\" point = \"9.0 48.5\" image = \"Stuttgart.png\" }\n"
					+ "  { type = \"sight\" point = \"9.25 48.5\" image = \"Fernsehturm.png\" } ] } }\n"
					+ "}\n"
					+ "tooltip = {\n"
					+ " city = { type = \"image\" features = \"type=city\" url = \"http://images.example/pictures/${image}\" }\n"
					+ " sight = { type = \"wikipedia-image\" features = \"type=sight\" apiImageURLAttribute = \"url\"\n"
					+ "  apiCall = \"http://commons.wikimedia.org/w/api.php?action=query&prop=imageinfo&iiprop=url&format=xml&titles=File:${image}\" } }",
					"", 8.5, 48.0, 9.5, 49.0);
			assertEquals(40 * 30, tooltipPixels(100, 100, 0xff0000));
			assertEquals(30 * 20, tooltipPixels(150, 100, 0x0000ff));
			// a hit test while the symbols' paint on another thread waits for the feature database
			MapLayer points = map.getMapRenderable().getMapLayer("points");
			Throwable[] failure = new Throwable[1];
			Thread paint = new Thread(() -> {
				try {
					points.paintSymbols(map.getRenderContext(), map.getRenderEngine(), map.getMapRenderable().getTransformation());
				} catch (Throwable t) {
					failure[0] = t;
				}
			});
			synchronized (map.getMapRenderable().getFeatureDatabase()) {
				paint.start();
				while (paint.getState() != Thread.State.BLOCKED && paint.isAlive())
					Thread.sleep(1);
				assertEquals("sight", map.getFeatureAt(150, 100).type);
			}
			paint.join();
			assertNull(failure[0]);
		} finally {
			server.stop();
		}
	}

	/** The band of a one-finger drag is not drawn once a second finger starts a pinch. */
	@Test
	public void pinchShowsNoZoomBand() throws Exception {
		BufferedImage image = render(MAP + " layers = { }\n drawGroups = [ ] }\n controller = { mouseModes = { default = {"
				+ " class = \"com.galrodor.map.geomap.gui.control.NavigationMode\" zoomInColor = \"red\" zoomOutColor = \"red\""
				+ " withLabel = \"false\" } } }", "", 8.0, 47.5, 10.0, 49.5);
		map.fireMouseEvent(new MouseEvent(MouseEvent.TYPE_PRESS, MouseEvent.BUTTON_LEFT, 20, 20, 0));
		map.fireMouseEvent(new MouseEvent(180, 180));
		map.fireMouseEvent(new MouseEvent(MouseEvent.TYPE_PRESS, MouseEvent.BUTTON_MULTI, 90, 100, 110, 100, 0));
		map.performMapUpdate();
		assertEquals(0, image.getRGB(20, 100) & 0xffffff);
	}

	/** A theme's map.perspective tilts the view as the Rendering panel's slider (setPerspective) does. */
	@Test
	public void themePerspectiveTiltsAsTheRenderingPanel() throws Exception {
		render(MAP + " perspective = \"1\"\n layers = { }\n drawGroups = [ ] }", "", 8.0, 47.5, 10.0, 49.5);
		DoublePoint theme = new DoublePoint(9.0, 48.5), panel = new DoublePoint(9.0, 48.5);
		map.mapToScreen(theme);
		map.setPerspective(1);
		map.performMapUpdate();
		map.mapToScreen(panel);
		assertEquals(panel.y, theme.y, 0.5);
	}
}

package com.galrodor.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stands in for the tile and elevation servers, which can't be reached from here: the
 * OpenStreetMap tile server (http://tile.openstreetmap.org/LEVEL/X/Y.png, a tiles layer with
 * osmServer), WMS servers (GetMap with bbox, width and height, as the urlPattern of MapVizard's
 * WMS backgrounds asks) and the maker's mosaic servers for tiles (a tiles layer's mosaicServer) and
 * elevation (elevation type mosaic): the map list SERVER/-2 (JSON) and the tile SERVER + BaseURL +
 * index. Every tile is cut from one image in longitude/latitude (equirectangular) over a given
 * box, nearest pixel; places outside the box stay 0. A colour image gives picture tiles, a 16-bit
 * grey PNG of heights in metres gives elevation tiles. The mosaic map is named after the image file
 * (without .png); mosaic tiles are 256 by 256 pixels, one tile over the box at level 0. Any host
 * and path prefix is served. Runs on 127.0.0.1; a client reaches it through the JVM proxy setting
 * (http.proxyHost=127.0.0.1, http.proxyPort=port).
 *
 *     java -cp target/classes com.galrodor.stubs.TileServer IMAGE.png MINLON MINLAT MAXLON MAXLAT [PORT]
 */
public class TileServer extends StubHttpServer
{
	static final Pattern OSM_TILE = Pattern.compile(".*/(\\d+)/(\\d+)/(\\d+)\\.png");
	static final int TILE_SIZE = 256;
	static final int MAX_LEVEL = 12;

	final BufferedImage image;
	final String name;
	final double min_lon, min_lat, max_lon, max_lat;

	/** port 0 takes an ephemeral port. */
	public TileServer(File image, double min_lon, double min_lat, double max_lon, double max_lat, int port) throws IOException
	{
		this.image = ImageIO.read(image);
		this.name = image.getName().replaceFirst("\\.png$", "");
		this.min_lon = min_lon;
		this.min_lat = min_lat;
		this.max_lon = max_lon;
		this.max_lat = max_lat;
		start(port);
	}

	void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		byte[] answer;
		String type = "image/png";
		try
		{
			Matcher osm = OSM_TILE.matcher(path);
			if (path.endsWith("/-2"))
			{
				answer = ("[{\"Name\":\"" + name + "\",\"BaseURL\":\"/" + name + "/\",\"LongitudeMin\":" + min_lon
						+ ",\"LatitudeMin\":" + min_lat + ",\"LongitudeMax\":" + max_lon + ",\"LatitudeMax\":" + max_lat
						+ ",\"MinZoom\":0,\"MaxZoom\":" + MAX_LEVEL + ",\"tileWidth\":" + TILE_SIZE + ",\"tileHeight\":" + TILE_SIZE
						+ ",\"zeroTileNumX\":1,\"zeroTileNumY\":1}]").getBytes(StandardCharsets.UTF_8);
				type = "application/json";
			}
			else if (query != null && query.toLowerCase().contains("request=getmap"))
			{
				Map<String, String> params = new HashMap<String, String>();
				for (String param : query.split("&"))
					params.put(param.substring(0, param.indexOf('=')).toLowerCase(), param.substring(param.indexOf('=') + 1));
				String[] bbox = params.get("bbox").split(",");
				answer = tile(Double.parseDouble(bbox[0]), Double.parseDouble(bbox[2]), Double.parseDouble(bbox[3]),
						Double.parseDouble(bbox[1]), Integer.parseInt(params.get("width")), Integer.parseInt(params.get("height")), false);
			}
			else if (osm.matches())
			{
				// Mercator tile: x from west, y from north, 2^level of them on each side
				double n = 1 << Integer.parseInt(osm.group(1));
				int x = Integer.parseInt(osm.group(2)), y = Integer.parseInt(osm.group(3));
				answer = tile(x / n * 360 - 180, (x + 1) / n * 360 - 180, Math.PI * (1 - 2 * y / n), Math.PI * (1 - 2 * (y + 1) / n),
						TILE_SIZE, TILE_SIZE, true);
			}
			else
			{
				// mosaic tile index: the tiles of lower levels first, then row by row from the north
				long index = Long.parseLong(path.substring(path.lastIndexOf('/') + 1));
				int level = 0;
				long first = 0;
				while (first + (1L << 2 * level) <= index)
					first += 1L << 2 * level++;
				double n = 1 << level;
				long x = (index - first) % (1 << level), y = (index - first) / (1 << level);
				answer = tile(min_lon + x / n * (max_lon - min_lon), min_lon + (x + 1) / n * (max_lon - min_lon),
						max_lat - y / n * (max_lat - min_lat), max_lat - (y + 1) / n * (max_lat - min_lat), TILE_SIZE, TILE_SIZE, false);
			}
		}
		catch (Exception e)
		{
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		send(exchange, type, answer);
	}

	/**
	 * A PNG of width by height pixels from west to east and from north to south (latitudes, or
	 * Mercator y in radians when mercator is set), each pixel the image's pixel at its centre.
	 */
	byte[] tile(double west, double east, double north, double south, int width, int height, boolean mercator) throws IOException
	{
		ColorModel model = image.getColorModel();
		BufferedImage tile = new BufferedImage(model, model.createCompatibleWritableRaster(width, height), model.isAlphaPremultiplied(), null);
		for (int y = 0; y < height; y++)
		{
			double lat = north + (y + 0.5) / height * (south - north);
			if (mercator)
				lat = Math.toDegrees(Math.atan(Math.sinh(lat)));
			int src_y = (int) Math.floor((max_lat - lat) / (max_lat - min_lat) * image.getHeight());
			for (int x = 0; x < width; x++)
			{
				double lon = west + (x + 0.5) / width * (east - west);
				int src_x = (int) Math.floor((lon - min_lon) / (max_lon - min_lon) * image.getWidth());
				if (src_x >= 0 && src_x < image.getWidth() && src_y >= 0 && src_y < image.getHeight())
					tile.getRaster().setDataElements(x, y, image.getRaster().getDataElements(src_x, src_y, null));
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(tile, "png", out);
		return out.toByteArray();
	}

	public static void main(String[] args) throws IOException
	{
		TileServer server = new TileServer(new File(args[0]), Double.parseDouble(args[1]), Double.parseDouble(args[2]),
				Double.parseDouble(args[3]), Double.parseDouble(args[4]), args.length > 5 ? Integer.parseInt(args[5]) : 0);
		System.out.println("serving tiles of " + args[0] + " on http://127.0.0.1:" + server.getPort());
	}
}

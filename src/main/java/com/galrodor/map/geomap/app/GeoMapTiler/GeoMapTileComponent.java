/*
 * Shows a pannable, zoomable tiled map on an AWT canvas, taking tile images from a file pattern,
 * SQLite databases, an SCGI server or an HTTP server, chosen by command-line parameters. Each
 * loader first reads a text tile header through loadHeader, which sets tile size, level range,
 * tiling base and map bounds, then resets the zoom and centers the view. Painting maps the current
 * map position to pixel offsets, asks getTile for each visible tile and draws that tile's image
 * layers into a double buffer. A tile missing from the shared tiles table gets a placeholder and
 * is queued to a background thread. That thread calls the loader, stores the result or an error
 * tile, and posts a repaint event back to the AWT event queue.
 */
package com.galrodor.map.geomap.app.GeoMapTiler;

import com.galrodor.map.geomap.layout.street.tiles.TileCoords;
import com.galrodor.map.geomap.util.Utils;
import com.galrodor.map.geomap.util.thread.FifoBuffer;
import com.galrodor.scgi.MultipartParser;
import com.galrodor.scgi.SCGIResult;
import com.galrodor.scgi.SCGIServerConnection;
import com.galrodor.sdf.util.CommandLineArgs;

import java.awt.BasicStroke;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferStrategy;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;

/**
 * Displays tiled maps using a double buffer strategy.
 * The tile parameters are loaded from a tile header.
 */
public class GeoMapTileComponent extends Canvas {
	
	private static final long serialVersionUID = 6846008934780545669L;
	
	/**
	 * Custom event ID that triggerPaintTiles posts and processComponentEvent answers with a
	 * repaint.
	 */
	public static final int EVENT_ID_REPAINT = 2000;

	/**
	 * Listeners and the loader thread start before the map loads, but the thread stays idle until
	 * painting queues tiles. Level and center are set again here after loadMap, and
	 * initMapPosition may then replace both with a position or tile given in the arguments.
	 */
	public GeoMapTileComponent(CommandLineArgs args) throws Exception {
		initComponent();
		loadMap(args);
		level_num = level_max - level_min + 1;
	    setLevel(level_min);
	    setPosition((map_min_x+map_max_x)/2.0, (map_min_y+map_max_y)/2.0);
	    
		initMapPosition(args);

	}
	
	void initComponent() {
		
		// Resizing repaints at once because the set of visible tiles depends on the canvas size.
		this.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				paintTiles();
			}
		});
		this.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// A left press recenters the map on the pressed pixel.
				if(e.getButton() == MouseEvent.BUTTON1) {
					moveTo(e.getX(), e.getY());
					printPositionString();
					paintTiles();
				}
			}
			public void mouseClicked(MouseEvent e) {
				// Clicking takes keyboard focus so that the key listener below receives key
				// events.
				requestFocusInWindow();
			}
		});
		this.addMouseWheelListener(new MouseWheelListener() {
			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				// Wheel rotation is negative when rolled away from the user, so that direction
				// raises the level; setLevel clamps the result to the header's range.
				setLevel(level - e.getWheelRotation());
				printPositionString();
				paintTiles();			
			}
		});
		this.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				System.out.println("Pressed key " + e.getKeyCode() + " (0x" + Integer.toHexString(e.getKeyCode()) + ")");
				switch(e.getKeyCode()) {
					case KeyEvent.VK_MINUS:
					case KeyEvent.VK_SUBTRACT:
						setLevel(level - 1);
						printPositionString();
						paintTiles();			
						break;
					case KeyEvent.VK_PLUS:
					case KeyEvent.VK_ADD:
						setLevel(level + 1);
						printPositionString();
						paintTiles();			
						break;
					case KeyEvent.VK_UP:
					case KeyEvent.VK_KP_UP:
						// Arrow keys shift by half the view: moveRelative(0, -0.5) targets the top
						// edge, so the view moves up by half the canvas height.
						moveRelative(0, -0.5);
						printPositionString();
						paintTiles();
						break;
					case KeyEvent.VK_DOWN:
					case KeyEvent.VK_KP_DOWN:
						moveRelative(0, 0.5);
						printPositionString();
						paintTiles();
						break;
					case KeyEvent.VK_LEFT:
					case KeyEvent.VK_KP_LEFT:
						moveRelative(-0.5, 0);
						printPositionString();
						paintTiles();
						break;
					case KeyEvent.VK_RIGHT:
					case KeyEvent.VK_KP_RIGHT:
						moveRelative(0.5, 0);
						printPositionString();
						paintTiles();
						break;
				}
			}
		});
		// One worker per component; it waits on its queue until getTile adds work.
		tile_load_thread = new TileLoadThread();
		tile_load_thread.start();
	
	}
	
	protected void processComponentEvent(ComponentEvent e) {
		super.processComponentEvent(e);
		// Repaint events posted by triggerPaintTiles arrive here on the event dispatch thread,
		// after normal component handling.
		if(e.getID() == EVENT_ID_REPAINT)
			paintTiles();
	}
	
	public void loadMap(CommandLineArgs args) throws Exception {
		// Parameters are checked in a fixed order: browse-files, then browse-sqlite, then
		// browse-scgi, then browse-http-geomap, and only the first one present is used. Each
		// loader constructor reads the tile header. With none of them, tile_loader stays null.
		String browse_files = args.getParamValue("browse-files");
		if(browse_files != null) {
			tile_loader = new FileTileLoader(browse_files);
		} else {
			browse_files = args.getParamValue("browse-sqlite");
			if(browse_files != null)
				tile_loader = new DatabaseTileLoader(browse_files, args.getParamValue("header"));
			else {
				String browse_scgi = args.getParamValue("browse-scgi");
				if(browse_scgi != null) {
					String config = args.getParamValue("config");
					// The SCGI and HTTP loaders are built in pack mode here, so one request may
					// return several tiles.
					tile_loader = new SCGILoader(browse_scgi, config, true);
				} else {
					String browse_geomap_http = args.getParamValue("browse-http-geomap");
					if(browse_geomap_http != null) {
						String config = args.getParamValue("config");
						tile_loader = new HttpGeoMapLoader(browse_geomap_http, config, true);
					}
				}
			}
		}
	}
	
	protected void loadHeader(InputStream in) throws Exception {
		String key, val;
		StringTokenizer token;
		String line;
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));

		// Clearing first sets level to -1, so the setLevel call below recomputes the tile counts
		// even when levelMin equals the previous level.
		resetTileParameters();
		
		while((line = reader.readLine()) != null) {
			token = new StringTokenizer(line);
			// Only lines with exactly two whitespace-separated tokens count. The value is the text
			// between the first and last double quote, so tileWidth "256" gives 256, and a quoted
			// value containing spaces is skipped. Unknown keys are ignored.
			if(token.countTokens() == 2) {
				key = token.nextToken();
				val = line.substring(line.indexOf('\"')+1,line.lastIndexOf('\"'));
				if(key.equals("tileWidth"))
					tile_width = Integer.parseInt(val);
				else if(key.equals("tileHeight"))
					tile_height = Integer.parseInt(val);
				else if(key.equals("tileFormat"))
					tile_format = val;
				else if(key.equals("tilePattern"))
					tile_pattern = val;
				else if(key.equals("levelMin"))
					level_min = Integer.parseInt(val);
				else if(key.equals("levelMax"))
					level_max = Integer.parseInt(val);
				else if(key.equals("tileNumBase"))
					tile_num_base = Integer.parseInt(val);
				else if(key.equals("mapMinX"))
					map_min_x = Double.parseDouble(val);
				else if(key.equals("mapMaxX"))
					map_max_x = Double.parseDouble(val);
				else if(key.equals("mapMinY"))
					map_min_y = Double.parseDouble(val);
				else if(key.equals("mapMaxY"))
					map_max_y = Double.parseDouble(val);
			}	
		}
		
		// The view starts at the coarsest level, centered on the map bounds.
		level_num = level_max - level_min + 1;
	    setLevel(level_min);
	    setPosition((map_min_x+map_max_x)/2.0, (map_min_y+map_max_y)/2.0);

	}
	
	public void initMapPosition(CommandLineArgs args) {
		
		String map_pos = args.getParamValue("map-position");
		if(map_pos != null) {
			// map-position takes x,y,level, for example 10.5,47.2,3, and takes priority over
			// show-tile.
			StringTokenizer token = new StringTokenizer(map_pos, ",");
			double x = Double.parseDouble(token.nextToken());
			double y = Double.parseDouble(token.nextToken());
			int level = Integer.parseInt(token.nextToken());
			setPosition(x, y, level);
		} else {
			String tile_id = args.getParamValue("show-tile");
			if(tile_id != null) {
				long id = Long.parseLong(tile_id);
				showTile(id);
			}
		}
		
	}
	
	/**
	 * Dropping the placeholder tiles makes paintTiles rebuild them at the new tile size.
	 */
	protected void resetTileParameters() {
		map = null;
		tile_width = tile_height = 0;
		tile_num_x = tile_num_y = 0;
		tile_pattern = null;
		level = -1;
		pos_x = pos_y = 0;
		default_tile = null;
		error_tile = null;
	}
	
	/**
	 * Builds the shared placeholders: default_tile (gray with a dark cross) shown while a tile
	 * loads, empty_tile (white with a message) for tiles returned without content, and error_tile
	 * (gray with a red cross) for failed loads. It runs lazily from paintTiles because createImage
	 * needs a displayable component and a known tile size.
	 */
	protected void initDefaultImages() {
		
		Graphics2D g;
		Image image;
		FontMetrics metrics;
		
		image = createImage(tile_width, tile_height);
		g = (Graphics2D) image.getGraphics();
		g.setColor(Color.LIGHT_GRAY);
		g.fillRect(0, 0, tile_width, tile_height);
		g.setStroke(new BasicStroke(3));
		g.setColor(Color.DARK_GRAY);
		g.drawLine(0, 0, tile_width, tile_height);
		g.drawLine(tile_width, 0, 0, tile_height);		
		g.dispose();
		default_tile = new Tile();
		default_tile.setImage(image);
		
		image = createImage(tile_width, tile_height);
		g = (Graphics2D) image.getGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, tile_width, tile_height);
		g.setColor(Color.BLACK);
		String msg = "Tile not available.";
		metrics = g.getFontMetrics();
		g.drawString(msg, (tile_width - metrics.stringWidth(msg))/2, (tile_height - metrics.getAscent())/2);
		empty_tile = new Tile();
		empty_tile.setImage(image);
		
		image = createImage(tile_width, tile_height);
		g = (Graphics2D) image.getGraphics();
		g.setColor(Color.LIGHT_GRAY);
		g.fillRect(0, 0, tile_width, tile_height);
		g.setStroke(new BasicStroke(3));
		g.setColor(Color.RED);
		g.drawLine(0, 0, tile_width, tile_height);
		g.drawLine(tile_width, 0, 0, tile_height);		
		g.dispose();
		error_tile = new Tile();
		error_tile.setImage(image);
		
	}
	
	public int getLevelMin() {
		return level_min;
	}
	
	public int getLevelMax() {
		return level_max;
	}
	
	public int getLevel() {
		return level;
	}
	
	/**
	 * The level is clamped to [level_min, level_max]. The tile count per axis becomes
	 * tile_num_base raised to the level, so base 2 at level 3 gives 8 by 8 tiles.
	 */
	public void setLevel(int new_level) {
		if(new_level < level_min) new_level = level_min;
		if(new_level > level_max) new_level = level_max;
		if(new_level == level) return;
		level = new_level;
		int tile_num = 1;
		for(int i = 0; i < level; i++)
			tile_num *= tile_num_base;
		tile_num_x = tile_num_y = tile_num;
	}
	
	public void setPosition(double x, double y) {
		pos_x = x;
		pos_y = y;
	}
	
	/**
	 * Position is set before the level, and neither step repaints.
	 */
	public void setPosition(double x, double y, int level) {
		setPosition(x, y);
		setLevel(level);
	}
	
	/**
	 * Decodes the id into level and tile coordinates, then converts the tile's top-left corner to
	 * map units, with y running down from map_max_y. With tile_num 4 and tile_x 1, x lies a
	 * quarter of the way from map_min_x.
	 */
	public void showTile(long id) {
		TileCoords coords = GeoMapTiler.getTileCoordinates(tile_num_base, id);
		double pos_x = map_min_x + (map_max_x - map_min_x) * coords.tile_x/coords.tile_num;
		double pos_y = map_max_y + (map_min_y - map_max_y) * coords.tile_y/coords.tile_num;
		setPosition(pos_x, pos_y, coords.level);
	}
	
	/**
	 * Arguments are fractions of the view measured from its center: x = 0.5 gives pixel 1.0 *
	 * width, the right edge, which moveTo turns into a shift of half the width.
	 */
	public void moveRelative(double x, double y) {
		Dimension size = this.getSize();
		double new_x = (x + 0.5) * size.width;
		double new_y = (y + 0.5) * size.height;
		moveTo(new_x, new_y);
	}
	
	/**
	 * Turns a pixel offset from the view center into map units. One pixel spans (map_max_x -
	 * map_min_x) / (tile_num_x * tile_width) in x. The y factor is negative because pixel y grows
	 * downward while map y falls from map_max_y.
	 */
	public void moveTo(double x, double y) {
		Dimension size = this.getSize();
		// Integer division: a width of 801 gives a center of 400.
		double tx = x - size.width/2;
		double ty = y - size.height/2;
		tx *= (map_max_x - map_min_x)/(tile_num_x * tile_width);
		ty *= (map_min_y - map_max_y)/(tile_num_y * tile_height);
		setPosition(pos_x + tx, pos_y + ty);
	}
	
	public void printPositionString() {
		System.out.println(pos_x + "," + pos_y + "," + level);
	}
	
	/**
	 * Runs on the loader thread. The loader is skipped when the tile already holds real content,
	 * for example when a tile pack delivered it after it was queued.
	 */
	public void loadTile(int level, int x, int y) throws Exception {
		Tile cur_tile = getTile(level, x, y);
		if(cur_tile == null || cur_tile == default_tile)
			tile_loader.loadTile(level, x, y);
	}
	
	/**
	 * Posting to the system event queue moves the repaint onto the event dispatch thread instead
	 * of the loader thread that calls this.
	 */
	public void triggerPaintTiles() {
		ComponentEvent evt = new ComponentEvent(this, EVENT_ID_REPAINT);
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(evt);
	}
	
	/**
	 * On a miss, default_tile is stored under the index before queueing. Later paints then find
	 * the placeholder and do not queue the same tile again. Keys are Long tile indexes from
	 * GeoMapTiler.getTileIndex.
	 */
	public Tile getTile(int level, int x, int y) {
		Long index = new Long(GeoMapTiler.getTileIndex(tile_num_base, level, x, y));
		Tile tile = (Tile)tiles.get(index);
		if(tile == null) {
			tile = default_tile;
			tiles.put(index, default_tile);
			tile_load_thread.queueForLoading(level, x, y);
		}
		return tile;
	}
	
	/**
	 * A placeholder has one image; an SCGI tile may have one per configuration.
	 */
	public Image[] getImages(int level, int x, int y) {
		return getTile(level, x, y).images;
	}

	/**
	 * Both AWT paint paths draw through the buffer strategy and ignore the passed Graphics.
	 */
	public void update(Graphics g) {
		paintTiles();
	}
	
	public void paint(Graphics g) {
		paintTiles();
	}
	
	/**
	 * Synchronized so that paints from listeners, resizes and posted events do not interleave on
	 * the buffer.
	 */
	public synchronized void paintTiles() {
	
		Graphics g;
		Dimension size = this.getSize();
		int start_tile_x, start_tile_y;
		int end_tile_x, end_tile_y;
		int tile_pos_x, tile_pos_y;
		
		// Level and tile counts are copied once so the whole frame uses one zoom.
		int loc_level = level;		
		int loc_tile_num_x = tile_num_x, loc_tile_num_y = tile_num_y;
		// Pixel offset of the view's top-left corner within the whole level image. Example:
		// tile_width 256 and tile_num_x 4 with pos_x at the map center gives 512; a canvas 800
		// wide subtracts 400, so loc_pos_x is 112.
		long loc_pos_x = (long) ((pos_x - map_min_x)/(map_max_x - map_min_x) * tile_width * tile_num_x) - size.width/2;
		long loc_pos_y = (long) ((pos_y - map_max_y)/(map_min_y - map_max_y) * tile_height * tile_num_y) - size.height/2;
		
		// Before a header is loaded the tile size is zero, so nothing is drawn.
		if(tile_width == 0 || tile_height == 0) return;
		
		// The double buffer is created on the first paint that gets this far.
		if(buffer_strategy == null) {
			createBufferStrategy(2);
			buffer_strategy = getBufferStrategy();
		}
		
		if(default_tile == null)
			initDefaultImages();
		
		g = buffer_strategy.getDrawGraphics();
		
		g.setColor(Color.WHITE);
		g.fillRect(0,0,size.width, size.height);
		
		// The division is done in long before the cast. Negative offsets truncate toward zero
		// and are then clamped to tile 0.
		start_tile_x = (int) (loc_pos_x / tile_width);
		start_tile_y = (int) (loc_pos_y / tile_height);
		
		if(start_tile_x < 0) start_tile_x = 0;
		if(start_tile_y < 0) start_tile_y = 0;
		
		// Continuing the example, (800 + 112) / 256 gives 3, so tiles 0 to 3 are visible; the
		// result is then clamped to the last tile on the level.
		end_tile_x = (int) ((size.width + loc_pos_x) / tile_width);
		end_tile_y = (int) ((size.height + loc_pos_y) / tile_height);
		
		if(end_tile_x >= loc_tile_num_x) end_tile_x = loc_tile_num_x - 1;
		if(end_tile_y >= loc_tile_num_y) end_tile_y = loc_tile_num_y - 1;
		
		for(int x = start_tile_x; x <= end_tile_x; x++) {

			for(int y = start_tile_y; y <= end_tile_y; y++) {
				// Screen position of the tile: for x = 1 in the example this is 256 - 112 = 144
				// pixels.
				tile_pos_x = (int) (((long)x) * tile_width - loc_pos_x);
				tile_pos_y = (int) (((long)y) * tile_height - loc_pos_y);
				// This may queue a load and return the placeholder's single image.
				Image[] images = getImages(loc_level, x, y);
				if(images != null) 
					for(int i = 0; i < images.length; i++) {
						g.drawImage(images[i], tile_pos_x, tile_pos_y, null);
					}
			}
			
		}
		
		g.setFont(new Font("Arial",Font.PLAIN,10));
		g.setColor(Color.BLACK);
		// The overlay shows x, y and level in the same form printPositionString prints and
		// map-position reads.
		String pos_str = pos_x + "," + pos_y + "," + loc_level;
		g.drawString(pos_str, 2, 12);

		g.dispose();
		
		// Flips the back buffer onto the screen.
		buffer_strategy.show();
	
	}
	
	/**
	 * The string is tried as a URL first; any failure leaves in null, and it is then read as a
	 * local path. The whole content is returned as bytes, and the stream is closed even when
	 * copying fails.
	 */
	protected byte[] loadConfig(String config) throws IOException {
		InputStream in=null;
		try {
			URL config_url = new URL(config);
			in = config_url.openStream();
		} catch(Exception e) {
		}
		// not a URL, read it as a local file
		if(in == null) in = new FileInputStream(config);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			Utils.copyStream(in, out);
		} finally {
			in.close();
		}
		return out.toByteArray();
	}
	
	String map = null;
	int level_min;
	int level_max;
	int level_num;
	/**
	 * The tile count per axis is multiplied by this base at each level.
	 */
	int tile_num_base = 2;
	int tile_num_x = 0;
	int tile_num_y = 0;
	int tile_width = 0, tile_height = 0;
	String tile_pattern = null;
	String tile_format = null;
	BufferStrategy buffer_strategy = null;
	
	/**
	 * -1 means no level has been chosen yet.
	 */
	int level = -1;
	double pos_x = 0.0, pos_y = 0.0;
	/**
	 * Map bounds; the view draws map_max_y at the top.
	 */
	double map_max_x, map_max_y, map_min_x, map_min_y;
	/**
	 * Shared by the event thread and the loader thread, and Hashtable methods are synchronized.
	 * Values may be the shared placeholder tiles, which other code compares by identity.
	 */
	Hashtable tiles = new Hashtable();
	
	Tile default_tile = null;
	Tile empty_tile = null;
	Tile error_tile = null;
	
	TileLoader tile_loader = null;
	TileLoadThread tile_load_thread = null;
	
	/**
	 * Reads the header from a local file and each tile from an image file named by the header's
	 * tilePattern.
	 */
	class FileTileLoader implements TileLoader {
		
		public FileTileLoader(String header) throws Exception {
			InputStream in = new FileInputStream(header);
			try {
				loadHeader(in);
			} finally {
				in.close();
			}
		}
		
		protected String getTileFileName(int level, int x, int y) {
			
			// Example: the pattern tiles/{level}/{x}_{y}.{format} with level 2, x 1, y 3 and
			// format png gives tiles/2/1_3.png.
			String result = tile_pattern;
			
			result = result.replace("{level}", Integer.toString(level));
			result = result.replace("{x}", Integer.toString(x));
			result = result.replace("{y}", Integer.toString(y));
			result = result.replace("{index}", Long.toString(GeoMapTiler.getTileIndex(tile_num_base, level, x, y)));
			result = result.replace("{format}", tile_format);
			
			return result;
			
		}
		
		public void loadTile(int level, int x, int y) throws Exception {
			String file_name = getTileFileName(level, x, y);
			Image image = ImageIO.read(new File(file_name));
			long index = GeoMapTiler.getTileIndex(tile_num_base, level, x, y);
			// Stored under the same index getTile used, which replaces the placeholder.
			tiles.put(new Long(index), new Tile(index, image));
		}
		
	}
	
	class DatabaseTileLoader implements TileLoader {
		
		Connection[] databases = null;
		
		/**
		 * The header comes from its own file, and tiles are spread over one or more SQLite
		 * databases.
		 */
		public DatabaseTileLoader(String database_files, String header) throws Exception {
			InputStream in = new FileInputStream(header);
			try {
				loadHeader(in);
			} finally {
				in.close();
			}
			initTileDatabase(database_files);
		}
		
		protected void initTileDatabase(String database_files) throws Exception {
			if(database_files == null) return;
			// Loads the SQLite JDBC driver class so DriverManager can resolve jdbc:sqlite URLs.
			Class.forName("org.sqlite.JDBC");
			StringTokenizer tokenizer = new StringTokenizer(database_files, ",");
			int num = tokenizer.countTokens();
			databases = new Connection[num];
			for(int i = 0; i < num; i++) {
				String filename = tokenizer.nextToken();
				databases[i] = DriverManager.getConnection("jdbc:sqlite:" + filename);
			}
		}
		
		public void loadTile(int level, int x, int y) throws Exception {
			long index = GeoMapTiler.getTileIndex(tile_num_base, level, x, y);
			// Tiles are split across databases by index modulo their count: with three files,
			// index 7 reads from the second.
			Connection database = databases[(int)(index % databases.length)];
			String statement_str = 
				"SELECT * FROM map WHERE id = " + index + ";";
			Statement statement = database.createStatement();
			try {
				ResultSet result = statement.executeQuery(statement_str);
				if(result.isAfterLast())
					throw new Exception("tile at index " + index + " not found in database");
				// The image bytes come from the second column.
				InputStream data = new ByteArrayInputStream(result.getBytes(2));
				BufferedImage image = ImageIO.read(data);
				result.close();
				tiles.put(new Long(index), new Tile(index, image));
			} finally {
				statement.close();
			}
		}
		
	}
	
	class HttpGeoMapLoader implements TileLoader {
		
		String url = null;
		byte[] configuration = null;
		boolean load_pack = false;
		
		/**
		 * Sends the configuration bytes as the body of a GetTileHeader request and parses the
		 * reply as the tile header.
		 */
		public HttpGeoMapLoader(String url, String config, boolean load_pack) throws Exception {
			this.url = url;
			configuration = loadConfig(config);
			URLConnection conn = new URL(url + "/GetTileHeader").openConnection();
			conn.setDoOutput(true);
			conn.getOutputStream().write(configuration);
			loadHeader(conn.getInputStream());
			
			this.load_pack = load_pack;
		}
		
		public void loadTile(int level, int x, int y) throws Exception {
			long index = GeoMapTiler.getTileIndex(tile_num_base, level, x, y);
			// In pack mode one request returns a multipart response. Each part may carry a
			// different tile, named by its Tile-ID parameter.
			if(load_pack) {
				URLConnection conn = new URL(url + "/GetTilePack?id=" + index).openConnection();
				conn.setDoOutput(true);
				conn.getOutputStream().write(configuration);
				String content_type = conn.getHeaderField("Content-Type");
				if(!content_type.startsWith("multipart/mixed")) throw new Exception("Expected multipart response");
				// The boundary is the text after the last '=' in Content-Type, with its first and
				// last characters removed, which drops surrounding quotes.
				String boundary = content_type.substring(content_type.lastIndexOf("=")+1);
				boundary = boundary.substring(1, boundary.length()-1);		
				InputStream in = conn.getInputStream();
				MultipartParser parser = new MultipartParser(boundary, in);
				int part_num = parser.getPartNum();
				for(int i = 0; i < part_num; i++) {
					Hashtable params = parser.getPartParameters(i);
					byte[] content = parser.getPartContent(i);
					index = Long.parseLong((String) params.get("Tile-ID"));
					// An empty part marks a tile without content and maps to the shared
					// empty_tile.
					if(content.length == 0) {
						tiles.put(new Long(index), empty_tile);
					} else {
						BufferedImage image = ImageIO.read(new ByteArrayInputStream(content));
						Tile tile = new Tile(index, image);
						tiles.put(new Long(index), tile);
					}
				}
			} else {
				URLConnection conn = new URL(url + "/GetTile?id=" + index).openConnection();
				conn.setDoOutput(true);
				conn.getOutputStream().write(configuration);		
				BufferedImage image = ImageIO.read(conn.getInputStream());
				Tile tile = new Tile(index, image);
				tiles.put(new Long(index), tile);
			}
		}
		
	}
	
	class SCGILoader implements TileLoader {
		
		String host = null;
		int port = -1;
		SCGIServerConnection server_conn = null;
		byte[][] configuration = null;
		boolean load_pack = false;
		
		/**
		 * server is either a bare port or host:port. config is a comma-separated list of
		 * configuration sources, each loaded with loadConfig.
		 */
		public SCGILoader(String server, String config, boolean load_pack) throws Exception {
			
			int port_sep = server.indexOf(":");
			if(port_sep < 0) {
				
				port = Integer.parseInt(server);
				server_conn = new SCGIServerConnection(port);
				
			} else {
				
				host = server.substring(0, port_sep);
				port = Integer.parseInt(server.substring(port_sep+1));
				server_conn = new SCGIServerConnection(host, port);
				
			}
			
			StringTokenizer tokenizer = new StringTokenizer(config, ",");
			configuration = new byte[tokenizer.countTokens()][];
			for(int i = 0; i < configuration.length; i++)
				configuration[i] = loadConfig(tokenizer.nextToken());
			
			// Only the first configuration is used to fetch the header.
			SCGIResult result = server_conn.invoke("GetTileHeader", configuration[0]);
			System.out.println(new String(result.getContent()));
			
			ByteArrayInputStream in = new ByteArrayInputStream(result.getContent());
			loadHeader(in);
			
			this.load_pack = load_pack;
			
		}
		
		public void loadTile(int level, int x, int y) throws Exception {
			
			long index = GeoMapTiler.getTileIndex(tile_num_base, level, x, y);
			
			// Every configuration is requested for the same index. addTileImage stacks the
			// results, so paintTiles draws them as layers in configuration order.
			if(load_pack) {
				for(int i = 0; i < configuration.length; i++)
					loadTilePack(index, configuration[i]);
			} else {
				for(int i = 0; i < configuration.length; i++) 
					loadSingleTile(index, configuration[i]);
			}
			
		}
		
		public void loadTilePack(long index, byte[] configuration) throws Exception {
			// One call may return several results, each naming its own tile with Tile-ID.
			SCGIResult[] results = server_conn.invokeMulti("GetTilePack?id=" + index, configuration);
			for(int i = 0; i < results.length; i++) {
				SCGIResult result = results[i];
				long id = Long.parseLong(result.getParameter("Tile-ID"));
				System.out.println("loaded " + id + ", bb:" + result.getParameter("Tile-BB"));
				byte[] content = result.getContent();		
				if(content.length == 0) {
					tiles.put(new Long(id), empty_tile);
				} else {
					BufferedImage image = ImageIO.read(new ByteArrayInputStream(content));
					addTileImage(id, image);
				}
			}
		}
		
		public void loadSingleTile(long index, byte[] configuration) throws Exception {
			SCGIResult result = server_conn.invoke("GetTile?id=" + index, configuration);
			System.out.println("loaded " + index + ", bb:" + result.getParameter("Tile-BB"));
			byte[] content = result.getContent();
			if(content.length == 0) {
				tiles.put(new Long(index), empty_tile);
			} else {
				BufferedImage image = ImageIO.read(new ByteArrayInputStream(content));
				addTileImage(index, image);
			}
		}
		
		/**
		 * Never adds to a shared placeholder or empty tile. A fresh Tile replaces it first. Each further
		 * configuration appends one more image layer to the same tile.
		 */
		protected void addTileImage(long index, Image image) {
			Tile tile = (Tile)tiles.get(new Long(index));
			if(tile == null || tile == default_tile || tile == empty_tile) {
				tile = new Tile(index);
				tiles.put(new Long(index), tile);
			}
			tile.addImage(image);
		}

		
	}
	
	/**
	 * Holds a tile's coordinates and its image layers, which are drawn in array order.
	 */
	class Tile {
		
		public int level = 0;
		public int x = 0;
		public int y = 0;
		
		Image[] images = null;
		
		public Tile() {
		}

		/**
		 * Decodes level and tile coordinates from the index using the header's tiling base.
		 */
		public Tile(long id) {
			TileCoords coords = GeoMapTiler.getTileCoordinates(tile_num_base, id);
			this.level = coords.level;
			this.x = coords.tile_x;
			this.y = coords.tile_y;
		}
		
		public Tile(long id, Image image) {
			this(id);
			this.images = new Image[] { image };
		}
		
		public void setImage(Image image) {
			this.images = new Image[] { image };
		}
		
		public void clearImages() {
			this.images = null;
		}
		
		/**
		 * Grows the array by one on each call, keeping earlier layers beneath the new one.
		 */
		public void addImage(Image image) {
			if(this.images == null) {
				setImage(image);
				return;
			}
			Image[] new_images = new Image[this.images.length + 1];
			System.arraycopy(this.images, 0, new_images, 0, this.images.length);
			new_images[this.images.length] = image;
			this.images = new_images;
		}
		
	}
	
	interface TileLoader {
		
		void loadTile(int level, int x, int y) throws Exception;
		
	}
	
	/**
	 * One queued request, carrying tile coordinates rather than an index.
	 */
	class LoadTileTask {
		public int level = 0;
		public int x = 0;
		public int y = 0;
	}
	
	/**
	 * Single background worker that runs loader calls one at a time in queue order.
	 */
	class TileLoadThread extends Thread {

		FifoBuffer tasks = new FifoBuffer();
		
		/**
		 * Called from getTile on the painting thread; the buffer hands the task to run.
		 */
		public void queueForLoading(int level, int x, int y) {
			LoadTileTask task = new LoadTileTask();
			task.x = x;
			task.y = y;
			task.level = level;
			tasks.put(task);
		}
		
		public void run() {
			Long index;
			LoadTileTask task;
			while(true) {
				try {
					// Any exception from the queue ends the thread.
					task = (LoadTileTask)tasks.next();
				} catch(Exception e) {
					return;
				}
				// On failure the tile becomes error_tile. getTile queues only missing entries, so
				// the tile is not requested again.
				try {
					loadTile(task.level, task.x, task.y);
				} catch(Exception e) {
					e.printStackTrace();
					System.out.println("Warning: could not load image for tile (" + task.level + "," + task.x + "," + task.y + ") (" + e.getMessage() + ")");
					index = new Long(GeoMapTiler.getTileIndex(tile_num_base,task.level, task.x, task.y));
					tiles.put(index, error_tile);
				}
				// Repaints after every task, whether it succeeded or failed.
				triggerPaintTiles();
			}
		}
		
	}

}

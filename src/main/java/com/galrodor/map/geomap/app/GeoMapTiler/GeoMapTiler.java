/*
 * Renders a geographic map into square grids of image tiles for a range of zoom levels, and writes
 * them to SQLite databases or to files named from a pattern. Tiles can also be rendered on
 * request, singly or as a pack. Setup runs in order: the command line and config file are read,
 * the theme-driven map component is built, then tile sizes and transforms are set. Batch output
 * walks each level in load packs, loads map data once per load pack, then renders render packs
 * into one shared pack image and cuts that image into tiles. Tile ids number every tile of every
 * level in one sequence, so an id alone gives level, x and y.
 */
package com.galrodor.map.geomap.app.GeoMapTiler;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.gui.awt.MapComponentAWTGraphics;
import com.galrodor.map.geomap.layout.street.StreetMapRenderable;
import com.galrodor.map.geomap.layout.street.tiles.TileCoords;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.layout.street.transform.TilePointTransformation;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.awt.RenderEngineGraphics;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.locator.awt.AWTHttpResourceLocator;
import com.galrodor.map.geomap.util.locator.awt.AWTSDFLoader;
import com.galrodor.map.geomap.util.thread.FifoBuffer;
import com.galrodor.map.geomap.util.thread.Scheduler;
import com.galrodor.map.geomap.util.thread.Task;
import com.galrodor.map.geomap.util.thread.TaskEvent;
import com.galrodor.map.geomap.util.thread.TaskListener;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.util.CommandLineArgs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.media.jai.operator.ColorQuantizerDescriptor;

public class GeoMapTiler {

  /**
   * Help text shown by printUsage for --help, or when no browse or output option is given.
   */
  static String usage =
"Usage: GeoMapTiler [OPTIONS]\n"+
"  Creates map tiles.\n"+
"\n"+
"Tile options:\n"+
"  --config <config>      Sets configuration file controlling the tiling process.\n"+
"  --resourcedir <dir>    Adds lookup directory for finding themes and resources.\n"+
"  --partial <n>:<m>      Generates only each n-th of m tiles.\n"+
"  --clean                Overwrite existing map tiles.\n"+
"\n"+
"Target options:\n"+
"  --header < file>        Writes header file to < file>.\n"+
"  --outputdb <db1,db2,...> Writes generated tiles to databases db1,db2,... .\n"+
"  --outputfile <pattern> Writes generated tiles to files. \n"+
"  --nooutput            Skips storing of tiles for debugging and monitoring purposes \n"+
"Browse options:"+
"  --browse-files <header>       Browses the tiled map described in the header file < file>\n"+
"  --browse-sqlite < file>        Browses tiles from a sqlite database.\n"+
"  --header < file>               Header file written with the databases (for --browse-sqlite)\n"+
"  --browse-scgi [host:]<port>   Browses tiles from a GeoMapServer via its SCGI interface.\n"+
"  --browse-http-geomap <url>    Browses tiles from a GeoMapServer via its HTTP interface.\n"+
"  --config < file>               GeoMapTiler configuration file that is sent to GeoMapServer\n"+
"  --map-position <lon,lat,level>  Zoom to given position\n"+
"  --show-tile <id>              Zoom to given tile id\n"+
"\n"+
"Misc options:\n"+
"  --help                 print this help screen"
;

  /**
   * Holds the map data and rendering setup built from the theme; load() and performMapUpdate() on
   * it fetch and draw whatever the current transformation covers.
   */
  MapComponentAWTGraphics map_component = null;

  StreetMapRenderable map_renderable = null;
  RenderEngineGraphics render_engine = null;
  /**
   * White with zero alpha, used to clear the pack and tile images before each render so that tiles
   * with an alpha channel start fully transparent.
   */
  Color clear_color = new Color(255, 255, 255, 0);

  String theme_file = null;
  String header_file = null;
  
  int tile_width = 0;
  int tile_height = 0;
  String tile_pattern = null;

  String tile_format = null;
  boolean tile_include_alpha = false;
  int tile_buffered_image_format = 0;
  float compression = 1.0f;
  boolean indexed = false;
  
  /**
   * Each level splits both axes by this base, so level L has base^L tiles per side and base^(2L)
   * tiles in total.
   */
  int tile_num_base = 2;
  int level_min, level_max;
  
  /**
   * Side length, in tiles, of the square drawn in one render pass. Load packs are squares of
   * load_pack_num tiles, and initMapTiler requires load_pack_num to be a multiple of
   * render_pack_num.
   */
  int render_pack_num = 1;
  int load_pack_num = 1;
  /**
   * Zero-based slice of the --partial option: only load packs whose pack index modulo partial_num
   * equals partial_index are processed by this run.
   */
  int partial_index = 0;
  int partial_num = 1;

  boolean no_output = false;
  boolean clean = false;
  
  /**
   * tiles_bb limits which tiles are produced, and a tile is rendered only if its source area meets
   * at least one box. map_bb sets the area mapped onto level 0.
   */
  BoundingBox map_bb = null;
  BoundingBox[] tiles_bb = null;

  boolean render_tile_border = false;

  String database_str = null;
  
  DatabaseInfo[] databases = null;
  
  /**
   * base_transform maps the whole map onto the full pixel grid of the current level.
   * tile_transform wraps it and picks out the sub-rectangle for one tile or pack, and it is the
   * transformation the renderable actually uses.
   */
  DrawPointTransformation base_transform = null;
  TilePointTransformation tile_transform = new TilePointTransformation();
  
  /**
   * pack_image is the render target for a whole render pack. tile_image receives one tile cut from
   * it, or a single tile rendered by getTile.
   */
  BufferedImage pack_image = null;
  BufferedImage tile_image = null;

  Scheduler scheduler = null;
  
  /**
   * Running statistics set in writeTile and writeTileDatabase. They start at the opposite extremes
   * so the first tile replaces them, and writeDatabaseStatistics stores them.
   */
  long min_id = Long.MAX_VALUE;
  long max_id = Long.MIN_VALUE;
  long tile_count = 0;
  long all_tiles_size = 0;
  int  min_tile_size = Integer.MAX_VALUE;
  int  max_tile_size = Integer.MIN_VALUE;
  
  
  /**
   * Builds the map component from the theme properties. The memory limit for cached map data is
   * set to the JVM maximum heap, and the renderable and engine are kept for later transform and
   * graphics changes.
   */
  protected void initMapComponent(SDFNode config_props, StreamLocator config_locator) throws Exception {
    map_component = new MapComponentAWTGraphics();
    map_component.init(config_props, config_locator);
    map_renderable = map_component.getMapRenderable();
    map_renderable.setMaximumMemoryUsage(Runtime.getRuntime().maxMemory());
    render_engine = (RenderEngineGraphics) map_component.getRenderEngine();
  }
  
  /**
   * A null name or "all" gives the bounding box of the whole feature database. Any other name asks
   * the database for the box of that named entry.
   */
  protected BoundingBox getMapBoundingBox(String name) throws Exception {
    BoundingBox result = new BoundingBox();
    if (name == null || name.equals("all"))
      map_component.getFeatureDatabase().getBoundingBox(result);
    else
      map_component.getFeatureDatabase().getBoundingBox(name, result);
    return result;
  }
  
  /**
   * Each entry is either the name of a database entry to look up, or a node with minX, minY, maxX
   * and maxY. The max values become widths, so maxX 10 and minX 4 give dx 6. Entries of other
   * types keep a default-constructed box.
   */
  protected BoundingBox [] getTilesBoundingBoxes(Vector values) throws Exception {
    BoundingBox [] result = new BoundingBox[values.size()];

    for (int i = 0; i < values.size(); ++i) {
      result[i] = new BoundingBox();

      Object o = values.elementAt(i);
      
      if (o instanceof String) {
        String name = (String) o;
        map_component.getFeatureDatabase().getBoundingBox(name, result[i]);
      } else if (o instanceof SDFNode) {
        SDFNode node = (SDFNode) o;
        result[i].x = node.getDouble("minX");
        result[i].y = node.getDouble("minY");
        result[i].dx = node.getDouble("maxX") - result[i].x;
        result[i].dy = node.getDouble("maxY") - result[i].y;
      }
    }

    return result;
  }
  
  /**
   * Reads tile and level settings from the config and builds the map and tile bounding boxes. It
   * then configures the transforms and allocates images, so initMapComponent must already have set
   * map_renderable and render_engine.
   */
  protected void initMapTiler(SDFNode config_props, StreamLocator config_locator) throws Exception {
    tile_width = config_props.getInteger("tileWidth");
    tile_height = config_props.getInteger("tileHeight");
    
    tile_format = config_props.getString("tileFormat");
    tile_include_alpha = config_props.getBoolean("tileIncludeAlpha", false);
    compression = config_props.getFloat("tileCompression", 1.0f);
    indexed = config_props.getBoolean("tileColorIndexed", false);
    
    // The image format follows the alpha option, with four bytes per pixel including alpha, or
    // three without.
    tile_buffered_image_format = tile_include_alpha ?
      BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_3BYTE_BGR;
      
    tile_num_base = config_props.getInteger("tileNumBase", 2);
    level_min = config_props.getInteger("levelMin");
    level_max = config_props.getInteger("levelMax");
    
    // The map box starts from the named box, or the whole database, and each mapMin/Max value then
    // overrides one edge. A max is turned into a width using the possibly already overridden min.
    map_bb = getMapBoundingBox(config_props.getString("mapBoundingBox", null));
    if (config_props.isDefined("mapMinX"))
      map_bb.x = config_props.getDouble("mapMinX");
    if (config_props.isDefined("mapMinY"))
      map_bb.y = config_props.getDouble("mapMinY"); 
    if (config_props.isDefined("mapMaxX"))
      map_bb.dx = config_props.getDouble("mapMaxX") - map_bb.x;
    if (config_props.isDefined("mapMaxY"))
      map_bb.dy = config_props.getDouble("mapMaxY") - map_bb.y;
    
    // The tile area is chosen in this priority: a list of boxes, then one named box, then single
    // edges over a copy of the map box, and finally the map box itself.
    if (config_props.isDefined("tilesBoundingBoxes"))
      tiles_bb = getTilesBoundingBoxes(config_props.getVector("tilesBoundingBoxes"));
    else if (config_props.isDefined("tilesBoundingBox")) {
      tiles_bb = new BoundingBox[1];
      tiles_bb[0] = getMapBoundingBox(config_props.getString("tilesBoundingBox"));
    } else if (config_props.isDefined("tilesMinX") || config_props.isDefined("tilesMinY") ||
               config_props.isDefined("tilesMaxX") || config_props.isDefined("tilesMaxY")) {
      tiles_bb = new BoundingBox[1];
      tiles_bb[0] = new BoundingBox(map_bb);
      if (config_props.isDefined("tilesMinX"))
        tiles_bb[0].x = config_props.getDouble("tilesMinX");
      if (config_props.isDefined("tilesMinY"))
        tiles_bb[0].y = config_props.getDouble("tilesMinY"); 
      if (config_props.isDefined("tilesMaxX"))
        tiles_bb[0].dx = config_props.getDouble("tilesMaxX") - tiles_bb[0].x;
      if (config_props.isDefined("tilesMaxY"))
        tiles_bb[0].dy = config_props.getDouble("tilesMaxY") - tiles_bb[0].y;
    } else { 
      tiles_bb = new BoundingBox[1];
      tiles_bb[0] = new BoundingBox(map_bb);
    }
    
    render_pack_num = config_props.getInteger("renderPackTileNum", 1);
    load_pack_num = config_props.getInteger("loadPackTileNum", 1);
    
    // Each load pack must split into whole render packs. For example, load 4 with render 2 passes,
    // but load 3 with render 2 is rejected.
    if (load_pack_num % render_pack_num != 0)
      config_props.throwException("parameter \"loadPackTileNum\" has to be a multiple of \"renderPackTileNum\"");
    
    render_tile_border = config_props.getBoolean("renderTileBorder", false);
    
    // Level 0 maps the whole map box onto one tile-sized rectangle. writeTileLayer and the tile
    // requests later widen the target to the full level size.
    base_transform = map_renderable.getTransformation();
    base_transform.setTargetBoundingBox(0, 0, tile_width, tile_height);
    base_transform.setDisplayArea(map_bb);

    tile_transform.setBaseTransform(base_transform);
    
    map_renderable.setTransformation(tile_transform);

    tile_image = new BufferedImage(tile_width, tile_height, tile_buffered_image_format);
    
    // The pack image holds render_pack_num × render_pack_num tiles, and the render engine draws
    // into it at that size.
    pack_image = new BufferedImage(
      tile_width*render_pack_num, tile_height*render_pack_num, tile_buffered_image_format);
    render_engine.setGraphics(
      pack_image.getGraphics(), tile_width*render_pack_num, tile_height*render_pack_num);
  }
  
  /**
   * Reads output targets and options from the command line, builds the resource loader, and merges
   * command-line parameters into the config before initConfig applies it. Databases are opened
   * here, before any tile is written.
   */
  public void init(CommandLineArgs cmd_line) throws Exception {
    header_file = cmd_line.getParamValue("header"); 
    
    if (cmd_line.isParamSet("outputdb")) {
      database_str = cmd_line.getParamValue("outputdb"); 
      initDatabases(database_str);
    }
    
    if (cmd_line.isParamSet("outputfile")) {
      tile_pattern = cmd_line.getParamValue("outputfile"); 
    }
    
    no_output = cmd_line.isParamSet("nooutput");
    
    String config_file = cmd_line.getParamValue("config");
    
    clean = cmd_line.isParamSet("clean");

    String partial = cmd_line.getParamValue("partial");
    
    if (partial != null) {
      int delim_index = partial.indexOf(":");
      if (delim_index < 0)
        throw new Exception("malformed partial option: " + partial);
      
      try {
        // The user gives n as 1-based, and it is stored 0-based. "2:3" gives partial_index 1 and
        // partial_num 3. Non-numbers, a missing colon, or n outside 1..m all raise the same error.
        partial_index = Integer.parseInt(partial.substring(0, delim_index)) - 1;
        partial_num = Integer.parseInt(partial.substring(delim_index + 1, partial.length()));
      } catch (Exception e) {
        throw new Exception("malformed partial option: " + partial);
      }
      
      if (partial_num < 1 || partial_index < 0 || partial_index >= partial_num)
        throw new Exception("malformed partial option: " + partial);
    }
    
    // init loaders
    AWTSDFLoader sdf_loader = new AWTSDFLoader();
    sdf_loader.appendDefaultResourceLocators();
    sdf_loader.appendResourceLocator(new AWTHttpResourceLocator());
    
    // Each --resourcedir is prepended, so a directory given later is searched before earlier ones
    // and before the default locators.
    Enumeration resource_dirs = cmd_line.getParamValues("resourcedir");
    while (resource_dirs.hasMoreElements())
      sdf_loader.prependResourcePath((String) resource_dirs.nextElement());
    
    // parse config file
    SDFNode config_props = sdf_loader.getSDFNode(config_file);
    
    // A profile named in the config file is set on the loader before initConfig loads the theme
    // through that loader.
    String profile = config_props.getString("profile", null);
    if (profile != null)
      sdf_loader.setProfile(profile);
    
    // parse command line config
    Enumeration e = cmd_line.getParamNames();

    // Every command-line parameter, including ones such as outputdb or partial, is put into the
    // config node. Options given there can therefore supply or replace config keys such as
    // tileWidth.
    while (e.hasMoreElements()) {
      String name = (String) e.nextElement();
      String value = cmd_line.getParamValue(name);
      
      config_props.put(name, value);
    }
    
    // apply configuration
    initConfig(sdf_loader, config_props);
  }
    
  /**
   * Loads the theme named by the "theme" key through the same loader, removes its "widgets" entry,
   * then initialises the map component and the tiler in that order.
   */
  public void initConfig(AWTSDFLoader sdf_loader, SDFNode config_props) throws Exception {
    theme_file = config_props.getString("theme");

    StreamLocator theme_locator = sdf_loader.getResourceLocator(theme_file);
    SDFNode theme_props = sdf_loader.getSDFNode(theme_file);
    theme_props.remove("widgets");
    
    initMapComponent(theme_props, theme_locator);
    initMapTiler(config_props, null);
  }  
    
  /**
   * Opens one SQLite connection per name in the list, which may be separated by commas or spaces.
   * The parent directory of each is created first. Existing tables are kept, so reruns add to or
   * replace earlier tiles.
   */
  public void initDatabases(String database_str) throws Exception {
    Class.forName("org.sqlite.JDBC");

    StringTokenizer tokenizer = new StringTokenizer(database_str, ", ");
    int num = tokenizer.countTokens();
    databases = new DatabaseInfo[num];
    
    for (int i = 0; i < num; ++i) {
      String filename = tokenizer.nextToken();
      
      checkDirectory(filename);
      
      databases[i] = new DatabaseInfo();
      databases[i].connection = DriverManager.getConnection("jdbc:sqlite:" + filename);
      
      Statement statement = databases[i].connection.createStatement();
      statement.executeUpdate(
        "CREATE TABLE IF NOT EXISTS map(id integer primary key, tile blob);");
      statement.executeUpdate(
        "CREATE TABLE IF NOT EXISTS mapinfo(property text primary key, value blob);");
      statement.close();
    }
  }
  
  /**
   * isFile is false for directories and missing paths, so only a regular file counts as an
   * existing tile.
   */
  public boolean fileExists(String filename) {
    File file = new File(filename);
    return file.isFile();
  }
  
  /**
   * Creates the parent directory of the path, resolved against the working directory. The result
   * of mkdirs is ignored, so a failure shows up only when the file is opened.
   */
  public void checkDirectory(String filename) {
    File directory = new File(filename).getAbsoluteFile().getParentFile();
    directory.mkdirs();
  }
  
  public FileOutputStream createFile(String filename) throws Exception {
    checkDirectory(filename);
    return new FileOutputStream(filename);
  }
  
  /**
   * Computes base^level by repeated int multiplication. Level 0 gives 1, and base 2 at level 3
   * gives 8.
   */
  public static final int getTileNum(int base, int level) {
    int tile_num = 1;

    for (int i = 0; i < level; ++i)
      tile_num *= base;

    return tile_num;
  }

  /**
   * Tiles are numbered level by level: all tiles of lower levels come first, then row-major within
   * the level. The last term sums base^(2k) for k < level. For base 2 and level 2, n = 4, giving
   * the offset (16-1)/3 = 5, so tile (1,2) has id 1 + 2·4 + 5 = 14.
   */
  public static final long getTileIndex(int base, int level, int x, int y) {
    long tile_num = getTileNum(base, level);

    return x + y * tile_num + (tile_num * tile_num - 1) / (base * base - 1);
  }
  
  /**
   * Inverts getTileIndex by adding level sizes until the running start passes the id, then
   * stepping back one level. For id 14 with base 2, the starts are 0, 1, 5, 21, so the level is 2,
   * the start is 5 and the offset is 9, giving x = 9 % 4 = 1 and y = 9 / 4 = 2.
   */
  public static final TileCoords getTileCoordinates(int tile_num_base, long id) {
    TileCoords result = new TileCoords();
    
    result.level = 0;
    
    long tile_num = 1;
    long start_index = 0;
    while (start_index <= id) {
      ++result.level;
      start_index += (tile_num * tile_num); 
      tile_num *= tile_num_base;
    }
    --result.level;
    
    tile_num /= tile_num_base;
    start_index -= (tile_num * tile_num);
    
    long offset = id - start_index;

    result.tile_num = (int) tile_num; 
    result.tile_x = (int) (offset % tile_num);
    result.tile_y = (int) (offset / tile_num);
    
    return result;
  }
  
  protected TileCoords getTileCoordinates(long id) {
    return getTileCoordinates(tile_num_base, id);
  }
  
  /**
   * @return the bounding box of the entire map
   */
  public BoundingBox getBoundingBox() {
    BoundingBox result = new BoundingBox();
    
    // Taken from the source area of the base transform, so it reflects the map box set in
    // initMapTiler rather than the database extent.
    base_transform.getSourceBoundingBoxes().getBoundingBox(result);
    
    return result;
  }
  
  /**
   * Skipped under --nooutput or when no header file is given. The file's parent directory is
   * created by createFile.
   */
  public void writeHeader() throws Exception {
    // check if output is disabled or no header file is set
    if (no_output || header_file == null)
      return;
    
    writeHeader(createFile(header_file));
  }
  
  /**
   * Writes one line per setting in the form key "value", giving the output location, tile size and
   * format, level range and map extent. A reader can use these to locate tiles and map ids back to
   * coordinates.
   */
  public void writeHeader(OutputStream out) throws Exception  {
    PrintWriter writer = new PrintWriter(out);
    
    if (database_str != null)
      writer.println("tileDatabase \"" + database_str + "\"");
    
    if (tile_pattern != null)
      writer.println("tilePattern \"" + tile_pattern + "\"");
    
    writer.println("tileWidth \"" + tile_width + "\"");
    writer.println("tileHeight \"" + tile_height + "\"");
    writer.println("tileFormat \"" + tile_format + "\"");

    writer.println();

    writer.println("tileNumBase \"" + tile_num_base + "\"");
    writer.println("levelMin \"" + level_min + "\"");
    writer.println("levelMax \"" + level_max + "\"");

    writer.println();

    BoundingBox bb = getBoundingBox();
    writer.println("mapMinX \"" + bb.x + "\"");
    writer.println("mapMinY \"" + bb.y + "\"");
    writer.println("mapMaxX \"" + (bb.x+bb.dx) + "\"");
    writer.println("mapMaxY \"" + (bb.y+bb.dy) + "\"");
    
    writer.close();
  }
  
  /**
   * Replaces the mapinfo table of every database with the theme, the generation time, the level
   * range and the map extent. The statistics rows are added after all levels finish.
   */
  public void writeDatabaseMapInfo() throws Exception {
    BoundingBox bb = getBoundingBox();

    for (int i = 0; i < databases.length; ++i) {
      Connection connection = databases[i].connection;
      Statement statement = connection.createStatement();
      statement.executeUpdate("DELETE FROM mapinfo;");
      
      DateFormat date_format = DateFormat.getDateTimeInstance();
      String date_str = date_format.format(Calendar.getInstance().getTime());
      
      PreparedStatement info_statement = connection.prepareStatement("INSERT INTO mapinfo VALUES (?,?);");
      info_statement.setString(1, "theme");
      info_statement.setString(2, theme_file);
      info_statement.executeUpdate();
      info_statement.setString(1, "date");
      info_statement.setString(2, date_str);
      info_statement.executeUpdate();
      info_statement.close();
      statement.executeUpdate("INSERT INTO mapinfo VALUES (\"minZoomLevel\"," + level_min + ");");
      statement.executeUpdate("INSERT INTO mapinfo VALUES (\"maxZoomLevel\"," + level_max + ");");
      statement.executeUpdate("INSERT INTO mapinfo VALUES (\"minLongitude\"," + bb.x + ");");
      statement.executeUpdate("INSERT INTO mapinfo VALUES (\"minLatitude\"," + bb.y + ");");
      statement.executeUpdate("INSERT INTO mapinfo VALUES (\"maxLongitude\"," + (bb.x+bb.dx) + ");");
      statement.executeUpdate("INSERT INTO mapinfo VALUES (\"maxLatitude\"," + (bb.y+bb.dy) + ");");
      statement.close();
    }
  }

  /**
   * Run after all levels. The average is the integer quotient of the total bytes and the tile
   * count, with 0 when no tile was written. Sizes only grow from database writes, so file output
   * leaves the size extremes at their starting values.
   */
  public void writeDatabaseStatistics() throws Exception {
    for (int i = 0; i < databases.length; ++i) {
      Connection connection = databases[i].connection;
      Statement statement = connection.createStatement();
      statement.executeUpdate("INSERT INTO mapinfo VALUES (\"minTileId\",\"" + min_id + "\");");
      statement.executeUpdate("INSERT INTO mapinfo VALUES (\"maxTileId\",\"" + max_id + "\");");
      statement.executeUpdate("INSERT INTO mapinfo VALUES (\"tileCount\",\"" + tile_count + "\");");
      statement.executeUpdate("INSERT INTO mapinfo VALUES (\"minTileSize\",\"" + min_tile_size + "\");");
      statement.executeUpdate("INSERT INTO mapinfo VALUES (\"averageTileSize\",\"" + (tile_count > 0 ? all_tiles_size/tile_count : 0) + "\");");
      statement.executeUpdate("INSERT INTO mapinfo VALUES (\"maxTileSize\",\"" + max_tile_size + "\");");
      statement.executeUpdate("INSERT INTO mapinfo VALUES (\"allTilesSize\",\"" + all_tiles_size + "\");");
      statement.close();
    }
  }
  
  /**
   * Prints every image writer format ImageIO knows with its writers. It is a diagnostic helper and
   * is not used elsewhere in this class.
   */
  public static void checkImageWriters() {
    String[] formats = ImageIO.getWriterFormatNames();

    for (int i = 0; i < formats.length; ++i) {
      System.out.println("Format: " + formats[i]);

      Iterator<ImageWriter> iter = ImageIO.getImageWritersByFormatName(formats[i]);
      while (iter.hasNext()) {
          ImageWriter writer = iter.next();
          System.out.println("  ImageWriter: " + writer);
      }
    }
  }
  
  /**
   * Encodes with the first ImageIO writer that handles this image type in tile_format, and fails
   * if none does. With tileColorIndexed, the image is first reduced to at most 255 colours by
   * median cut through JAI.
   */
  public void writeImage(RenderedImage image, ImageOutputStream image_out) throws Exception {
    Object o = image;
    
    if (indexed) {
      o = ColorQuantizerDescriptor.create(image, ColorQuantizerDescriptor.MEDIANCUT,
          new Integer(255), null, null, null, null, null);
    }
      
    ImageWriter writer = null;

    ImageTypeSpecifier type = ImageTypeSpecifier.createFromRenderedImage((RenderedImage) o);
    Iterator<ImageWriter> iter = ImageIO.getImageWriters(type, tile_format);
    if (iter.hasNext())
      writer = iter.next();

    if (writer == null)
      throw new Exception("Cannot encode to format \"" + tile_format + "\"");

    ImageWriteParam params = writer.getDefaultWriteParam();
    // The config value works inversely to quality: tileCompression 0.2 gives quality 0.8, and the
    // default 1.0 gives quality 0. Only the writer's first compression type is used.
    if (params.canWriteCompressed()) {
        params.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        params.setCompressionType(params.getCompressionTypes()[0]);
        params.setCompressionQuality(1.0f - compression);
    }

    writer.setOutput(image_out);
    writer.write(null, new IIOImage((RenderedImage) o, null, null), params);

    // Flushing before dispose pushes encoded bytes to the wrapped stream. The in-memory tile
    // writes rely on this before reading the byte array.
    image_out.flush();
    writer.dispose();
  }

  public void writeImage(BufferedImage image, OutputStream out) throws Exception {
    writeImage(image, ImageIO.createImageOutputStream(out));
  }

  /**
   * The file-backed stream is closed in finally, so a failed encode does not leave the file open.
   */
  public void writeImage(BufferedImage image, String filename) throws Exception {
    ImageOutputStream image_out = ImageIO.createImageOutputStream(new File(filename));
    try {
      writeImage(image, image_out);
    } finally {
      image_out.close();
    }
  }
 
  /**
   * Batch entry point: configure, render every level, then close the map data and databases.
   */
  public static void writeTiles(CommandLineArgs cmd_line) throws Exception {
    GeoMapTiler map_tiler = new GeoMapTiler();
    map_tiler.init(cmd_line);
    map_tiler.writeAllTileLayers();
    map_tiler.dispose();
  }

  /**
   * The header is written only by the run with partial index 0, so parallel partial runs do not
   * each write it. Elapsed time is split into h:m:s, so 3,725,000 ms prints 1:2:5.
   */
  public void writeAllTileLayers() throws Exception {
    long start_time = System.currentTimeMillis();
    Debug.output("start creating tiles");

    if (partial_index == 0)
      writeHeader();
    if (databases != null)
      writeDatabaseMapInfo();
    
    for (int level = level_min; level <= level_max; ++level)
      writeTileLayer(level);
    
    if (databases != null)
      writeDatabaseStatistics();

    long time_diff = System.currentTimeMillis() - start_time;
    long hours = time_diff / 3600000;
    time_diff -= hours * 3600000;
    long mins = time_diff / 60000;
    time_diff -= mins * 60000;
    long secs = time_diff / 1000;
    Debug.output("finished creating tiles, time " + hours + ":" + mins + ":" + secs);
  }

  /**
   * Sets up the transforms for one level, then hands each load pack that belongs to this partial
   * slice to processLoadPack. The render area is capped at the level's tile count, since a pack
   * cannot be wider than the level.
   */
  protected void writeTileLayer(int level) throws Exception {
    int tile_num = getTileNum(tile_num_base, level);
    
    int pack_num;
    if (tile_num < render_pack_num)
      pack_num = tile_num;
    else
      pack_num = render_pack_num;
      
    render_engine.setGraphics(pack_image.getGraphics(),
        tile_width * pack_num, tile_height * pack_num);

    // The whole level spans tile_num tiles per side, and the tile transform targets the render
    // engine area so that one pack fills the pack image.
    base_transform.setTargetBoundingBox(0, 0, tile_width*tile_num, tile_height*tile_num);
    tile_transform.setBaseTransform(base_transform);
    tile_transform.setTargetBoundingBox(render_engine.getRenderBounds());
    
    map_renderable.setTransformation(tile_transform);

    for (int x = 0; x < tile_num; x += load_pack_num) {
      for (int y = 0; y < tile_num; y += load_pack_num) {
        // Numbers load packs in x-major order. With tile_num 4 and load_pack_num 2, the pack
        // origins (0,0), (0,2), (2,0) and (2,2) get 0, 1, 2 and 3. With load_pack_num 1 the number
        // is x·tile_num + y.
        int pack_index = x * tile_num / (load_pack_num*load_pack_num) + y / load_pack_num;
          
        if (pack_index % partial_num == partial_index)
          processLoadPack(level, x, y);
      }
    }
  }

  /**
   * Tiles are spread over the databases by id modulo their count, so with two databases even ids
   * go to the first one.
   */
  public int getDatabaseIndex(int level, int x, int y) {
    long index = getTileIndex(tile_num_base, level, x, y);
    return (int) (index % databases.length);
  }

  /**
   * Moves tile_transform to the given pixel rectangle of the current level and tests its source
   * area against every tiles_bb box. This changes the transform's tile, so callers set the tile
   * again before rendering.
   */
  public boolean inTilesBoundingBoxes(int pix_x, int pix_y, int pix_width, int pix_length) {
    tile_transform.setTile(pix_x, pix_y, pix_width, pix_length);
    
    BoundingRegion source_bb = tile_transform.getSourceBoundingBoxes();
    
    for (int i = 0; i < tiles_bb.length; ++i) {
      if (source_bb.intersects(tiles_bb[i]))
        return true;
    }
    
    return false;
  }
  
  /**
   * Builds one COUNT query over the ids of the pack's tiles that fall in the tile area and belong
   * to this database. The pack is complete when every listed id is present. With no matching tile
   * it returns true without a query.
   */
  public boolean isDatabasePackComplete(int level, int x, int y, int width, int height, int database_index) throws Exception {
    int index_count = 0;

    String statement_str = "SELECT COUNT(id) FROM map WHERE id IN (";
    for (int i = 0; i < width; ++i) {
      for (int j = 0; j < height; ++j) {
        int tile_x = x + i;
        int tile_y = y + j;

        if (!inTilesBoundingBoxes(tile_width * tile_x, tile_height * tile_y,
                tile_width, tile_height))
        {
          continue;
        }
        
        if (getDatabaseIndex(level, tile_x, tile_y) != database_index)
          continue;

        if (index_count != 0)
          statement_str += ",";
        
        statement_str += getTileIndex(tile_num_base, level, tile_x, tile_y);
        ++index_count;
      }
    }
    statement_str += ");";

    if (index_count == 0)
      return true;
    
    Statement statement = databases[database_index].connection.createStatement();
    ResultSet result = statement.executeQuery(statement_str);
    int row_count = result.getInt(1);
    result.close();
    statement.close();
    
    return row_count == index_count;
  }
  
  public boolean isDatabasePackComplete(int level, int x, int y, int width, int height) throws Exception {
    for (int i = 0; i < databases.length; ++i) {
      if (!isDatabasePackComplete(level, x, y, width, height, i))
        return false;
    }
    
    return true;
  }

  /**
   * Autocommit is turned off on every connection so all tiles of one render pack are committed
   * together in commitTransactions.
   */
  public void createTransactions() throws SQLException {
    for (int i = 0; i < databases.length; ++i) {
      DatabaseInfo info = databases[i];
      info.connection.setAutoCommit(false);
    }    
  }
  
  public void commitTransactions() throws SQLException {
    for (int i = 0; i < databases.length; ++i) {
      DatabaseInfo info = databases[i];
      info.connection.commit();
      info.connection.setAutoCommit(true);
    }    
  }
  
  /**
   * Checks the file for each tile in the pack that lies in the tile area. Any missing file makes
   * the pack incomplete.
   */
  public boolean isFilePackComplete(int level, int x, int y, int width, int height) {
    for (int i = 0; i < width; ++i) {
      for (int j = 0; j < height; ++j) {
        int tile_x = x + i;
        int tile_y = y + j;
        
        if (!inTilesBoundingBoxes(tile_width * tile_x, tile_height * tile_y,
                tile_width, tile_height))
        {
          continue;
        }
        
        String filename = getTileFilename(level, tile_x, tile_y);
        if (!fileExists(filename))
          return false;
      }
    }
    
    return true;
  }

  /**
   * Database output takes precedence: when databases are open, files are never checked.
   */
  public boolean isPackComplete(int level, int x, int y, int width, int height) throws Exception {
    return (databases != null) ? isDatabasePackComplete(level, x, y, width, height) :
      isFilePackComplete(level, x, y, width, height);
  }
  
  /**
   * Handles one load pack: clears cached map data, clamps the pack at the level edge, and skips it
   * when it lies outside the tile area or all its tiles already exist. Otherwise it loads map data
   * for the whole pack once and renders its render packs.
   */
  public void processLoadPack(int level, int x, int y) throws Exception {
    map_renderable.clearMemory(map_renderable.getTransformation());

    int tile_num = getTileNum(tile_num_base, level);

    // At the edge the pack shrinks to the remaining tiles. With tile_num 4, x = 3 and
    // load_pack_num 2, pack_width becomes 1.
    int pack_width = load_pack_num;
    if (x + pack_width > tile_num)
      pack_width = tile_num - x;

    int pack_height = load_pack_num;
    if (y + pack_height > tile_num)
      pack_height = tile_num - y;
    
    if (!inTilesBoundingBoxes(tile_width * x, tile_height * y,
            tile_width * pack_width, tile_height * pack_height))
    {
      return;
    }
    
    // The existence check is skipped under --clean and --nooutput, so those modes always render.
    if (!no_output && !clean && isPackComplete(level, x, y, pack_width, pack_height)) {
      if (load_pack_num > 1)
        Debug.output("skip load pack at tile (" + level + "," + x + "," + y + ") (tiles already exist)");
      else
        Debug.output("skip tile (" + level + "," + x + "," + y + ") (tiles already exists)");
      
      return;
    }

    tile_transform.setTile(
        tile_width * x, tile_height * y, tile_width * pack_width, tile_height * pack_height);
    
    if (render_pack_num > 1)
      Debug.output("loading tile pack at tile (" + level + "," + x + "," + y + ")");
    else
      Debug.output("loading tile (" + level + "," + x + "," + y + ")");
    
    map_component.load();
    
    // Rounds up the number of render packs across the load pack. Width 8 with render packs of 2
    // gives 4, and an edge width of 3 gives 2, where the last pack is clamped in
    // processRenderPack.
    int sub_pack_num_x = (render_pack_num + pack_width - 1) / render_pack_num;
    int sub_pack_num_y = (render_pack_num + pack_height - 1) / render_pack_num;
    
    for (int i = 0; i < sub_pack_num_x; ++i) {
      for (int j = 0; j < sub_pack_num_y; ++j)
        processRenderPack(level, render_pack_num * i + x, render_pack_num * j + y);
    }
  }
  
  /**
   * Renders one render pack into pack_image using the map data loaded for the enclosing load pack.
   * It then writes each of its tiles that lies in the tile area, inside one transaction per
   * database.
   */
  public void processRenderPack(int level, int x, int y) throws Exception {
    int tile_num = getTileNum(tile_num_base, level);

    int pack_width = render_pack_num;
    if (x + pack_width > tile_num)
      pack_width = tile_num - x;

    int pack_height = render_pack_num;
    if (y + pack_height > tile_num)
      pack_height = tile_num - y;
    
    if (!inTilesBoundingBoxes(tile_width * x, tile_height * y,
            tile_width * pack_width, tile_height * pack_height))
    {
      return;
    }

    // The same skip rule as processLoadPack, applied again per render pack, so a partly complete
    // load pack re-renders only its unfinished render packs.
    if (!no_output && !clean && isPackComplete(level, x, y, pack_width, pack_height)) {
      if (render_pack_num > 1)
        Debug.output("skip render pack at tile (" + level + "," + x + "," + y + ") (tiles already exist)");
      else
        Debug.output("skip tile (" + x + "," + y + ") at level " + level + " (tiles already exists)");
      
      return;
    }

    tile_transform.setTile(tile_width * x, tile_height * y,
        tile_width * pack_width, tile_height * pack_height);
    
    if (render_pack_num > 1)
      Debug.output("render pack at tile (" + level + "," + x + "," + y + ")");
    else
      Debug.output("render tile (" + level + "," + x + "," + y + ")");
    
    Graphics2D pack_g = (Graphics2D) pack_image.getGraphics();
    pack_g.setBackground(clear_color);
    pack_g.clearRect(0, 0, pack_image.getWidth(), pack_image.getHeight());
    // Draws the map for the current tile transform into pack_image through the render engine
    // graphics set for this level. Under --nooutput the rendering still happens but nothing is
    // stored.
    map_component.performMapUpdate();

    if (no_output)
      return;
    
    if (databases != null)
      createTransactions();

    if (render_pack_num > 1) {
      for (int i = 0; i < pack_width; ++i) {
        for (int j = 0; j < pack_height; ++j) {
          int tile_x = x + i;
          int tile_y = y + j;

          if (!inTilesBoundingBoxes(tile_width * tile_x, tile_height * tile_y,
                  tile_width, tile_height))
          {
            continue;
          }

          Graphics2D tile_g = (Graphics2D) tile_image.getGraphics();
          tile_g.setBackground(clear_color);
          tile_g.clearRect(0, 0, tile_width, tile_height);
          // Drawing the pack at a negative offset copies the tile at pack position (i,j) into
          // tile_image. For example, i = 1 with 256-pixel tiles shifts the pack left by 256.
          tile_g.drawImage(pack_image, -i * tile_width, -j * tile_height, null);

          writeTile(level, tile_x, tile_y, tile_image);
        }
      }
    } else
      writeTile(level, x, y, pack_image);
    
    if (databases != null)
      commitTransactions();
  }

  /**
   * Updates the id range and count, then writes to the databases if any are open, otherwise to a
   * file.
   */
  public void writeTile(int level, int x, int y, BufferedImage image) throws Exception {
    long id = getTileIndex(tile_num_base, level, x, y);

    if (id > max_id)
      max_id = id;
    if (id < min_id)
      min_id = id;
    
    ++tile_count;
    
    if (databases != null)
      writeTileDatabase(level, x, y, image);
    else
      writeTileFile(level, x, y, image);
  }

  public void writeTileFile(int level, int x, int y, BufferedImage image) throws Exception {
    String filename = getTileFilename(level, x, y);
    Debug.output("writing tile (" + level + "," + x + "," + y + ") to file '" + filename + "'");

    checkDirectory(filename);
    writeImage(image, filename);
  }

  /**
   * The tile goes to the database chosen by id modulo database count. INSERT OR REPLACE overwrites
   * an existing tile with the same id, and the insert statement is prepared once per database and
   * reused.
   */
  public void writeTileDatabase(int level, int x, int y, BufferedImage image) throws Exception {
    long index = getTileIndex(tile_num_base, level, x, y);
    DatabaseInfo info = databases[getDatabaseIndex(level, x, y)];
    
    Debug.output("inserting tile (" + level + "," + x + "," + y + ") at index '" + index + "'");

    if (info.tile_insert_statement == null)
      info.tile_insert_statement = info.connection.prepareStatement(
          "INSERT OR REPLACE INTO map VALUES (?, ?);");
    
    // The tile is encoded in memory so its byte size can be recorded in the statistics before it
    // is stored as a blob.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    writeImage(image, out);
    byte [] data = out.toByteArray();
    
    if (data.length > max_tile_size)
      max_tile_size = data.length;
    if (data.length < min_tile_size)
      min_tile_size = data.length;
    all_tiles_size += data.length;

    info.tile_insert_statement.setLong(1, getTileIndex(tile_num_base, level, x, y));
    info.tile_insert_statement.setBytes(2, data);
    info.tile_insert_statement.execute();
  }

  /**
   * Replaces the placeholders in the output pattern. For example, "tiles/{level}/{x}_{y}.{format}"
   * at level 3, x 5, y 2 with format png becomes "tiles/3/5_2.png". {index} is the tile id.
   */
  public String getTileFilename(int level, int x, int y) {
    String result = tile_pattern;
    result = result.replace("{level}", Integer.toString(level));
    result = result.replace("{x}", Integer.toString(x));
    result = result.replace("{y}", Integer.toString(y));
    result = result.replace("{index}", Long.toString(getTileIndex(tile_num_base, level, x, y)));
    result = result.replace("{format}", tile_format);

    return result;
  }
  
  /**
   * When set, tile packs from getTilePack are encoded through the scheduler's tasks rather than
   * one after another by the caller.
   */
  public void setScheduler(Scheduler scheduler) {
    this.scheduler = scheduler;
  }
  
  public String getTileFormat() {
    return tile_format;
  }
  
  public boolean getTile(long id, OutputStream out) throws Exception {
    return getTile(id, out, null);
  }
  
  /**
   * Decodes the id into level and grid position, then renders that one tile.
   */
  public boolean getTile(long id, OutputStream out, BoundingBox bb) throws Exception {
    TileCoords coords = getTileCoordinates(id);
    return getTile(coords.level, coords.tile_x, coords.tile_y, out, bb);
  }
  
  /**
   * Renders and encodes one tile on demand into out, using tile_image as the render target. If bb
   * is given, it is set to the tile's pixel rectangle. It returns false without writing when the
   * tile lies outside the tile area.
   */
  public boolean getTile(int level, int x, int y, OutputStream out, BoundingBox bb) throws Exception {
    render_engine.setGraphics(
        tile_image.getGraphics(), tile_width, tile_height);

    long tile_num = getTileNum(tile_num_base, level);
    base_transform.setTargetBoundingBox(0, 0, tile_width*tile_num, tile_height*tile_num);
    tile_transform.setBaseTransform(base_transform);
    tile_transform.setTargetBoundingBox(0, 0, tile_width, tile_height);
    tile_transform.setTile(tile_width*x, tile_height*y, tile_width, tile_height);
    map_renderable.setTransformation(tile_transform);

    if (bb != null) {
      bb.x = 0; bb.y = 0;
      bb.dx = tile_width; bb.dy = tile_height;
    }
    
    if (!inTilesBoundingBoxes(tile_width * x, tile_height * y,
            tile_width,tile_height))
    {
      return false;
    }

    map_component.load();
    Graphics2D tile_g = (Graphics2D) tile_image.getGraphics();
    tile_g.setBackground(clear_color);
    tile_g.clearRect(0, 0, tile_width, tile_height);
    map_component.performMapUpdate();
    writeImage(tile_image, out);
    
    return true;
  }

  /**
   * Renders the render pack that contains the requested id and returns an enumeration over all
   * tiles of that pack.
   */
  public TileEnumeration getTilePack(long id) throws Exception {
    return new TileEnumerationImpl(id);
  }
  
  /**
   * Enumerates the tiles of one rendered pack. The constructor renders the pack into the shared
   * pack_image, and each nextTile call then returns the next tile id and writes its image, either
   * by cropping directly or from scheduler tasks.
   */
  class TileEnumerationImpl implements TileEnumeration, TaskListener {
    BoundingRegion region = new BoundingRegion();

    TileCoords coords = null;
    
    int pack_x = 0, pack_y = 0;
    int pack_width = 1, pack_height = 1;
    int i = 0, j = 0;
    
    boolean send_empty_tiles = false;

    int task_num = 0;
    FifoBuffer finished_tasks = null;
    
    public TileEnumerationImpl(long id) throws Exception {
      coords = getTileCoordinates(id);
      
      // Snaps the tile to the origin of its render pack. With render_pack_num 4, tile_x 5 gives
      // pack_x 4.
      pack_x = (coords.tile_x / render_pack_num) * render_pack_num;
      pack_y = (coords.tile_y / render_pack_num) * render_pack_num;

      int pack_num;
      if (coords.tile_num < render_pack_num)
        pack_num = coords.tile_num;
      else
        pack_num = render_pack_num;

      render_engine.setGraphics(pack_image.getGraphics(), tile_width * pack_num, tile_height * pack_num);
      
      pack_width = render_pack_num;
      if (pack_x + pack_width > coords.tile_num)
        pack_width = coords.tile_num - pack_x;

      pack_height = render_pack_num;
      if (pack_y + pack_height > coords.tile_num)
        pack_height = coords.tile_num - pack_y;

      base_transform.setTargetBoundingBox(0, 0, tile_width*coords.tile_num, tile_height*coords.tile_num);
      tile_transform.setBaseTransform(base_transform);
      tile_transform.setTargetBoundingBox(render_engine.getRenderBounds());
      
      tile_transform.setTile(pack_x * tile_width, pack_y * tile_height,
          tile_width * pack_width, tile_height * pack_height);
      map_renderable.setTransformation(tile_transform);

      // If the whole pack lies outside the tile area, nothing is loaded or rendered, and every
      // tile is still listed but with no image data.
      if (!inTilesBoundingBoxes(pack_x * tile_width, pack_y * tile_height,
          tile_width * pack_width, tile_height * pack_height))
      {
        send_empty_tiles = true;
      }
      
      if (!send_empty_tiles) {
        map_component.load();
        Graphics2D pack_g = (Graphics2D) pack_image.getGraphics();
        pack_g.setBackground(clear_color);
        pack_g.clearRect(0, 0, pack_image.getWidth(), pack_image.getHeight());
        map_component.performMapUpdate();
      }
      
      // Debug aid that draws a green outline around each tile and a red outline around the full
      // pack area directly onto the pack image.
      if (render_tile_border) {
        RenderEngine engine = map_component.getRenderEngine();
        engine.setPolylineWidth(1);
        engine.setColor(RenderColor.GREEN);
        for (int i = 0; i < pack_width; ++i) {
          for (int j = 0; j < pack_height; ++j)
            engine.renderRectangle(tile_width * i, tile_height * j, tile_width, tile_height);
        }
        engine.setColor(RenderColor.RED);
        engine.renderRectangle(0, 0, tile_width * pack_num, tile_height * pack_num);
      }
      
      // One task per tile in the pack. Tiles that will not be rendered are put straight into the
      // finished queue with an empty result, so task_num still matches the number of queue entries
      // the consumer reads.
      if (scheduler != null) {
        finished_tasks = new FifoBuffer();
        task_num = pack_width * pack_height;

        for (int i = 0; i < pack_width; ++i) {
          for (int j = 0; j < pack_height; ++j) {
            int tile_x = pack_x + i;
            int tile_y = pack_y + j;
            
            long cur_id = getTileIndex(tile_num_base, coords.level, tile_x, tile_y);
            TileEnumerationTask task = new TileEnumerationTask(i, j, cur_id);
            
            if (inTilesBoundingBoxes(tile_width * tile_x, tile_height * tile_y,
                    tile_width, tile_height) && !send_empty_tiles)
            {
              scheduler.addTask(task, this);
            }
            else
              finished_tasks.put(task);
          }
        }
      }
    }

    /**
     * Gives the tile's pixel rectangle within the pack, maps it back through the pack's transform
     * into source coordinates, and stores the enclosing box in bb.
     */
    protected void getTileBoundingBox(BoundingBox bb, int i, int j) {
      bb.x = i * tile_width;
      bb.y = j * tile_height;
      bb.dx = tile_width;
      bb.dy = tile_height;

      tile_transform.setTile(pack_x * tile_width, pack_y * tile_height, tile_width * pack_width, tile_height * pack_height);
      tile_transform.inverseTransformBoundingBox(bb, region);
      region.getBoundingBox(bb);
    }

    /**
     * Walks the pack with i varying fastest and returns END after the last tile. Tiles outside the
     * tile area still return their id but write nothing and leave bb unchanged.
     */
    protected long nextTileSingleThread(OutputStream out, BoundingBox bb) throws Exception {
      if (i >= pack_width || j >= pack_height)
        return END;

      int tile_x = pack_x + i;
      int tile_y = pack_y + j;
      long id = getTileIndex(tile_num_base, coords.level, tile_x, tile_y);

      if (inTilesBoundingBoxes(tile_width * tile_x, tile_height * tile_y,
              tile_width, tile_height) && !send_empty_tiles)
      {
        Graphics2D tile_g = (Graphics2D) tile_image.getGraphics();
        tile_g.setBackground(clear_color);
        tile_g.clearRect(0, 0, tile_width, tile_height);
        tile_g.drawImage(pack_image, -i * tile_width, -j * tile_height, null);

        writeImage(tile_image, out);

        if (bb != null)
          getTileBoundingBox(bb, i, j);
      }

      ++i;
      if (i >= pack_width) {
        i = 0;
        ++j;
      }
      
      return id;
    }
    
    /**
     * Encodes one tile cut from pack_image into its own in-memory result. Each task makes its own
     * image because tile_image is shared.
     */
    class TileEnumerationTask extends Task {
      ByteArrayOutputStream result = new ByteArrayOutputStream();
      Throwable failure = null;
      int i, j;
      long id;
      
      public TileEnumerationTask(int i, int j, long id) {
        this.i = i;
        this.j = j;
        this.id = id;
      }
      
      public void execute() throws Exception {
        BufferedImage tile_image = new BufferedImage(tile_width, tile_height, tile_buffered_image_format);
        Graphics2D tile_g = (Graphics2D) tile_image.getGraphics();
        tile_g.drawImage(pack_image, -i * tile_width, -j * tile_height, null);
        
        writeImage(tile_image, result);
      }
    }

    /**
     * Returns the tiles in the order their tasks finished, which may differ from pack order. A
     * failed task is counted off and its failure rethrown with the tile id.
     */
    protected long nextTileScheduler(OutputStream out, BoundingBox bb) throws Exception {
      if (task_num <= 0)
        return END;

      TileEnumerationTask task = (TileEnumerationTask) finished_tasks.next();
      if (task.failure != null) {
        --task_num;
        throw new Exception("rendering tile " + task.id + " failed", task.failure);
      }
      out.write(task.result.toByteArray());
      --task_num;
      
      if (bb != null)
        getTileBoundingBox(bb, task.i, task.j);

      return task.id;
    }

    public long nextTile(OutputStream out, BoundingBox bb) throws Exception {
     if (scheduler != null)
       return nextTileScheduler(out, bb);
     else
       return nextTileSingleThread(out, bb);
    }
    
    /**
     * Both success and error put the task into the finished queue, so the consumer's count of
     * remaining tasks still reaches zero. An error is recorded on the task and raised later by
     * nextTileScheduler.
     */
    public void handleTaskEvent(TaskEvent event) {
      if (event.type == TaskEvent.TYPE_TASK_DONE)
        finished_tasks.put(event.task);
      else if (event.type == TaskEvent.TYPE_TASK_ERROR) {
        event.exception.printStackTrace();
        ((TileEnumerationTask) event.task).failure = event.exception;
        finished_tasks.put(event.task);
      }
    }
  }
  
  public static void browseMap(CommandLineArgs cmd_line) throws Exception {
    GeoMapTileBrowser browser = new GeoMapTileBrowser(cmd_line);
    browser.setVisible(true);
  }

  public void clearMemory() {
    map_renderable.clearMemory();
  }
  
  /**
   * Releases the map data and closes every database connection. No further tiles can be produced
   * after this call.
   */
  public void dispose() throws Exception {
    map_renderable.dispose();
    
    if (databases != null) {
      for (int i = 0; i < databases.length; ++i)
        databases[i].connection.close();
    }
  }
  
  public static void printUsage() {
    System.out.println(usage);
  }
  
  /**
   * Runs headless by default for tile writing. The browse modes switch headless off before opening
   * a window. Help has priority, then browsing, then tile output, and with none of these the usage
   * text is printed.
   */
  public static void main(String[] args) {
    try {
      CommandLineArgs cmd_line = new CommandLineArgs(args);

      // set headless parameters for writing and browsing as necessary
      System.setProperty("java.awt.headless", "true");
      
      if (cmd_line.isParamSet("help")) {
        printUsage();
        return;
      } else if (cmd_line.isParamSet("browse-files") ||
                 cmd_line.isParamSet("browse-sqlite") ||
                 cmd_line.isParamSet("browse-scgi") ||
                 cmd_line.isParamSet("browse-http-geomap"))
      {
        System.setProperty("java.awt.headless", "false");
        browseMap(cmd_line);
      } else if (cmd_line.isParamSet("outputdb") || cmd_line.isParamSet("outputfile") || cmd_line.isParamSet("nooutput"))
        writeTiles(cmd_line);
      else
        printUsage();
    } catch (Exception e) {
      // Any failure prints its stack trace and ends the process with status 1.
      e.printStackTrace();
      System.exit(1);  
    }
  }
}

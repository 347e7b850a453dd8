/*
 * Decodes a bit-packed quadtree map file into Feature objects for a set of load requests. Setup is
 * lazy: checkInit runs init once, which reads the configuration and name tables and records where
 * the root tile starts, and a failure is latched so later calls do nothing. handleRequests walks
 * the tree from that root. It derives each tile's box from the path of child positions, prunes
 * tiles that are too small or outside the request, and lets readTile decode the rest. Decoded
 * features carry name placeholders that are resolved in one sorted pass after the walk, and only
 * then are the features given to the loader's collection.
 */
package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.shape.DoublePointBufferShape;
import com.galrodor.map.geomap.geo.shape.DoublePointShape;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;
import com.galrodor.map.geomap.util.io.BitReader;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class EBMDFileHandlerV05 implements EBMDFileHandler
{
  /**
   * Orders IndexPair keys ascending so name strings are looked up in sorted order after a walk;
   * being static, one instance serves every handler.
   */
  static IndexPairComparator comparator =
    new IndexPairComparator();

  protected EBMDFeatureLoaderBase loader  = null;
  /**
   * The location of this map.
   */
  protected String                ebmd_location = null;

  /**
   * The index of this map's location.
   */
  protected byte                  location_index = -1;

  /**
   * Set by checkInit when init throws; once set, checkInit returns false without trying again.
   */
  protected boolean               failed        = false;

  /**
   * Sequential bit stream for the whole file. walk seeks it to each tile and readTile consumes
   * bits in a fixed order, so every section must be read or skipped even for features that are
   * dropped.
   */
  protected BitReader             reader        = null;
  protected EBMDConfig            config        = null;
  protected EBMDNames             names         = null;

  /**
   * Bit position right after the configuration and name tables, where the root tile begins.
   */
  protected long                  startAddress  = 0;

  /**
   * Flag to abort the current loading process.
   */
  protected boolean               aborted       = false;

  /**
   * Options for the whole ebmd file. Optimization to query options only once.
   */
  EBMDLoadRequest                 ebmd_request  = null;

  /**
   * When set, readTile still decodes every feature but never queues one in features_to_add.
   */
  boolean                         skip_add_features = false;
  /**
   * Cached configuration attribute flags; each decides whether optional bits exist in the tile
   * stream, so they must match what the file declares.
   */
  boolean                         attr_poi_info_list = false;
  boolean                         attr_poi_list = false;
  boolean                         attr_edge_bb_exists = false;

  /**
   * Multiplier from a tile-relative coordinate to tree units. Tile coordinates use coordinateSizeX
   * - level bits, so with bbBitSize 8 and coordinateSizeX 16 the root reads 16-bit values times
   * 256, spanning 2^24 units, which equals the root box width in adjustBB; each level drops one
   * bit and halves the span, matching the halved tile.
   */
  double                          scale_x  = 0;
  double                          scale_y  = 0;

  /**
   * Number of tiles read.
   */
  long                            tileCounter = 0;

  /**
   * Maps a tile's compact type index to the global type code; refilled with -1 for each tile and
   * sized to config.typeCodeBitMask, the number of type presence bits per tile.
   */
  int[]                           typeCodes = null;

  /**
   * The current level of recursion.
   */
  int level = 0;

  /**
   * The position codes of the tiles traversed down the tree.
   */
  byte[] levelPosition;

  /**
   * The top left corner of the bounding box for the tile that is currently
   * walked through.
   */
  double cnvBBMinX = 0;
  double cnvBBMinY = 0;

  /**
   * The real bounding box of this tile.
   */
  BoundingBox orgBB  = new BoundingBox();
  /**
   * Scratch values to be utilized in order to reduce amount of new object creation.
   */
  BoundingBox tmp_bb = new BoundingBox();

  /**
   * Vector containing all ebmd features.<br>
   * This vector gets reused to keep the ebmd features from mass allocation.
   */
  Vector      ebmd_features    = new Vector();
  /**
   * Number of pooled entries in ebmd_features that belong to the current tile; entries past this
   * count are stale and are reused by addEBMDFeature.
   */
  int         ebmd_feature_num = 0;
  /**
   * Vector containing all ebmd pois.<br>
   * This vector gets reused to keep the ebmd pois from mass allocation.
   */
  Vector      ebmd_pois    = new Vector();
  int         ebmd_poi_num = 0;

  /**
   * Requests of the current batch; ebmd_request holds the per-type lookups derived from them.
   */
  FeatureLoadRequest[] feature_requests;

  /**
   * Features decoded during the walk; they reach the loader's collection only after their name
   * placeholders are resolved.
   */
  Vector               features_to_add        = new Vector();
  /**
   * Maps each distinct IndexPair to itself during the walk and to its resolved value afterwards;
   * cleared at the end of every batch.
   */
  Hashtable            strings_to_resolve     = new Hashtable();
  /**
   * Scratch buffers reused across batches: the sorted keys and, at the same indices, their
   * positions in the name table.
   */
  ObjectBuffer         sorted_string_indices  = new ObjectBuffer();
  ObjectBuffer         string_positions       = new ObjectBuffer();

  StreamLocator        locator = null;

  /**
   * Count of edge and POI headers read during the current walk, used only in the log line.
   */
  int                  features_touched = 0;

  /**
   * Nothing is read from the file here; that happens on first use through checkInit.
   */
  public EBMDFileHandlerV05(EBMDFeatureLoaderBase loader, String ebmd_location, BitReader reader)
  {
    this.loader        = loader;
    this.ebmd_location = ebmd_location;
    this.reader        = reader;
  }

  /**
   * Reads only the skipAddFeatures option; the file itself is not touched until checkInit.
   */
  @Override
  public void init(SDFNode props, StreamLocator locator) throws Exception
  {
    skip_add_features = props.getBoolean("skipAddFeatures", false);    
  }

  /**
   * startAddress and the tile addresses read later are used as bit positions in whichever reader
   * is set here.
   */
  public void setBitReader(BitReader reader)
  {
    this.reader = reader;
  }

  /**
   * Must run at the stream's start: the configuration is read first, then the name tables, and the
   * position reached afterwards becomes startAddress for the root tile.
   */
  protected void init() throws Exception
  {
		config = new EBMDConfig();
		try
		{
			config.init(reader);
		}
		catch(Exception e)
		{
			Debug.error("Error while reading EBMD configuration (" + e +")");
			e.printStackTrace();
			// Rethrown so checkInit marks the handler failed.
			throw(e);
		}
    config.map_name = ebmd_location;

    names = new EBMDNames();
    names.init(reader);

    startAddress = reader.tellBit();

		attr_poi_info_list = config.attrUsed("poiInfoList");
		attr_poi_list      = config.attrUsed("poiList");
		attr_edge_bb_exists = config.attrUsed("edgeBBExists");

		// Computed with an int shift and stored as a double; the scale fields show a worked value.
		scale_x = 1 << (32 - config.bbBitSize - config.coordinateSizeX);
		scale_y = 1 << (32 - config.bbBitSize - config.coordinateSizeY);

    Debug.output("scale: "+scale_x+","+scale_y);

		// walk stops descending once level reaches maxTileDepth, so this array never needs more
		// entries.
		levelPosition = new byte[config.maxTileDepth];
		typeCodes = new int[config.typeCodeBitMask];
  }

  @Override
  public void dispose()
  {
    Debug.output("dispose EBMDFile >" + ebmd_location + "<");
    reader.dispose();
  }

  @Override
  public EBMDConfig getConfig()
  {
    return (config);
  }

  @Override
  public EBMDFeatureLoaderBase getLoader()
  {
    return(loader);
  }

  @Override
  public void getBoundingBox(BoundingBox bb)
  {
		// Triggers lazy initialization; a file that cannot be initialized reports an empty box.
		if (!checkInit())
			bb.clear();
		else
		{
			bb.x = config.bbMinX;
			bb.y = config.bbMinY;
			// The configuration stores min and max corners, while BoundingBox takes an origin plus
			// extent.
			bb.dx = config.bbMaxX - config.bbMinX;
			bb.dy = config.bbMaxY - config.bbMinY;
		}
  }

  /**
   * Returns true once config exists; on the first call it runs init, and any exception marks the
   * handler failed so every later call returns false without retrying.
   */
  protected boolean checkInit()
  {
    if (failed)
      return(false);
    if (config != null)
      return(true);
    try
    {
      init();
      return (true);
    }
    catch (Exception e)
    {
      failed = true;
      Debug.warning("could not initialize ebmd file handler (" + e.getMessage()+")");
      e.printStackTrace();
    }
    return (false);
  }

  /**
   * Only checked on entry to walk, so the tile being read is finished and the features gathered so
   * far are still resolved and added. Both handleRequests methods reset the flag, so an abort
   * issued before a call has no effect.
   */
  public void abort()
  {
    aborted = true;
  }

  @Override
  public void handleRequests(FeatureLoadRequest[] requests) throws Exception
  {
    if (checkInit())
    {
      /* Initialize various values */
      aborted = false;
      feature_requests = requests;
      // Built once per batch so the per-type shape, size and region lookups are not recomputed for
      // every tile.
      ebmd_request  = new EBMDLoadRequest(this, requests);

      long start = System.currentTimeMillis();
      /* Do the real work */
      handleRequests();
      long end = System.currentTimeMillis();

      Debug.output("loading requests handled for "+ebmd_location+" ("+(end-start)+"ms)");
    }
  }

	/**
	 * Expects checkInit to have succeeded and ebmd_request to be set, as the public overload
	 * ensures. It walks the tree, then resolves the queued name placeholders and hands the
	 * features to the loader.
	 */
	public void handleRequests() throws Exception
	{
		/* Initialize some values */
		level        = 0;
		tileCounter  = 0;
		aborted      = false;
    features_touched = 0;

		/* Do the real work */
		walk(startAddress);

    Debug.output("handled "+tileCounter+" tiles, touched "+features_touched+" features, loaded "+features_to_add.size()+" features");

    /* Collect all string indices to resolve */
    Enumeration indices = strings_to_resolve.elements();
    // Hashtable enumeration order is unspecified, so the keys are copied out and sorted before
    // being looked up.
    while (indices.hasMoreElements())
    {
      sorted_string_indices.addObject(indices.nextElement());
    }
    /* Sort those indices to get ascending order */
    sorted_string_indices.sort(comparator);
    /* Make sure we got required target size */
    string_positions.setSize(sorted_string_indices.size);
    /* Map indices to positions */
    int i;
    for(i=0;i<sorted_string_indices.size;i++)
    {
      IndexPair str_index = (IndexPair)sorted_string_indices.obj[i];

      // The first pass converts every index to its table position; the second pass reads the
      // values.
      string_positions.obj[i] = names.getStringPosition(str_index);
    }
    /* Resolve all values by reading in increasing position order */
    for(i=0;i<sorted_string_indices.size;i++)
    {
      IndexPair str_index = (IndexPair)sorted_string_indices.obj[i];
      IndexPair str_pos   = (IndexPair)string_positions.obj[i];

      Object value = names.getStringValue(str_pos);

      // Replaces the placeholder stored under this key with the resolved value.
      strings_to_resolve.put(str_index, value);
    }

    string_positions.clear();
    sorted_string_indices.clear();

    /* Replace all features' properties with target values */
    int size = features_to_add.size();
    for(i=0;i<size;i++)
    {
      Feature feature = (Feature)features_to_add.elementAt(i);

      /* Remap features */
      Enumeration names = feature.properties.getPropertyNames();
      while (names.hasMoreElements())
      {
        String name  = (String)names.nextElement();
        Object value = feature.properties.getProperty(name);

        // Only properties still holding an IndexPair are swapped; if no value was resolved, the
        // placeholder stays.
        if (value instanceof IndexPair)
        {
          Object realValue = strings_to_resolve.get(value);
          if (realValue != null)
          {
            feature.properties.setProperty(name,realValue);
          }
        }
      }
      // The collection receives this handler's features only here, after the whole walk.
      loader.getFeatureCollection().addFeature(feature);
    }
    features_to_add.removeAllElements();

    /* Reset target values in db */
    strings_to_resolve.clear();

    // Dropping the pooled EBMDFeature objects releases them between batches; the pools refill
    // during the next walk.
    ebmd_features.removeAllElements();
    ebmd_pois.removeAllElements();
	}

  private void clearEBMDFeatures()
  {
    ebmd_feature_num = 0;
  }

  /**
   * Returns the next pooled EBMDFeature for the current tile, reusing and cleaning an old entry
   * when one exists and creating one otherwise. clearEBMDFeatures at tile start makes all entries
   * reusable again.
   */
  private EBMDFeature addEBMDFeature()
  {
    EBMDFeature ebmd_feature;
    if (ebmd_feature_num >= ebmd_features.size())
    {
      ebmd_feature = new EBMDFeature(config);
      ebmd_features.addElement(ebmd_feature);
    }
    else
    {
      ebmd_feature = (EBMDFeature)ebmd_features.elementAt(ebmd_feature_num);
      ebmd_feature.cleanup();
    }
    ebmd_feature_num++;

    return(ebmd_feature);
  }

  private void clearEBMDPOIs()
  {
    ebmd_poi_num = 0;
  }

  /**
   * Same pooling as addEBMDFeature, with a separate pool and count for POIs.
   */
  private EBMDFeature addEBMDPOI()
  {
    EBMDFeature ebmd_poi;
    if (ebmd_poi_num >= ebmd_pois.size())
    {
      ebmd_poi = new EBMDFeature(config);
      ebmd_pois.addElement(ebmd_poi);
    }
    else
    {
      ebmd_poi = (EBMDFeature)ebmd_pois.elementAt(ebmd_poi_num);
      ebmd_poi.cleanup();
    }
    ebmd_poi_num++;

    return(ebmd_poi);
  }

  /**
   * Returns one canonical IndexPair per (type, index): the first call stores the key as its own
   * value, and later equal keys get that stored instance, so each distinct name is resolved once.
   */
  private IndexPair addStringToResolve(int type, int index)
  {
    IndexPair str_index = new IndexPair(type, index);

    IndexPair existing_index = (IndexPair)strings_to_resolve.get(str_index);
    if (existing_index == null)
    {
      /* The value may remain unimportant here */
      strings_to_resolve.put(str_index, str_index);
    }
    else
    {
      str_index = existing_index;
    }

    return(str_index);
  }

  /**
   * Walks through the tree and gets the features to add.
   *
   * @param addr The current seek address in the file.
   */
  void walk(long addr) throws Exception
  {
    // check for abort flag
    if (aborted)
      return;

    // Must run before the checks and before readTile, which uses cnvBBMinX/Y and level for this
    // tile. A tile is dropped as too small only when both its width and its height are below the
    // minimum.
    adjustBB(levelPosition);

    /* skip tiles smaller than the minimum size */  
    if ((orgBB.dx < ebmd_request.min_bb_width) &&
        (orgBB.dy < ebmd_request.min_bb_height))
    {
  		return;
    }

    /* Check if tile is intersecting with requested bb - if not, leave it */
    if (!ebmd_request.bounding_box.intersects(orgBB))
    {
      return;
    }

    /* Count the current tile for pure information reason */
    tileCounter ++;

		/* jump back to the address of the current tile */
		reader.seekBit(addr);

		/* read the tile data */
		long[] subtile_addresses = readTile();

		/* If subtiles exist, walk down the tree */
		if (subtile_addresses != null)
		{
			// levelPosition holds maxTileDepth entries; deeper subtiles are not walked and only an
			// error is logged.
			if (level >= levelPosition.length)
			{
				Debug.error("tile depth exceeds " + levelPosition.length);
				return;
			}
			// level is raised before the children, so each child reads coordinates with one bit
			// fewer and adjustBB halves its box. Positions 1 to 4 are left bottom, left top, right
			// bottom and right top.
			level++;

			// Absent children hold -1, and present ones hold the bit address passed to seekBit.
			// Each recursive call moves the reader, which is why walk seeks before every tile
			// read.
			if (subtile_addresses[0] >= 0)
			{
				levelPosition[level-1] = 1;
				walk(subtile_addresses[0]);
			}
			if (subtile_addresses[1] >= 0)
			{
				levelPosition[level-1] = 2;
				walk(subtile_addresses[1]);
			}
			if (subtile_addresses[2] >= 0)
			{
				levelPosition[level-1] = 3;
				walk(subtile_addresses[2]);
			}
			if (subtile_addresses[3] >= 0)
			{
				levelPosition[level-1] = 4;
				walk(subtile_addresses[3]);
			}

			// Restored so the siblings of this tile see the right depth.
			level--;
		}
	}

	/**
	 * Read the data for the current tile.
	 *
	 * @return the sub-tile addresses, or null if the tile holds no requested type
	 */
	long[] readTile() throws Exception
	{
    boolean last;
    long[] subtile_addresses = new long[4];
    boolean poiListExists = false;
    int typeCodeBitSize = 0;
    int i;

    // Cleared for each tile so typeCodeAt rejects indices not listed by this tile's presence bits.
    for(i=0;i<typeCodes.length;i++)
    {
      typeCodes[i] = -1;
    }

    // Marks both pools empty for this tile; the counts then cover only this tile's entries.
    clearEBMDFeatures();
    clearEBMDPOIs();

    // Read sub-tile addresses
    subtile_addresses [0] = reader.readBit() ? 0 : -1;
    subtile_addresses [1] = reader.readBit() ? 0 : -1;
    subtile_addresses [2] = reader.readBit() ? 0 : -1;
    subtile_addresses [3] = reader.readBit() ? 0 : -1;
    // All four presence bits come before any address, so the addresses are read in a second pass;
    // a missing child keeps -1.
    if (subtile_addresses [0] >= 0)
      subtile_addresses [0] = reader.readLongBits(config.subTileAddressSize);
    if (subtile_addresses [1] >= 0)
      subtile_addresses [1] = reader.readLongBits(config.subTileAddressSize);
    if (subtile_addresses [2] >= 0)
      subtile_addresses [2] = reader.readLongBits(config.subTileAddressSize);
    if (subtile_addresses [3] >= 0)
      subtile_addresses [3] = reader.readLongBits(config.subTileAddressSize);

    /* get avail features/types */
    boolean found = false;    
    int typeCodeNum = 0;
    // One presence bit per global type; set bits are numbered in order, so the k-th set bit
    // becomes internal code k.
    for (i = 0; i < config.typeCodeBitMask; i++)
    {
      boolean bit = reader.readBit();
      if (bit)
      {
        typeCodes[typeCodeNum] = i;
        typeCodeNum++;
        if (ebmd_request.shape_types[i] != null)
          found = true;
      }
    }
    // Returning null here also stops walk from descending into this tile's subtiles.
    if (!found)
      return(null);
    // Bits needed for an internal code: with 5 present types the loop runs on 4, 2 and 1, giving 3
    // bits; with one type it stays 0. found guarantees that typeCodeNum is at least 1 here.
    typeCodeNum--;
    while (typeCodeNum > 0)
    {
      typeCodeBitSize ++;
      typeCodeNum >>= 1;
    }

    // read tile feature/poi flags
    boolean featureListExists = reader.readBit();
    // The POI flag is in the stream only when the file declares the poiList attribute.
    if (attr_poi_list)
    {
      poiListExists = reader.readBit();
    }

    //-----------------------------------------------------------------------
    // read list of edges
    //-----------------------------------------------------------------------
    if (featureListExists)
    {
      // Each edge header starts with its last flag. The id is the bit position right after that
      // flag, so no two headers in the file share it, and it serves to recognise features already
      // loaded.
      last = false;
  		while (!last)
  		{
        features_touched ++;
  			last = reader.readBit();

        EBMDFeature ebmd_feature = addEBMDFeature();

  			ebmd_feature.id      = reader.tellBit();
  			// Start coordinates are tile-relative and use one bit fewer per depth level.
  			ebmd_feature.start_x = reader.readIntBits(config.coordinateSizeX - level);
  			ebmd_feature.start_y = reader.readIntBits(config.coordinateSizeY - level);
  			// The compact code is mapped back to the global type; an index with no listed type
  			// throws IOException.
  			int internalCode = reader.readIntBits(typeCodeBitSize);
  			ebmd_feature.type = typeCodeAt(internalCode);
  			ebmd_feature.oneway  = reader.readBit();
  			if (attr_edge_bb_exists)
  			{
  				ebmd_feature.edgeBBExists = reader.readBit();
  			}
  			ebmd_feature.nameExists = reader.readBit();

        // Negative bit widths mean the node widths are read with the edge's first node.
        ebmd_feature.nodeBitSizeX = -1;
        ebmd_feature.nodeBitSizeY = -1;
  		}
    }

    // read poi list
    if (poiListExists)
    {
      last = false;
  		while (!last)
  		{
        features_touched ++;
  			last = reader.readBit();

        EBMDFeature ebmd_poi = addEBMDPOI();

        ebmd_poi.id      = reader.tellBit();
        ebmd_poi.start_x = reader.readIntBits(config.coordinateSizeX - level);
        ebmd_poi.start_y = reader.readIntBits(config.coordinateSizeY - level);
  			int internalCode = reader.readIntBits(typeCodeBitSize);
  			ebmd_poi.type = typeCodeAt(internalCode);
        if (attr_poi_info_list)
        {
    		  ebmd_poi.nameExists = reader.readBit();
        }

        // Only requested POI types not already in the collection are converted to world
        // coordinates and given a target Feature; all others keep raw values but are still fully
        // read.
        if ((ebmd_request.shape_types[ebmd_poi.type] != null) &&
            (loader.getFeatureCollection().getFeature(ebmd_poi.id) == null))
        {
          // Raw units to world: scale to tree units, offset by the tile's corner, multiply by the
          // world factor and add the map origin.
          ebmd_poi.start_x = (ebmd_poi.start_x *  scale_x + cnvBBMinX) * EBMDConfig.WORLD_XFAC + config.bb.x;
          ebmd_poi.start_y = (ebmd_poi.start_y *  scale_y + cnvBBMinY) * EBMDConfig.WORLD_YFAC + config.bb.y;

          BoundingRegion bb = ebmd_request.bounding_boxes[ebmd_poi.type];

          // The per-type region is tested against the POI point itself, not against the tile.
          if (bb.contains(ebmd_poi.start_x, ebmd_poi.start_y))
          {
            //add to drawing list
            ebmd_poi.target_feature = new Feature();
            ebmd_poi.target_feature.properties = new ArrayPropertySet();
          }
        }
  		}
    }

    //-----------------------------------------------------------------------
    // check which edges really to be drawn
    //-----------------------------------------------------------------------

    /* run through all features and check edge bounding boxes */
    for (i = 0; i < ebmd_feature_num; i ++)
    {
      // Edges with a stored box are culled here, before their names and nodes are read. Edges
      // without one get a target now and are culled after their nodes yield a box.
      EBMDFeature feature = (EBMDFeature)ebmd_features.elementAt(i);

      /* check if feature has edge bounding box data in file */
      if (feature.edgeBBExists)
      {
        // read x/y space of edge bounding box
        feature.min_x = reader.readIntBits(config.coordinateSizeX - level);
        feature.min_y = reader.readIntBits(config.coordinateSizeY - level);
        feature.max_x = reader.readIntBits(config.coordinateSizeX - level);
        feature.max_y = reader.readIntBits(config.coordinateSizeY - level);

        // Converted to world units so they can be compared with the per-type minimums and regions;
        // an edge counts as too small only when both extents are below the minimum.
        feature.min_x = (feature.min_x * scale_x + cnvBBMinX) * EBMDConfig.WORLD_XFAC + config.bb.x;
        feature.min_y = (feature.min_y * scale_y + cnvBBMinY) * EBMDConfig.WORLD_YFAC + config.bb.y;
        feature.max_x = (feature.max_x * scale_x + cnvBBMinX) * EBMDConfig.WORLD_XFAC + config.bb.x;
        feature.max_y = (feature.max_y * scale_y + cnvBBMinY) * EBMDConfig.WORLD_YFAC + config.bb.y;

        // check if edge is big enough and in range of the bounding box
        if (((feature.max_x - feature.min_x) < ebmd_request.min_bb_widths[feature.type]) &&
            ((feature.max_y - feature.min_y) < ebmd_request.min_bb_heights[feature.type]))
          continue;

        BoundingRegion bb = ebmd_request.bounding_boxes[feature.type];

        if (!bb.intersects(feature.min_x, feature.min_y, feature.max_x-feature.min_x, feature.max_y-feature.min_y))
          continue;
      }

      // Skipped edges keep no target, so their later sections are read only to advance the stream.
      if (ebmd_request.shape_types[feature.type] != null)
      {
        /* request shape as feature shape */
        if (loader.getFeatureCollection().getFeature(feature.id) == null)
        {
          //add to drawing list
          feature.target_feature = new Feature();
          feature.target_feature.properties = new ArrayPropertySet();
        }
      }
    }

    //-----------------------------------------------------------------------
    // read feature names
    //-----------------------------------------------------------------------
    for (i = 0; i < ebmd_feature_num; i ++)
    {
      EBMDFeature ebmd_feature = (EBMDFeature)ebmd_features.elementAt(i);

      // read name entries for current edge
      if (ebmd_feature.nameExists)
      {
  			last = false;
        // Name entries are read for every edge to keep the stream aligned; only kept edges record
        // them, as IndexPair placeholders resolved after the walk.
        while (!last)
        {
          last = reader.readBit();

          // The index width depends on the name type and comes from the name tables.
          int type = reader.readIntBits(config.nameTypeSize);
          int indexBitSize = names.getNameBitSize(type);
          int index = reader.readIntBits(indexBitSize);

          if (ebmd_feature.target_feature != null)
          {
            String prop  = names.getNameType(type);
            IndexPair str_index = addStringToResolve(type, index);

            ebmd_feature.target_feature.properties.setProperty(prop, str_index);
          }
        }
      }
    }

    //-----------------------------------------------------------------------
    // read compressed nodes
    //-----------------------------------------------------------------------
    for (i = 0; i < ebmd_feature_num; i ++)
    {
      EBMDFeature ebmd_feature = (EBMDFeature)ebmd_features.elementAt(i);

      // Node positions are delta coded: each is relative to the previous node, starting from the
      // edge start, all in raw tile units.
      double last_x = ebmd_feature.start_x;
      double last_y = ebmd_feature.start_y;
      double dest_x, dest_y;

  		boolean node_last = false;
      // Without a stored box, one is built in world units from the start point and every node.
      if (!ebmd_feature.edgeBBExists)
      {
        /* only required if there is no bb for the edge */
  		  tmp_bb.clear();
        tmp_bb.addPoint((ebmd_feature.start_x * scale_x + cnvBBMinX) * EBMDConfig.WORLD_XFAC + config.bb.x,
                        (ebmd_feature.start_y * scale_y + cnvBBMinY) * EBMDConfig.WORLD_YFAC + config.bb.y);
      }
  		while (!node_last)
  		{
        node_last = reader.readBit(); //isLast

  			EBMDFeatureNode node = ebmd_feature.addNode();

  			// read start point for xbit
  			if (ebmd_feature.nodeBitSizeX < 0)
  			{
  				// Bit widths are read once per edge, at its first node, and reused for the
  				// remaining nodes.
  				ebmd_feature.nodeBitSizeX = reader.readIntBits(config.nodeBitsSize); /* XBitSize */
  			}

        /* node coordinates are relative to the previous node */
        node.dest_x = reader.readSignedBits(ebmd_feature.nodeBitSizeX);
  			if (ebmd_feature.nodeBitSizeY < 0)
  			{
  				ebmd_feature.nodeBitSizeY = reader.readIntBits(config.nodeBitsSize); /* YBitSize */
  			}
  			node.dest_y = reader.readSignedBits(ebmd_feature.nodeBitSizeY);

        // Example: start_x 100 with deltas +5 then -3 gives nodes at 105 and 102.
        node.dest_x += last_x;
        node.dest_y += last_y;

        last_x = node.dest_x;
        last_y = node.dest_y;

        if (!ebmd_feature.edgeBBExists)
        {
          /* only required if there is no bb for the edge */
          dest_x = (node.dest_x * scale_x + cnvBBMinX) * EBMDConfig.WORLD_XFAC + config.bb.x;
          dest_y = (node.dest_y * scale_y + cnvBBMinY) * EBMDConfig.WORLD_YFAC + config.bb.y;

          tmp_bb.addPoint(dest_x, dest_y);
        }

        /* length values are read but not used */
  			reader.readIntBits(config.lengthDimSize); /* LengthDimX */
        reader.readIntBits(config.lengthValueSize); /* lengthvalue */
  			node.oneway    = ebmd_feature.oneway;
  			// These three flags decide whether node names and extra shape points follow in later
  			// sections.
  			node.reverse   = reader.readBit();
  			node.nameExists  = reader.readBit();
  			node.pointExists = reader.readBit();
  		}

      if (!ebmd_feature.edgeBBExists)
      {
        // Culls edges without a stored box. Any names already read for such an edge remain
        // registered as placeholders, and the edge's later sections are still read to keep the
        // stream aligned.
        if (((tmp_bb.dx < ebmd_request.min_bb_widths[ebmd_feature.type])
             && (tmp_bb.dy < ebmd_request.min_bb_heights[ebmd_feature.type])) ||
            !ebmd_request.bounding_boxes[ebmd_feature.type].intersects(tmp_bb))
        {
          /* We'll not get drawn anyway - so spare us those time intensive operations! */
          ebmd_feature.target_feature = null;

          continue;
        }
      }
    }

    //-----------------------------------------------------------------------
    // read POI names
    //-----------------------------------------------------------------------
    if (poiListExists)
    {
      // POI names come after all edge nodes in the stream, so they can only be read here.
      for (i = 0; i < ebmd_poi_num; i ++)
      {
        EBMDFeature ebmd_poi = (EBMDFeature)ebmd_pois.elementAt(i);

        // read name entries for current poi
        if (attr_poi_info_list && ebmd_poi.nameExists)
        {
    			last = false;
          while (!last)
          {
            last = reader.readBit();

            int type = reader.readIntBits(config.nameTypeSize);
            int indexBitSize = names.getNameBitSize(type);
            int index = reader.readIntBits(indexBitSize);

            if (ebmd_poi.target_feature != null)
            {
              String prop  = names.getNameType(type);

              IndexPair str_index = addStringToResolve(type, index);

              ebmd_poi.target_feature.properties.setProperty(prop,
                  str_index);
            }
          }
        }

        // POIs become point features whose id is the header's bit position and whose type is
        // converted through config.getTypeCode.
        if ((ebmd_poi.target_feature != null) &&
            (!skip_add_features))
        {
          Feature feature = ebmd_poi.target_feature;

          feature.id    = ebmd_poi.id;
          feature.type  = config.getTypeCode(ebmd_poi.type);
          feature.shape = new DoublePointShape(ebmd_poi.start_x, ebmd_poi.start_y);

          features_to_add.addElement(feature);
        }
      }
    }

    //-----------------------------------------------------------------------
    // read node names
    //-----------------------------------------------------------------------
    for (i = 0; i < ebmd_feature_num; i ++)
    {
      EBMDFeature feature = (EBMDFeature)ebmd_features.elementAt(i);

      // Node names follow in edge-then-node order and are read even for dropped edges.
      for (int j = 0; j < feature.node_num; j ++)
      {
        EBMDFeatureNode node = feature.nodeList [j];

        // read name entries for current node
        if (node.nameExists)
        {
    			last = false;
          while (!last)
          {
            last = reader.readBit();

            int type = reader.readIntBits(config.nameTypeSize);
            int indexBitSize = names.getNameBitSize(type);
            int index = reader.readIntBits(indexBitSize);

            if (feature.target_feature != null)
            {
              String prop  = names.getNameType(type);
              IndexPair str_index = addStringToResolve(type, index);

              feature.target_feature.properties.setProperty(prop, str_index);
            }
          }
        }
      }
    }

    //-----------------------------------------------------------------------
    // convert all arcs to points using the 'nodes' coordinates
    //-----------------------------------------------------------------------
    for (i = 0; i < ebmd_feature_num; i ++)
    {
      EBMDFeature feature = (EBMDFeature)ebmd_features.elementAt(i);
      Feature target_feature = feature.target_feature;

      /* if there's no target_feature, skip node points */
      if (target_feature == null)
      {
        // Dropped edges still have their point data skipped bit for bit; the width fields are read
        // so that the skip lengths are right.
        for (int j = 0; j < feature.node_num; j ++)
        {
          EBMDFeatureNode node = feature.nodeList [j];

          if (!node.pointExists)
          {
            continue;
          }
          last = false;
          while (!last)
          {
            last = reader.readBit();

            if (node.pointBitSizeX < 0)
            {
              node.pointBitSizeX = reader.readIntBits(config.pointBitsSize);
            }
            reader.skipBits(node.pointBitSizeX);
            if (node.pointBitSizeY < 0)
            {
              node.pointBitSizeY = reader.readIntBits(config.pointBitsSize);
            }
            reader.skipBits(node.pointBitSizeY);
          }
        }
        continue;
      }

			String shape_type  = ebmd_request.shape_types[feature.type];
      DoublePointBufferShape shape;

			// Only the LineString and LinearRing prefixes produce shapes; other types log a
			// warning and the edge is not queued.
			if (shape_type.startsWith("LineString"))
			{
        shape = new DoublePointBufferShape(DoubleGeometry.TYPE_LINE);
			}
			else
			if (shape_type.startsWith("LinearRing"))
			{
        shape = new DoublePointBufferShape(DoubleGeometry.TYPE_AREA);
			}
      else
      {
        Debug.warning("shape type >" + shape_type + "< not handled");

        continue;
      }

			double x, y;

      /* Add start point */
      x = (feature.start_x * scale_x + cnvBBMinX) * EBMDConfig.WORLD_XFAC + config.bb.x;
      y = (feature.start_y * scale_y + cnvBBMinY) * EBMDConfig.WORLD_YFAC + config.bb.y;
      shape.addPoint(x, y);

      // Intermediate points are delta coded from the previous point; after each node the base
      // resets to that node's position, so the points before a node chain from the preceding node.
      double last_x = feature.start_x;
      double last_y = feature.start_y;

      /* Add all other points */
      for (int j = 0; j < feature.node_num; j ++)
      {
        EBMDFeatureNode node = feature.nodeList [j];

        if (node.pointExists)
        {
          /* Really read points */
    			last = false;
          while (!last)
          {
            last = reader.readBit();

            if (node.pointBitSizeX < 0)
            {
              node.pointBitSizeX = reader.readIntBits(config.pointBitsSize);
            }
            double dx = reader.readSignedBits(node.pointBitSizeX);
            if (node.pointBitSizeY < 0)
            {
              node.pointBitSizeY = reader.readIntBits(config.pointBitsSize);
            }
            double dy = reader.readSignedBits(node.pointBitSizeY);

            dx += last_x;
            dy += last_y;

            last_x = dx;
            last_y = dy;

            dx = (dx * scale_x + cnvBBMinX) * EBMDConfig.WORLD_XFAC + config.bb.x;
            dy = (dy * scale_y + cnvBBMinY) * EBMDConfig.WORLD_YFAC + config.bb.y;

            shape.addPoint(dx, dy);
          }
        }

        last_x = node.dest_x;
        last_y = node.dest_y;

        // The node itself closes each segment, after its intermediate points.
        x = (node.dest_x * scale_x + cnvBBMinX) * EBMDConfig.WORLD_XFAC + config.bb.x;
        y = (node.dest_y * scale_y + cnvBBMinY) * EBMDConfig.WORLD_YFAC + config.bb.y;

        shape.addPoint(x, y);
      }

      /* optimize the array size */
      shape.trim();

      /* set drawing information */
      target_feature.id = feature.id;
      // The id is the bit position of the edge header, the same value checked with getFeature so
      // an edge is not loaded twice.
      target_feature.type = config.getTypeCode(feature.type);
      target_feature.shape = shape;

      /* and add it to the drawing list */
      if (!skip_add_features)
        features_to_add.addElement(target_feature);
    }

    // Returned even when entries are -1, so walk decides for each child separately.
    return(subtile_addresses);
  }


  /**
   * Rejects compact codes that are out of range or not listed by the current tile, so a corrupt
   * stream fails with IOException instead of an array index error.
   */
  private int typeCodeAt(int internalCode) throws Exception
  {
    if ((internalCode < 0) || (internalCode >= typeCodes.length) || (typeCodes[internalCode] < 0))
      throw new IOException("invalid type code index " + internalCode);
    return(typeCodes[internalCode]);
  }

  /**
   * Adjust the bounding box of the current position.
   *
   * @param position The description of the position.
   */
  private void adjustBB(byte[] position)
  {
    double bbMinX = 0.0;
		double bbMinY = 0.0;
		// The root box is 2^(32 - bbBitSize) tree units on each side; for bbBitSize 8 that is 4 *
		// 2^22 = 2^24, and each recorded position halves it.
		double bbD = 4.0 * (double) (1 << (32 - config.bbBitSize - 2));
		double bbMaxX = bbD;
		double bbMaxY = bbD;

    // Replays the path from the root: at level 1 with position 3 and a 2^24 root, minX becomes
    // 2^23 and maxY becomes 2^23, the right bottom quarter.
    for(int depth=0;depth<level;depth++)
		{
			double dX = (bbMaxX - bbMinX) / 2.0;
			double dY = (bbMaxY - bbMinY) / 2.0;

			switch (position[depth])
			{
				case 1: /* left bottom */
					bbMaxX -= dX;
					bbMaxY -= dY;
					break;
				case 2: /* left top */
					bbMaxX -= dX;
					bbMinY += dY;
					break;
				case 3: /* right bottom */
					bbMinX += dX;
					bbMaxY -= dY;
					break;
				case 4: /* right top */
					bbMinX += dX;
					bbMinY += dY;
					break;
        // An invalid position is only logged, leaving the box unchanged at that depth.
        default:
          Debug.error("invalid position value "+position[depth]);
			}
		}

    // Kept in tree units for readTile's coordinate conversion; orgBB receives the same box in
    // world units.
    cnvBBMinX   = bbMinX;
		cnvBBMinY   = bbMinY;

    if (orgBB == null)
      orgBB = new BoundingBox();

		orgBB.x  = cnvBBMinX * EBMDConfig.WORLD_XFAC;
    orgBB.x += config.bb.x;
		orgBB.y  = cnvBBMinY * EBMDConfig.WORLD_YFAC;
    orgBB.y += config.bb.y;
		orgBB.dx = (bbMaxX-bbMinX) * EBMDConfig.WORLD_XFAC;
		orgBB.dy = (bbMaxY-bbMinY) * EBMDConfig.WORLD_YFAC;
  }
}

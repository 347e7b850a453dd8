/*
 * Decodes a bit-packed quadtree of map tiles into Feature objects for a set of load requests.
 * handleRequests starts lazy header initialisation through checkInit. walk then descends
 * recursively from the root tile, using adjustBB to derive each tile's box from the quadrant path
 * in levelPosition and pruning tiles that are too small or outside the request. readTile reads one
 * tile in strict bit order: type masks, child addresses, area/edge/POI headers, node deltas, names
 * and intermediate points. It reads past the bits of unwanted features rather than seeking over
 * them, and queues finished features whose name properties still hold IndexPair placeholders.
 * flushFeatures resolves all pending placeholders in sorted order, adds the features to the
 * loader's collection and restores the reader position; the reader, level, tile box and scratch
 * boxes are mutable state shared across the whole recursion.
 */
package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.geo.shape.CompressedShape;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;
import com.galrodor.map.geomap.geo.shape.DoublePointShape;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;
import com.galrodor.map.geomap.util.io.BitReader;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class EBMDFileHandlerV06 implements EBMDFileHandler
{
	/**
	 * Property key that flushFeatures treats specially: when the resolved value under this key is
	 * an Integer, it becomes the feature's level via setLevel instead of being stored as a
	 * property.
	 */
	private static final String KEY_LEVEL = "Ebene" ;

	// conversion factors from internal to world coordinates
	private static final double FACTOR_X = EBMDConfig.WORLD_XFAC;
	private static final double FACTOR_Y = EBMDConfig.WORLD_YFAC;

	// tolerance used for compressed shapes
	private static final double COMPRESSION = 1e-06;

	/**
	 *
	 * @param loader EBMDFeatureLoaderBase
	 */
	public EBMDFileHandlerV06(EBMDFeatureLoaderBase loader,String ebmd_location,BitReader reader)
	{
		// Nothing is read from the reader here; the file headers are parsed lazily on the first
		// call that goes through checkInit.
		this.loader = loader;
		this.ebmd_location = ebmd_location;
		this.reader = reader;

		Debug.output("use " + getClass().toString() + " for " + ebmd_location);
	}

	public void init(SDFNode props,StreamLocator locator) throws Exception
	{
		// Only options are read here, not the file: with skipAddFeatures set, shapes are still
		// decoded but never queued, and featureBufferSize is the queue length above which readTile
		// flushes early; the default MAX_VALUE means the only flush is the final one in
		// handleRequests.
		skip_add_features = props.getBoolean("skipAddFeatures",false);
		feature_buffer_size = props.getInteger("featureBufferSize",Integer.MAX_VALUE);
	}

	/**
	 * Shared by all instances; it fixes the order in which flushFeatures looks up pending string
	 * indices.
	 */
	static IndexPairComparator comparator = new IndexPairComparator();

	public void setBitReader(BitReader reader)
	{
		this.reader = reader;
	}


// --- private

	private IndexPair addStringToResolve(int type,int index)
	{
		// Deduplicates through the Hashtable using IndexPair equality, so every property that
		// refers to the same (type,index) holds the same canonical instance; the map value stays
		// the pair itself until flushFeatures replaces it with the resolved value.
		IndexPair str_index = new IndexPair(type,index);
		IndexPair existing_index = (IndexPair)strings_to_resolve.get(str_index);
		if( existing_index == null )
		{
			strings_to_resolve.put(str_index,str_index);
		}
		else
		{
			str_index = existing_index;
		}

		return str_index;
	}

// ---

	protected void init() throws Exception
	{
		// Config, names and the optional name-feature block are read in this order because each
		// continues from the reader's current bit position; a failure is logged and rethrown so
		// that checkInit can mark the handler as failed.
		config = new EBMDConfig();
		try
		{
			config.init(reader);
		}
		catch (Exception ex)
		{
			Debug.error("Error while reading EBMD configuration (" + ex + ")");
			ex.printStackTrace();
			throw ex;
		}

		config.map_name = ebmd_location;

		names = new EBMDNamesCached();
	  names.init(reader);
		Debug.output(names.toString());


		if( config.blockNameFeatureIndex )
		{
			nameFeatures = new EBMDNameFeatures();
			nameFeatures.init(reader);
		}

		// The bit position right after the headers is the root tile record, where every walk
		// begins.
		startAddress = reader.tellBit();

		attr_poi_info_list = config.attrUsed("poiNameList");
		attr_poi_list = config.attrUsed("poiList");
		attr_edge_bb_exists = config.attrUsed("edgeBBExists");

		// Grid units per stored coordinate step; for example, bbBitSize 4 and coordinateSizeX 20
		// give 1<<8 = 256, so 2^20 steps of 256 cover the 2^28-unit root square that adjustBB
		// computes for the same bbBitSize.
		scale_x = (1 << (32 - config.bbBitSize - config.coordinateSizeX));
		scale_y = (1 << (32 - config.bbBitSize - config.coordinateSizeY));

		// levelPosition holds one quadrant number (1 to 4) per depth, so its length caps the
		// recursion in walk; the two type arrays have one slot per bit of the corresponding type
		// mask.
		levelPosition = new byte[config.maxTileDepth];
		allTypeCodes = new int[config.allTypeCodeBitMask];
		tileTypeCodes = new int[config.tileTypeCodeBitMask];
	}

	public void dispose()
	{
		Debug.output("dispose EBMDFile >" + ebmd_location + "<");
		reader.dispose();
	}

	public EBMDConfig getConfig()
	{
		return config;
	}

	public EBMDFeatureLoaderBase getLoader()
	{
		return loader;
	}

	/**
	 * Returns the bounding box of this EBMD file.
	 */
	public void getBoundingBox(BoundingBox bb)
	{
		// Calling this forces lazy initialisation; a handler whose init failed reports a cleared
		// box.
		if( !checkInit() )
		{
			bb.clear();
		}
		else
		{
			bb.x = config.bbMinX;
			bb.y = config.bbMinY;
			bb.dx = config.bbMaxX - config.bbMinX;
			bb.dy = config.bbMaxY - config.bbMinY;
		}
	}

	protected boolean checkInit()
	{
		boolean ok;
		// The failure flag is sticky: after one failed init every later call returns false without
		// retrying, while a non-null config means init already succeeded.
		if( failed )
		{
			ok = false;
		}
		else if( config != null )
		{
			ok = true;
		}
		else
		{
			try
			{
				init();
				ok = true;
			}
			catch(Exception ex)
			{
				failed = true;
				Debug.warning("could not initialize ebmd file handler (" + ex.getMessage() + ")");
				ex.printStackTrace();

				ok = false;
			}
		}

		return ok;
	}

	public void handleRequests(FeatureLoadRequest[] requests) throws Exception
	{
		if( checkInit() )
		{
			// The requests are kept, and an EBMDLoadRequest is built from them; walk and readTile
			// read its overall box, per-type boxes, minimum sizes and shape_types as filters.
			feature_requests = requests;
			ebmd_request = new EBMDLoadRequest(this,requests);
			long start = System.currentTimeMillis();
			handleRequests();
			long end = System.currentTimeMillis();
			Debug.output("loading requests handled for " + ebmd_location + " (" + (end-start) + "ms)");
		}
	}

	public void handleRequests() throws Exception
	{
		// level must be reset to 0 so adjustBB yields the root box; after the walk, the last
		// queued features are flushed and the pool counts are reset.
		level = 0;
		tileCounter = 0;

		long walkStart = System.currentTimeMillis();
		walk(startAddress);

		flushFeatures();

		long walkTime = System.currentTimeMillis() - walkStart;
		Debug.output("handled " + tileCounter + " tiles in " + walkTime + "ms");

		clearEBMDAreaFeatures();
		clearEBMDLineFeatures();
		clearEBMDPointFeatures();
	}

// ---

	private void flushFeatures() throws Exception
	{
		// The name lookups below may move the shared reader, so the position is saved and restored
		// at the end; this allows a flush from inside readTile without disturbing tile parsing.
		long pos = reader.tellBit();

		// resolve string value indices
		Enumeration indices = strings_to_resolve.elements();
		// Only distinct pairs are present, because addStringToResolve stores each (type,index)
		// once.
		while(indices.hasMoreElements())
		{
			sorted_string_indices.addObject(indices.nextElement());
		}

		// After sorting, all string positions are fetched first and the values afterwards, both in
		// comparator order.
		sorted_string_indices.sort(comparator);

		int i;
		// create positions list
		string_positions.setSize(sorted_string_indices.size);
		for(i=0; i<sorted_string_indices.size; i++)
		{
			IndexPair str_index = (IndexPair)sorted_string_indices.obj[i];
			string_positions.obj[i] = names.getStringPosition(str_index);
		}

		// fill in resolved indices
		for(i=0; i<sorted_string_indices.size; i++)
		{
			IndexPair str_index = (IndexPair)sorted_string_indices.obj[i];
			IndexPair str_pos = (IndexPair)string_positions.obj[i];
			Object value = names.getStringValue(str_pos);
			// The map value changes from the IndexPair placeholder to the resolved value, so the
			// loop over features below can look up each placeholder and get its string.
			strings_to_resolve.put(str_index,value);
		}

		string_positions.clear();
		sorted_string_indices.clear();

		// resolve
		int size = features_to_add.size();
		for(i=0; i<size; i++)
		{
			// Each queued feature has its IndexPair-valued properties swapped for resolved values;
			// other values, and placeholders with no resolved value, are left as they are.
			Feature feature = (Feature)features_to_add.elementAt(i);

			Enumeration names = feature.properties.getPropertyNames();
			while(names.hasMoreElements())
			{
				String key = (String)names.nextElement();
				Object value = feature.properties.getProperty(key);

				if( value instanceof IndexPair )
				{
					Object realValue = strings_to_resolve.get(value);
					if( realValue != null )
					{
						// check for level
						if( KEY_LEVEL.equals(key) && realValue instanceof Integer )
						{
							feature.setLevel(((Integer)realValue).intValue());
						}
						else
						{
							feature.properties.setProperty(key,realValue);
						}
					}
				}
			}

			// Features reach the loader's collection only here, after their names are resolved.
			loader.getFeatureCollection().addFeature(feature);
		}
		features_to_add.removeAllElements();
		// Clearing is sound at this point because every queued feature holding a placeholder has
		// just been processed and removed.
		strings_to_resolve.clear();

		reader.seekBit(pos);
	}

// --- area feature

	private void clearEBMDAreaFeatures()
	{
		ebmd_area_feature_num = 0;
	}

	private EBMDFeature addEBMDAreaFeature()
	{
		// The pool array doubles when full (10, 20, 40 and so on), and entries are reused from
		// tile to tile because the count is reset per tile; readTile rewrites the header fields of
		// each returned feature.
		if( ebmd_area_feature_num == ebmd_area_features.length )
		{
			EBMDFeature newFeatures[] = new EBMDFeature[ebmd_area_feature_num*2];
			System.arraycopy(ebmd_area_features,0,newFeatures,0,ebmd_area_feature_num);
			ebmd_area_features = newFeatures;
		}

		EBMDFeature feature;
		feature = ebmd_area_features[ebmd_area_feature_num];
		if( feature == null )
		{
			feature = new EBMDFeature(config,4);
			ebmd_area_features[ebmd_area_feature_num] = feature;
		}
		else
		{
			feature.cleanup();
		}
		++ebmd_area_feature_num;

		return feature;
	}

// --- line feature

	private void clearEBMDLineFeatures()
	{
		ebmd_line_feature_num = 0;
	}

	private EBMDFeature addEBMDLineFeature()
	{
		// Same pooling scheme as the area pool, holding line features.
		if( ebmd_line_feature_num == ebmd_line_features.length )
		{
			EBMDFeature newFeatures[] = new EBMDFeature[ebmd_line_feature_num*2];
			System.arraycopy(ebmd_line_features,0,newFeatures,0,ebmd_line_feature_num);
			ebmd_line_features = newFeatures;
		}

		EBMDFeature feature;
		feature = ebmd_line_features[ebmd_line_feature_num];
		if( feature == null )
		{
			feature = new EBMDFeature(config,2);
			ebmd_line_features[ebmd_line_feature_num] = feature;
		}
		else
		{
			feature.cleanup();
		}
		++ebmd_line_feature_num;

		return feature;
	}

// --- point feature

	private void clearEBMDPointFeatures()
	{
		ebmd_point_feature_num = 0;
	}

	private EBMDFeature addEBMDPointFeature()
	{
		// Same pooling scheme as the area pool, holding POI features.
		if( ebmd_point_feature_num == ebmd_point_features.length )
		{
			EBMDFeature newFeatures[] = new EBMDFeature[ebmd_point_feature_num*2];
			System.arraycopy(ebmd_point_features,0,newFeatures,0,ebmd_point_feature_num);
			ebmd_point_features = newFeatures;
		}

		EBMDFeature feature;
		feature = ebmd_point_features[ebmd_point_feature_num];
		if( feature == null )
		{
			feature = new EBMDFeature(config,1);
			ebmd_point_features[ebmd_point_feature_num] = feature;
		}
		else
		{
			feature.cleanup();
		}
		++ebmd_point_feature_num;

		return feature;
	}

// ---

	void walk(long addr) throws Exception
	{
		// The abort flag is checked at every tile, so an abort unwinds the whole recursion;
		// handleRequests still flushes whatever was already queued.
		if( loader.isAbortRequest() )
		{
			Debug.output("abort requested");
			return;
		}

		// Recomputes orgBB and cnvBBMinX/Y for this tile from the first level entries of
		// levelPosition.
		adjustBB(levelPosition);
		// A tile below the request minimum in both dimensions is skipped together with its whole
		// subtree, since subtiles are only smaller.
		if( orgBB.dx < ebmd_request.min_bb_width && orgBB.dy < ebmd_request.min_bb_height )
		{
			// tile too small, skip
		}
		else if( !ebmd_request.bounding_box.intersects(orgBB) )
		{
			// tile outside the requested region, skip
		}
		else
		{
			++tileCounter;

			// The seek is needed because reading the previous tile, or its subtree, left the
			// reader elsewhere; addr is an absolute bit position.
			reader.seekBit(addr);

			long subtile_addresses[] = readTile();
			if( subtile_addresses != null )
			{
				// The depth is checked before incrementing; with maxTileDepth 8, a tile at level 8
				// that still has children throws.
				if( level >= levelPosition.length )
				{
					throw new Exception("tile depth exceeds maximum of " + levelPosition.length + " in " + ebmd_location);
				}
				++level;
				if( subtile_addresses[0] >= 0 )
				{
					// The quadrant is written before each child walk so that the child's adjustBB
					// sees its own path; siblings overwrite the same slot in turn.
					levelPosition[level-1] = 1;
					walk(subtile_addresses[0]);
				}
				if( subtile_addresses[1] >= 0 )
				{
					levelPosition[level-1] = 2;
					walk(subtile_addresses[1]);
				}
				if( subtile_addresses[2] >= 0 )
				{
					levelPosition[level-1] = 3;
					walk(subtile_addresses[2]);
				}
				if( subtile_addresses[3] >= 0 )
				{
					levelPosition[level-1] = 4;
					walk(subtile_addresses[3]);
				}
				--level;
			}
		}
	}

	/**
	 * Reads the tile at the current position.
    * @return the subtile addresses for the next level or null if pruning was done.
	 */
	long[] readTile() throws Exception
	{
		// Each entry ends up as the child's bit address, or -1 when that child is absent.
		long subtile_addresses[] = new long[4];
		boolean areaListExists, edgeListExists, poiListExists = false;
		int i,l,type;

		int c, allTypeCodeNum, tileTypeCodeNum, typeCodeBitSize;

		// clear fields of type bit infos
		for(i=0; i<allTypeCodes.length; allTypeCodes[i++] = -1);
		for(i=0; i<tileTypeCodes.length; tileTypeCodes[i++] = -1);

		// Pool counts restart so that the lists below hold only this tile's features.
		clearEBMDAreaFeatures();
		clearEBMDLineFeatures();
		clearEBMDPointFeatures();

		// read active type bits and create the allTypeCode field
		boolean can_have_features = false;
		// The first mask has one bit per type code in the config; a set bit marks a type present
		// in this tile or below, and allTypeCodes collects those type indices densely.
		allTypeCodeNum=0;
		for(i=0; i<config.allTypeCodeBitMask; i++)
		{
			if( reader.readBit() )
			{
				// make type active
				allTypeCodes[allTypeCodeNum++] = i;

				// A type makes the subtree worth reading only if it is requested and the tile
				// reaches that type's minimum width or height.
				if( ebmd_request.shape_types[i] != null
						&& (orgBB.dx >= ebmd_request.min_bb_widths[i] || orgBB.dy >= ebmd_request.min_bb_heights[i]) )
				{
					// check this level and all below for features we can handle
					can_have_features = true;
				}
			}
		}

		// Returning null stops walk from descending, and the remainder of the tile record is never
		// read.
		if( !can_have_features )
		{
			// no requested feature in this tile or below
			return null;
		}
		else
		{
			// all type codes found,read tile type bits
			boolean addr_exist;
			boolean has_feature_here = false;
			tileTypeCodeNum = 0;
			// The second mask has one bit only per type set in the first mask, so its length is
			// allTypeCodeNum; set bits mark types with features in this tile itself.
			for(i=0; i<allTypeCodeNum; i++)
			{
				if( reader.readBit() )
				{
					tileTypeCodes[tileTypeCodeNum++] = allTypeCodes[i];
					l = allTypeCodes[i];
					if( ebmd_request.shape_types[l] != null
							&& (orgBB.dx >= ebmd_request.min_bb_widths[l] || orgBB.dy >= ebmd_request.min_bb_heights[l]))
					{
						// check this level
						has_feature_here = true;
					}
				}
			}

			// get the bit size of a type code
			typeCodeBitSize = 0;
			// Bits needed to index tileTypeCodeNum entries: 5 types give l=4, then 2, 1, 0, so 3
			// bits; 4 types give 2 bits; a single type gives 0 bits.
			l = tileTypeCodeNum-1;
			while(l > 0)
			{
				typeCodeBitSize++;
				l >>= 1;
			}

			// read which subtile addresses exist
			addr_exist = reader.readBit();
			// The four presence bits come before any address; 0 marks a present child until the
			// address is read below.
			subtile_addresses[0] = addr_exist ? 0 : -1;

			addr_exist = reader.readBit();
			subtile_addresses[1] = addr_exist ? 0 : -1;

			addr_exist = reader.readBit();
			subtile_addresses[2] = addr_exist ? 0 : -1;

			addr_exist = reader.readBit();
			subtile_addresses[3] = addr_exist ? 0 : -1;

			// read subtiles
			if( subtile_addresses[0] >= 0 )
			{
				// Child addresses have a fixed width of subTileAddressSize bits, and walk treats
				// them as absolute bit positions.
				subtile_addresses[0] = reader.readLongBits(config.subTileAddressSize);
			}
			if( subtile_addresses[1] >= 0 )
			{
				subtile_addresses[1] = reader.readLongBits(config.subTileAddressSize);
			}
			if( subtile_addresses[2] >= 0 )
			{
				subtile_addresses[2] = reader.readLongBits(config.subTileAddressSize);
			}
			if( subtile_addresses[3] >= 0 )
			{
				subtile_addresses[3] = reader.readLongBits(config.subTileAddressSize);
			}

			// No requested type has features in this tile, but children may, so the addresses are
			// returned without reading the feature lists.
			if( !has_feature_here )
			{
				return subtile_addresses;
			}

			// load geometries ?

			final FeatureCollection collection = loader.getFeatureCollection();
			if( collection == null )
			{
				// loading aborted
				return null;
			}

			// read list exists bits
			areaListExists = reader.readBit();
			edgeListExists = reader.readBit();
			if( attr_poi_list )
			{
				poiListExists = reader.readBit();
			}

			// read area list
			if( areaListExists )
			{
				boolean last = false;
				// Lists have no count; each entry starts with a bit that is set on the last entry.
				while(!last)
				{
					last = reader.readBit();
					EBMDFeature ebmd_area_feature = addEBMDAreaFeature();

					// The id is the bit position of the entry record, which is distinct for each
					// feature in the file and the same on every load, so collection.getFeature(id)
					// detects features loaded earlier.
					ebmd_area_feature.id = reader.tellBit();

					c = reader.readIntBits(typeCodeBitSize);
					// c is an index into this tile's type list, which maps it to the global type
					// index.
					ebmd_area_feature.type = tileTypeCodes[c];

					// Start coordinates are relative to the tile's min corner and lose one bit per
					// level because each level halves the extent; for example, 20 bits at the root
					// become 17 at level 3.
					ebmd_area_feature.start_x = reader.readLongBits(config.coordinateSizeX - level);
					ebmd_area_feature.start_y = reader.readLongBits(config.coordinateSizeY - level);
					ebmd_area_feature.nameExists = reader.readBit();

					// A value of -1 means the node delta widths are not read yet; the first node
					// of the feature reads them.
					ebmd_area_feature.nodeBitSizeX = -1;
					ebmd_area_feature.nodeBitSizeY = -1;
				}
			}

			// read edge list
			if( edgeListExists )
			{
				boolean last = false;
				while(!last)
				{
					last = reader.readBit();
					EBMDFeature ebmd_line_feature = addEBMDLineFeature();

					ebmd_line_feature.id = reader.tellBit();

					c = reader.readIntBits(typeCodeBitSize);
					ebmd_line_feature.type = tileTypeCodes[c];

					ebmd_line_feature.start_x = reader.readLongBits(config.coordinateSizeX - level);
					ebmd_line_feature.start_y = reader.readLongBits(config.coordinateSizeY - level);
					ebmd_line_feature.oneway = reader.readBit();
					// The per-edge bounding box bit appears only when the config uses the
					// edgeBBExists attribute.
					if( attr_edge_bb_exists )
					{
						ebmd_line_feature.edgeBBExists = reader.readBit();
					}
					ebmd_line_feature.nameExists = reader.readBit();

					ebmd_line_feature.nodeBitSizeX = -1;
					ebmd_line_feature.nodeBitSizeY = -1;
				}
			}

			// read poi list
			if( poiListExists )
			{
				boolean last = false;
				while(!last)
				{
					last = reader.readBit();
					EBMDFeature ebmd_poi = addEBMDPointFeature();

					ebmd_poi.id = reader.tellBit();

					c = reader.readIntBits(typeCodeBitSize);
					ebmd_poi.type = tileTypeCodes[c];

					ebmd_poi.start_x = reader.readLongBits(config.coordinateSizeX - level);
					ebmd_poi.start_y = reader.readLongBits(config.coordinateSizeY - level);

					if( attr_poi_info_list )
					{
						ebmd_poi.nameExists = reader.readBit();
					}

					// A POI is converted to world coordinates only when it is requested and not
					// already loaded; otherwise start_x/start_y keep the raw tile-relative value.
					if( ebmd_request.shape_types[ebmd_poi.type] != null )
					{
						if( collection.getFeature(ebmd_poi.id) == null )
						{
							// Conversion from tile-relative to world coordinates: raw 10 with
							// scale 256 and cnvBBMinX 1024 gives (2560 + 1024) * FACTOR_X +
							// config.bb.x.
							ebmd_poi.start_x = (ebmd_poi.start_x*scale_x + cnvBBMinX) * FACTOR_X + config.bb.x;
							ebmd_poi.start_y = (ebmd_poi.start_y*scale_y + cnvBBMinY) * FACTOR_Y + config.bb.y;

							// check position
							BoundingRegion bb = ebmd_request.bounding_boxes[ebmd_poi.type];
							if( bb.contains(ebmd_poi.start_x,ebmd_poi.start_y) )
							{
								// load as a feature
								ebmd_poi.target_feature = new Feature();
								ebmd_poi.target_feature.properties = new ArrayPropertySet();
							}
						}
					}
				}
			}

			// read area node infos
			for(i=0; i<ebmd_area_feature_num; i++)
			{
				boolean lastNode;
				EBMDFeature ebmd_area_feature;
				double last_x,last_y;

				ebmd_area_feature = ebmd_area_features[i];
				last_x = ebmd_area_feature.start_x;
				last_y = ebmd_area_feature.start_y;
				tmp_bb.clear();
				tmp_bb.addPoint((ebmd_area_feature.start_x*scale_x + cnvBBMinX) * FACTOR_X + config.bb.x, (ebmd_area_feature.start_y*scale_y + cnvBBMinY) * FACTOR_Y + config.bb.y);

				lastNode=false;
				while(!lastNode)
				{
					lastNode = reader.readBit();
					EBMDFeatureNode node = ebmd_area_feature.addNode();

					if( ebmd_area_feature.nodeBitSizeX < 0 )
					{
						// Each width is read once per feature and then used for every node's
						// signed delta.
						ebmd_area_feature.nodeBitSizeX = reader.readIntBits(config.edgeNodeBitsSize);
					}
					node.dest_x = reader.readSignedBits(ebmd_area_feature.nodeBitSizeX);
					if( ebmd_area_feature.nodeBitSizeY < 0 )
					{
						ebmd_area_feature.nodeBitSizeY = reader.readIntBits(config.edgeNodeBitsSize);
					}
					node.dest_y = reader.readSignedBits(ebmd_area_feature.nodeBitSizeY);

					// node coordinates are relative to the previous node
					node.dest_x += last_x;
					node.dest_y += last_y;

					last_x = node.dest_x;
					last_y = node.dest_y;

					tmp_bb.addPoint((last_x*scale_x + cnvBBMinX) * FACTOR_X + config.bb.x,
						(last_y*scale_y + cnvBBMinY) * FACTOR_Y + config.bb.y);

					// A set bit means intermediate points for this node follow later, in the
					// area-finishing pass.
					node.pointExists = reader.readBit();
				}

				// check if feature of this type is requested by the loader
				if( ebmd_request.shape_types[ebmd_area_feature.type] != null )
				{
					// Features already in the collection are not rebuilt; the others are dropped
					// when below the type's minimum size in both dimensions or outside the type's
					// region.
					if( collection.getFeature(ebmd_area_feature.id) == null )
					{
						// skip features too small or outside the requested region
						if( (tmp_bb.dx < ebmd_request.min_bb_widths[ebmd_area_feature.type]
									&& tmp_bb.dy < ebmd_request.min_bb_heights[ebmd_area_feature.type])
							 || !ebmd_request.bounding_boxes[ebmd_area_feature.type].intersects(tmp_bb) )
						{
							ebmd_area_feature.target_feature = null;
						}
						else
						{
							// load as a feature
							ebmd_area_feature.target_feature = new Feature();
							ebmd_area_feature.target_feature.properties = new ArrayPropertySet();
						}
					}
				}
			}

			// read area names
			for(i=0; i<ebmd_area_feature_num; i++)
			{
				EBMDFeature ebmd_area_feature = ebmd_area_features[i];

				if( ebmd_area_feature.nameExists )
				{
					boolean lastName = false;
					while(!lastName)
					{
						// Name records are read even when no Feature is built, because their bits
						// must be consumed to stay aligned; kept names are stored as IndexPair
						// placeholders under the name type's property key.
						lastName = reader.readBit();
						type = reader.readIntBits(config.nameTypeSize);
						// The width of the string index depends on the name type.
						int indexBitSize = names.getNameBitSize(type);
						int index = reader.readIntBits(indexBitSize);

						if( ebmd_area_feature.target_feature != null )
						{
							String propType = names.getNameType(type);
							IndexPair str_index = addStringToResolve(type,index);
							ebmd_area_feature.target_feature.properties.setProperty(propType,str_index);
						}
					}
				}
			}

			// read edge info for every edge segment
			for(i=0; i<ebmd_line_feature_num; i++)
			{
				EBMDFeature ebmd_line_feature = ebmd_line_features[i];

				// read edge bb at first
				if( ebmd_line_feature.edgeBBExists )
				{
					// With a stored edge box, filtering happens before the nodes are read; the
					// continue statements skip the target assignment below for this feature.
					ebmd_line_feature.min_x = reader.readLongBits(config.coordinateSizeX - level);
					ebmd_line_feature.min_y = reader.readLongBits(config.coordinateSizeY - level);
					ebmd_line_feature.max_x = reader.readLongBits(config.coordinateSizeX - level);
					ebmd_line_feature.max_y = reader.readLongBits(config.coordinateSizeY - level);

					// transform to normal coordinate system
					ebmd_line_feature.min_x = (ebmd_line_feature.min_x*scale_x + cnvBBMinX) * FACTOR_X + config.bb.x;
					ebmd_line_feature.min_y = (ebmd_line_feature.min_y*scale_y + cnvBBMinY) * FACTOR_Y + config.bb.y;
					ebmd_line_feature.max_x = (ebmd_line_feature.max_x*scale_x + cnvBBMinX) * FACTOR_X + config.bb.x;
					ebmd_line_feature.max_y = (ebmd_line_feature.max_y*scale_y + cnvBBMinY) * FACTOR_Y + config.bb.y;

					// too small for this type
					if( ebmd_line_feature.max_x - ebmd_line_feature.min_x < ebmd_request.min_bb_widths[ebmd_line_feature.type]
						 && ebmd_line_feature.max_y - ebmd_line_feature.min_y < ebmd_request.min_bb_heights[ebmd_line_feature.type] )
					{
						continue;
					}

					BoundingRegion bb = ebmd_request.bounding_boxes[ebmd_line_feature.type];
					if( !bb.intersects(ebmd_line_feature.min_x,ebmd_line_feature.min_y,ebmd_line_feature.max_x-ebmd_line_feature.min_x,ebmd_line_feature.max_y-ebmd_line_feature.min_y) )
					{
						// does not intersect
						continue;
					}
				}

				// check if feature of this type is requested by the loader

				if( ebmd_request.shape_types[ebmd_line_feature.type] != null )
				{
					// Requested, not-yet-loaded edges get a Feature here; edges without a stored
					// box may still be dropped after their nodes are read.
					if( collection.getFeature(ebmd_line_feature.id) == null )
					{
						// load as a feature
						ebmd_line_feature.target_feature = new Feature();
						ebmd_line_feature.target_feature.properties = new ArrayPropertySet();
					}
				}
			}

			// read edge node infos
			for(i=0; i<ebmd_line_feature_num; i++)
			{
				boolean lastNode;
				EBMDFeature ebmd_line_feature;
				double last_x,last_y;

				ebmd_line_feature = ebmd_line_features[i];
				last_x = ebmd_line_feature.start_x;
				last_y = ebmd_line_feature.start_y;

				// Without a stored edge box, tmp_bb is built from the start point and nodes for
				// the late filter below.
				if( !ebmd_line_feature.edgeBBExists )
				{
					// edge bb does not exist
					// initialize ourself
					tmp_bb.clear();
					tmp_bb.addPoint((ebmd_line_feature.start_x*scale_x + cnvBBMinX) * FACTOR_X + config.bb.x, (ebmd_line_feature.start_y*scale_y + cnvBBMinY) * FACTOR_Y + config.bb.y);
				}

				lastNode=false;
				while(!lastNode)
				{
					lastNode = reader.readBit();
					EBMDFeatureNode node = ebmd_line_feature.addNode();

					if( ebmd_line_feature.nodeBitSizeX < 0 )
					{
						ebmd_line_feature.nodeBitSizeX = reader.readIntBits(config.edgeNodeBitsSize);
					}
					node.dest_x = reader.readSignedBits(ebmd_line_feature.nodeBitSizeX);
					if( ebmd_line_feature.nodeBitSizeY < 0 )
					{
						ebmd_line_feature.nodeBitSizeY = reader.readIntBits(config.edgeNodeBitsSize);
					}
					node.dest_y = reader.readSignedBits(ebmd_line_feature.nodeBitSizeY);

					// node coordinates are relative to the previous node
					node.dest_x += last_x;
					node.dest_y += last_y;

					last_x = node.dest_x;
					last_y = node.dest_y;

					if( !ebmd_line_feature.edgeBBExists )
					{
						// if edge bb does not exist update it here
						tmp_bb.addPoint((last_x*scale_x + cnvBBMinX) * FACTOR_X + config.bb.x, (last_y*scale_y + cnvBBMinY) * FACTOR_Y + config.bb.y);
					}

					// every edge segment has its own length info (not used)
					c = reader.readIntBits(config.lengthDimSize);
					c = reader.readIntBits(config.lengthValueSize);

					// every edge segment has its own reverse, name exists and point exists info
					node.oneway = ebmd_line_feature.oneway;
					// oneway comes from the edge header, while reverse, nameExists and pointExists
					// are read per segment.
					node.reverse = reader.readBit();
					node.nameExists = reader.readBit();
					node.pointExists = reader.readBit();
				}

				// Late filter, using the same size and region rules as for areas.
				if( !ebmd_line_feature.edgeBBExists )
				{
					// filter out small features or those outside the requested region
					if( (tmp_bb.dx < ebmd_request.min_bb_widths[ebmd_line_feature.type]
						  && tmp_bb.dy < ebmd_request.min_bb_heights[ebmd_line_feature.type])
							|| !ebmd_request.bounding_boxes[ebmd_line_feature.type].intersects(tmp_bb) )
					{
						// filtered out
						ebmd_line_feature.target_feature = null;
					}
				}
			}

			// read line names
			for(i=0; i<ebmd_line_feature_num; i++)
			{
				EBMDFeature ebmd_line_feature = ebmd_line_features[i];

				if( ebmd_line_feature.nameExists )
				{
					boolean lastName = false;
					while(!lastName)
					{
						lastName = reader.readBit();
						type = reader.readIntBits(config.nameTypeSize);
						int indexBitSize = names.getNameBitSize(type);
						int index = reader.readIntBits(indexBitSize);

						if( ebmd_line_feature.target_feature != null )
						{
							String propType = names.getNameType(type);
							IndexPair str_index = addStringToResolve(type,index);
							ebmd_line_feature.target_feature.properties.setProperty(propType,str_index);
						}
					}
				}
			}

			// For each POI, its names are read and the feature is finished in the same step.
			if( poiListExists )
			{
				for(i=0; i<ebmd_point_feature_num; i++)
				{
					EBMDFeature ebmd_poi = ebmd_point_features[i];

					// POI name flags exist only with the poiNameList attribute; without it,
					// nameExists keeps whatever value the pooled object already holds.
					if( attr_poi_info_list && ebmd_poi.nameExists )
					{
						boolean lastName = false;
						while(!lastName)
						{
							lastName = reader.readBit();
							type = reader.readIntBits(config.nameTypeSize);
							int indexBitSize = names.getNameBitSize(type);
							int index = reader.readIntBits(indexBitSize);

							if( ebmd_poi.target_feature != null )
							{
								String propType = names.getNameType(type);
								IndexPair str_index = addStringToResolve(type,index);
								ebmd_poi.target_feature.properties.setProperty(propType,str_index);
							}
						}
					}

					// finish feature
					if( ebmd_poi.target_feature != null )
					{
						if( !skip_add_features )
						{

							Feature feature = ebmd_poi.target_feature;
							feature.id = ebmd_poi.id;
							// The compact type index is mapped to the feature's type code through
							// the config.
							feature.type = config.getTypeCode(ebmd_poi.type);
							feature.shape = new DoublePointShape(ebmd_poi.start_x,ebmd_poi.start_y);

							features_to_add.addElement(feature);
						}
					}
				}
			}

			DoubleGeometryShape shape;

			// finish area feature
			for(i=0; i<ebmd_area_feature_num; i++)
			{
				EBMDFeature ebmd_area_feature = ebmd_area_features[i];
				Feature feature = ebmd_area_feature.target_feature;

				// Intermediate points of unbuilt areas are still consumed: one last-bit per point
				// and X/Y widths read lazily per node, with the values skipped.
				if( feature == null )
				{
					// skip node points
					for(int n=0; n<ebmd_area_feature.node_num; n++)
					{
						EBMDFeatureNode node = ebmd_area_feature.nodeList[n];
						if( node.pointExists )
						{
							boolean lastPoint = false;
							while(!lastPoint)
							{
								lastPoint = reader.readBit();

								if( node.pointBitSizeX < 0 )
								{
									node.pointBitSizeX = reader.readIntBits(config.edgePointBitsSize);
								}
								reader.skipBits(node.pointBitSizeX);

								if( node.pointBitSizeY < 0 )
								{
									node.pointBitSizeY = reader.readIntBits(config.edgePointBitsSize);
								}
								reader.skipBits(node.pointBitSizeY);
							}
						}
					}
				}
				else
				{
					// Every vertex goes through addAreaPoint, which splits the ring into parts
					// where a point repeats its part's start.
					shape = new DoubleGeometryShape();
					double x,y;

					// create outer shell
					x = (ebmd_area_feature.start_x*scale_x + cnvBBMinX) * FACTOR_X + config.bb.x;
					y = (ebmd_area_feature.start_y*scale_y + cnvBBMinY) * FACTOR_Y + config.bb.y;

					addAreaPoint(shape,x,y);

					double last_x = ebmd_area_feature.start_x;
					double last_y = ebmd_area_feature.start_y;

					for(int n=0; n<ebmd_area_feature.node_num; n++)
					{
						EBMDFeatureNode node = ebmd_area_feature.nodeList[n];
						if( node.pointExists )
						{
							boolean lastPoint = false;
							while(!lastPoint)
							{
								lastPoint = reader.readBit();

								if( node.pointBitSizeX < 0 )
								{
									node.pointBitSizeX = reader.readIntBits(config.edgePointBitsSize);
								}
								// Intermediate points are deltas from the previous point; the
								// chain starts at the feature start or the previous node
								// destination.
								x = last_x + reader.readSignedBits(node.pointBitSizeX);

								if( node.pointBitSizeY < 0 )
								{
									node.pointBitSizeY = reader.readIntBits(config.edgePointBitsSize);
								}
								y = last_y + reader.readSignedBits(node.pointBitSizeY);

								last_x = x;
								last_y = y;

								x = (x*scale_x + cnvBBMinX) * FACTOR_X + config.bb.x;
								y = (y*scale_y + cnvBBMinY) * FACTOR_Y + config.bb.y;

								addAreaPoint(shape,x,y);
							}
						}

						// Node destinations are already absolute, so the next node's points are
						// relative to this one.
						last_x = node.dest_x;
						last_y = node.dest_y;

						x = (last_x*scale_x + cnvBBMinX) * FACTOR_X + config.bb.x;
						y = (last_y*scale_y + cnvBBMinY) * FACTOR_Y + config.bb.y;

						addAreaPoint(shape,x,y);
					}

					shape.trim();
					feature.id = ebmd_area_feature.id;
					feature.type = config.getTypeCode(ebmd_area_feature.type);
					// Compression uses the fixed COMPRESSION tolerance when the loader requests
					// compressed shapes.
					if( loader.compress_shapes )
					{
						feature.shape = new CompressedShape(COMPRESSION,shape);
					}
					else
					{
						feature.shape = shape;
					}

					// With skip_add_features set, the shape is built but the feature is never
					// queued.
					if( !skip_add_features )
					{
						features_to_add.addElement(feature);
					}
				}
			}

			// finish lines
			for(int n=0; n<ebmd_line_feature_num; n++)
			{
				// Per-segment name records of lines come after all area points in the stream, so
				// they are read here, before the line points.
				EBMDFeature ebmd_feature = ebmd_line_features[n];
				Hashtable indexPairs = null;

				for(i=0; i<ebmd_feature.node_num; i++)
				{
					EBMDFeatureNode node = ebmd_feature.nodeList[i];

					if( node.nameExists )
					{
						Hashtable newIndexPairs = new Hashtable();
						boolean lastName = false;
						while(!lastName)
						{
							lastName = reader.readBit();
							type = reader.readIntBits(config.nameTypeSize);
							int indexBitSize = names.getNameBitSize(type);
							int index = reader.readIntBits(indexBitSize);

							if( ebmd_feature.target_feature != null )
							{
								String propType = names.getNameType(type);
								IndexPair str_index = addStringToResolve(type,index);
								// The first node with names seeds the set, and later naming nodes
								// keep only names equal to the seed's value for the same property;
								// for example, {p:A, q:B} followed by {p:A} leaves {p:A}.
								if( i == 0 || indexPairs == null )
								{
									newIndexPairs.put(propType,str_index);
								}
								else
								{
									// keep only names shared with the previous nodes
									IndexPair indexPair = (IndexPair)indexPairs.get(propType);
									if( indexPair != null && indexPair.equals(str_index) )
									{
										newIndexPairs.put(propType,str_index);
									}
								}
							}
						}

						indexPairs = newIndexPairs;
					}

					// The current set is written at every node from the first naming node on;
					// setProperty never removes anything, so a name written at an earlier node
					// stays even if a later node drops it.
					if( indexPairs != null )
					{
						Enumeration en = indexPairs.keys();
						while(en.hasMoreElements())
						{
							String propType = (String)en.nextElement();
							IndexPair index = (IndexPair)indexPairs.get(propType);
							ebmd_feature.target_feature.properties.setProperty(propType,index);
						}
					}
				}
			}

			for(i=0; i<ebmd_line_feature_num; i++)
			{
				EBMDFeature ebmd_line_feature = ebmd_line_features[i];
				Feature feature = ebmd_line_feature.target_feature;

				if( feature == null )
				{
					// skip node points
					for(int n=0; n<ebmd_line_feature.node_num; n++)
					{
						EBMDFeatureNode node = ebmd_line_feature.nodeList[n];
						if( node.pointExists )
						{
							boolean lastPoint = false;
							while(!lastPoint)
							{
								lastPoint = reader.readBit();

								if( node.pointBitSizeX < 0 )
								{
									node.pointBitSizeX = reader.readIntBits(config.edgePointBitsSize);
								}
								reader.skipBits(node.pointBitSizeX);

								if( node.pointBitSizeY < 0 )
								{
									node.pointBitSizeY = reader.readIntBits(config.edgePointBitsSize);
								}
								reader.skipBits(node.pointBitSizeY);
							}
						}
					}
				}
				else
				{
					shape = new DoubleGeometryShape();
					double x,y;

					x = (ebmd_line_feature.start_x*scale_x + cnvBBMinX) * FACTOR_X + config.bb.x;
					y = (ebmd_line_feature.start_y*scale_y + cnvBBMinY) * FACTOR_Y + config.bb.y;

					// The polyline starts at the feature start, and each intermediate point and
					// node destination is appended as a straight segment.
					shape.newLine(x,y);
					double last_x = ebmd_line_feature.start_x;
					double last_y = ebmd_line_feature.start_y;

					for(int n=0; n<ebmd_line_feature.node_num; n++)
					{
						EBMDFeatureNode node = ebmd_line_feature.nodeList[n];
						if( node.pointExists )
						{
							boolean lastPoint = false;
							while(!lastPoint)
							{
								lastPoint = reader.readBit();

								if( node.pointBitSizeX < 0 )
								{
									node.pointBitSizeX = reader.readIntBits(config.edgePointBitsSize);
								}
								x = last_x + reader.readSignedBits(node.pointBitSizeX);

								if( node.pointBitSizeY < 0 )
								{
									node.pointBitSizeY = reader.readIntBits(config.edgePointBitsSize);
								}
								y = last_y + reader.readSignedBits(node.pointBitSizeY);

								last_x = x;
								last_y = y;

								x = (x*scale_x + cnvBBMinX) * FACTOR_X + config.bb.x;
								y = (y*scale_y + cnvBBMinY) * FACTOR_Y + config.bb.y;

								shape.addLinearCurve(x,y);
							}
						}

						last_x = node.dest_x;
						last_y = node.dest_y;

						x = (last_x*scale_x + cnvBBMinX) * FACTOR_X + config.bb.x;
						y = (last_y*scale_y + cnvBBMinY) * FACTOR_Y + config.bb.y;

						shape.addLinearCurve(x,y);
					}

					shape.trim();

					feature.id = ebmd_line_feature.id;
					feature.type = config.getTypeCode(ebmd_line_feature.type);
					if( loader.compress_shapes )
					{
						feature.shape = new CompressedShape(COMPRESSION,shape);
					}
					else
					{
						feature.shape = shape;
					}

					// The edge header's oneway bit is exposed as the property oneway=yes.
					if( ebmd_line_feature.oneway )
					{
						feature.properties.setProperty("oneway","yes");
					}

					if( !skip_add_features )
					{
						features_to_add.addElement(feature);
					}
				}
			}

			// An early flush restores the reader position, so the caller continues reading
			// children normally.
			if( features_to_add.size() > feature_buffer_size )
			{
				flushFeatures();
			}

			return subtile_addresses;
		}
	}

// ---

	private void addAreaPoint(DoubleGeometryShape geometry,double x,double y)
	{
		// One ring is split into parts: the first point opens the area, a point equal to the part
		// start closes the part and is not added, and the following point opens a new part; for
		// example, A B C A D E D gives parts A-B-C and D-E.
		if( geometry.size == 0 )
		{
			geometry.newArea(x,y);
			area_start_x = x;
			area_start_y = y;
			new_part = false;
		}
		else if( new_part )
		{
			geometry.newAreaPart(x,y);
			area_start_x = x;
			area_start_y = y;
			new_part = false;
		}
		else if( x == area_start_x && y == area_start_y )
		{
			// part closed, next point starts a new part
			new_part = true;
		}
		else
		{
			geometry.addLinearCurve(x,y);
		}
	}

// ---

	private void adjustBB(byte[] position)
	{
		double bbMinX, bbMinY, bbMaxX, bbMaxY;
		double bbD,dX,dY;

		bbMinX = 0;
		bbMinY = 0;

		// extract bit number and calculate max size
		int bitPerDim = 32 - config.bbBitSize - 2;
		// Root square size in grid units: bbBitSize 4 gives bitPerDim 26 and bbD 4 * 2^26 = 2^28.
		bbD = 4*(1<<bitPerDim);

		bbMaxX = bbD;
		bbMaxY = bbD;

		// Each recorded level halves the square: 1 keeps the min-X/min-Y quarter, 2 min X and max
		// Y, 3 max X and min Y, and 4 max X and max Y.
		for( int co=0; co<level; ++co)
		{
			dX = (bbMaxX-bbMinX)/2;
			dY = (bbMaxY-bbMinY)/2;

			switch(position[co])
			{
			case 1:
				bbMaxX -= dX;
				bbMaxY -= dY;
				break;
			case 2:
				bbMaxX -= dX;
				bbMinY += dY;
				break;
			case 3:
				bbMinX += dX;
				bbMaxY -= dY;
				break;
			case 4:
				bbMinX += dX;
				bbMinY += dY;
				break;
			default:
				Debug.error("invalid position value " + position[co]);
				break;
			}
		}

		// These tile origins are added to every tile-relative coordinate in readTile before it is
		// scaled to world coordinates.
		cnvBBMinX = bbMinX;
		cnvBBMinY = bbMinY;

		if( orgBB == null )
		{
			orgBB = new BoundingBox();
		}

		// Same grid-to-world mapping as for points (multiply by the factor, then add the config
		// offset), which makes orgBB comparable with the request boxes.
		orgBB.x = (cnvBBMinX * FACTOR_X);
		orgBB.x += config.bb.x;
		orgBB.y = (cnvBBMinY * FACTOR_Y);
		orgBB.y += config.bb.y;
		orgBB.dx = (bbMaxX - bbMinX)*FACTOR_X;
		orgBB.dy = (bbMaxY - bbMinY)*FACTOR_Y;
	}

// ---

	protected EBMDFeatureLoaderBase     loader = null;
	protected String                    ebmd_location = null;
	protected byte                      location_index = -1;
	/**
	 * Set by checkInit when header init throws, after which the handler never loads again.
	 */
	protected boolean                   failed = false;

	protected BitReader                 reader = null;

	protected EBMDConfig                config = null;
	protected EBMDNames                 names = null;

	protected EBMDNameFeatures          nameFeatures = null;

	protected long                      startAddress = 0;

// ---

	FeatureLoadRequest feature_requests[];
	/**
	 * Filter data for the current handleRequests call; walk and readTile use it throughout.
	 */
	EBMDLoadRequest ebmd_request = null;

	boolean skip_add_features = false;

// ---

	byte                    levelPosition[];

	boolean                 attr_poi_info_list = false;
	boolean                 attr_poi_list = false;
	boolean                 attr_edge_bb_exists = false;

	double                  scale_x = 0;
	double                  scale_y = 0;

	long                    tileCounter = 0;

	// caches for type data
	int                     allTypeCodes[] = null;
	int                     tileTypeCodes[] = null;

	/**
	 * Current tile depth (root 0), raised and lowered around child walks; adjustBB and the
	 * coordinate bit widths in readTile depend on it.
	 */
	int level = 0;
	double cnvBBMinX = 0.0;
	double cnvBBMinY = 0.0;
	/**
	 * orgBB is overwritten by every walk call, which works because readTile finishes with a tile
	 * before its children are walked; tmp_bb is scratch space for one feature at a time.
	 */
	BoundingBox orgBB = new BoundingBox();
	BoundingBox tmp_bb = new BoundingBox();

	EBMDFeature ebmd_area_features[] = new EBMDFeature[10];
	int         ebmd_area_feature_num = 0;

	EBMDFeature ebmd_line_features[] = new EBMDFeature[10];
	int         ebmd_line_feature_num = 0;

	EBMDFeature ebmd_point_features[] = new EBMDFeature[10];
	int         ebmd_point_feature_num = 0;

	StreamLocator     locator = null;

	int feature_buffer_size = Integer.MAX_VALUE;

	/**
	 * features_to_add queues built features until the next flush; strings_to_resolve maps each
	 * pending IndexPair to itself, then to its resolved value.
	 */
	Vector            features_to_add = new Vector();
	Hashtable         strings_to_resolve = new Hashtable();

	ObjectBuffer      sorted_string_indices = new ObjectBuffer();
	ObjectBuffer      string_positions = new ObjectBuffer();

	/**
	 * State of addAreaPoint carried between calls for one shape; it is reset when a new shape adds
	 * its first point.
	 */
	boolean new_part = false;
	double area_start_x = 0;
	double area_start_y = 0;
}

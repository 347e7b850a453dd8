/*
 * Reads a bit-packed, quadtree-tiled map file and turns the parts that fall inside a load request
 * into features with point, line or area shapes. Each request walks the tile tree from the address
 * recorded after the config and name tables, and narrows the tile box at each level from the
 * stored child positions. Each tile is decoded in several ordered passes over the bit stream. Name
 * references are collected as type/index pairs during the walk, then resolved through the name
 * table in one sorted batch, written back into feature properties, and passed to the loader's
 * collection. The config is read lazily on first use, and all walk state and scratch objects live
 * in fields, so requests on one handler must not overlap.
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

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class EBMDFileHandlerV04 implements EBMDFileHandler {
	
	static final int BUFFER_SIZE = 64;

	protected EBMDFeatureLoaderBase loader	= null;

	protected String ebmd_location		= null;
	protected byte   location_index		= -1;
	/**
	 * Once set by a failed init, checkInit returns false on every later call without retrying.
	 */
	protected boolean failed			= false;
	
	protected BitReader reader		= null;
	protected EBMDConfig config		= null;
	protected EBMDNames  names		= null;
	
	/**
	 * Bit offset of the root tile, just past the config and name tables; every walk starts here.
	 */
	protected long startAddress		= 0;
	
	/**
	 * Checked at the start of each walk step, so an abort skips the remaining subtrees, but
	 * whatever was gathered so far is still resolved and added.
	 */
	protected boolean aborted		= false;
	
	EBMDLoadRequest ebmd_request	= null;	
	
	/**
	 * When true, tiles are still decoded in full, because every bit must be consumed to stay
	 * aligned, but no feature is queued for adding.
	 */
	boolean skip_add_features		= false;
	
	public EBMDFileHandlerV04(EBMDFeatureLoaderBase loader, String ebmd_location, BitReader reader)
	{
		this.loader			= loader;
		this.ebmd_location	= ebmd_location;
		this.reader			= reader;
	}
	
	/**
	 * Only reads the skipAddFeatures option, which defaults to false; the file itself is read
	 * later, by checkInit.
	 */
	public void init(SDFNode props, StreamLocator locator) throws Exception
	{
		skip_add_features = props.getBoolean("skipAddFeatures", false);
	}

	public void setBitReader(BitReader reader)
	{
		this.reader = reader;
	}

	/**
	 * The config and name tables are read back to back from the current reader position, so this
	 * order is fixed, and startAddress can only be taken after both.
	 */
	protected void init() throws Exception
	{
		config	= new EBMDConfig();
		try {
			config.init(reader);
		} catch(Exception e) {
			Debug.error("Error while reading EBMD configuration ("+e+")");
			e.printStackTrace();
			throw e;
		}
		config.map_name = ebmd_location;
		
		names	= new EBMDNames();
		names.init(reader);
		startAddress = reader.tellBit();
		
		attr_poi_info_list = config.attrUsed("poiInfoList");
		attr_poi_list      = config.attrUsed("poiList");
		attr_edge_bb_exists= config.attrUsed("edgeBBExists");
		
		// A coordinate unit's size in grid units: the root tile spans 2^(32-bbBitSize) and
		// coordinates have coordinateSizeX bits. For example, with bbBitSize 8 and coordinateSizeX
		// 16 the scale is 2^8 = 256, so 65535 units cover almost the whole root span of 2^24.
		scale_x = (1<<(32-config.bbBitSize-config.coordinateSizeX));
		scale_y = (1<<(32-config.bbBitSize-config.coordinateSizeY));
		Debug.output("scale: "+scale_x+","+scale_y);
		// Holds the child slot (1 to 4) taken at each depth; its length caps the recursion,
		// because walk throws when a tile at that depth still has children.
		levelPosition = new byte[config.maxTileDepth];
		typeCodes = new int[config.typeCodeBitMask];
	}
	
	public void dispose()
	{
		Debug.output("dispose EBMDFile >"+ebmd_location+"<");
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
	 * On a failed init the box is cleared; otherwise it is built from the config's min corner and
	 * its max minus min extent.
	 */
	public void getBoundingBox(BoundingBox bb)
	{
		if(!checkInit()) {
			bb.clear();
		} else {
			bb.x	= config.bbMinX;
			bb.y	= config.bbMinY;
			bb.dx	= config.bbMaxX - config.bbMinX;
			bb.dy	= config.bbMaxY - config.bbMinY;
		}
	}
	
	/**
	 * Initializes at most once successfully; a failure is sticky through the failed flag.
	 */
	protected boolean checkInit()
	{
		boolean res = true;
		if(failed) res = false;
		else if(config==null) {
			try {
				init();
			} catch(Exception e) {
				res		= false;
				failed	= true;
				Debug.warning("could not initialize ebmd file handler ("+e.getMessage()+")");
				e.printStackTrace();
			}
		}
		
		return res;
	}
	
	public void abort()
	{
		aborted = true;
	}
	
	FeatureLoadRequest[] feature_requests;
	/**
	 * Returns silently when init fails; the EBMDLoadRequest built here supplies the per-type shape
	 * types, regions and minimum sizes that walk and readTile filter on.
	 */
	public void handleRequests(FeatureLoadRequest[] requests) throws Exception
	{
		if(!checkInit()) return;
		aborted			= false;
		feature_requests= requests;
		ebmd_request	= new EBMDLoadRequest(this, requests);
		long start = System.currentTimeMillis();
		handleRequests();
		long end = System.currentTimeMillis();
		Debug.output("loading requests handled for "+ebmd_location+" ("+(end-start)+"ms)");
	}
	
	/**
	 * The walk only queues features and unresolved name pairs; names are resolved and features
	 * added only after the whole tree has been visited.
	 */
	public void handleRequests() throws Exception
	{
		level			= 0;
		tileCounter		= 0;
		aborted			= false;
		walk(startAddress);
		
		Debug.output("handled "+tileCounter+" tiles, found "+features_to_add.size()+" features");

		// The unique pairs are sorted with the shared comparator, so name positions and values are
		// looked up in that order rather than in hash order.
		Enumeration<IndexPair> indices = strings_to_resolve.elements();
		while(indices.hasMoreElements()) sorted_string_indices.addObject(indices.nextElement());
		sorted_string_indices.sort(comparator);
		
		// Positions are all looked up first and values second, and each put replaces the map's
		// placeholder value (the pair itself) with the resolved value.
		string_positions.setSize(sorted_string_indices.size);
		int i;
		for(i=0;i<sorted_string_indices.size;i++) {
			IndexPair str_index		= (IndexPair)sorted_string_indices.obj[i];
			string_positions.obj[i]	= names.getStringPosition(str_index);
		}
		for(i=0;i<sorted_string_indices.size;i++) {
			IndexPair str_index	= (IndexPair)sorted_string_indices.obj[i];
			IndexPair str_pos	= (IndexPair)string_positions.obj[i];
			Object value		= names.getStringValue(str_pos);
			strings_to_resolve.put(str_index, value);
		}
		string_positions.clear();
		sorted_string_indices.clear();
		// resolve strings and add features
		int size = features_to_add.size();
		for(i=0;i<size;i++) {
			Feature feature = (Feature)features_to_add.elementAt(i);
			// This local shadows the names field, which holds the name tables.
			Enumeration names = feature.properties.getPropertyNames();
			while(names.hasMoreElements()) {
				String name  = (String)names.nextElement();
				Object value = feature.properties.getProperty(name);
				// Only properties still holding a pair are replaced; if no resolved value is
				// found, the pair is left in place.
				if(value instanceof IndexPair) {
					Object realValue = strings_to_resolve.get(value);
					if(realValue!=null) feature.properties.setProperty(name, realValue);
				}
			}
			loader.getFeatureCollection().addFeature(feature);
		}
		// The feature and POI pools are emptied too, so the next request builds fresh EBMDFeature
		// objects from the current config.
		features_to_add.removeAllElements();
		strings_to_resolve.clear();
		ebmd_features.removeAllElements();
		ebmd_pois.removeAllElements();
	}

	/**
	 * tileCounter counts only the tiles that passed the size and region tests and were actually
	 * read.
	 */
	long			tileCounter			= 0;
	int				level				= 0;
	/**
	 * Min corner of the current tile in grid units, set by adjustBB; every coordinate conversion
	 * in readTile adds it.
	 */
	double			cnvBBMinX			= 0;
	double			cnvBBMinY			= 0;
	/**
	 * orgBB is the current tile's box in world units; tmp_bb gathers node endpoints for features
	 * that have no stored box.
	 */
	BoundingBox		orgBB				= new BoundingBox();
	BoundingBox		tmp_bb				= new BoundingBox();
	byte[]			levelPosition;

	boolean			attr_poi_info_list	= false;
	boolean			attr_poi_list		= false;
	boolean			attr_edge_bb_exists	= false;
	double			scale_x				= 0;
	double			scale_y				= 0;
	int 			typeCodes[]			= null;
	
	/**
	 * Pools reused from tile to tile; only the first ebmd_feature_num and ebmd_poi_num entries
	 * belong to the current tile, and the rest are stale.
	 */
	Vector			ebmd_features		= new Vector();
	int				ebmd_feature_num	= 0;
	Vector			ebmd_pois			= new Vector();
	int				ebmd_poi_num		= 0;
	Vector			features_to_add		= new Vector();
	
	/**
	 * During the walk each key maps to itself, so duplicates share one instance; after the walk
	 * each key maps to its resolved value.
	 */
	Hashtable	    strings_to_resolve	 = new Hashtable();
	ObjectBuffer	sorted_string_indices= new ObjectBuffer();
	ObjectBuffer	string_positions	 = new ObjectBuffer();
	StreamLocator	locator				 = null;
	
	static IndexPairComparator comparator = new IndexPairComparator();
	
	private void clearEBMDFeatures()
	{
		ebmd_feature_num = 0;
	}
	
	/**
	 * Reuses a pooled entry (after cleanup) when one is free past the current count; otherwise it
	 * grows the pool with a new one.
	 */
	private EBMDFeature addEBMDFeature()
	{
		EBMDFeature ebmd_feature;
		if(ebmd_feature_num >= ebmd_features.size()) {
			ebmd_feature = new EBMDFeature(config);
			ebmd_features.addElement(ebmd_feature);
		} else {
			ebmd_feature = (EBMDFeature)ebmd_features.elementAt(ebmd_feature_num);
			ebmd_feature.cleanup();
		}
		ebmd_feature_num++;
		
		return ebmd_feature;
	}
	
	private void clearEBMDPOIs()
	{
		ebmd_poi_num = 0;
	}
	
	private EBMDFeature addEBMDPOI()
	{
		EBMDFeature ebmd_poi;
		if(ebmd_poi_num >= ebmd_pois.size()) {
			ebmd_poi = new EBMDFeature(config);
			ebmd_pois.addElement(ebmd_poi);
		} else {
			ebmd_poi = (EBMDFeature)ebmd_pois.elementAt(ebmd_poi_num);
			ebmd_poi.cleanup();
		}
		ebmd_poi_num++;
		
		return ebmd_poi;
	}

	/**
	 * Returns the instance already stored for an equal pair, so every property that refers to the
	 * same name holds the same key. The Hashtable matches pairs by IndexPair's equals and
	 * hashCode.
	 */
	private IndexPair addStringToResolve(int type, int index)
	{
		IndexPair str_index	= new IndexPair(type, index);
		IndexPair existing_index= (IndexPair)strings_to_resolve.get(str_index);
		if(existing_index==null) strings_to_resolve.put(str_index, str_index);
		else str_index = existing_index;
		
		return str_index;
	}
	
	/**
	 * The tile's box comes only from levelPosition[0..level-1], so the caller must set the slot
	 * for this depth before recursing.
	 */
	void walk(long addr) throws Exception
	{
		if(aborted) return;

		adjustBB(levelPosition);

		// A tile is dropped only when both its width and its height are under the minimum, so a
		// long, thin tile still passes.
		if( (orgBB.dx<ebmd_request.min_bb_width) && (orgBB.dy<ebmd_request.min_bb_height)) return;
		if(!ebmd_request.bounding_box.intersects(orgBB)) {
			return;
		}
				
		tileCounter++;
		// Seeking is needed because reading earlier tiles has moved the reader elsewhere.
		reader.seekBit(addr);
		long[] subtile_addresses = readTile();
		// Null means the tile holds none of the requested types; its children are then skipped
		// too.
		if(subtile_addresses==null) return;
		
		boolean has_subtiles = subtile_addresses[0]>=0 || subtile_addresses[1]>=0 ||
							   subtile_addresses[2]>=0 || subtile_addresses[3]>=0;
		if(has_subtiles && level>=levelPosition.length)
			throw new Exception("tile depth exceeds "+levelPosition.length);
		
		// Level is raised before recursing, so each child's adjustBB reads one more position; the
		// children are visited in slot order 1 to 4.
		level++;
		if(subtile_addresses[0] >= 0) {
			levelPosition[level-1] = 1;
			walk(subtile_addresses[0]);
		}
		if(subtile_addresses[1] >= 0) {
			levelPosition[level-1] = 2;
			walk(subtile_addresses[1]);
		}
		if(subtile_addresses[2] >= 0) {
			levelPosition[level-1] = 3;
			walk(subtile_addresses[2]);
		}
		if(subtile_addresses[3] >= 0) {
			levelPosition[level-1] = 4;
			walk(subtile_addresses[3]);
		}
		level--;
	}
	
	/**
	 * Decodes one tile in stream order: header, feature records, POI records, edge boxes, feature
	 * names, nodes, POI names, node names, then the points of each feature. Every pass reads every
	 * record, kept or not, so the next pass starts at the right bit.
	 */
	long[] readTile() throws Exception
	{
		long subtile_addresses[]	= new long[4];
		
		boolean featureListExists	= false;
		boolean poiListExists		= false;
		int typeCodeBitSize			= 0;
		int i						= 0;
		
		for(i=0;i<typeCodes.length;i++) typeCodes[i] = -1;

		clearEBMDFeatures();
		clearEBMDPOIs();
		
		// Presence bits come first; 0 marks a child as present until its address is read below,
		// and -1 marks it as absent.
		subtile_addresses[0] = (reader.readBit())?0:-1;
		subtile_addresses[1] = (reader.readBit())?0:-1;
		subtile_addresses[2] = (reader.readBit())?0:-1;
		subtile_addresses[3] = (reader.readBit())?0:-1;
		
		int typeCodeNum;
		boolean bit;
		// Before minor version 3 the list flags precede the child addresses; from version 3 they
		// follow the addresses and the type bitmap.
		if(config.minorVersion<3) {
			featureListExists	= reader.readBit();
			if(attr_poi_list) poiListExists	= reader.readBit();
			if(subtile_addresses[0]>=0) subtile_addresses[0] = reader.readLongBits(config.subTileAddressSize)+0;
			if(subtile_addresses[1]>=0) subtile_addresses[1] = reader.readLongBits(config.subTileAddressSize)+0;
			if(subtile_addresses[2]>=0) subtile_addresses[2] = reader.readLongBits(config.subTileAddressSize)+0;
			if(subtile_addresses[3]>=0) subtile_addresses[3] = reader.readLongBits(config.subTileAddressSize)+0;
		} else {
			if(subtile_addresses[0]>=0) subtile_addresses[0] = reader.readLongBits(config.subTileAddressSize)+0;
			if(subtile_addresses[1]>=0) subtile_addresses[1] = reader.readLongBits(config.subTileAddressSize)+0;
			if(subtile_addresses[2]>=0) subtile_addresses[2] = reader.readLongBits(config.subTileAddressSize)+0;
			if(subtile_addresses[3]>=0) subtile_addresses[3] = reader.readLongBits(config.subTileAddressSize)+0;
			
			if(config.minorVersion>3) {
				boolean found = false;
				typeCodeNum = 0;
				// Maps compact type codes to real ones. For example, bitmap bits set at 2, 5 and 9
				// give typeCodes {2,5,9}; typeCodeNum 3 is cut to 2, and the loop shifts it 2 to 1
				// to 0, so each code takes 2 bits. With a single type the width is 0 bits.
				for(i=0;i<config.typeCodeBitMask;i++) {
					bit = reader.readBit();
					if(bit) {
						typeCodes[typeCodeNum] = i;
						typeCodeNum++;
						if(i<ebmd_request.shape_types.length && ebmd_request.shape_types[i]!=null) found = true;
					}
				}
				if(!found) return null;
				
				typeCodeNum--;
				while(typeCodeNum>0) {
					typeCodeBitSize++;
					typeCodeNum>>=1;
				}
			}
			
			featureListExists	= reader.readBit();
			if(attr_poi_list) poiListExists	= reader.readBit();
		}

		if(featureListExists) {
			boolean last = false;
			while(!last) {
				last = reader.readBit();
				EBMDFeature ebmd_feature= addEBMDFeature();
				// The record's bit offset serves as the feature id, so it is unique within the
				// file and lets features already in the collection be recognized.
				ebmd_feature.id			= reader.tellBit();
				// Coordinates are relative to the tile's min corner and use fewer bits at each
				// depth; at level 2 a 16-bit coordinate size gives 14 bits.
				ebmd_feature.start_x	= reader.readIntBits(config.coordinateSizeX-level);
				ebmd_feature.start_y	= reader.readIntBits(config.coordinateSizeY-level);
				if(config.minorVersion<=3) ebmd_feature.type	= checkTypeIndex(reader.readIntBits(config.typeCodeSize));
				else {
					int internalCode = reader.readIntBits(typeCodeBitSize);
					ebmd_feature.type = checkTypeIndex(lookupTypeCode(internalCode));
				}

				if(config.minorVersion>=5) ebmd_feature.oneway	= reader.readBit();

				if(attr_edge_bb_exists) ebmd_feature.edgeBBExists = reader.readBit();
				ebmd_feature.nameExists = reader.readBit();
				// -1 means the node delta width is not yet known; the first node of the feature
				// reads it.
				ebmd_feature.nodeBitSizeX=-1;
				ebmd_feature.nodeBitSizeY=-1;
			}
		}

		if(poiListExists) {
			boolean last = false;
			while(!last) {
				last = reader.readBit();
				EBMDFeature ebmd_poi = addEBMDPOI();
				ebmd_poi.id			= reader.tellBit();
				ebmd_poi.start_x	= reader.readIntBits(config.coordinateSizeX-level);
				ebmd_poi.start_y	= reader.readIntBits(config.coordinateSizeY-level);
				if(config.minorVersion<=3) ebmd_poi.type	= checkTypeIndex(reader.readIntBits(config.typeCodeSize));
				else {
					int internalCode = reader.readIntBits(typeCodeBitSize);
					ebmd_poi.type = checkTypeIndex(lookupTypeCode(internalCode));
				}
				if(attr_poi_info_list) ebmd_poi.nameExists = reader.readBit();

				// Unrequested types and already-loaded ids get no target feature but are still
				// read through to keep the stream aligned.
				if(ebmd_request.shape_types[ebmd_poi.type]==null ||
				   loader.getFeatureCollection().getFeature(ebmd_poi.id)!=null) continue;
				
				// Tile units go to world units by scaling into grid units, adding the tile's grid
				// min corner, applying the world factor and adding the map's origin.
				ebmd_poi.start_x = (scale_x*ebmd_poi.start_x + cnvBBMinX)*EBMDConfig.WORLD_XFAC + config.bb.x;
				ebmd_poi.start_y = (scale_y*ebmd_poi.start_y + cnvBBMinY)*EBMDConfig.WORLD_YFAC + config.bb.y;

				BoundingRegion bb = ebmd_request.bounding_boxes[ebmd_poi.type];
				if(!bb.contains(ebmd_poi.start_x, ebmd_poi.start_y)) continue;
				
				ebmd_poi.target_feature = new Feature();
				ebmd_poi.target_feature.properties = new ArrayPropertySet();
			}
		}

		// Stored edge boxes are read for every feature that has one, including those of
		// unrequested types; the continue statements leave the target feature unset.
		for(i=0;i<ebmd_feature_num;i++) {
			EBMDFeature feature = (EBMDFeature)ebmd_features.elementAt(i);
			if(feature.edgeBBExists) {
				feature.min_x = reader.readIntBits(config.coordinateSizeX-level);
				feature.min_y = reader.readIntBits(config.coordinateSizeY-level);
				feature.max_x = reader.readIntBits(config.coordinateSizeX-level);
				feature.max_y = reader.readIntBits(config.coordinateSizeY-level);
				feature.min_x = (scale_x*feature.min_x + cnvBBMinX)*EBMDConfig.WORLD_XFAC + config.bb.x;
				feature.min_y = (scale_y*feature.min_y + cnvBBMinY)*EBMDConfig.WORLD_YFAC + config.bb.y;
				feature.max_x = (scale_x*feature.max_x + cnvBBMinX)*EBMDConfig.WORLD_XFAC + config.bb.x;
				feature.max_y = (scale_y*feature.max_y + cnvBBMinY)*EBMDConfig.WORLD_YFAC + config.bb.y;
				if( (feature.max_x-feature.min_x<ebmd_request.min_bb_widths[feature.type]) &&
				    (feature.max_y-feature.min_y<ebmd_request.min_bb_heights[feature.type]) )
					continue;
				BoundingRegion bb	 = ebmd_request.bounding_boxes[feature.type];
				if(!bb.intersects(feature.min_x, feature.min_y, feature.max_x-feature.min_x, feature.max_y-feature.min_y)) continue;
			}

			if(ebmd_request.shape_types[feature.type]!=null &&
			   loader.getFeatureCollection().getFeature(feature.id)==null) {
				feature.target_feature = new Feature();
				feature.target_feature.properties = new ArrayPropertySet();
			}
		}

		// Feature-level names are read for every feature to keep alignment, but stored only on
		// features with a target.
		for(i=0;i<ebmd_feature_num;i++) {
			EBMDFeature ebmd_feature = (EBMDFeature)ebmd_features.elementAt(i);

			if(ebmd_feature.nameExists) {
				boolean last = false;
				while(!last) {
					last = reader.readBit();
					int type = reader.readIntBits(config.nameTypeSize);
					int indexBitSize = names.getNameBitSize(type);
					int index = reader.readIntBits(indexBitSize);

					if(ebmd_feature.target_feature!=null) {
						String prop = names.getNameType(type);
						IndexPair str_index = addStringToResolve(type, index);
						ebmd_feature.target_feature.properties.setProperty(prop,str_index);
					}
				}
			}
		}		

		for(i=0;i<ebmd_feature_num;i++) {
			EBMDFeature ebmd_feature = (EBMDFeature)ebmd_features.elementAt(i);
			// Node endpoints are delta-coded in tile units from the previous endpoint, starting at
			// the feature's start point.
			double last_x				= ebmd_feature.start_x;
			double last_y				= ebmd_feature.start_y;

			boolean last = false;
			
			if(!ebmd_feature.edgeBBExists) {
				tmp_bb.clear();
				tmp_bb.addPoint((ebmd_feature.start_x*scale_x + cnvBBMinX)*EBMDConfig.WORLD_XFAC + config.bb.x,
								(ebmd_feature.start_y*scale_y + cnvBBMinY)*EBMDConfig.WORLD_YFAC + config.bb.y);
			}
			while(!last) {
				last = reader.readBit();
				EBMDFeatureNode node = ebmd_feature.addNode();
				if(ebmd_feature.nodeBitSizeX<0) ebmd_feature.nodeBitSizeX = reader.readIntBits(config.nodeBitsSize);
				node.dest_x = reader.readSignedBits(ebmd_feature.nodeBitSizeX);
				if(ebmd_feature.nodeBitSizeY<0) ebmd_feature.nodeBitSizeY = reader.readIntBits(config.nodeBitsSize);
				node.dest_y = reader.readSignedBits(ebmd_feature.nodeBitSizeY);
				node.dest_x			+= last_x;
				node.dest_y			+= last_y;
				last_x = node.dest_x;
				last_y = node.dest_y;
				
				if(!ebmd_feature.edgeBBExists) {
					tmp_bb.addPoint((scale_x*last_x+cnvBBMinX)*EBMDConfig.WORLD_XFAC + config.bb.x,
									(scale_y*last_y+cnvBBMinY)*EBMDConfig.WORLD_YFAC + config.bb.y);
				}

				// From version 5 the two length fields are read and discarded, oneway comes from
				// the feature record, and each node carries its own reverse bit; earlier versions
				// store a length and a oneway bit per node.
				if(config.minorVersion>=5) {
					reader.readIntBits(config.lengthDimSize);
					reader.readIntBits(config.lengthValueSize);
				} else node.length		= reader.readIntBits(config.edgeLengthSize);
				node.oneway = ebmd_feature.oneway;
				if(config.minorVersion>=5) node.reverse = reader.readBit();
				else node.oneway = reader.readBit();
				node.nameExists			= reader.readBit();
				node.pointExists		= reader.readBit();
			}

			// Without a stored box, the filter uses the box of the start point and node endpoints;
			// intermediate points are not yet read at this stage.
			if(!ebmd_feature.edgeBBExists) {
				if( (tmp_bb.dx<ebmd_request.min_bb_widths[ebmd_feature.type]) &&
					(tmp_bb.dy<ebmd_request.min_bb_heights[ebmd_feature.type]) ) {
					ebmd_feature.target_feature = null;
				} else {
					BoundingRegion bb = ebmd_request.bounding_boxes[ebmd_feature.type];
					if(!bb.intersects(tmp_bb)) {
						ebmd_feature.target_feature = null;
					}
				}
			}
		}
		
		// POI names follow all feature nodes in the stream, which is why they are read only here.
		if(poiListExists) {
			for(i=0;i<ebmd_poi_num;i++) {
				EBMDFeature ebmd_poi = (EBMDFeature)ebmd_pois.elementAt(i);

				if(attr_poi_info_list && ebmd_poi.nameExists) {
					boolean last = false;
					while(!last) {
						last = reader.readBit();
						int type = reader.readIntBits(config.nameTypeSize);
						int indexBitSize = names.getNameBitSize(type);
						int index = reader.readIntBits(indexBitSize);

						if(ebmd_poi.target_feature!=null) {
							String prop	= names.getNameType(type);
							IndexPair str_index = addStringToResolve(type, index);
							ebmd_poi.target_feature.properties.setProperty(prop,str_index);
						}
					}
				}

				if(ebmd_poi.target_feature!=null) {
					if(!skip_add_features) {
						Feature feature	= ebmd_poi.target_feature;
						feature.id		= ebmd_poi.id;
						feature.type	= config.getTypeCode(ebmd_poi.type);
						feature.shape	= new DoublePointShape(ebmd_poi.start_x, ebmd_poi.start_y);
						features_to_add.addElement(feature);
					}
				}
			}
		}

		// Node-level names are merged into the feature's properties; a later name of the same type
		// overwrites an earlier one.
		for(int ebmd_feature_index=0;ebmd_feature_index<ebmd_feature_num;ebmd_feature_index++) {
			EBMDFeature ebmd_feature = (EBMDFeature)ebmd_features.elementAt(ebmd_feature_index);
			for(int node_index=0;node_index<ebmd_feature.node_num;node_index++) {
				EBMDFeatureNode node = ebmd_feature.nodeList[node_index];
				if(node.nameExists) {
					boolean last = false;
					while(!last) {
						last = reader.readBit();
						int type = reader.readIntBits(config.nameTypeSize);
						int indexBitSize = names.getNameBitSize(type);
						int index = reader.readIntBits(indexBitSize);

						if(ebmd_feature.target_feature!=null) {
							String prop	= names.getNameType(type);
							IndexPair str_index = addStringToResolve(type, index);
							ebmd_feature.target_feature.properties.setProperty(prop,str_index);
						}
					}
				}
			}
		}		
		
		// Dropped features still consume their point bits through skipPoints, so later records
		// stay aligned.
		for(i=0;i<ebmd_feature_num;i++) {
			EBMDFeature ebmd_feature = (EBMDFeature)ebmd_features.elementAt(i);
			Feature feature = ebmd_feature.target_feature;
			if(feature==null) {
				skipPoints(ebmd_feature);
				continue;
			}
			
			String shape_type = ebmd_request.shape_types[ebmd_feature.type];
			
			DoublePointBufferShape shape;
			// Only type names starting with LineString (line) or LinearRing (area) are built; any
			// other type is warned about and skipped.
			if(shape_type.startsWith("LineString")) {
				shape = new DoublePointBufferShape(DoubleGeometry.TYPE_LINE);				
			} else if(shape_type.startsWith("LinearRing")) {
				shape = new DoublePointBufferShape(DoubleGeometry.TYPE_AREA);				
			} else {
				Debug.warning("shape type >"+shape_type+"< not handled");
				skipPoints(ebmd_feature);
				continue;
			}

			double x = (scale_x*ebmd_feature.start_x + cnvBBMinX)*EBMDConfig.WORLD_XFAC + config.bb.x;
			double y = (scale_y*ebmd_feature.start_y + cnvBBMinY)*EBMDConfig.WORLD_YFAC + config.bb.y;
			shape.addPoint(x,y);

			double last_x = ebmd_feature.start_x;
			double last_y = ebmd_feature.start_y;

			for(int node_index=0;node_index<ebmd_feature.node_num;node_index++) {
				EBMDFeatureNode node = ebmd_feature.nodeList[node_index];

				// Intermediate points are delta-coded from the previous point; after them the
				// delta base resets to the node's endpoint.
				if(node.pointExists) {
					boolean last = false;
					while(!last) {
						last = reader.readBit();
						if(node.pointBitSizeX<0) node.pointBitSizeX = reader.readIntBits(config.pointBitsSize);
						x = reader.readSignedBits(node.pointBitSizeX)+last_x;
						if(node.pointBitSizeY<0) node.pointBitSizeY = reader.readIntBits(config.pointBitsSize);
						y = reader.readSignedBits(node.pointBitSizeY)+last_y;
						last_x = x;
						last_y = y;
						x				= (scale_x*x + cnvBBMinX)*EBMDConfig.WORLD_XFAC + config.bb.x;
						y				= (scale_y*y + cnvBBMinY)*EBMDConfig.WORLD_YFAC + config.bb.y;
						shape.addPoint(x,y);
					}
				}

				last_x			= node.dest_x;
				last_y			= node.dest_y;
				x				= (node.dest_x*scale_x + cnvBBMinX)*EBMDConfig.WORLD_XFAC + config.bb.x;
				y				= (node.dest_y*scale_y + cnvBBMinY)*EBMDConfig.WORLD_YFAC + config.bb.y;
				shape.addPoint(x,y);
			}
			
			shape.trim();

			feature.id		= ebmd_feature.id;
			feature.type	= config.getTypeCode(ebmd_feature.type);
			feature.shape	= shape;
			if(!skip_add_features) features_to_add.addElement(feature);
		}
		
		return subtile_addresses;
	}
	
	/**
	 * Mirrors the point-reading loop of readTile but discards the values; the width fields are
	 * read the same way, so the bit count matches.
	 */
	private void skipPoints(EBMDFeature ebmd_feature) throws Exception
	{
		for(int node_index=0;node_index<ebmd_feature.node_num;node_index++) {
			EBMDFeatureNode node = ebmd_feature.nodeList[node_index];
			if(node.pointExists) {
				boolean last = false;
				while(!last) {
					last = reader.readBit();
					if(node.pointBitSizeX<0) node.pointBitSizeX = reader.readIntBits(config.pointBitsSize);
					reader.skipBits(node.pointBitSizeX);
					if(node.pointBitSizeY<0) node.pointBitSizeY = reader.readIntBits(config.pointBitsSize);
					reader.skipBits(node.pointBitSizeY);
				}
			}
		}
	}
	
	/**
	 * Unused slots hold -1, which checkTypeIndex then rejects with an exception.
	 */
	private int lookupTypeCode(int internalCode) throws Exception
	{
		if(internalCode<0 || internalCode>=typeCodes.length)
			throw new Exception("invalid internal type code "+internalCode);
		return typeCodes[internalCode];
	}
	
	private int checkTypeIndex(int type) throws Exception
	{
		if(type<0 || type>=ebmd_request.shape_types.length)
			throw new Exception("invalid type code "+type);
		return type;
	}
	
	/**
	 * Computes the current tile's box by halving the root box once per level: slot 1 keeps low x
	 * and low y, 2 low x and high y, 3 high x and low y, 4 high x and high y. For example, with
	 * bbBitSize 8 the root spans 2^24, and the positions {3,2} give min corner (8388608, 4194304)
	 * with side 4194304.
	 */
	private void adjustBB(byte[] position)
	{
		double bbMinX		= 0;
		double bbMinY		= 0;
		double bbD			= 4.0*(1<<(32-config.bbBitSize-2));
		double bbMaxX		= bbD;
		double bbMaxY		= bbD;
		
		for(int i=0;i<level;i++) {
			double dX = (bbMaxX-bbMinX)/2;
			double dY = (bbMaxY-bbMinY)/2;
			switch(position[i]) {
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
					Debug.error("invalid position value "+position[i]);
			}
		}
		cnvBBMinX = bbMinX;
		cnvBBMinY = bbMinY;
		if(orgBB==null) orgBB = new BoundingBox();
		// Same grid-to-world mapping that readTile applies to coordinates: scale by the world
		// factor and add the map's origin.
		orgBB.x	= cnvBBMinX*EBMDConfig.WORLD_XFAC;
		orgBB.x	+= config.bb.x;
		orgBB.y	= cnvBBMinY*EBMDConfig.WORLD_YFAC;
		orgBB.y	+= config.bb.y;
		orgBB.dx= (bbMaxX-bbMinX)*EBMDConfig.WORLD_XFAC;
		orgBB.dy= (bbMaxY-bbMinY)*EBMDConfig.WORLD_YFAC;
	}
}

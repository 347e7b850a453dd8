/*
 * Builds hierarchical name indices for one source SMD file and appends them to an output file as a
 * names block. startBuildup walks the config tree and calls createIndex for each category node.
 * Each createIndex loads the features named by the category's patterns, optionally tags them with
 * names of nearby discriminator features, sorts and merges the entries, and writes them as a
 * prefix tree of blocks at the end of the file. It then recurses into child categories,
 * restricting each load to the shapes of features sharing one full name. setFile must run before
 * startBuildup, and the scratch boxes and buffer are shared instance state, so calls on one
 * instance must not overlap.
 */
package com.galrodor.map.geomap.feature.smd;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.FeatureEnumeration;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.GeometryUtils;
import com.galrodor.map.geomap.geo.rtree.memory.SpatialIndexObjectMemory;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;
import com.galrodor.map.geomap.geo.shape.DoublePointShape;
import com.galrodor.map.geomap.geo.shape.Shape;
import com.galrodor.map.geomap.util.ArrayTools;
import com.galrodor.map.geomap.util.DataBuffer;
import com.galrodor.map.geomap.util.FileTools;
import com.galrodor.map.geomap.util.ObjectEnumeration;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;
import com.galrodor.map.geomap.util.compression.NumberCompressorV2;
import com.galrodor.map.geomap.util.io.FileDataReader;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.util.WildcardMatcher;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class 
SMDNameIndexBuilder
{
	/**
	 * Reads the source file; createIndex also drives it directly for id-based reloads, switching
	 * its target collection before each load.
	 */
	SMDLoader loader = null;
	SDFNode config = null;

	/**
	 * Typecodes present in the source file; readFeatureNamePatterns expands wildcard patterns
	 * against them, so they must be set by setFile first.
	 */
	String typecodes[] = null;
	
	/**
	 * Templates cached by config node full name, so a category node reached along several index
	 * paths is parsed only once.
	 */
	Hashtable index_templates = new Hashtable();
	
	/**
	 * Output file; each index is appended at its current end.
	 */
	RandomAccessFile rafile = null;
	/**
	 * Starts at -1.0E100 with an extent of 2.0E100 on each axis, so it covers any coordinate; used
	 * when no shapes restrict a load.
	 */
	BoundingRegion default_region = new BoundingRegion(-1.0E100, -1.0E100, 2.0E100, 2.0E100);
	/**
	 * Scratch boxes overwritten by loadFeatures, intersects and the distance methods.
	 */
	BoundingBox tmp_bb = new BoundingBox();
	BoundingBox tmp_bb_2 = new BoundingBox();
	/**
	 * Scratch buffer shared by startBuildup and createIndexBlocks; each clears it before use.
	 */
	DataBuffer buffer;
	
	double precision = 1.0;
	boolean noPointGeoWarningIssued = false;
	public SMDNameIndexBuilder(SMDBuilder03 builder)
	{
		this.buffer = new DataBuffer();
		this.precision = builder.precision;
	}
	
	public void
	setConfig(SDFNode config)
	{
		this.config = config;
	}
	
	/**
	 * Creates the loader over the source file and caches its typecodes; rafile is the output that
	 * startBuildup appends to.
	 */
	public void
	setFile(File file, RandomAccessFile rafile)
	  throws Exception
	{
		this.loader = new SMDLoader(file.getName(), new FileDataReader(file));
		this.typecodes = this.loader.getTypecodes();
		this.rafile = rafile;
	}
		
	/**
	 * Writes one names block: the indices are appended first, then moved forward so a header and
	 * the list of all written indices can precede them.
	 */
	public void
	startBuildup()
	  throws Exception
	{
		DataBuffer index_list = new DataBuffer();
		
		// The names block starts at the current end of the output file.
		int start = (int)rafile.length();
		Enumeration	sub_nodes = config.getElements();
		while(sub_nodes.hasMoreElements())
		{
			Object o = sub_nodes.nextElement();
			if(o instanceof SDFNode)
				createIndex((SDFNode)o, "", null, index_list);			
		}	
		
		// Bytes appended by all createIndex calls.
		int indices_size = (int)rafile.length() - start;
		
		this.buffer.clear();
		// Prefixes the index list with its own compressed byte length.
		NumberCompressorV2.writeCompressedUInt(buffer, index_list.size);
		index_list.insertDataBuffer(buffer, 0);
		
		// insert index list
		int header_size = index_list.size + 5;
		// Moves the index bytes forward by header_size so the header can be written where they
		// began.
		FileTools.copyFileBlock(rafile, start, rafile, start + header_size, indices_size);
		
		buffer.clear();
		// Absolute end of the names block; e.g. start 1000, a 20-byte list (header 25) and 500
		// index bytes give 1525.
		buffer.writeInt(start + header_size + indices_size);
		buffer.writeByte(SMDLoader.SMD_BLOCK_TYPE_NAMES);
		rafile.seek(start);
		FileTools.writeToFile(buffer, rafile);
		FileTools.writeToFile(index_list, rafile);
	}
	
	/**
	 * Loads a block restricted to the union of the shapes' bounding boxes, or to the all-covering
	 * region when shapes is null; features go into argFeatures when given.
	 */
	public FeatureCollection
	loadFeatures(FeatureLoadBlock loadBlock, Shape shapes[], FeatureCollection argFeatures)
	  throws Exception
	{
		// load features
		FeatureCollection features = argFeatures;
		if(features == null)
			features = new FeatureCollection(null);

		if(shapes != null)
		{
			BoundingRegion region = new BoundingRegion();
			for(int i = 0; i < shapes.length; i++)
			{
				shapes[i].getBoundingBox(tmp_bb);
				region.addBoundingBox(tmp_bb);
			}
			setLoadBoundingRegion(loadBlock, region, 0.0);		
		}
		else
			setLoadBoundingRegion(loadBlock, default_region, 0.0);

		loader.setTargetCollection(features);
		loader.loadFeatures(loadBlock);
		
		return features;
	}
	
	/**
	 * Builds one in-memory spatial index per feature type, each holding that type's features.
	 */
	public Hashtable
	fillSpatialIndices(FeatureCollection collection)
	{
		Hashtable result = new Hashtable();
	
		// iterate through all found features
		BoundingBox bb = new BoundingBox();
		FeatureEnumeration features = collection.getFeatures();
		while(true)
		{
			Feature feature = features.nextFeature();
			if(feature == null)
				break;
			
			SpatialIndexObjectMemory index = 
			  (SpatialIndexObjectMemory)result.get(feature.type);
			if(index == null)
			{
				index = new SpatialIndexObjectMemory();
				result.put(feature.type, index);
			}
			
			// int x, int y, int x2, int y2, Object obj
			feature.shape.getBoundingBox(bb);
			// Box corners are truncated to int, e.g. x 12.7 and dx 0.5 give 12 and 13.
			index.addObject(
			  (int)bb.x, (int)bb.y, (int)(bb.x + bb.dx), (int)(bb.y + bb.dy), feature);			
		}
		
		return result;
	}
	
	/**
	 * Writes the index for one category at index_path/category, records it in index_list, then
	 * builds child category indices once per distinct full name.
	 */
	public void
	createIndex(SDFNode config, String index_path, Shape shapes[], DataBuffer index_list) 
	  throws Exception
	{		
		String category = config.getName();
		
		IndexTemplate index_template = getIndexTemplate(config);
			
		String output = "creating name index for category " + category;
		if(index_path.length() > 0)
			output += " and index path " + index_path;
		Debug.output(output);
				
		// discriminate features
		FeatureCollection discriminate_features = null;	
		// Discriminator features are optional; without a discriminate pattern the index is null.
		if(index_template.discriminateLoadBlock != null)
			discriminate_features = loadFeatures(index_template.discriminateLoadBlock, shapes, null);
		
		// build up spatial indices
		Hashtable discriminate_index = 
		  (discriminate_features != null) ?
		    fillSpatialIndices(discriminate_features) :
		      null;
		
		// find full matched names
		ObjectBuffer index_entry_buffer = new ObjectBuffer();
		// Loaded name features go into this collection, which is given the template, the
		// discriminator indices and the entry buffer; index_entry_buffer holds the entries
		// afterwards.
		FeatureCollection name_features = new NameIndexFeatureCollection(
		  this, 
		  index_template, 
		  discriminate_index, 
		  index_entry_buffer);		

		loadFeatures(index_template.nameLoadBlock, shapes, name_features);

		// create sorted list		
		IndexEntryComparator cmp = new IndexEntryComparator();
		// postprocessIndexEntries and the run grouping below both rely on equal names being
		// adjacent after this sort.
		index_entry_buffer.sort(cmp);
		
		postprocessIndexEntries(index_entry_buffer);
								
		// write full name index
		String subpath = index_path + "/" + category;
		int index_size = writeIndex(subpath, index_entry_buffer);
		
		// The entry count includes merged entries added by postprocessIndexEntries.
		NumberCompressorV2.writeCompressedString(index_list, subpath);
		NumberCompressorV2.writeCompressedUInt(index_list, index_entry_buffer.size);
		NumberCompressorV2.writeCompressedUInt(index_list, index_size);
	
		// add sub indices
		boolean sub_index_exists = false;
		
		// Only checks whether any child category node exists.
		Enumeration	sub_nodes = config.getElements();
		while(sub_nodes.hasMoreElements())
		{
			Object o = sub_nodes.nextElement();
			if(o instanceof SDFNode)
			{
				sub_index_exists = true;
				break;			
			}
		}	
		
		if(sub_index_exists)
		{		
			int start = 0;
			int end = 0;
			
			// load with the default region and maximal precision
			FeatureLoadBlock load_block = index_template.nameLoadBlock;
			// The template's shared load block is widened to the whole region at maximal
			// precision; later loadFeatures calls set the region again.
			setLoadBoundingRegion(load_block, default_region, Double.MAX_VALUE);
						
			// Each pass handles one run of entries sharing a full name, which the sort makes
			// contiguous.
			while(end < index_entry_buffer.size)
			{
				// collect the entries with the same full name
				start = end;
				IndexEntry start_entry = (IndexEntry)index_entry_buffer.obj[start];
				
				do
				{
					end++;
					if(end >= index_entry_buffer.size)
						break;
				
					IndexEntry entry = (IndexEntry)index_entry_buffer.obj[end];
					if(!start_entry.full_name.equals(entry.full_name))
					   	break;

				} while(true);

				long ids[] = new long[end - start];
				for(int i = start; i < end; i++)
				{
					IndexEntry entry = (IndexEntry)index_entry_buffer.obj[i];
					ids[i - start] = entry.id;
				}
										
				// Loads only the features of this run; the ids are cleared afterwards so later
				// loads of the shared block are not limited to them.
				load_block.object_ids = ids;								
				// load the features of these entries
				FeatureCollection name_feature_list = new FeatureCollection(null);
				loader.setTargetCollection(name_feature_list);
				loader.loadFeatures(load_block);
				load_block.object_ids = null;
					
				// collect shapes
				Shape name_shapes[] = new Shape[name_feature_list.getSize()];
					
				FeatureEnumeration feat_enum = name_feature_list.getFeatures();
				for(int i = 0; i < name_shapes.length; i++)
				{
					Feature feature = feat_enum.nextFeature();
					name_shapes[i] = feature.shape;
				}
						
				name_feature_list = null;

				// E.g. index_path "", category "a" and full name "X" give "/a=X", and a child
				// category "b" is then written at "/a=X/b".
				String subpath2 = index_path + "/" + category + "=" + start_entry.full_name;

				Enumeration	sub_nodes2 = config.getElements();
				while(sub_nodes2.hasMoreElements())
				{
					Object o = sub_nodes2.nextElement();
					if(o instanceof SDFNode)
					{
						SDFNode sub_config = (SDFNode)o;
						// Each child index only loads features within the boxes of the shapes
						// carrying this full name.
						createIndex(sub_config, subpath2, name_shapes, index_list);
					}
				}
			}									
		}
	}
	
	/**
	 * Picks the part whose typecode equals the feature type; the loop does not stop early, so a
	 * later duplicate part wins.
	 */
	protected String[]
	getNames(NamePatternPart name_patterns[], Feature feature)
	{
		NamePatternPart pattern = null;
		
		for(int i = 0; i < name_patterns.length; i++)
			if(name_patterns[i].typecode.equals(feature.type))
				pattern = name_patterns[i];
				
		return (pattern == null) ? null : getNames(pattern, feature);
	}
	
	/**
	 * Collects the feature's non-null values of the part's properties in property order; returns
	 * null when none is set.
	 */
	protected String[]
	getNames(NamePatternPart pattern, Feature feature)
	{
		String properties[] = pattern.properties;
					
		ObjectBuffer names = new ObjectBuffer();

		for(int i = 0; i < properties.length; i++)
		{
			String value = (String)feature.properties.getProperty(properties[i]);
			if(value != null)
				names.addObject(value);
		}
		
		String result[] = null;
		if(names.size == 0)
			result = null;
		else
		{
			result = new String[names.size];
			names.toArray(result);
		}

		return result;
	}
	
	/**
	 * Collects names of discriminator features related to the feature, one group per discriminate
	 * pattern node; returns an empty array, never null, when nothing matches.
	 */
	protected String[]
	getDiscriminateValues(
		Feature feature, 
		Hashtable discriminate_index,
		NamePattern name_pattern)
	{
		ObjectBuffer values = new ObjectBuffer();
		BoundingBox bb = new BoundingBox();
		feature.shape.getBoundingBox(bb);
				
		// k indexes the parallel matcher arrays built from one pattern node each.
		for(int k = 0; k < name_pattern.typeMatchers.length; k++)
		{		
			String dis_value[] = null;
			double dis_min = Double.MAX_VALUE;
		
			WildcardMatcher matcher = name_pattern.typeMatchers[k];
			WildcardMatcher exclude_matcher = name_pattern.excludeMatchers[k];
			// The node's exclude and include matchers test the named feature's type; a failing
			// test skips this node.
			if((exclude_matcher != null) && exclude_matcher.matches(feature.type))
				continue;
		
			WildcardMatcher include_matcher = name_pattern.includeMatchers[k];
			if((include_matcher != null) && (!include_matcher.matches(feature.type)))
				continue;
		
			for(int i = 0; i < name_pattern.parts.length; i++)
			{
				NamePatternPart name_ref_part = name_pattern.parts[i];
		
				// Only parts whose concrete typecode matches this node's typecode wildcard are
				// searched.
				if(!matcher.matches(name_ref_part.typecode))
					continue;
				
				SpatialIndexObjectMemory index = 
				  (SpatialIndexObjectMemory)discriminate_index.get(name_ref_part.typecode);
				if(index == null)
					continue;
					
				// Every object of the type is enumerated; the index's boxes are not queried here.
				ObjectEnumeration	obj_enum = index.getObjects();
				while(true)
				{
					Feature discr_feature = (Feature)obj_enum.nextObject();
					if(discr_feature == null)
						break;
				
					// Geometry discriminators add the names of every one at distance 0; other
					// shapes keep only the nearest one with names for this node.
					if(discr_feature.shape instanceof DoubleGeometryShape)
					{
						double distance = distance(
						  discr_feature.shape, feature.shape);
						if(distance == 0.0)
						{
							String names[] = getNames(name_ref_part, discr_feature);
							if(names != null)
								values.addObjects(names);
						}
					}
					else
					{
						double distance = distance(
								discr_feature.shape, feature.shape);
									
						// dis_min is reset per pattern node, so the nearest is chosen across all
						// matching parts of that node.
						if(distance < dis_min)
						{				
							String names[] = getNames(name_ref_part, discr_feature);
							if(names != null)
							{							
								dis_min = distance;
								dis_value = names;
							}											
						}
					}					
				}
			}
			
			if(dis_value != null)
				values.addObjects(dis_value);
		}
		
		String result[] = new String[values.size];
		values.toArray(result);
		
		return result;
	}
	
	/**
	 * Overwrites region and both precision values in every request of the block, then hands the
	 * requests back to it.
	 */
	protected void
	setLoadBoundingRegion(FeatureLoadBlock block, BoundingRegion region, double precision)
	{
		FeatureLoadRequest requests[] = block.requests;
		for(int i = 0; i < requests.length; i++)
		{
			FeatureLoadRequest request = requests[i];
			request.bounding_boxes = region;
			request.pixel_per_unit = precision;
			request.precision = precision;
		}
		
		block.setRequests(requests);
	}	
	
	/**
	 * After a bounding box check, reports true only if some vertex of shape lies inside the area
	 * polygon.
	 */
	protected boolean
	intersects(DoubleGeometryShape area, DoubleGeometryShape shape)
	{		
		area.getBoundingBox(tmp_bb);
		shape.getBoundingBox(tmp_bb_2);
		if(!tmp_bb.intersects(tmp_bb_2))
			return false;
			
		for(int i = 0; i < shape.size; i++)
			if(GeometryUtils.isInsideGeometryPolygon(area, shape.x[i], shape.y[i]))
				return true;
				
		return false;
	}
	
	/**
	 * Point geometries use the point distance; area pairs give 0.0 when they intersect; every
	 * other case, including empty shapes, gives Double.MAX_VALUE.
	 */
	double
	distance(DoubleGeometryShape g1, DoubleGeometryShape g2)
	{
		if((g1.size == 0) || (g2.size == 0))
			;
		else if(g1.types[0] == DoubleGeometry.TYPE_POINT)
			return distance(g1.x[0], g1.y[0], g2);
		else
		if(g2.types[0] == DoubleGeometry.TYPE_POINT)
			return distance(g2.x[0], g2.y[0], g1);
		else
		if(g1.types[0] == DoubleGeometry.TYPE_AREA)
		{
			if(intersects(g1, g2))
				return 0.0;
		}
		else
		if(g2.types[0] == DoubleGeometry.TYPE_AREA)
		{
			if(intersects(g2, g1))
				return 0.0;
		}

		return Double.MAX_VALUE;
	}
	
	double
	distance(double x, double y, DoubleGeometryShape s)
	{
		if(s.size == 0)
			return Double.MAX_VALUE;
						
		if(s.types[0] == DoubleGeometry.TYPE_POINT)
		{																	
			// Great-circle distance in degrees scaled by GeometryUtils.EARTH_RADIUS.
			return GeometryUtils.sphereDistanceDeg(x, y, s.x[0], s.y[0]) * GeometryUtils.EARTH_RADIUS;
		}
		else
		if(s.types[0] == DoubleGeometry.TYPE_AREA)
		{
			// Bounding box check before the polygon test.
			s.getBoundingBox(tmp_bb);
			if(tmp_bb.contains(x, y))
				if(GeometryUtils.isInsideGeometryPolygon(s, x, y))
					return 0.0;
		}

		return Double.MAX_VALUE;
	}
	
	/**
	 * Dispatches on the concrete shape classes; any other combination counts as infinitely far.
	 */
	double
	distance(Shape s1, Shape s2)
	{
		if(s1 instanceof DoublePointShape)
		{
			DoublePointShape p1 = (DoublePointShape)s1;
			if(s2 instanceof DoublePointShape)
			{
				DoublePointShape p2 = (DoublePointShape)s2;
				return GeometryUtils.sphereDistanceDeg(p1.x, p1.y, p2.x, p2.y) * GeometryUtils.EARTH_RADIUS;
			}
			else
			if(s2 instanceof DoubleGeometryShape)
				return distance(p1.x, p1.y, (DoubleGeometryShape)s2);
		}
		else
		if(s1 instanceof DoubleGeometryShape)
		{
			if(s2 instanceof DoublePointShape)
			{
				DoublePointShape p2 = (DoublePointShape)s2;
				return distance(p2.x, p2.y, (DoubleGeometryShape)s1);					
			}
			else
			if(s2 instanceof DoubleGeometryShape)
				return distance((DoubleGeometryShape)s1, (DoubleGeometryShape)s2);
		}
		
		return Double.MAX_VALUE;
	}
	
	/**
	 * For each run of entries with one base name but differing full names, adds a merged entry
	 * named by the base name, then re-sorts.
	 */
	public void 
	postprocessIndexEntries(ObjectBuffer index_entries)
	{
		// search equal base names
		for(int start = 0, end = 0, size = index_entries.size; end < size; start = end)
		{
			IndexEntry start_entry = (IndexEntry)index_entries.obj[start];
			
			boolean identical_full_names = true;
			for(end++; end < size; end++)
				{
				IndexEntry entry = (IndexEntry)index_entries.obj[end];
				if(!start_entry.base_name.equals(entry.base_name))
					break;
					
				if(!start_entry.full_name.equals(entry.full_name))
					identical_full_names = false;
			}
			
			if(!identical_full_names)
			{
				// merge it
				IndexEntry entry = new IndexEntry();
				// Merged entries carry id -1 rather than a feature id.
				entry.id = -1;
				entry.base_name = start_entry.base_name;
				entry.full_name = start_entry.base_name;
				
				entry.norm_base_name = SMDNameIndex.normalize(start_entry.base_name);
				entry.norm_full_name = entry.norm_base_name;

				index_entries.addObject(entry); 
			}			
		}
		
		// Re-sorting moves the appended merged entries into place.
		IndexEntryComparator cmp = new IndexEntryComparator();
		index_entries.sort(cmp);		
	}
	
	/**
	 * Appends the index blocks for the entries at the end of the output file and returns their
	 * total byte size.
	 */
	public int
	writeIndex(String index_path, ObjectBuffer index_entries) 
	  throws IOException
	{
		rafile.seek(rafile.length());
		
		DataBuffer buffer = new DataBuffer();
		int index_size = buffer.size;
		
		ObjectBuffer blocks = new ObjectBuffer();
		index_size += createIndexBlocks(index_entries, 0, index_entries.size, 0, blocks);
	
		for(int i = 0; i < blocks.size; i++)
		{
			DataBuffer block = (DataBuffer)blocks.obj[i];
			FileTools.writeToFile(block, rafile);
		}
		
		return index_size;
	}
	
	/**
	 * Writes the prefix tree node for entries start..end-1, which share their first char_offset
	 * characters, followed by all its child subtrees; returns the byte size of the node plus
	 * subtrees.
	 */
	public int
	createIndexBlocks(ObjectBuffer index_entries, int start, int end, int char_offset, ObjectBuffer blocks)
	  throws IOException
	{
		DataBuffer block = new DataBuffer();
		int size_sum = 0;
		
		// entries whose full name ends at char_offset
		int term_end;
		// Entries whose full name ends at char_offset are expected to come first in the range.
		for(term_end = start; term_end < end; term_end++)
		{
			IndexEntry entry = (IndexEntry)index_entries.obj[term_end];
			if(entry.full_name.length() > char_offset)
				break;			
		}	
		
		// write terminating block
		
		// write raw ids
		int ids[] = new int[term_end - start];
		for(int i = start; i < term_end; i++)
		{
			IndexEntry entry = (IndexEntry)index_entries.obj[i];			
			ids[i - start] = entry.id;
		}
		
		// Ids are delta-encoded after sorting, e.g. 7, 3, 12 become 3, 4, 5.
		ArrayTools.sort(ids);
		
		// write compressed ids
		int last_id = 0;
	
		buffer.clear();					
		for(int i = 0; i < ids.length; i++)
		{				
			NumberCompressorV2.writeCompressedUInt(buffer, ids[i] - last_id);
			last_id = ids[i];
		}
		// The shared buffer is copied into the block here because the recursive calls below clear
		// it again.
		NumberCompressorV2.writeCompressedUInt(block, buffer.size);
		block.writeDataBuffer(buffer);

		// sub branches		
		DataBuffer prefix_buffer = new DataBuffer();
		// Each group holds the entries sharing the character at char_offset.
		for(int part_end, part_start = term_end; part_start < end; part_start = part_end)
		{
			IndexEntry start_entry = (IndexEntry)index_entries.obj[part_start];
			char start_char = start_entry.full_name.charAt(char_offset);
	
			for(part_end = part_start + 1; part_end < end; part_end++)
			{
				IndexEntry entry = (IndexEntry)index_entries.obj[part_end];
				if(start_char != entry.full_name.charAt(char_offset))
					break;					
			}
				
			int end_offset;
			// Extends the group's common prefix until some entry differs or ends; e.g. "abc" and
			// "abd" at offset 2 stop at end_offset 3, giving separate branches "c" and "d".
			for(end_offset = char_offset + 1; end_offset < start_entry.full_name.length(); end_offset++)
			{
				start_char = start_entry.full_name.charAt(end_offset);
				
				int i; 
				for(i = part_start; i < part_end; i++)
				{
					IndexEntry entry = (IndexEntry)index_entries.obj[i];
					if(end_offset >= entry.full_name.length())
						break;
						
					if(start_char != entry.full_name.charAt(end_offset))
						break;					
				}
		
				if(i < part_end)
					break;
			}
				
			ObjectBuffer sub_blocks = new ObjectBuffer();
			int sub_size = createIndexBlocks(index_entries, part_start, part_end, end_offset, sub_blocks);
			blocks.addObjects(sub_blocks);
			
			size_sum += sub_size;
			
			// Each branch records its prefix and subtree size, so a reader can skip over the
			// subtrees it does not follow.
			String prefix = start_entry.full_name.substring(char_offset, end_offset);
			NumberCompressorV2.writeCompressedString(prefix_buffer, prefix);
			NumberCompressorV2.writeCompressedUInt(prefix_buffer, sub_size);
		}
		NumberCompressorV2.writeCompressedUInt(block, prefix_buffer.size);
		block.writeDataBuffer(prefix_buffer);
								
		block.trim();
		
		size_sum += block.size;
		 
		// put this block before its sub blocks
		blocks.insertObject(0, block);
		
		return size_sum;
	}

	/**
	 * Returns a new array with value appended; a null array yields a one-element array.
	 */
	protected String[]
	appendString(String array[], String value)
	{
		String result[];
		if(array == null)
		{
			result = new String[1];
			result[0] = value;
		}
		else
		{
			result = new String[array.length + 1];
			System.arraycopy(array, 0, result, 0, array.length);
			result[array.length] = value;
		}
		
		return result;
	}
	
	/**
	 * Builds one pattern from the pattern nodes: one part per concrete source typecode matching
	 * any node's typecode wildcard, plus matcher arrays indexed by node.
	 */
	protected NamePattern
	readFeatureNamePatterns(Vector patterns)
		throws Exception
	{
		ObjectBuffer name_pattern_list = new ObjectBuffer();
		
		WildcardMatcher typecode_matchers[] = new WildcardMatcher[patterns.size()];
		WildcardMatcher exclude_matchers[] = new WildcardMatcher[patterns.size()];
		WildcardMatcher include_matchers[] = new WildcardMatcher[patterns.size()];
				
		for(int m = 0; m < patterns.size(); m++)
		{
			SDFNode node = (SDFNode)patterns.elementAt(m);			
			String typecode_pattern = node.getString("typecode");	
			WildcardMatcher typecode_pattern_matcher = new WildcardMatcher(typecode_pattern);
			typecode_matchers[m] = typecode_pattern_matcher;
			
			String property = node.getString("property");	
						
			String str = node.getString("include", null);
			if(str != null)
				include_matchers[m] = new WildcardMatcher(str);			
			
			str = node.getString("exclude", null);
			if(str != null)
				exclude_matchers[m] = new WildcardMatcher(str);
		
			// add the property to every matching typecode
			for(int i = 0; i < typecodes.length; i++)
			{
				String typecode = typecodes[i];
				
				// check if matching
				if(!typecode_pattern_matcher.matches(typecode))
					continue;
		
				int j;
				for(j = 0; j < name_pattern_list.size; j++)
					if(((NamePatternPart)name_pattern_list.obj[j]).typecode.equals(typecode))
						break;
		
				NamePatternPart name_pattern;		
				if(j < name_pattern_list.size)
					name_pattern = (NamePatternPart)name_pattern_list.obj[j];
				else
				{
					name_pattern = new NamePatternPart();
					name_pattern.typecode = typecode;					
					name_pattern_list.addObject(name_pattern);
				}
					
				name_pattern.properties = appendString(name_pattern.properties, property);
			}
		}
		
		NamePattern result = new NamePattern();
		result.parts = new NamePatternPart[name_pattern_list.size];
		name_pattern_list.toArray(result.parts);
		result.typeMatchers = typecode_matchers;
		result.includeMatchers = include_matchers;
		result.excludeMatchers = exclude_matchers;
		
		return result;		
	}
	
	/**
	 * One request per part loading only its properties for its typecode; region and precision are
	 * placeholders until setLoadBoundingRegion runs.
	 */
	protected FeatureLoadBlock
	createFeatureLoadBlock(NamePattern pattern)
	{
		FeatureLoadRequest request_array[] = new FeatureLoadRequest[pattern.parts.length];
		for(int i = 0; i < request_array.length; i++)
		{			
			NamePatternPart part = pattern.parts[i];	
			FeatureLoadRequest request = new FeatureLoadRequest();
			request.precision = 0.0;
			request.pixel_per_unit = 0.0;
			request.type_pattern = part.typecode;
			request.load_properties = part.properties;
			request.bounding_boxes = default_region;
			
			request_array[i] = request;			
		}
		
		return new FeatureLoadBlock(request_array);
	}
	
	/**
	 * Returns the cached template or parses one from the node; namePattern is read
	 * unconditionally, while discriminatePattern is optional.
	 */
	protected IndexTemplate
	getIndexTemplate(SDFNode node)
		throws Exception
	{		
		String name = node.getFullName();		
		IndexTemplate index_template = (IndexTemplate)index_templates.get(name);
		if(index_template != null)
			return index_template;
			
		index_template = new IndexTemplate();
		index_templates.put(name, index_template);
		
		// read name pattern
		Vector pattern_vector = node.getVector("namePattern");
		index_template.namePattern = readFeatureNamePatterns(pattern_vector);		
		index_template.nameLoadBlock = createFeatureLoadBlock(index_template.namePattern);
		
				
		// discriminate pattern
		pattern_vector = node.getVector("discriminatePattern");
		// Without a discriminate pattern both discriminate fields stay unset, which createIndex
		// treats as no discriminators.
		if(pattern_vector != null)
		{			
			index_template.discriminatePattern = readFeatureNamePatterns(pattern_vector);
			index_template.discriminateLoadBlock = createFeatureLoadBlock(index_template.discriminatePattern);
		}
			
		return index_template;
	}	
}

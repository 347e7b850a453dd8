/*
 * Builds an SMD map file from a stream of features. startBuildup creates the partition block
 * builders and opens a temporary file. addFeature clips, filters and optionally converts each
 * feature, grows the overall bounding box and routes the feature to an SMDRTreeBlockBuilder keyed
 * by its typecode. finishBuildup writes the "SMD" magic, a header section and one R-tree section
 * per distinct builder, then replaces the target file with the temporary one. setFile must come
 * before startBuildup, and addFeature calls must fall between startBuildup and finishBuildup.
 */
package com.galrodor.map.geomap.feature.smd;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.conversion.FeatureConverter;
import com.galrodor.map.geomap.feature.loader.LoadStatusListener;
import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.alg.BBClippingEngine;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;
import com.galrodor.map.geomap.util.DataBuffer;
import com.galrodor.map.geomap.util.FileTools;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;
import com.galrodor.map.geomap.util.compression.NumberCompressorV2;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.util.WildcardMatcher;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SMDBuilder03 extends SMDBuilder
{
	File file = null;
	
	/**
	 * Maps typecodes and partition pattern texts to block builders. Several keys can share one
	 * builder, and each builder becomes exactly one R-tree section.
	 */
	Hashtable rtree_block_builders = new Hashtable();
	/**
	 * Typecodes in first-routed order. A typecode's position is the id written into R-tree
	 * sections and into the header "typecodes" list.
	 */
	Vector typecode_vec = new Vector();
	/**
	 * Property names whose index is the id returned by getPropertyNameID; written as the header
	 * "propertyNames" list.
	 */
	Vector propname_vec = new Vector();
	
	File rtree_file = null;
	File rtree_file_tmp = null;
	RandomAccessFile rtree_rafile = null;
	
	BoundingBox data_bounding_box = new BoundingBox();
	/**
	 * Scratch box reused by addFeature so that no box is allocated per feature.
	 */
	BoundingBox tmp_bb = new BoundingBox();
	
	DataBuffer data_buffer = new DataBuffer();
	
	/**
	 * Unit for the header bounds: coordinates are divided by it and truncated to long, e.g. x =
	 * 12.3456789 with 1e-6 gives 12345678.
	 */
	double precision = 1e-6;
	
	WildcardMatcher[] spatial_partition = null;
	WildcardMatcher[] property_partition = null;
	WildcardMatcher[] property_names = null;
	
	DoubleGeometry geometry = new DoubleGeometry();
	
	Object receiver_lock = new Object();
	
	BoundingBox clipping_bb = null;
	BBClippingEngine clipping_engine = null;
	
	String[] typecode_filter = null;
	String[] property_filter = null;
	
	FeatureConverter featureConverter = null;
	
	/**
	 * Offset of the open section, set by startSMDSection and consumed by finishSMDSection, so
	 * sections cannot be nested.
	 */
	int block_start = 0;
	
	ShapeSplitter shape_splitter = null;
	ObjectBuffer[] shape_parts = null;
	
	int shape_id_counter = 0;
	
	boolean compressed_encoding = false;
	
	SMDNameIndexBuilder name_builder = null;
	
	int feature_counter = 0;
	
	public SMDBuilder03()
	{
		enableShapeSplitting(true);
	}
	
	public void setFile(File file)
	{
		this.file = file;
	}
	
	public void setPrecision(double precision)
	{
		this.precision = precision;
	}
	
	public void enableShapeSplitting(boolean value)
	{
		if(value)
		{
			shape_splitter = new ShapeSplitter();
			
			// One buffer per splitter level from 0 to MAX_LEVEL inclusive, hence the +1.
			shape_parts = new ObjectBuffer[ShapeSplitter.MAX_LEVEL + 1];
			for(int i = 0; i <= ShapeSplitter.MAX_LEVEL; i++)
				shape_parts[i] = new ObjectBuffer();
		}
		else
		{
			shape_splitter = null;
			shape_parts = null;
		}
	}
	
	public void setClippingArea(BoundingBox bb)
	{
		clipping_bb = bb;
		// A null box disables clipping, because addFeature tests clipping_bb rather than the
		// engine.
		if(bb != null)
		{
			clipping_engine = new BBClippingEngine();
			clipping_engine.setClippingRect(bb);
		}
	}
	
	public void setSpatialPartition(String[] type_patterns)
	{
		if(type_patterns == null)
			spatial_partition = null;
			
		else
		{	
			spatial_partition = new WildcardMatcher[type_patterns.length];
			for(int i = 0; i < type_patterns.length; i++)
				spatial_partition[i] = new WildcardMatcher(type_patterns[i]);
		}
	}
	
	public void setTypecodeFilter(String[] typecodes)
	{
		typecode_filter = typecodes;
	}
	
	public void setPropertyFilter(String[] properties)
	{
		property_filter = properties;
	}
	
	public void setFeatureConverter(FeatureConverter converter)
	{
		featureConverter = converter;
	}
	
	public void setPropertyPartition(String[] type_patterns, String[] property_patterns)
	{
	}
	
	public void setNameIndexConfig(SDFNode config)
	{
		name_builder = new SMDNameIndexBuilder(this);
		name_builder.setConfig(config);
	}
	
	public void getBoundingBox(BoundingBox bb)
	{
		bb.setTo(data_bounding_box);
	}
	
	/**
	 * Returns the typecode's index, appending it when unseen so ids stay dense in insertion order,
	 * e.g. with [road, river], "rail" gets 2.
	 */
	int getTypecodeID(String typecode)
	{
		int index = typecode_vec.indexOf(typecode);
		if(index < 0)
		{
			typecode_vec.addElement(typecode);
			index = typecode_vec.size() - 1;
		}
		
		return(index);
	}
	
	int getPropertyNameID(String name)
	{
		int index = propname_vec.indexOf(name);
		if(index < 0)
		{
			propname_vec.addElement(name);
			index = propname_vec.size() - 1;
		}
		
		return(index);
	}
	
	public void startBuildup()
	throws Exception
	{
		rtree_block_builders.clear();
		typecode_vec.clear();
		
		data_bounding_box.clear();
		
		// Each pattern gets one builder keyed by its text; addFeature later maps matching
		// typecodes to that same builder.
		if(spatial_partition != null)
		{
			for(int i = 0; i < spatial_partition.length; i++)
			{
				WildcardMatcher matcher = spatial_partition[i];
				
				SMDRTreeBlockBuilder builder = new SMDRTreeBlockBuilder(this);
				rtree_block_builders.put(matcher.getExpression(),builder);
				
				// Skipping typecodes is enabled only where a block can hold a single typecode:
				// exact patterns here and unmatched types in addFeature.
				if(!matcher.hasWildcards())
					builder.enableSkipTypecode(true);
			}
		}
		
		rtree_file = file;
		// All output goes to path + ".tmp", and the target file is replaced only at the end of
		// finishBuildup.
		rtree_file_tmp = new File(file.getPath() + ".tmp");
		if(rtree_file_tmp.exists())
			rtree_file_tmp.delete();
	
		rtree_rafile = new RandomAccessFile(rtree_file_tmp,"rw");
	}
	
	public void addFeature(Feature feature)
	{
		if(clipping_bb != null)
		{
			feature.shape.getBoundingBox(tmp_bb);
			// Features fully outside the clip box are dropped, partly inside ones get a new
			// clipped shape, and fully inside ones stay unchanged.
			if(!clipping_bb.intersects(tmp_bb))
				return;
			else if(!clipping_bb.contains(tmp_bb))
			{
				DoubleGeometryShape clipped_shape = new DoubleGeometryShape();
				
				feature.shape.getGeometry(geometry);
				clipping_engine.clip(geometry,clipped_shape);
				
				feature.shape = clipped_shape;
			}
		}
		
		if(typecode_filter != null)
		{
			int i;
			for(i = 0; i < typecode_filter.length; i++)
			{
				if(typecode_filter[i].equals(feature.type))
					break;
			}
			// The loop ran to the end without an exact match, so the feature's type is not listed
			// and the feature is dropped.
			if(i == typecode_filter.length)
				return;
		}
		
		if(property_filter != null)
		{
			// Replaces the properties with a fresh set holding only the listed names whose value
			// is non-null.
			ArrayPropertySet props = new ArrayPropertySet();
			
			for(int i = 0; i < property_filter.length; i++)
			{
				Object value = feature.properties.getProperty(property_filter[i]);
				if(value != null)
					props.setProperty(property_filter[i],value);
			}
			
			feature.properties = props;
		}
		
		// Conversion runs after clipping and filtering, and a false result drops the feature.
		if(featureConverter == null || featureConverter.convert(feature))
		{
			try
			{
				SMDRTreeBlockBuilder builder = (SMDRTreeBlockBuilder)rtree_block_builders.get(feature.type);
				// A builder can be found before its type was recorded, e.g. one keyed by an exact
				// partition pattern, so the type is added once here.
				if(builder != null && !typecode_vec.contains(feature.type))
					typecode_vec.addElement(feature.type);
				// For an unseen type, the first matching pattern in array order wins; otherwise a
				// single-type builder is created. Caching the type as a key makes later lookups
				// direct.
				if(builder == null)
				{
					if(spatial_partition != null)
					{
						for(int i = 0; i < spatial_partition.length; i++)
						{
							if(spatial_partition[i].matches(feature.type))
							{
								builder = (SMDRTreeBlockBuilder)rtree_block_builders.get(spatial_partition[i].getExpression());
								break;
							}
						}
					}
					
					if(builder == null)
					{
						builder = new SMDRTreeBlockBuilder(this);
						builder.enableSkipTypecode(true);
					}
					
					rtree_block_builders.put(feature.type,builder);
					
					typecode_vec.addElement(feature.type); // set order how typecodes are added to output file
				}
				
				// Bounds come from the possibly clipped shape, so they cover only kept geometry.
				feature.shape.getBoundingBox(tmp_bb);
				data_bounding_box.addBoundingBox(tmp_bb);
				
				builder.addFeature(feature);
				
				feature_counter++;
			}
			catch(Exception e)
			{
				// A failing feature is logged and not counted, and the buildup continues.
				e.printStackTrace();
			}
		}
	}
	
	public void finishBuildup()
	throws Exception
	{
		finishBuildup(null);
	}
	
	protected void startSMDSection(int block_type)
	throws Exception
	{
		block_start = (int)rtree_rafile.getFilePointer();
		
		data_buffer.clear();
		// Placeholder for the section's end offset.
		data_buffer.writeInt(0); // filled in by finishSMDSection
		data_buffer.writeByte(block_type);
		
		FileTools.writeToFile(data_buffer,rtree_rafile);
	}
	
	/**
		NOTE: expects that the file pointer is at the end of the current section.
	**/
	protected void finishSMDSection()
	throws Exception
	{
		int block_end = (int)rtree_rafile.getFilePointer();
		
		data_buffer.clear();
		data_buffer.writeInt(block_end);
		
		// Patches the placeholder with the absolute end offset (not a length), e.g. a section
		// starting at 3 and ending at 120 stores 120. It then seeks back to the end so later
		// writes append.
		rtree_rafile.seek(block_start);
		FileTools.writeToFile(data_buffer,rtree_rafile);
		rtree_rafile.seek(block_end);
	}
	
	protected void appendHeaderProp(DataBuffer buffer, String name, String value)
	{
		NumberCompressorV2.writeCompressedString(buffer,name);
		NumberCompressorV2.writeCompressedString(buffer,value);
	}
	
	protected void appendHeaderProp(DataBuffer buffer, String name, DataBuffer value)
	{
		NumberCompressorV2.writeCompressedString(buffer,name);
		// The compressed length prefix lets a reader skip or slice a binary value.
		NumberCompressorV2.writeCompressedUInt(buffer,value.size);
		buffer.writeBytes(value.data,0,value.size);
	}
	
	public void finishBuildup(LoadStatusListener listener)
	throws Exception
	{
		DataBuffer tmp_buffer = new DataBuffer();
		
		try
		{
		
		// Magic bytes ahead of the first section; the temporary file was freshly created, so the
		// header section starts at offset 3.
		rtree_rafile.writeBytes(new String("SMD"));
		
		startSMDSection(SMDLoader.SMD_BLOCK_TYPE_HEADER);
		
		data_buffer.clear();
		
		// The header is always stamped with the last entry of VALID_VERSIONS.
		int latest_version = SMDLoader.VALID_VERSIONS[SMDLoader.VALID_VERSIONS.length - 1];
		appendHeaderProp(data_buffer,"version",SMDLoader.versionIntToString(latest_version));
		
		tmp_buffer.clear();
		tmp_buffer.writeDouble(precision);
		appendHeaderProp(data_buffer,"precision",tmp_buffer);
		
		tmp_buffer.clear();
		// Origin and extent are in precision units, and each extent gets +1 against truncation,
		// e.g. dx = 0.0000025 with 1e-6 gives 2 + 1 = 3.
		NumberCompressorV2.writeCompressedSLong(tmp_buffer,(long)(data_bounding_box.x / precision));
		NumberCompressorV2.writeCompressedSLong(tmp_buffer,(long)(data_bounding_box.y / precision));
		NumberCompressorV2.writeCompressedULong(tmp_buffer,(long)(data_bounding_box.dx / precision) + 1);
		NumberCompressorV2.writeCompressedULong(tmp_buffer,(long)(data_bounding_box.dy / precision) + 1);
		appendHeaderProp(data_buffer,"bounds",tmp_buffer);
		
		tmp_buffer.clear();
		for(int i = 0; i < typecode_vec.size(); i++)
			NumberCompressorV2.writeCompressedString(tmp_buffer,(String)typecode_vec.elementAt(i));
		appendHeaderProp(data_buffer,"typecodes",tmp_buffer);
		
		tmp_buffer.clear();
		for(int i = 0; i < propname_vec.size(); i++)
			NumberCompressorV2.writeCompressedString(tmp_buffer,(String)propname_vec.elementAt(i));
		appendHeaderProp(data_buffer,"propertyNames",tmp_buffer);
		
		FileTools.writeToFile(data_buffer,rtree_rafile);
		
		finishSMDSection();
		
		// Each pass picks the builder with the smallest getSize (on ties the first one enumerated,
		// since <= skips), removes all keys pointing to it and writes one section. Sections
		// therefore come in ascending size order, and the loop ends when the table is empty.
		while(true)
		{
			SMDRTreeBlockBuilder smallest_builder = null;
			
			Enumeration builder_enum = rtree_block_builders.elements();
			while(builder_enum.hasMoreElements())
			{
				SMDRTreeBlockBuilder builder = (SMDRTreeBlockBuilder)builder_enum.nextElement();
				
				if(smallest_builder != null && smallest_builder.getSize() <= builder.getSize())
					continue;
				
				smallest_builder = builder;
			}
			
			if(smallest_builder == null)
				break;
			
			Vector typecodes = new Vector();
			
			builder_enum = rtree_block_builders.keys();
			while(builder_enum.hasMoreElements())
			{
				String typecode = (String)builder_enum.nextElement();
				Object builder = rtree_block_builders.get(typecode);
				if(builder == smallest_builder)
					typecodes.addElement(typecode);
			}
			
			for(int i = 0; i < typecodes.size(); i++)
				rtree_block_builders.remove(typecodes.elementAt(i));
			
			// Keeps only real typecodes. This drops pattern keys such as "road*" and ensures
			// getTypecodeID finds an existing id instead of appending one after the header was
			// written. A partition builder that never got features still yields a section listing
			// zero typecodes.
			for(int i = typecodes.size() - 1; i >= 0; i--)
				if(!typecode_vec.contains(typecodes.elementAt(i)))
					typecodes.removeElementAt(i);
			
			startSMDSection(SMDLoader.SMD_BLOCK_TYPE_RTREE);
			
			data_buffer.clear();
			NumberCompressorV2.writeCompressedUInt(data_buffer,typecodes.size());
			for(int i = 0; i < typecodes.size(); i++)
			{
				int typecode_id = getTypecodeID((String)typecodes.elementAt(i));
				
				NumberCompressorV2.writeCompressedUInt(data_buffer,typecode_id);
			}
			// Section body: the byte length of the typecode list, then the count and ids, then the
			// builder's own output.
			rtree_rafile.writeInt(data_buffer.getSize());
			FileTools.writeToFile(data_buffer,rtree_rafile);
			
			smallest_builder.finishBuildup(rtree_rafile);
			
			finishSMDSection();
		}
		
		Debug.output("Wrote " + feature_counter + " features");
		
		// The name index is written into the same temporary file after the R-tree sections, while
		// it is still open.
		if(name_builder != null)
		{
			name_builder.setFile(rtree_file_tmp,rtree_rafile);
			name_builder.startBuildup();
		}
		
		}
		finally
		{
			// The file is closed even on failure, but the rename below runs only if no exception
			// propagated.
			rtree_rafile.close();
		}
		
		if(rtree_file.exists())
			rtree_file.delete();
		rtree_file_tmp.renameTo(rtree_file);
	}
}

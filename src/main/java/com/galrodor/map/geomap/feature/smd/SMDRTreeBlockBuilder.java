/*
 * Encodes map features into compressed records, collects them into spatial indexes, and appends
 * those indexes to an R-tree file. The constructor borrows scratch objects and the precision from
 * the SMDBuilder03, so they are shared with that builder and are overwritten on every call.
 * addFeature can split a shape into level parts. The first part, or the unsplit shape, goes into
 * the feature index together with its type code and properties, and the remaining parts go into
 * one index per level. finishBuildup comes last and writes each index as a block.
 */
package com.galrodor.map.geomap.feature.smd;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.props.PropertySet;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.shape.Shape;
import com.galrodor.map.geomap.util.DataBuffer;
import com.galrodor.map.geomap.util.FileTools;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;
import com.galrodor.map.geomap.util.compression.NumberCompressorV2;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;

public class SMDRTreeBlockBuilder
{
  SMDBuilder03          smd_builder           = null;
  SMDSpatialIndexBuilder feature_index_builder = null;
  /**
   * One index per split level, addressed by ShapePart.level. The array is null without a splitter,
   * and each slot stays null until a part of that level arrives.
   */
  SMDSpatialIndexBuilder[] refine_index_builders = null;
  double           precision             = 1.0;
  BoundingBox           tmp_bb                = null;
  ShapeSplitter         shape_splitter        = null;
  ObjectBuffer[]        shape_parts           = null;
  DataBuffer            data_buffer           = null;
  DoubleGeometry        geometry              = null;
  /**
   * When set, base records omit the type code ID, so a reader must be built with the same setting.
   */
  boolean               skip_typecode         = false;

  
  public SMDRTreeBlockBuilder( SMDBuilder03 smd_builder )
    throws IOException
  {
    this.smd_builder = smd_builder;
    // These are the builder's own objects, not copies, so each record written here reuses the
    // builder's scratch state.
    tmp_bb         = smd_builder.tmp_bb;
    shape_splitter = smd_builder.shape_splitter;
    precision      = smd_builder.precision;
    shape_parts    = smd_builder.shape_parts;
    data_buffer    = smd_builder.data_buffer;
    geometry       = smd_builder.geometry;
    feature_index_builder = new SMDSpatialIndexBuilder( "features-", ".raw" );
    if( smd_builder.shape_splitter != null )
      refine_index_builders = new SMDSpatialIndexBuilder[ShapeSplitter.MAX_LEVEL+1];
  }


  public void enableSkipTypecode( boolean value )
  { skip_typecode = value; }


  /**
   * Sums the byte lengths of the temporary record files, so the result counts record data written
   * so far, not the index structures.
   */
  public int getSize()
  {
    int size = feature_index_builder.getSize();
    if( refine_index_builders != null )
    {
      for( int i=0; i<refine_index_builders.length; i++ )
        if( refine_index_builders[i] != null )
          size += refine_index_builders[i].getSize();
    }
    return size;
  }


  protected void addFeature( Feature feature )
    throws Exception
  {
    boolean first_part = true;
    // split fills shape_parts by level and returns true only when it finds more than one part.
    // Otherwise the whole shape is stored as a single base record.
    if( (shape_splitter != null) && shape_splitter.split(feature.shape, shape_parts) )
    {
      // Every part of one shape gets the same id from the builder's counter, and that id is
      // written into each part record.
      int shape_id = smd_builder.shape_id_counter++;
      for( int i=0; i<=ShapeSplitter.MAX_LEVEL; i++ )
      {
        ObjectBuffer level_parts = shape_parts[i];
        for( int j=0; j<level_parts.size; j++ )
        {
          ShapePart part = (ShapePart)level_parts.obj[j];
          part.shape_id = shape_id;

          // Levels are scanned from 0 upward, so the first part met belongs to the lowest
          // non-empty level. It replaces feature.shape on the caller's feature object and is
          // stored with the type code and properties. All later parts go to the per-level indexes.
          if( first_part )
          {
            first_part    = false;
            feature.shape = part;
          addBaseFeature( feature );
          }
          else
            addShapePart( part );
        }
      }
    }
    else
      addBaseFeature( feature );
  }


  protected void addBaseFeature( Feature feature )
    throws Exception
  {
    feature.shape.getBoundingBox( tmp_bb );
    // The box is converted to integer units of precision, and its min corner is the reference
    // point for the first coordinate delta.
    SMDIntRectangle rect = new SMDIntRectangle( tmp_bb, precision );
    data_buffer.clear();
    //flag 1 marks a block holding a shape part
    int flags = (feature.shape instanceof ShapePart) ? SMDLoader.FEATURE_FLAG_REFINABLE : 0;
    NumberCompressorV2.writeCompressedUInt( data_buffer, flags );
    if( !skip_typecode )
      NumberCompressorV2.writeCompressedUInt( data_buffer, smd_builder.getTypecodeID(feature.type) );
    // A box that collapses to one integer point gets no geometry at all, so its position is
    // carried only by the index rectangle.
    if( (rect.min_x != rect.max_x) || (rect.min_y != rect.max_y) )
    {
      if( feature.shape instanceof ShapePart )
        writeShapePart( (ShapePart)feature.shape, data_buffer, rect.min_x, rect.min_y );
      else
        writeShape( feature.shape, data_buffer, rect.min_x, rect.min_y );
    }
    writeProperties( feature.properties, data_buffer );
    // addDataBuffer writes the bytes to the temporary file and sets rect.id to their offset, so
    // data_buffer can be cleared for the next record.
    feature_index_builder.addDataBuffer( rect, data_buffer );
  }


  protected void addShapePart( ShapePart part )
    throws Exception
  {
    part.getBoundingBox( tmp_bb );
    SMDIntRectangle rect = new SMDIntRectangle( tmp_bb, precision );
    data_buffer.clear();
    writeShapePart( part, data_buffer, rect.min_x, rect.min_y );
    // Level builders are created on first use, so finishBuildup writes blocks only for levels that
    // received parts.
    SMDSpatialIndexBuilder refine_builder = refine_index_builders[part.level];
    if( refine_builder == null )
    {
      refine_index_builders[part.level] = new SMDSpatialIndexBuilder( "shape_parts-", ".raw" );
    }
    refine_index_builders[part.level].addDataBuffer( rect, data_buffer );
  }


  /**
   * The record layout is the point count, then a type byte wherever the type changes, then the
   * coordinate deltas of each point. A run of equal types is written once, with bit 0x80 set and
   * followed by its length. For example, types A,A,A,B give A|0x80 and 3 before the first point,
   * and B alone before the fourth.
   */
  public void writeShape( Shape shape, DataBuffer buffer, int ref_x, int ref_y )
  {
    DoubleGeometry geometry;
    if( shape instanceof DoubleGeometry )
      geometry = (DoubleGeometry)shape;
    else
    {
      // Other shapes are copied into the shared geometry object, which the next call overwrites.
      geometry = this.geometry;
      shape.getGeometry( geometry );
    }

    NumberCompressorV2.writeCompressedUInt( buffer, geometry.size );
    int last_xl       = ref_x;
    int last_yl       = ref_y;
    int cur_type_end  = 0;
    for( int i=0; i<geometry.size; i++ )
    {
      if( i == cur_type_end )
      {
        int cur_type = geometry.types[i];
        for( cur_type_end=i+1; (cur_type_end<geometry.size) && (geometry.types[cur_type_end] == cur_type); cur_type_end++ ) {}
        if( cur_type_end == i+1 )
          buffer.writeByte( cur_type );
        else
        {
          buffer.writeByte( cur_type | 0x80 );
          NumberCompressorV2.writeCompressedUInt( buffer, cur_type_end - i );
        }
      }
    
      // The cast truncates toward zero, and each value is stored as a signed delta from the
      // previous point, with the first measured from the reference corner. With precision 1 and
      // ref_x 10, x values 10.2 and 12.9 become 10 and 12 and are written as deltas 0 and 2.
      int xl = (int)( geometry.x[i] / precision );
      int yl = (int)( geometry.y[i] / precision );

      NumberCompressorV2.writeCompressedSInt( buffer, xl - last_xl );
      NumberCompressorV2.writeCompressedSInt( buffer, yl - last_yl ); 

      last_xl = xl;
      last_yl = yl;
    }
  }


  /**
   * Uses the same run and delta layout as writeShape, but starts with the shape id and adds a
   * third delta per point. That delta is the point's index in the unsplit shape, counted from 0.
   */
  public void writeShapePart( ShapePart part, DataBuffer buffer, int ref_x, int ref_y )
  {
    NumberCompressorV2.writeCompressedUInt( buffer, part.shape_id );
    NumberCompressorV2.writeCompressedUInt( buffer, part.size );
    int last_xl       = ref_x;
    int last_yl       = ref_y;
    int last_pid      = 0;
    int cur_type_end  = 0;
    for( int i=0; i<part.size; i++ )
    {
      if( i == cur_type_end )
      {
        int cur_type = part.types[i];
        for( cur_type_end=i+1; (cur_type_end<part.size) && (part.types[cur_type_end] == cur_type); cur_type_end++ ) {}
        if( cur_type_end == i+1 )
          buffer.writeByte( cur_type );
        else
        {
          buffer.writeByte( cur_type | 0x80 );
          NumberCompressorV2.writeCompressedUInt( buffer, cur_type_end - i );
        }
      }
    
      int xl   = (int)( part.x[i] / precision );
      int yl   = (int)( part.y[i] / precision );
      int pid  = part.ids[i];

      NumberCompressorV2.writeCompressedSInt( buffer, xl - last_xl );
      NumberCompressorV2.writeCompressedSInt( buffer, yl - last_yl );
      NumberCompressorV2.writeCompressedSInt( buffer, pid - last_pid );

      last_xl  = xl;
      last_yl  = yl;
      last_pid = pid;
    }
  }


  public void writeProperties( PropertySet properties, DataBuffer buffer )
  {
    // Reserves one byte for the count, then writes each string-valued property as a one-byte name
    // ID followed by a compressed string. It then seeks back to fill in the count. Values of other
    // types are skipped and not counted.
    int start_pos = buffer.getPosition();
    buffer.writeSkip( 1 );
    //NOTE: we do only use string atm.
    int prop_count = 0;
    for( Enumeration property_names=properties.getPropertyNames(); property_names.hasMoreElements(); )
    {
      String name = (String)property_names.nextElement();
      Object o    = properties.getProperty( name );
      if( o instanceof String )
      {
        String value = (String)o;
        prop_count++;
        int name_id = smd_builder.getPropertyNameID( name );
        buffer.writeByte( name_id );
        NumberCompressorV2.writeCompressedString( buffer, value );
      }
    }
    buffer.setPosition( start_pos );
    buffer.writeByte( prop_count );
  }


  /**
   * Appends blocks at the end of rtree_file: the feature index first (i = -1), then each level
   * that has a builder, in ascending order. A level block also carries that level's
   * pixels-per-unit value before its tree.
   */
  public void finishBuildup( RandomAccessFile rtree_file )
    throws IOException
  {
    int refine_builders_num = (refine_index_builders != null) ? refine_index_builders.length : 0;
    for( int i=-1; i<refine_builders_num; i++ )
    {
      if( (i < 0) || (refine_index_builders[i] != null) )
      {
        int pos = (int)rtree_file.length();
        rtree_file.seek( pos );
        // The placeholder int is later overwritten with the file length after the block, which is
        // the block's end offset.
        rtree_file.writeInt( 0 );

        if( i == -1 )
        {
          feature_index_builder.finishBuildup( rtree_file );
        }
        else
        {
          data_buffer.clear();
          data_buffer.writeDouble( ShapeSplitter.LEVEL_PPU[i] );
          FileTools.writeToFile( data_buffer, rtree_file );
          refine_index_builders[i].finishBuildup( rtree_file );
        }

        // Seeks back to the placeholder, writes the end offset there, then returns to the end of
        // the file for the next block.
        rtree_file.seek( pos );
        pos = (int)rtree_file.length();
        data_buffer.clear();
        data_buffer.writeInt( pos );
        FileTools.writeToFile( data_buffer, rtree_file );
        rtree_file.seek( pos );
      }
    }
  }
}

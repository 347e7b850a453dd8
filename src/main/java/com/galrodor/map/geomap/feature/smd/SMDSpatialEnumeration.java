package com.galrodor.map.geomap.feature.smd;

import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.geo.rtree.Rectangle;
import com.galrodor.map.geomap.geo.rtree.SpatialEnumerationDataBuffer;
import com.galrodor.map.geomap.geo.rtree.reader.SpatialEnumerationIntReader;
import com.galrodor.map.geomap.geo.rtree.reader.SpatialIndexDataBufferReader;
import com.galrodor.map.geomap.geo.rtree.reader.SpatialIndexIntReaderStackEntry;
import com.galrodor.map.geomap.util.DataBuffer;
import com.galrodor.map.geomap.util.io.DataReader;

/**
 * Walks the index entries in the query bounds and returns each entry's data block. IDs are the
 * block's file offset plus id_offset, so several files can feed one target without clashing IDs.
 */
class SMDSpatialEnumeration extends SpatialEnumerationIntReader implements SpatialEnumerationDataBuffer
{
	private static final long	serialVersionUID	= 1L;
	long                   id_offset           = 0;
  FeatureCollection      target              = null;
  DataReader             reader              = null;
  
  
  public SMDSpatialEnumeration( int[] bounds, int min_width, int min_height, long[] ids,
  		                          SpatialIndexDataBufferReader spatial_index, FeatureCollection target,
                                long id_offset )
  {
    super( bounds, min_width, min_height, ids, spatial_index );
    this.target = target;
    reader      = spatial_index.getDataReader();
    this.id_offset  = id_offset;
  }


  @Override
  public long nextDataBuffer( DataBuffer buffer, Rectangle rect )
  {
    long result = -1;
    while( true )
    {
      // Entries whose feature is already in the target are passed over. -1 means the enumeration
      // is exhausted.
      SpatialIndexIntReaderStackEntry entry = nextItemEntry( rect );
      if( entry == null )
        break;
      //skip entries whose feature is already in the target
      if( (target == null) || (target.getFeature(entry.pos+id_offset) == null) )
      {
        try
        {
          reader.seek( entry.pos );
          // entry.value holds the block length stored with the index entry.
          buffer.readFromDataReader( reader, entry.value );
          result = entry.pos + id_offset;
        }
        catch( Exception e )
        {
          e.printStackTrace();
        }
        // A failed read also ends this call with -1, the same value as exhaustion.
        break;
      }
    }
    return result;
  }
}

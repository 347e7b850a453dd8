/*
 * Appends each record to a temporary file as a 4-byte size followed by its bytes, and keeps the
 * record's rectangle with its file offset as the id. finishBuildup feeds all rectangles into a
 * DataSpatialIndex and exports it through an RTreeWriter. It then closes and deletes the temporary
 * file, so it must be the last call.
 */
package com.galrodor.map.geomap.feature.smd;

import com.galrodor.map.geomap.geo.rtree.file.RTreeWriter;
import com.galrodor.map.geomap.util.DataBuffer;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class SMDSpatialIndexBuilder
{
  ObjectBuffer          bounding_boxes        = new ObjectBuffer();
  double           precision             = 1.0;
  File                  data_file             = null;
  RandomAccessFile      data_rafile           = null;


  public SMDSpatialIndexBuilder( String prefix, String post )
    throws IOException
  {
    data_file   = File.createTempFile( prefix, post );
    data_file.deleteOnExit();
    data_rafile = new RandomAccessFile( data_file, "rw" );
  }


  public void setPrecision( double precision )
  { this.precision = precision; }


  public void addDataBuffer( SMDIntRectangle rect, DataBuffer data )
    throws IOException
  {
    // The offset is taken before writing, so rect.id points at this record's size int.
    rect.id = (int)data_rafile.getFilePointer();
    data_rafile.writeInt( data.getSize() );
    data_rafile.write( data.getData(), 0, data.getSize() );
    bounding_boxes.addObject( rect );
  }
  
  
  public int getSize()
  {
    int size = 0;
    try
    { size = (int)data_rafile.length(); }
    catch( IOException e )
    { e.printStackTrace(); }
    return size;
  }


  public void finishBuildup( RTreeWriter rtree_writer )
    throws IOException
  {
    DataSpatialIndex index = new DataSpatialIndex( this );
    for( int cnt=bounding_boxes.size, i=0; i<cnt; i++ )
    {
      SMDIntRectangle rect = (SMDIntRectangle)bounding_boxes.obj[i];
      index.addInt( rect.min_x, rect.min_y, rect.max_x, rect.max_y, rect.id );
    }
    index.exportToFile( rtree_writer );
    data_rafile.close();
    data_file.delete();
  }
  
  public void finishBuildup( RandomAccessFile rtree_file )
    throws IOException
  {
    RTreeWriter writer = new RTreeWriter( rtree_file );
    // The root position is the current end of rtree_file, so the index is appended after whatever
    // is already there.
    writer.setRootPos( rtree_file.length() );
    finishBuildup( writer );
  }
}

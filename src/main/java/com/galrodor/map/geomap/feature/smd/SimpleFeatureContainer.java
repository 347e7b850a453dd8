/*
 * Appends features to a random-access file as length-prefixed binary records and reads a record
 * back by its byte offset. addFeature seeks to the file end, writes a placeholder length, then an
 * optional type, the bounding box, the properties and the geometry, and finally goes back to fill
 * in the length. loadFeature seeks to a record start, skips the length and the bounding box, and
 * rebuilds the type, the string properties and a DoubleGeometryShape. Whether the type string is
 * stored depends on default_type, so the same value must be set when writing and when reading. The
 * scratch fields geometry and bb are overwritten on every addFeature call.
 */
package com.galrodor.map.geomap.feature.smd;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.rtree.memory.SpatialIndexIntMemory;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;

public class SimpleFeatureContainer
{
  File file = null;
  /**
   * Opened in "rw" mode by the constructor; reads and writes share this one file pointer, so each
   * method seeks before it touches the file.
   */
  RandomAccessFile rafile = null;

  /**
   * Scratch buffer, used only when a feature's shape is not already a DoubleGeometry.
   */
  DoubleGeometry geometry = new DoubleGeometry();
  BoundingBox bb = new BoundingBox();
  SpatialIndexIntMemory spatial_index = null;

  /**
   * When non-null, records are written without a type string and loadFeature assigns this value
   * instead, so it must match between writing and reading.
   */
  String default_type = null;

  public SimpleFeatureContainer(File file) throws FileNotFoundException
  {
    this.file = file;
    rafile = new RandomAccessFile(file, "rw");
  }

  public void setDefaultType(String type)
  {
    this.default_type = type;
  }

  // (byte_count_for_feature)
  // [type]
  // (x)(y)(dx)(dy)
  // (property_count)
  // ([key][value])*
  // (geometry_count)
  // ([typecode][coord_x][coord_y])*

  public void addFeature(Feature feature) throws IOException
  {
    // A new record always starts at the current end of the file; this offset is what loadFeature
    // later needs.
    int start = (int) rafile.length();
    rafile.seek(start);

    // The length is not known until the whole record is written, so four zero bytes reserve its
    // slot.
    rafile.writeInt(0); // to be filled at end
    if (default_type == null) rafile.writeUTF(feature.type);

    feature.shape.getBoundingBox(bb);
    rafile.writeDouble(bb.x);
    rafile.writeDouble(bb.y);
    rafile.writeDouble(bb.dx);
    rafile.writeDouble(bb.dy);

    // loadFeature reads exactly this many key/value pairs, so the count must equal the number of
    // names enumerated below.
    int count = feature.properties.getPropertyCount();
    rafile.writeInt(count);
    Enumeration property_names = feature.properties.getPropertyNames();
    while(property_names.hasMoreElements())
    {
      String name = (String) property_names.nextElement();
      // Values are stored through toString, so loaded features only ever hold String values.
      String value = feature.properties.getProperty(name).toString();
      rafile.writeUTF(name);
      rafile.writeUTF(value);
    }

    DoubleGeometry geometry = null;
    if (feature.shape instanceof DoubleGeometry)
    {
      geometry = (DoubleGeometry) feature.shape;
    }
    else
    {
      geometry = this.geometry;
      feature.shape.getGeometry(geometry);
    }
 
    // Each point takes 17 bytes: one type byte and two 8-byte doubles.
    rafile.writeInt(geometry.size);
    for(int i=0; i<geometry.size; i++)
    {
      rafile.writeByte(geometry.types[i]);
      rafile.writeDouble(geometry.x[i]);
      rafile.writeDouble(geometry.y[i]);
    }

    int end = (int) rafile.length();
    rafile.seek(start);
    // The stored length includes its own 4 bytes. For example, a record with no type, no
    // properties and no points takes 4 + 32 + 4 + 4 = 44 bytes.
    rafile.writeInt(end-start);
    // Leaves the pointer at the file end, ready for the next append.
    rafile.seek(end);
  }

  protected Feature loadFeature(int pos) throws IOException
  {
    Feature result = new Feature();

    rafile.seek(pos);
    rafile.readInt();
    if (default_type == null)
      result.type = rafile.readUTF();
    else
      result.type = default_type;
    // Skips the bounding box, which is four 8-byte doubles.
    rafile.skipBytes(32); // x, y, dx, dy

    // properties
    int prop_size = rafile.readInt();
    // Each writeUTF pair needs at least 4 bytes (two 2-byte length prefixes), so a larger count
    // cannot fit in the bytes left and marks a corrupt record.
    if (prop_size<0 || prop_size > (rafile.length()-rafile.getFilePointer())/4)
      throw new IOException("invalid property count: " + prop_size);
    // Keys and values alternate in one flat array: key at 2i, value at 2i+1.
    Object[] props = new Object[2*prop_size];
    for(int i=0; i<prop_size; i++)
    {
      props[i*2] = rafile.readUTF();
      props[i*2+1] = rafile.readUTF();
    }
    result.properties = new ArrayPropertySet(props);

    int shape_size = rafile.readInt();
    // A count that would need more than the remaining bytes at 17 per point is rejected before
    // allocating.
    if (shape_size<0 || shape_size > (rafile.length()-rafile.getFilePointer())/17)
      throw new IOException("invalid geometry size: " + shape_size);
    DoubleGeometryShape shape = new DoubleGeometryShape(shape_size);
    for(int i=0; i<shape_size; i++)
    {
      shape.types[i] = rafile.readByte();
      shape.x[i] = rafile.readDouble();
      shape.y[i] = rafile.readDouble();
    }
    result.shape = shape;

    return result;
  }

  public void close() throws IOException
  {
    rafile.close();
  }
}

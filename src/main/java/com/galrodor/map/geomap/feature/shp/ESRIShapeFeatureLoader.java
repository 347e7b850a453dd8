/*
 * Imports shapefiles into a temporary SMD file and then serves feature requests from it. init
 * builds the file list from a "files" list, a single "file" or a directory scan, and sets up a
 * FeatureConverter. initializeFeatures loads each .shp file with its matching .dbf file, passes
 * the converted features to one SMDBuilder, and then opens an SMDLoader on the result. Requests,
 * bounding boxes and export all go through that SMDLoader, so initializeFeatures must run first.
 * dispose releases the loader and deletes the temporary file unless a map cache directory is set.
 */
package com.galrodor.map.geomap.feature.shp;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.conversion.FeatureConverter;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.MapCacheHelper;
import com.galrodor.map.geomap.feature.loader.WorkerThreadFeatureLoader;
import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.feature.smd.SMDBuilder;
import com.galrodor.map.geomap.feature.smd.SMDLoader;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;
import com.galrodor.map.geomap.geo.shape.DoublePointShape;
import com.galrodor.map.geomap.geo.shape.Shape;
import com.galrodor.map.geomap.util.DataBuffer;
import com.galrodor.map.geomap.util.FileTools;
import com.galrodor.map.geomap.util.NanoStopWatch;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;
import com.galrodor.map.geomap.util.io.FileDataReader;
import com.galrodor.map.geomap.util.locator.FileLocator;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Vector;

public class ESRIShapeFeatureLoader extends WorkerThreadFeatureLoader
{
  public static final String SHAPE_SUFFIX = ".shp";
  public static final String INDEX_SUFFIX = ".shx";
  public static final String DATABASE_SUFFIX = ".dbf";
    
  /**
   * Only the point, polyline and polygon codes produce shapes in load; records of any other type,
   * including the null type, give no feature.
   */
  public static final int   SHAPETYPE_NULL    = 0x00000000; // Null shape      
  public static final int   SHAPETYPE_POINT   = 0x00000001; // The basic type  
  public static final int   SHAPETYPE_POLYLINE   = 0x00000003; // Arc or chain type
  public static final int   SHAPETYPE_POLYGON = 0x00000005; // Polygon        

  File directory = null;
  /**
   * Holds the files to import, in the order they were listed or found; only those ending in .shp
   * are loaded.
   */
  ObjectBuffer files = new ObjectBuffer(); 
  
  FeatureConverter converter = null;
  
  File smd_file = null;
  SMDLoader smd_loader = null;
  
  public ESRIShapeFeatureLoader ()
  {
  }

  public ESRIShapeFeatureLoader (String name)
  {
    super(name);
    
    export_possible = true;
  }
  
  public void init (SDFNode props, StreamLocator locator)
    throws Exception
  {
    super.init(props, locator);
      
    String dir = props.getString("directory", null);
            
    // Paths are resolved through the locator, which must be a FileLocator here.
    directory = dir != null ? ((FileLocator) locator).getFile(dir) : null;
    
    Vector file_vec = props.getVector("files", null);

    String file = props.getString("file", null);
    
    if (file != null)
    {
      if (file_vec == null)
        file_vec = new Vector();
      
      file_vec.addElement(file);
    }
    
    if (file_vec != null)
    {
      for (int i = 0; i < file_vec.size(); i++)
      {
        String filename = (String) file_vec.elementAt(i);

        if (directory != null)
          files.addObject(new File (directory, filename));
        else
          files.addObject(((FileLocator) locator).getFile(filename));
      }
    }
    else      
    {
      // Without any file list the directory is scanned, so "directory" must then be set.
      boolean recursive = props.getBoolean("recursive", false);
      
      appendSubFiles(directory, files, recursive);
    }
    
    converter = new FeatureConverter ();
    
    converter.init(props, locator);    
  }
  
  protected void appendSubFiles (File dir, ObjectBuffer files, boolean recursive)
  {
    // Every plain file is collected whatever its suffix; subdirectories are entered only when
    // recursive is set.
    File []subfiles = dir.listFiles();
    
    for (int i = 0; i < subfiles.length; i++)
    {
      File subfile = subfiles[i];
      
      if (subfile.isDirectory())
      {
        if (recursive)
          appendSubFiles(subfile, files, recursive);
      }
      else
        files.addObject(subfile);
    }
  }

  protected void initializeFeatures ()
    throws Exception
  {
    smd_file = null;
    
    // All shapefiles are imported into one temporary SMD file named after the directory, or after
    // the first file when there is no directory.
    smd_file = MapCacheHelper.createTemporaryFile(directory != null ? directory.getName() : ((File) files.obj[0]).getName());
    
    SMDBuilder smd_builder = SMDBuilder.createSMDBuilder();
    smd_builder.setPrecision(1.0e-6);
    smd_builder.setFile(smd_file);
    smd_builder.startBuildup();
        
    if (smd_builder != null)
    {        
      for (int i = 0; i < files.size; i++)
      {
        File file = (File) files.obj[i];
        
        // Other files, such as .dbf or .shx files found by a directory scan, are skipped here;
        // load opens each .dbf from its .shp path.
        if (file.getName().endsWith(SHAPE_SUFFIX))
        {
          NanoStopWatch.start();
          
          load(file, smd_builder);
    
          NanoStopWatch.stop("imported '" + file.getName() + "'");
        }
      }
    
      smd_builder.finishBuildup(null);    
    }

    smd_loader = new SMDLoader(smd_file.getCanonicalPath(), new FileDataReader(smd_file)); 
      
    smd_loader.setTargetCollection(getFeatureCollection());
    smd_loader.setWorkerThreadFeatureLoader(this);
  }
  
  public boolean exportFeatures (FeatureCollection collection)
  {
    try
    {
      // Runs the import on the calling thread if it has not run yet, so an export can work before
      // any request.
      if (!features_initialized)
      {
        initializeFeatures();
        
        features_initialized = true;
      }
      
      if (collection != null)
        smd_loader.setTargetCollection(collection);
      else
        smd_loader.setTargetCollection(getFeatureCollection());
           
      return true;
    }
    catch (Exception e)
    {
      // Failures are printed and reported by returning false, not rethrown.
      e.printStackTrace();
      
      return false;
    }    
  }
  
  protected void load (File shape_file, SMDBuilder builder)
    throws Exception
  {
    String path = shape_file.getPath();
    // The .dbf path replaces the .shp suffix, and the bare file name becomes the type of every
    // feature; e.g. "roads.shp" reads "roads.dbf" and gives type "roads".
    String file_base = path.substring(0, path.length() - SHAPE_SUFFIX.length());
    
    String name = shape_file.getName();
    
    String typecode = name.substring(0, name.length() - SHAPE_SUFFIX.length());
            
    File database_file = new File (file_base + DATABASE_SUFFIX);
    
    RandomAccessFile shape_rafile = new RandomAccessFile (shape_file, "r");    
    RandomAccessFile database_rafile = null;
    try
    {
    database_rafile = new RandomAccessFile (database_file, "r");

    DataBuffer buffer = new DataBuffer ();
    
    // The 100-byte header holds a big-endian file code that must match, five skipped ints, the
    // file length, one more skipped int and the little-endian shape type.
    FileTools.readFromFile(buffer, shape_rafile, 100);    

    int file_code = buffer.readIntBE();
    
    if (file_code != 0x0000270a)
      throw new Exception ("invalid file code in '" + shape_file + "'");
    
    buffer.readSkip(5*4);
    
    // The length is stored in 16-bit words; e.g. 600 means 1200 bytes, and records are read while
    // the file pointer is below that.
    int file_length = buffer.readIntBE() * 2;
    
    buffer.readSkip(4);
    
    int shape_type = buffer.readInt();
    
    // Only 8 bytes of the 32-byte dBase header are consumed, and their values are ignored; the
    // field descriptors follow directly.
    FileTools.readFromFile(buffer, database_rafile, 32);    

    buffer.readByte(); // version byte
    buffer.readSkip(3); // date
    buffer.readShort();
    buffer.readShort();
    
    ObjectBuffer fields_buffer = new ObjectBuffer ();
    
    // Starts at 1 for the leading byte of each record, which is skipped before the field values;
    // each descriptor adds its column length.
    int db_record_size = 1;
    
    while (true)
    {
      FileTools.readFromFile(buffer, database_rafile, 1);
      
      // The byte 0x0D ends the descriptor list; otherwise the other 31 descriptor bytes are added
      // so DBaseField can read the whole descriptor from index 0.
      if (buffer.data[0] == 0xd)
        break;
      else
      {
        FileTools.appendFromFile(buffer, database_rafile, 32 - 1);
        
        DBaseField field = new DBaseField (buffer.data);
        
        fields_buffer.addObject(field);
        
        db_record_size += field.length;
      }
    }
    
  // read features

    while (shape_rafile.getFilePointer() < file_length)
    {
      FileTools.readFromFile(buffer, shape_rafile, 8);
      
      buffer.readIntBE(); // record number
      // Lengths are in 16-bit words; e.g. a point record stores 10, or 20 bytes: a 4-byte type and
      // two 8-byte doubles. A record needs at least the 4-byte type and may not run past the end
      // of the file.
      int record_size = buffer.readIntBE() * 2;
      
      if (record_size < 4 ||
          record_size > shape_rafile.length() - shape_rafile.getFilePointer())
        throw new Exception ("invalid record size in '" + shape_file + "'");
      
      FileTools.readFromFile(buffer, shape_rafile, record_size);    

      shape_type = buffer.readInt();
            
      Shape shape = null;
      
      if (shape_type == SHAPETYPE_POINT)
      {
        DoublePointShape point_shape = new DoublePointShape ();
        
        point_shape.x = buffer.readDouble();      
        point_shape.y = buffer.readDouble();      
          
        shape = point_shape;
      }
      else if (shape_type == SHAPETYPE_POLYLINE ||
               shape_type == SHAPETYPE_POLYGON)
      {
        buffer.readSkip(32);

        int num_parts = buffer.readInt();
        int num_points = buffer.readInt();

        // The buffer holds only this record, so this is the byte count after the counts; e.g. 2
        // parts and 5 points need 2*4 + 5*16 = 88 bytes.
        long remaining = (long) record_size - buffer.position;

        if (num_parts < 0 || num_points < 0 ||
            (long) num_parts * 4 + (long) num_points * 16 > remaining)
          throw new Exception ("invalid part or point count in '" + shape_file + "'");

        DoubleGeometryShape poly_shape = new DoubleGeometryShape (num_points);

        // Points follow the part index array, so the parts are stepped over now and read back from
        // part_pos once the points are in.
        int part_pos = buffer.position;

        buffer.position += num_parts * 4;

        poly_shape.size = num_points;

//    read points
        for (int i = 0; i < num_points; i++)
        {
          poly_shape.x[i] = buffer.readDouble();
          poly_shape.y[i] = buffer.readDouble();
          // TYPE_COORD marks points that do not start a part; the part loop overwrites the first
          // point of each part.
          poly_shape.types[i] = DoubleGeometry.TYPE_COORD;
        }

//    read parts; the first point of each part gets the part's type

        buffer.position = part_pos;

        for (int i = 0; i < num_parts; i++)
        {
          int index = buffer.readInt();

          if (index < 0 || index >= num_points)
            throw new Exception ("invalid part index in '" + shape_file + "'");

          // E.g. a polygon over 5 points with parts at 0 and 3 gets AREA at 0, AREA_PART at 3 and
          // COORD elsewhere; a polyline marks each part start as LINE.
          int part_type =  (shape_type == SHAPETYPE_POLYLINE) ? DoubleGeometry.TYPE_LINE :
                    (i == 0) ? DoubleGeometry.TYPE_AREA :
                    DoubleGeometry.TYPE_AREA_PART;

          poly_shape.types[index] = (byte) part_type;
        }

        shape = poly_shape;
      }
          
  //  read database record
    
      ArrayPropertySet properties = new ArrayPropertySet ();
    
      // The database record is read for every shape record, even one without a shape, which keeps
      // .dbf rows in step with the shape records.
      FileTools.readFromFile(buffer, database_rafile, db_record_size);    
      
      buffer.readSkip(1);
      
      for (int i = 0; i < fields_buffer.size; i++)
      {
        DBaseField field = (DBaseField) fields_buffer.obj[i];
        
        String value = field.readValue(buffer);
        
        properties.setProperty(field.name, value);        
      }
          
      if (shape != null)
      {
        Feature feature = new Feature ();

        feature.type = typecode;
        feature.shape = shape;
        feature.properties = properties; 
          
        // A feature the converter rejects is dropped.
        if (converter != null)
        {
          if (converter.convert(feature))
            builder.addFeature(feature);
        }
        else
          builder.addFeature(feature);
      }
    }
    
    }
    finally
    {
      // The nested finally still closes the database file when closing the shape file throws.
      try
      {
        shape_rafile.close();    
      }
      finally
      {
        if (database_rafile != null)
          database_rafile.close();
      }
    }
  }

  public void dispose ()
  {
    if (smd_loader != null)
      smd_loader.dispose();
    
    // The temporary SMD file is kept when a map cache directory is set.
    if (map_cache_dir == null)
    {
      if (smd_file != null)
        smd_file.delete();
    }

    super.dispose();
  }
  
  protected void handleRequests (FeatureLoadBlock block) throws Exception
  {
    smd_loader.loadFeatures(block);
  }
  
  public boolean getBoundingBox (BoundingBox bb)
  {
    if (features_initialized)
    {
      // Before initialization, bb is left unchanged and false is returned.
      smd_loader.getBoundingBox(bb);
      return true;
    }
    else
      return false;
  }
}

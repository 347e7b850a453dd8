package com.galrodor.map.geomap.feature.csv;

import com.galrodor.csv.CSVReader;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoader;
import com.galrodor.map.geomap.feature.loader.LoadStatus;
import com.galrodor.map.geomap.feature.loader.RequestListener;
import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.shape.DoublePointShape;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * loads CSV content into a geo feature loader.
 * <p>
 * the CSV file must at least contains the latitude and longitude
 * fields in its header.<br>
 * the properties will take the names of the CSV fields.
 * <p>
 * files ending with .gz are GZIP'ed.
 * <p>
 * the type code used is the file name until the first . character,
 * for instance the "blah.csv" file will have all its features
 * of type "blah".
 * <p>
 * to apply style, define a rule with the corresponding pattern:
 * <blockquote><code>
 * <br>  # blah CSV file
 * <br>  pattern = *.blah
 * <br>   .
 * <br>   .
 * <br>   .
 * </code></blockquote>
 */
public class CSVFeatureLoader extends FeatureLoader
 {
  File file = null;

  /**
   * The whole file is read in load(). The request-based methods below do nothing, and
   * getBoundingBox always returns false.
   */
  public CSVFeatureLoader(File file)
   {
    super(file.getPath());
    this.file = file;

    export_possible = true;
   }

  @Override
public void load(FeatureLoadBlock block) throws Exception
   {
    InputStream in = new FileInputStream(file);
    try
     {
    if (file.getName().endsWith(".gz"))
       in = new GZIPInputStream(in);

    FeatureCollection collection = getFeatureCollection();
    // The type code is the name up to the first dot, e.g. "roads.csv.gz" -> "roads". A name
    // without a dot is used whole.
    String typecode = file.getName();
    int sep_pos = typecode.indexOf('.');
    if (sep_pos >= 0)
       typecode = typecode.substring(0, sep_pos);

    CSVReader reader = new CSVReader(in, true);
    String[] header = reader.getHeader();
    int lon_i = reader.getHeaderIndex("longitude");
    int lat_i = reader.getHeaderIndex("latitude");

    int count = 0;
    while (reader.nextRecord() > 0)
     {
      // A non-numeric coordinate throws NumberFormatException and ends the load. Features added
      // before it stay in the collection.
      double lon = Double.parseDouble(reader.getData(lon_i));
      double lat = Double.parseDouble(reader.getData(lat_i));
      DoublePointShape shape = new DoublePointShape(lon, lat);

      ArrayPropertySet props = new ArrayPropertySet();
      for (int i=0; i<header.length; i++)
       {
        // The coordinates become the shape, so they are not copied into the properties.
        if ((i == lon_i)||(i == lat_i))
           continue;

        String name = header[i];
        String value = reader.getData(i);
        props.setProperty(name, value);
       }

      Feature feature = new Feature();
      // Ids are the zero-based record order within this file.
      feature.id = count;
      feature.type = typecode;
      feature.shape = shape;
      feature.properties = props;
      collection.addFeature(feature);

      count++;
     }
     }
    finally
     {
      in.close();
     }
   }

  @Override
public void getLoadStatus(LoadStatus status) { }
  @Override
public void requestLoading(FeatureLoadBlock request_block, RequestListener listener) { }
  @Override
public void abortAllRequests() { }
  @Override
public void abortRequests(FeatureLoadBlock block) { }
  @Override
public boolean getBoundingBox(BoundingBox bb) {return false;}
 }

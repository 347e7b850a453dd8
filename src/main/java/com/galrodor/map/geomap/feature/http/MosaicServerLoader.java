/*
 * Loads map features from a Mosaic server as a WorkerThreadFeatureLoader subclass and, when
 * editable, also writes local edits back to that server. Each batch of load requests is encoded
 * into a compact binary DataBuffer with NumberCompressor and passed with a URL to service.perform.
 * The returned stream is decoded into features that are added to, or merged into, per-sub-source
 * collections. Read-only loading decodes coordinates straight into point or merged geometry
 * shapes. Editable loading first receives the shared nodes of each sub-source, then builds
 * features whose shapes reference those nodes by id. Responses begin with string tables that later
 * records index into, and ids, coordinates and positions are delta-coded against the previous
 * record.
 */
package com.galrodor.map.geomap.feature.http;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.FeatureEnumeration;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.feature.loader.WorkerThreadFeatureLoader;
import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.feature.props.EmptyPropertySet;
import com.galrodor.map.geomap.feature.props.PropertySet;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.DoubleRefGeometry;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryMergeShape;
import com.galrodor.map.geomap.geo.shape.DoublePointShape;
import com.galrodor.map.geomap.geo.shape.EmptyShape;
import com.galrodor.map.geomap.util.DataBuffer;
import com.galrodor.map.geomap.util.compression.NumberCompressor;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.table.OOHashtable;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.parser.SDFParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public class MosaicServerLoader extends WorkerThreadFeatureLoader
{
  /**
   * Action codes written as a single byte in front of each entry of a commit built by editSave.
   */
  public static final int ACTION_ADD_NODE        = 1;
  public static final int ACTION_UPDATE_NODE     = 2;
  public static final int ACTION_REMOVE_NODE     = 3;
  public static final int ACTION_ADD_FEATURE     = 4;
  public static final int ACTION_UPDATE_FEATURE  = 5;
  public static final int ACTION_REMOVE_FEATURE  = 6;

  /**
   * Shape kind byte written by writeAddUpdateFeature, right after the feature version.
   */
  public static final int SHAPE_POINT            = 0;
  public static final int SHAPE_LINE             = 1;
  public static final int SHAPE_AREA             = 2;

  /**
   * Decimal digits used for bounding boxes in load requests: 6 gives units of 0.000001, so a
   * coordinate of 8.5 is sent as 8500000.
   */
  private static byte SHAPE_PRECISION  = 6;

  private Service       service        = null;
  private String        base_url       = null;
  private String        source         = null;

  /**
   * When true, the response stream is wrapped in a CountingInputStream and byte sizes are printed.
   * The casts in the read methods depend on that wrapping happening exactly when this flag is set.
   */
  boolean enable_stats = false;

  /**
   * Source extent, filled on the first successful getBoundingBox and returned from then on without
   * another server call.
   */
  BoundingBox           data_bb        = null;

  /**
   * Decimal digits used for node coordinates in commits. At 7, a longitude of 180 becomes
   * 1,800,000,000, which still fits in an int.
   */
  int edit_precision = 7;

  /**
   * Set once by initUserProfile; it stays non-null even after a failed fetch, so the fetch is not
   * repeated.
   */
  UserProfile user_profile = null;


  public MosaicServerLoader()
  {
  }


  public MosaicServerLoader(String name)
  {
    super(name);
  }


  public void init(SDFNode props, StreamLocator locator)
         throws Exception
  {
    // The base class is initialized first; the editable field read below is inherited and is
    // consulted later by handleRequests.
    super.init(props,locator);

    enable_stats = props.getBoolean("enableStatistics",false);

    // A service given through setService before init is kept; initService is called only when none
    // has been set.
    if(service == null)
      service = initService(props,locator);

    base_url = props.getString("url");
    source   = props.getString("source");

    editable = props.getBoolean("editable",false);

    // enableTiledRequests defaults to true; passing false leaves request_filters null.
    if(props.getBoolean("enableTiledRequests",true) == true)
      request_filters = new OOHashtable();
    else
      request_filters = null;
  }


  /**
   * Collections made through this factory are NodeFeatureCollection, which the edit-mode code
   * casts to.
   */
  protected FeatureCollection createCollection(String name)
  { return(new NodeFeatureCollection(name,this)); }


  /**
   * Returns no service here; subclasses can override it to build one from the configuration.
   */
  protected Service initService(SDFNode props, StreamLocator locator)
            throws Exception
  { return(null); }


  public void setService(Service service)
  {
    this.service = service;
  }


  public void setBaseURL(String url)
  {
    this.base_url = url;
  }


  public void setSource(String source)
  {
    this.source = source;
  }


  /**
   * The editable flag chosen at init decides the server call and the wire format for the whole
   * batch.
   */
  protected void handleRequests(FeatureLoadBlock block) throws Exception
  {
    if(isEditable() == true)
      handleRequestsEdit(block.requests);
    else
      handleRequestsGet(block.requests);
  }


  /**
   * Fetches the user profile and then the source list, and creates one collection per sub-source
   * name. readEditResponse looks these collections up with getCollection and throws for any it
   * does not find, so this must run before edit responses are read.
   */
  protected void initUserProfile()
  {
    if(user_profile == null)
    {
      try
      {
        String   url = base_url + "Mosaic.getUserProfile?format=sdf&source=" + source;
        InputStream in  = service.perform(url,null);
        SDFParser parser = new SDFParser();
        SDFNode   node;
        try
        {
          node = parser.parseStream(in,url);
        }
        finally
        {
          in.close();
        }

        // Built only after the profile stream has been fully parsed and closed.
        user_profile = new UserProfile();
        user_profile.init(node,null);

        url = base_url + "Mosaic.getSources?format=sdf&source=" + source;
        in  = service.perform(url,null);
        node   = parser.parseStream(in,url);

        in.close();

        // Collections here are keyed by the bare sub-source name, unlike the source-prefixed names
        // used by readGetResponse.
        Vector sub_src = node.getVector("subSources");
        for(int i=0;i<sub_src.size();i++)
        {
          SDFNode sub_src_props = (SDFNode)sub_src.elementAt(i);
          String name = sub_src_props.getString("name");
          NodeFeatureCollection collection = (NodeFeatureCollection)getCreateCollection(name);

          // Only sub-sources flagged editable receive the edit grants from the profile.
          if(user_profile != null && sub_src_props.getBoolean("editable") == true)
            collection.setEditGrants(user_profile.getEditGrants(name));
        }
      }
      catch(Exception e)
      {
        e.printStackTrace();
        // An empty profile marks initialization as done, even though the server calls failed.
        user_profile = new UserProfile();
      }
    }
  }


  /**
   * Copies the source extent into bb and returns true, or returns false after printing the
   * exception if the source list cannot be fetched or parsed.
   */
  public boolean getBoundingBox(BoundingBox bb)
  {
    if(data_bb != null)
    {
      bb.setTo(data_bb);
      return(true);
    }

    boolean ret = false;

    try
    {
      String   url    = base_url + "Mosaic.getSources?format=sdf&source=" + source;
      InputStream in  = service.perform(url,null);
      SDFParser parser = new SDFParser();
      SDFNode   node   = parser.parseStream(in,url);

      in.close();

      data_bb = new BoundingBox();
      data_bb.x = node.getDouble("bb.min.longitude");
      data_bb.y = node.getDouble("bb.min.latitude");
      // Width and height are max minus min; for example, longitudes 5 to 15 give x = 5 and dx =
      // 10.
      data_bb.dx = node.getDouble("bb.max.longitude")-data_bb.x;
      data_bb.dy = node.getDouble("bb.max.latitude")-data_bb.y;

      bb.setTo(data_bb);

      ret = true;
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }

    return(ret);
  }


  /**
   * Read-only path: encodes all requests into a single getFeatures2 call and decodes features into
   * the collections as the response streams in.
   */
  protected void handleRequestsGet(FeatureLoadRequest requests[])
            throws Exception
  {
    String   url = base_url + "Mosaic.getFeatures2?source=" + source;

    FeatureStatistic stat = new FeatureStatistic();

    DataBuffer request_buffer = buildRequest(requests,stat);

    // If an abort arrives while the request is being encoded, nothing is sent.
    if(isAbortRequest() == false)
    {
      InputStream in  = service.perform(url,request_buffer);

      if(in == null)
        throw new Exception("no server response");

      // Wrapping the stream here is what lets readGetResponse cast it to CountingInputStream to
      // measure sizes.
      if(enable_stats == true)
        in = new CountingInputStream(in);

      try
      {
        readGetResponse(in,stat);
      }
      finally
      {
        in.close();
      }

      if(isAbortRequest() == true)
      {
        if(enable_stats == true)
          System.out.println("aborted response reading");
      }
      else if(enable_stats == true)
      {
        System.out.println(stat);
        System.out.println("Response Size: " +
                           ((CountingInputStream)in).getBytesRead()
                           + " bytes");
      }
    }
  }


  /**
   * Edit path: makes sure the profile and sub-source collections exist, then loads nodes and
   * node-based features through editFeatures. No statistics object is passed, so no request
   * statistics are collected.
   */
  protected void handleRequestsEdit(FeatureLoadRequest requests[])
            throws Exception
  {
    initUserProfile();

    String   url = base_url + "Mosaic.editFeatures?source=" + source;

    DataBuffer request_buffer = buildRequest(requests,null);

    if(isAbortRequest() == false)
    {
      InputStream in  = service.perform(url,request_buffer);

      if(in == null)
        throw new Exception("no server response");

      try
      {
        readEditResponse(in);
      }
      finally
      {
        in.close();
      }

      if(isAbortRequest() == true && enable_stats == true)
        System.out.println("aborted response reading");
    }
  }


  /**
   * Binary request layout: a count of valid requests, then for each one its type pattern, an empty
   * string, the precision byte, its boxes in integer units, the precision plus one, the minimum
   * box width and height, and the property names to load.
   */
  private DataBuffer buildRequest(FeatureLoadRequest requests[],
                                  FeatureStatistic   stat)
  {
    DataBuffer buffer = new DataBuffer();
    // Counted first so the header matches exactly the entries written below, which skip null
    // requests and requests without a type pattern.
    int count = 0;
    for(int rco=0;rco<requests.length;rco++)
      if(requests[rco] != null && requests[rco].type_pattern != null)
        count++;
    NumberCompressor.writeCompressedUInt(buffer,count);

    for(int rco=0;rco<requests.length;rco++)
    {
      FeatureLoadRequest req = requests[rco];

      if(req == null)
        Debug.warning("skip null request in MosaicServerLoader");
      else if(req.type_pattern == null)
        Debug.warning(
           "skip requests without type pattern in MosaicServerLoader");
      else
      {
        if(enable_stats == true && stat != null)
          stat.add(req);
        NumberCompressor.writeCompressedString(buffer,req.type_pattern);
        NumberCompressor.writeCompressedString(buffer,"");
        buffer.writeByte(SHAPE_PRECISION);

        double scale = getScale(SHAPE_PRECISION);

        BoundingRegion region = req.bounding_boxes;
        int            bsize  = region.getBoundingBoxNum();
        NumberCompressor.writeCompressedUInt(buffer,bsize);

        for(int bco=0;bco<bsize;bco++)
        {
          BoundingBox bb = region.getBoundingBoxAt(bco);

          // Coordinates are truncated to integer units of scale. One unit is added to each size to
          // make up for truncation; for example, a width of 2.5 units truncates to 2 and is sent
          // as 3.
          int bbx = (int)(bb.x/scale);
          int bby = (int)(bb.y/scale);
          int bbdx = (int)(bb.dx/scale)+1;
          int bbdy = (int)(bb.dy/scale)+1;

          NumberCompressor.writeCompressedSInt(buffer,bbx);
          NumberCompressor.writeCompressedSInt(buffer,bby);
          NumberCompressor.writeCompressedSInt(buffer,bbdx);
          NumberCompressor.writeCompressedSInt(buffer,bbdy);
        }

        // Written unsigned, so the value is shifted up by one; a precision of -1 goes on the wire
        // as 0.
        NumberCompressor.writeCompressedUInt(buffer,((int)req.precision)+1);

        NumberCompressor.writeCompressedUInt(buffer,
                            (int)(req.min_bb_width/scale));
        NumberCompressor.writeCompressedUInt(buffer,
                            (int)(req.min_bb_height/scale));

        // A null property list is sent as a count of 0, the same as an empty list.
        if(req.load_properties != null)
        {
          NumberCompressor.writeCompressedUInt(buffer,req.load_properties.length);

          for(int pco=0;pco<req.load_properties.length;pco++)
          {
            NumberCompressor.writeCompressedString(buffer,req.load_properties[pco]);
          }
        }
        else
          NumberCompressor.writeCompressedUInt(buffer,0);
      }
    }

    if(enable_stats == true)
    {
      System.out.println("######################################");
      System.out.println("Request Size:  " + buffer.getSize() + " bytes");
    }

    return(buffer);
  }


  /**
   * Reads the four string tables, then groups of features per type. Ids are delta-coded within
   * each type group, so 5, 3, 2 decode to ids 5, 8 and 10. Features already present in a
   * collection are updated in place, so the geometry of a line or area from several responses
   * accumulates in one shape.
   */
  private void readGetResponse(InputStream in, FeatureStatistic stat)
               throws Exception
  {
    int stringStartPos = 0;
    if(enable_stats == true)
      stringStartPos = ((CountingInputStream)in).getBytesRead();

    Vector subSources    = readStrings("- sources:         ",in);
    Vector shapeTypes    = readStrings("- shape types:     ",in);
    Vector propertyKeys  = readStrings("- property keys:   ",in);
    Vector propertyValues = readStrings("- property values: ",in);

    int stringBytes = 0;
    if(enable_stats)
      stringBytes = ((CountingInputStream)in).getBytesRead()-stringStartPos;

    if(enable_stats == true)
      System.out.println("String Size: " + getPercentage(stringBytes,0));
    // Prints only the raw count, because getPercentage adds a percentage only when total is above
    // 0.
    int numFeatureTypes = NumberCompressor.readCompressedUInt(in);

    for(int ftco=0;ftco<numFeatureTypes;ftco++)
    {
      String typeCode = NumberCompressor.readCompressedString(in);
      int    numFeatures = NumberCompressor.readCompressedUInt(in);
      int    lastId = 0;

      for(int fco=0;fco<numFeatures;fco++)
      {
        // On abort the stream is closed and reading stops; features already read stay in their
        // collections.
        if(isAbortRequest() == true)
        {
          in.close();
          return;
        }

        int featureStartPos = 0;
        if(enable_stats == true)
        {
          featureStartPos = ((CountingInputStream)in).getBytesRead();
        }

        int id = NumberCompressor.readCompressedUInt(in)+lastId;
        lastId = id;

        String subSource     = (String)subSources.elementAt(NumberCompressor.readCompressedUInt(in));
        // Collections in read-only mode are named source plus "." plus the sub-source name.
        String sourceId = source+"."+subSource;

        FeatureCollection collection = getCreateCollection(sourceId);

        String shapeType = (String)shapeTypes.elementAt(NumberCompressor.readCompressedUInt(in));

        // Each feature carries its own precision, so coordinate units can differ from feature to
        // feature.
        int precision = NumberCompressor.readCompressedSInt(in);
        double scale = getScale(precision);

        int shapeStartPos = 0;
        if(enable_stats == true)
          shapeStartPos = ((CountingInputStream)in).getBytesRead();

        // Looking up, creating and filling the feature all happen under the collection lock, so
        // the feature is changed only while the lock is held.
        synchronized(collection.getLock())
        {
          Feature feature = collection.getFeature(id);

          if(feature == null)
          {
            feature = new Feature();
            feature.id = id;
            feature.type = typeCode;

            collection.addFeature(feature);
          }

          // set shape...
          int pointNum = 0;
          // A point replaces any earlier shape, whereas lines and areas are merged into the
          // existing merge shape.
          if(shapeType.equals("Point") == true)
          {
            DoublePointShape point = new DoublePointShape();

            point.x = NumberCompressor.readCompressedSInt(in)*scale;
            point.y = NumberCompressor.readCompressedSInt(in)*scale;

            feature.shape = point;

            pointNum++;
          }
          else if(shapeType.equals("Line") == true)
          {
            // The first part of a line seen for a feature creates the merge shape; later responses
            // add to it.
            if(feature.shape == EmptyShape.INSTANCE)
              feature.shape = new DoubleGeometryMergeShape();
            readPoints((DoubleGeometryMergeShape)feature.shape,in,scale);
            pointNum += ((DoubleGeometryMergeShape)feature.shape).size;
          }
          else if(shapeType.equals("Area") == true)
          {
            if(feature.shape == EmptyShape.INSTANCE)
              feature.shape = new DoubleGeometryMergeShape();
            readPoints((DoubleGeometryMergeShape)feature.shape,in,scale);
            pointNum += ((DoubleGeometryMergeShape)feature.shape).size;
          }
          else
            Debug.error("unknown shape type >" + shapeType + "<");

          int shapeBytes = 0;
          if(enable_stats == true)
            shapeBytes = ((CountingInputStream)in).getBytesRead()-shapeStartPos;

          int propStartPos = 0;
          if(enable_stats == true)
            propStartPos = ((CountingInputStream)in).getBytesRead();

          feature.properties = readProperties(in,feature.properties,
                                              propertyKeys,propertyValues);

          if(enable_stats == true)
          {
            int propBytes = ((CountingInputStream)in).getBytesRead()-propStartPos;
            int featureBytes = ((CountingInputStream)in).getBytesRead()-featureStartPos;
            stat.add(feature,featureBytes,shapeBytes,propBytes,pointNum);
          }
        }
      }

      // Reported once per feature-type group, not once per feature.
      fireLoadingStep();
    }
  }


  /**
   * Reads the string tables and a single precision for the whole response, then nodes grouped by
   * sub-source, then features whose shapes reference those nodes by id. The nodes must come first,
   * because a feature that names an unknown node throws.
   */
  private void readEditResponse(InputStream in)
               throws Exception
  {
    Vector sources        = readStrings("- sources:         ",in);
    Vector shapeTypes     = readStrings("- shape types:     ",in);
    Vector propertyKeys   = readStrings("- property keys:   ",in);
    Vector propertyValues = readStrings("- property values: ",in);

    int precision = NumberCompressor.readCompressedSInt(in);
    double scale = getScale(precision);


    if(enable_stats == true)
      System.out.println("precision: " + precision);

    int numNodeSources = NumberCompressor.readCompressedUInt(in);
    for(int sourceCounter=0;sourceCounter<numNodeSources;sourceCounter++)
    {
      // This local source holds a sub-source name and hides the source field inside the loop.
      String source = (String)sources.elementAt(NumberCompressor.readCompressedUInt(in));

      NodeFeatureCollection collection = (NodeFeatureCollection)
          getCollection(source);

      if(collection == null)
        throw new Exception("Unknown subsource '"+source+"'");

      int num_coords = NumberCompressor.readCompressedUInt(in);

      // Ids and coordinates are delta-coded within each sub-source block. Deltas of (100,200)
      // followed by (5,-3) give integer coordinates (100,200) and then (105,197) before scaling.
      long lastId = 0;
      int last_longitude = 0;
      int last_latitude  = 0;

      System.out.println("load " + num_coords + " coordinates from source " + source);
      for(int ftco=0;ftco<num_coords;ftco++)
      {
        if(isAbortRequest() == true)
        {
          in.close();
          return;
        }

        long  id = NumberCompressor.readCompressedSLong(in)+lastId;
        lastId = id;
        int i_longitude = NumberCompressor.readCompressedSInt(in);
        int i_latitude  = NumberCompressor.readCompressedSInt(in);
        int version     = NumberCompressor.readCompressedUInt(in);

        last_longitude += i_longitude;
        last_latitude += i_latitude;

        double longitude = scale*last_longitude;
        double latitude  = scale*last_latitude;

        collection.insertNode(id,longitude,latitude,version);
      }
    }

    int numFeatureTypes = NumberCompressor.readCompressedUInt(in);

    for(int ftco=0;ftco<numFeatureTypes;ftco++)
    {
      String typeCode = NumberCompressor.readCompressedString(in);
      int    numFeatures = NumberCompressor.readCompressedUInt(in);

      if(enable_stats == true)
        System.out.println("read "+numFeatures+" features of "+typeCode);

      long    lastId = 0;

      for(int fco=0;fco<numFeatures;fco++)
      {
        if(isAbortRequest() == true)
        {
          in.close();
          return;
        }

        // Feature ids are read unsigned and delta-coded per type group, whereas node ids are
        // signed.
        long id = NumberCompressor.readCompressedULong(in)+lastId;
        lastId = id;

        String source = (String)sources.elementAt(NumberCompressor.readCompressedUInt(in));

        NodeFeatureCollection collection = (NodeFeatureCollection)
          getCreateCollection(source);

        String shapeType = (String)shapeTypes.elementAt(NumberCompressor.readCompressedUInt(in));

        int version     = NumberCompressor.readCompressedUInt(in);

        // A new feature object is built for every record, but it is added only when the collection
        // does not already hold that id.
        VersionedFeature feature = new VersionedFeature();
        feature.id = id;
        feature.type = typeCode;
        feature.version = version;

        if(shapeType.equals("Point") == true)
        {
          // A point reference is a full node id, not a delta.
          long cid = NumberCompressor.readCompressedSLong(in);

          Node p = collection.getNode(cid);
          if(p == null)
            throw new Exception("missing point (id=" + id + ", source=" + source + ")");

          feature.shape = new NodeFeatureShape(p,collection);
        }
        else if(shapeType.equals("Line") == true)
          feature.shape = readRefPoints(in,DoubleRefGeometry.TYPE_LINE,collection);
        else if(shapeType.equals("Area") == true)
          feature.shape = readRefPoints(in,DoubleRefGeometry.TYPE_AREA,collection);
        else
          Debug.error("unknown shape type >" + shapeType + "<");

        feature.properties = readProperties(in,feature.properties,
                                            propertyKeys,propertyValues);

        // Features the collection holds already, or has marked as removed, are left as they are,
        // so server data does not overwrite pending local edits or deletions.
        if(collection.getFeature(id) == null)
        {
          if(collection.isRemoved(feature.id) == false)
            collection.addFeature(feature);
        }
      }

      fireLoadingStep();
    }
  }


  /**
   * Each property is a pair of indexes into the key and value tables. An existing non-empty set is
   * reused, so properties from earlier responses stay and repeated keys get the new value.
   */
  protected PropertySet readProperties(InputStream in,
                                       PropertySet old_props,
                                       Vector propertyKeys,
                                       Vector propertyValues)
            throws IOException
  {
    PropertySet result = old_props;

    if(result == null || result == EmptyPropertySet.INSTANCE)
      result = new ArrayPropertySet();

    int propNum = NumberCompressor.readCompressedUInt(in);

    for(int pco=0;pco<propNum;pco++)
    {
      int keyIdx   = NumberCompressor.readCompressedUInt(in);
      int valueIdx = NumberCompressor.readCompressedUInt(in);

      String key   = (String)propertyKeys.elementAt(keyIdx);
      String value = (String)propertyValues.elementAt(valueIdx);

      result.setProperty(key,value);
    }

    return(result);
  }


  /**
   * Reads a count followed by that many strings. The label is used only for the statistics line.
   */
  private Vector readStrings(String type, InputStream in)
          throws IOException
  {
    int fromPos = 0;

    if(enable_stats == true)
      fromPos  = ((CountingInputStream)in).getBytesRead();
    Vector strings = new Vector();

    int snum = NumberCompressor.readCompressedUInt(in);

    for(int sco=0;sco<snum;sco++)
    {
      String str = NumberCompressor.readCompressedString(in);
      strings.addElement(str);
    }

    if(enable_stats == true)
    {
      int toPos  = ((CountingInputStream)in).getBytesRead();
      System.out.println(type + (toPos-fromPos) + " bytes");
    }

     return(strings);
  }


  /**
   * Scratch buffer that collects one part at a time before it is merged into the target shape. Its
   * arrays are kept between calls, and its size is reset on each use.
   */
  DoubleGeometryMergeShape _helperPoints = new DoubleGeometryMergeShape();

  /**
   * Decodes pnum delta-coded points. Each point carries a type, integer coordinates and a relative
   * position. A negative position delta starts a new part, which flushes the points gathered so
   * far into points.
   */
  private void readPoints(DoubleGeometryMergeShape points, InputStream in, double scale)
          throws IOException
  {
    int pnum;

    pnum = NumberCompressor.readCompressedUInt(in);

    int i_longitude;
    int i_latitude;
    int last_longitude = 0;
    int last_latitude = 0;
    int last_position = 0;

    double[] x = _helperPoints.x;
    double[] y = _helperPoints.y;
    int[]    ids = _helperPoints.ids;
    byte[]   types = _helperPoints.types;
    _helperPoints.size = 0;

    int relPosition;
    int maxTypeRepeat=0, curTypeRepeat=0;
    byte type = -1;

    for(int pco=0;pco<pnum;pco++)
    {
      if(curTypeRepeat==0)
      {
        // A type byte covers a run of points. For example, 102 followed by a count of 3 gives type
        // 2 for the next three points, while any byte below 100 covers a single point.
        type = (byte)in.read();

        // type codes >= 100 carry a repeat count
        if(type>=100)
        {
          type  -= 100;
          maxTypeRepeat = NumberCompressor.readCompressedUInt(in);
        }else
          maxTypeRepeat = 1;

        curTypeRepeat=maxTypeRepeat;
      }
      curTypeRepeat--;

      // Coordinates are deltas against the previous point; they accumulate across parts and are
      // scaled only when stored.
      i_longitude = NumberCompressor.readCompressedSInt(in) + last_longitude;
      i_latitude = NumberCompressor.readCompressedSInt(in) + last_latitude;
      relPosition = NumberCompressor.readCompressedSInt(in);

      // Flushing before this point is stored makes it the first point of the new part.
      if(relPosition < 0)
      {
        if(points.getType() == DoubleGeometry.TYPE_LINE)
          Debug.warning("negative point positions should never occur in lines!");

        // flush coords to outershape
        points.merge(_helperPoints);
        _helperPoints.size = 0;
      }

      last_longitude = i_longitude;
      last_latitude  = i_latitude;

      // The running position is stored in ids, so a sequence of deltas 4, 1, -2 stores positions
      // 4, 5 and 3.
      last_position += relPosition;

      // add coords to helperPoints
      if(x == null || _helperPoints.size >= x.length)
      {
        // ensureCapacity can replace the arrays, so the local references are read again
        // afterwards; capacity doubles and starts at 16.
        _helperPoints.ensureCapacity(Math.max(2*_helperPoints.size,16));
        x = _helperPoints.x;
        y = _helperPoints.y;
        ids = _helperPoints.ids;
        types = _helperPoints.types;
      }
      x[_helperPoints.size] = i_longitude*scale;
      y[_helperPoints.size] = i_latitude*scale;
      ids[_helperPoints.size] = last_position;
      types[_helperPoints.size] = type;
      _helperPoints.size++;
    }

    // flush remaining coords
    points.merge(_helperPoints);
  }


  /**
   * Builds a node-referencing shape from pnum node ids. The first id is absolute and each later
   * one is a delta, so 40, 2, -5 resolve to nodes 40, 42 and 37. The first point carries the shape
   * type and the rest are TYPE_COORD.
   */
  private NodeFeatureShape readRefPoints(InputStream in, byte type,
                                NodeFeatureCollection collection)
          throws Exception
  {
    NodeFeatureShape shape = new NodeFeatureShape(type,collection);
    int   pnum;
    DoublePoint p;
    long    id,last_id;

    pnum = NumberCompressor.readCompressedUInt(in);

    last_id = 0;
    for(int pco=0;pco<pnum;pco++)
    {
      if(pco == 0)
      {
        id = NumberCompressor.readCompressedSLong(in);
      }
      else
        id = NumberCompressor.readCompressedSLong(in)+last_id;

      p = collection.getNode(id);
      // The message reports the loader's source field, not the sub-source of the collection that
      // was searched.
      if(p == null)
        throw new Exception("missing point (id=" + id + ", source=" + source + ")");

      if(shape.size == 0)
        shape.addPoint(type,p);
      else
        shape.addPoint(DoubleRefGeometry.TYPE_COORD,p);

      last_id = id;
    }

    return(shape);
  }


  /**
   * Returns 10 to the power of minus precision by repeated division, so 6 gives 0.000001; zero or
   * a negative precision gives 1.0.
   */
  private double getScale(int precision)
  {
    double scale = 1.0;
    for(int i=0;i<precision;i++)
      scale = scale/10;
    return(scale);
  }


  /**
   * Formats value and, when total is positive, its share with one decimal place. For example, 123
   * of 1000 gives 123000/1000 = 123, then 12.3, printed as "123 (12.3%)".
   */
  public static String getPercentage(int value, int total)
  {
    String result = "";

    result += value;
    if(total > 0)
    {
      result += " (";
      if(total == 0)
        result += "0.0";
      else
        result += ((value*1000)/total)/10.0;
      result += "%)";
    }

    return(result);
  }


  /**
   * Writes one node entry of a commit: collection name, action byte, id, version, and coordinates
   * as integers at edit_precision. For example, x = 8.5 is written as 85000000.
   */
  protected void writeAddUpdateNode(String     source,
                                    int      type,
                                    Node p,
                                    DataBuffer buffer)
  {
    double                scale  = getScale(edit_precision);

    NumberCompressor.writeCompressedString(buffer,source);

    buffer.writeByte(type);
    NumberCompressor.writeCompressedSLong(buffer,p.id);
    NumberCompressor.writeCompressedUInt(buffer,p.version);
    NumberCompressor.writeCompressedSInt(buffer,(int)(p.x/scale));
    NumberCompressor.writeCompressedSInt(buffer,(int)(p.y/scale));
  }


  /**
   * Writes one feature entry of a commit, ending with its shape as node references and its
   * properties. Unlike the server responses, names and values here are literal strings, not table
   * indexes.
   */
  protected void writeAddUpdateFeature(String          source,
                                     int           type,
                                     VersionedFeature feature,
                                     DataBuffer      buffer)
  {
    NumberCompressor.writeCompressedString(buffer,source);

    buffer.writeByte(type);
    NumberCompressor.writeCompressedSLong(buffer,feature.id);
    NumberCompressor.writeCompressedString(buffer,feature.type);
    NumberCompressor.writeCompressedUInt(buffer,feature.version);

    NodeFeatureShape shape = (NodeFeatureShape)feature.shape;

    if(shape.type == DoubleRefGeometry.TYPE_POINT)
    {
      buffer.writeByte(SHAPE_POINT);

      // A point shape is sent as the id of its single node.
      Node node = (Node)shape.points[0];
      NumberCompressor.writeCompressedSLong(buffer,node.id);
    }
    else
    {
      if(shape.type == DoubleRefGeometry.TYPE_LINE)
        buffer.writeByte(SHAPE_LINE);
      else
        buffer.writeByte(SHAPE_AREA);
      NumberCompressor.writeCompressedUInt(buffer,shape.size);

      Node node;
      long last_id = 0;
      for(int i=0;i<shape.size;i++)
      {
        node = (Node)shape.points[i];

        // Node ids are sent as deltas from the previous node, starting from 0; ids 10, 12, 9 go
        // out as 10, 2, -3.
        NumberCompressor.writeCompressedSLong(buffer,node.id-last_id);
        last_id = node.id;
      }
    }

    // write properties
    String name,value;
    Vector prop_vec = new Vector();
    for(Enumeration prop_names=feature.properties.getPropertyNames();
        prop_names.hasMoreElements();)
    {
      name = (String)prop_names.nextElement();

      // Properties whose names start with "." are not sent.
      if(name.startsWith(".") == false)
      {
        value = feature.properties.getProperty(name).toString();

        prop_vec.addElement(name);
        prop_vec.addElement(value);
      }
    }

    // The count is the number of name and value pairs, and the strings follow in alternating
    // order.
    NumberCompressor.writeCompressedUInt(buffer,prop_vec.size()/2);
    for(int i=0;i<prop_vec.size();i++)
      NumberCompressor.writeCompressedString(buffer,(String)prop_vec.elementAt(i));
  }



  /**
   * A removal carries only the collection name, the action code, the id and the version.
   */
  protected void writeRemoveFeature(String          source,
                                    VersionedFeature feature,
                                    DataBuffer      buffer)
  {
    NumberCompressor.writeCompressedString(buffer,source);
    buffer.writeByte(ACTION_REMOVE_FEATURE);

    NumberCompressor.writeCompressedSLong(buffer,feature.id);
    NumberCompressor.writeCompressedUInt(buffer,feature.version);
  }


  /**
   * Does nothing unless the loader is editable. Otherwise it encodes all pending changes of
   * editable collections and sends them to commitFeatures as one request. Actions are buffered
   * apart from the header because the action count written in front of them is known only after
   * every collection has been walked.
   */
  public void editSave()
         throws Exception
  {
    if(isEditable() == false)
      return;

    Debug.output("********** start commit " + source + " **********");

    int action_count = 0;
    DataBuffer action_buffer = new DataBuffer();

    for(Enumeration collection_name_enum=collections.keys();
        collection_name_enum.hasMoreElements();)
    {
      String coll_name         = (String)collection_name_enum.nextElement();
      NodeFeatureCollection collection = (NodeFeatureCollection)collections.get(coll_name);

      if(collection.isEditable() == false)
        continue;

      Debug.output("*** commit " + coll_name + " ***");
      // Each collection's changes are gathered while its lock is held.
      synchronized(collection.getLock())
      {
        for(Enumeration node_enum=collection.nodes.elements();
            node_enum.hasMoreElements();)
        {
          Node node = (Node)node_enum.nextElement();
          // A negative id marks a node created locally and not yet stored, so it is sent as an
          // addition; nodes stored earlier are sent only when flagged as changed.
          if(node.id < 0)
          {
            Debug.output("add node " + node.id);
            writeAddUpdateNode(coll_name,ACTION_ADD_NODE,node,action_buffer);
            action_count++;
          }
          else if(node.changed == true)
          {
            Debug.output("update node " + node.id);
            writeAddUpdateNode(coll_name,ACTION_UPDATE_NODE,node,action_buffer);
            action_count++;
          }
        }


        FeatureEnumeration features = collection.getAddedFeatures();
        Feature feature;

        while(true)
        {
          feature = features.nextFeature();
          if(feature == null)
            break;

          Debug.output("add feature " + feature.id);
          writeAddUpdateFeature(coll_name,ACTION_ADD_FEATURE,(VersionedFeature)feature,action_buffer);
          action_count++;
        }

        features = collection.getUpdatedFeatures();
        while(true)
        {
          feature = features.nextFeature();
          if(feature == null)
            break;

          Debug.output("update feature " + feature.id);
          writeAddUpdateFeature(coll_name,ACTION_UPDATE_FEATURE,(VersionedFeature)feature,action_buffer);
          action_count++;
        }

        features = collection.getRemovedFeatures();
        while(true)
        {
          feature = features.nextFeature();
          if(feature == null)
            break;

          Debug.output("remove feature " + feature.id);
          writeRemoveFeature(coll_name,(VersionedFeature)feature,action_buffer);
          action_count++;
        }
      }
    }

    DataBuffer content = new DataBuffer();
    // The edit precision goes first so the receiver knows the units of the node coordinates.
    NumberCompressor.writeCompressedSInt(content,edit_precision);
    NumberCompressor.writeCompressedUInt(content,action_count);
    content.writeDataBuffer(action_buffer);

    String   url = base_url + "Mosaic.commitFeatures?source=" + source;
    InputStream in  = service.perform(url,content);
    try
    {
      // Only the first byte of the response is read, and its value is ignored; a failure surfaces
      // as an exception from perform or read.
      in.read();
    }
    finally
    {
      in.close();
    }

    Debug.output("********** end commit " + source + " **********");

    // after successful store
    for(Enumeration collection_enum=collections.elements();
        collection_enum.hasMoreElements();)
    {
      // Reached only if the commit call did not throw, so collections clear their pending changes
      // only after the server has accepted the request.
      NodeFeatureCollection collection = (NodeFeatureCollection)collection_enum.nextElement();
      if(collection.isEditable() == false)
        continue;

      collection.editCommitDone();
    }
  }
}

package com.galrodor.map.geomap.feature.umdb;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.feature.loader.WorkerThreadFeatureLoader;
import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Feature loader reading features from a UMDB map database over JDBC.
 */
public class UMDBFeatureLoader extends WorkerThreadFeatureLoader
{
	/**
	 * The JDBC driver to connect to MySQL.
	 */
	protected final static String JDBC_DRIVER = "org.gjt.mm.mysql.Driver";
	
	/**
	 * The STRINGS STRING_LANGUAGE value for "Universal".
	 */
	protected final static String UNIVERSAL_LANGUAGE_ID = "201";
	
	/**
	 * The STRINGS STRING_REGION value for "Universal".
	 */
	protected final static String UNIVERSAL_REGION_ID = "301";
	
	/*
	 * Database access parameters.
	 */
	protected String mapdb_server = null;
	protected int mapdb_port = 0;
	protected String mapdb_user = null;
	protected String mapdb_password = null;
	protected String map_database = null;
	protected String catalog_database = null;
	protected String reference_database = null;
	protected String language_id = null;
	protected String region_id = null;
	
	/**
	 * The active connection to the database or null if
	 * no connection is established.
	 */
	protected Connection connection = null;
	
	/**
	 * String translation table for feature attributes.
	 */
	protected Hashtable string_types = new Hashtable();	
	
	/**
	 * Initializes this feature loder as default feature loader.
	 */
	public UMDBFeatureLoader()
	{
	}
	
	/**
	 * Initializes this feature loder as named feature loader.
	 */
	public UMDBFeatureLoader(String name)
	{
		super(name);
	}
	
	/**
	 * Initialises this feature loader. The following properties are supported:
	 * <dl>
	 *          <dt>server</dt>
	 *          <dd>the database server address (usually 'localhost')</dd>
	 *          <dt>port</dt>
	 *          <dd>the database server port (usually 3306)</dd>
	 *          <dt>user</dt>
	 *          <dd>the database user name</dd>
	 *          <dt>password</dt>
	 *          <dd>the database user password</dd>
	 *          <dt>mapDatabase</dt>
	 *          <dd>the MAPS database schema name</dd>
	 *          <dt>catalogDatabase</dt>
	 *          <dd>the CATALOG database schema name</dd>
	 *          <dt>referenceDatabase</dt>
	 *          <dd>the REFERENCE database schema name</dd>
	 *          <dt>minLongitude</dt>
	 *          <dd>the minimal longitude coordinate that should be returned</dd>
	 *          <dt>maxLongitude</dt>
	 *          <dd>the maximal longitude coordinate that should be returned</dd>
	 *          <dt>minLatitude</dt>
	 *          <dd>the minimal latitude coordinate that should be returned</dd>
	 *          <dt>maxLatitude</dt>
	 *          <dd>the maximal latitude coordinate that should be returned</dd>
	 * </dl>
	 */
	public void init(SDFNode props, StreamLocator locator) throws Exception
	{
		// The base class is initialised first so its properties are set before the database fields
		// are read; user defaults to the OS account name and password to empty.
		super.init(props, locator);
		
		// get database inormation
		mapdb_server = props.getString("server", "localhost");
		mapdb_port = props.getInteger("port", 3306);
		mapdb_user = props.getString("user", System.getProperty("user.name"));
		mapdb_password = props.getString("password", "");
		map_database = props.getString("mapDatabase");
		catalog_database = props.getString("catalogDatabase");
		reference_database = props.getString("referenceDatabase");
		
		// read geofence
		minLongitude = props.getDouble("minLongitude", minLongitude);
		maxLongitude = props.getDouble("maxLongitude", maxLongitude);
		minLatitude = props.getDouble("minLatitude", minLatitude);
		maxLatitude = props.getDouble("maxLatitude", maxLatitude);
		
		// reset database connection state
		loaded = false;
		
		// remember the mapdb name
		name = map_database;
	}
	
	/**
	 * Contains the status of the loader. If this flag is <code>false</code> the
	 * next call of {@link #handleRequests} will do an initial data load
	 * to test any conditions that should be checked before the first 
	 * map drawing occurs.
	 */
	protected boolean loaded = false;

	/**
	 * Connects this loader to the database.
	 * 
	 * @exception Exception 	If the connection cannot be established or the database cannot be opened.
	 */
	protected void loadDatabase() throws Exception
	{
		// load the driver
		Class.forName(JDBC_DRIVER);
		
		// connect to the database
		String url = "jdbc:mysql://" + mapdb_server + ":" + mapdb_port;
		url += "?useUnicode=false";
		
		// create new Connection
		connection = null;
		try
		{
			connection = DriverManager.getConnection(
				url, 
				mapdb_user, 
				mapdb_password
				);
		}
		catch (Exception e)
		{
			throw new Exception("cannot connect to database '" + url + "' (" + e.getMessage() + ")");
		}
		
		// select mapdb
		Statement statement = connection.createStatement();
		try
		{
			statement.executeQuery("USE " + map_database);
		}
		catch (Exception e)
		{
			// A failed USE also drops the connection, so later requests return early instead of
			// querying the wrong schema.
			try { connection.close(); } catch (SQLException ce) { }
			connection = null;
			throw new Exception("cannot open database '" + map_database + "' (" + e.getMessage() + ")");
		}
		
		try
		{
		// read encodings
		encodings.clear();
		String query = 
			"SELECT Strings.GS_ID, Strings.GS_VALUE " +
			"FROM Strings " +
			"WHERE Strings.GS_TYPE_ID = 4 " +
			"AND Strings.GS_LANGUAGE_ID = " + UNIVERSAL_LANGUAGE_ID + " " +
			"AND (Strings.GS_REGION_ID = 300 OR Strings.GS_REGION_ID = " + UNIVERSAL_REGION_ID + ")";
		ResultSet result = statement.executeQuery(query);
		while (result.next())
		{
			int    encoding_id   = result.getInt(1);
			String encoding_name = result.getString(2);
			
			// correct encoding name
			if (encoding_name.equals("UTF8")) encoding_name = "UTF-8";
			
			encodings.put(encoding_id, encoding_name);
		}
		
		// read feature attributes types
		string_types.clear();
		query = 
			"SELECT DISTINCT S1.GS_ID, S1.GS_ENCODING_ID, S1.GS_VALUE " +
			"FROM Strings S1, Strings S2 " +
			"WHERE S1.GS_LANGUAGE_ID = 203 " +
			"AND S1.GS_REGION_ID = 302 " +
			"AND S1.GS_ID = S2.GS_TYPE_ID";
		result = statement.executeQuery(query);
		while (result.next())
		{
			int    id       = result.getInt(1);
			String encoding = (String)encodings.get(result.getInt(2));
			if (encoding == null) continue;
			String value    = new String(result.getBytes(3), encoding);
			
			// add type name to feature types
			string_types.put(id, value);
		}
		result.close();
		Debug.output("loaded " + string_types.size() + " string types");
		
		// read feature types
		query = 
			"SELECT Features.CF_TYPE_ID, COUNT(Features.MF_ID) " +
			"FROM Features " +
			"GROUP BY Features.CF_TYPE_ID";
		result = statement.executeQuery(query);
		int index = 0;
		Debug.output("listing feature types:");
		while (result.next())
		{
			// Type ids are kept as strings; request type patterns must match this text exactly to
			// be found in feature_bbs.
			String type_id = result.getString(1);
			int count = result.getInt(2);
			
			// create feature info
			FeatureBoundingBoxes boxes = new FeatureBoundingBoxes();
			// This is the feature count; loadBoundingBoxes sets it to the type's shape count to
			// size its arrays before the geofence cuts the list down.
			boxes.feature_num = count;
			Debug.output("  " + type_id + " (" + count + " features)");
			
			// add feature type to feature types
			feature_bbs.put(type_id, boxes);
			index++;
		}
		Debug.output("loaded " + feature_bbs.size() + " feature types");
		}
		finally
		{
			statement.close();
		}
	}

	/**
	 * Loads all bounding boxes of the given type. The bounding boxes
	 * are checked against the given geofence.
	 * 
	 * @param type		the type of the feature to load the boudnig boxes for
	 */
	protected void loadBoundingBoxes(String type) throws Exception
	{
		// get feature info
		FeatureBoundingBoxes boxes = (FeatureBoundingBoxes)feature_bbs.get(type);
		if (boxes == null || boxes.loaded) return;
		// Marked loaded before querying, so each type is read at most once even if the query
		// fails.
		boxes.loaded = true;
		
		// read bounding boxes
		{
			// count the type's shapes, as the bounding box query gives a row per shape
			PreparedStatement count = connection.prepareStatement("SELECT COUNT(*) FROM Features, FeatureShapes " +
				"WHERE Features.CF_TYPE_ID = ? AND Features.MF_ID = FeatureShapes.MF_ID");
			count.setString(1, type);
			ResultSet counted = count.executeQuery();
			counted.next();
			boxes.feature_num = counted.getInt(1);
			count.close();
			
			// create bounding boxes tables
			boxes.feature_ids = new int[boxes.feature_num];
			boxes.bb_min_x = new float[boxes.feature_num];
			boxes.bb_min_y = new float[boxes.feature_num];
			boxes.bb_max_x = new float[boxes.feature_num];
			boxes.bb_max_y = new float[boxes.feature_num];
			
			// create statement
			Statement statement = connection.createStatement();

			// select bounding boxes
			String query = 
				"SELECT Features.MF_ID, Shapes.BB_X1, Shapes.BB_Y1, Shapes.BB_X2, Shapes.BB_Y2 " +
				"FROM Features, FeatureShapes, Shapes " +
				"WHERE Features.CF_TYPE_ID = " + type + " " +
				"AND Features.MF_ID = FeatureShapes.MF_ID " + 
				"AND FeatureShapes.MS_ID = Shapes.MS_ID " +
				"AND Shapes.BB_X1 <= " + maxLongitude + " " +
				"AND Shapes.BB_X2 >= " + minLongitude + " " +
				"AND Shapes.BB_Y1 <= " + maxLatitude + " " +
				"AND Shapes.BB_Y2 >= " + minLatitude;
			ResultSet result = statement.executeQuery(query);
			
			// store bounding boxes
			int index = 0;
			while (result.next())
			{
				boxes.feature_ids[index] = result.getInt(1);
				boxes.bb_min_x[index] = result.getFloat(2);
				boxes.bb_min_y[index] = result.getFloat(3);
				boxes.bb_max_x[index] = result.getFloat(4);
				boxes.bb_max_y[index] = result.getFloat(5);
				index++;
			}
			// Only indices below feature_num are valid from now on; array slots past it stay
			// unused.
			boxes.feature_num = index;
			result.close();
			statement.close();
			Debug.output("loaded " + index + " bounding boxes for feature type " + type);
		}
	}

	/**
	 * Handles all feature requests of the given block.
	 */
	protected void handleRequests(FeatureLoadBlock block) throws Exception
	{
		// do initial data load
		if (!loaded)
		{
			// Set before connecting, so a failed connection is tried only once and later calls
			// return at the null check.
			loaded = true;
			loadDatabase();
		}
		
		// exit if connection cannot be established
		if (connection == null) return; 
		
		// get the feature collection to put the features into
		FeatureCollection collection = getFeatureCollection();

		// get the list of requests
		FeatureLoadRequest[] requests = block.requests;
		
		// create statement
		Statement statement = connection.createStatement();
		
		ShapeImporter importer = new ShapeImporter();
		
		// process requests
		int load_count = 0;
		Vector ids = new Vector();
		for (int i = 0; i < requests.length; i++)
		{
			// get request bounding box and type
			FeatureLoadRequest request = requests[i];
			BoundingRegion request_bb = request.bounding_boxes;
			String type = request.type_pattern;
			
			// get feature info
			FeatureBoundingBoxes boxes = (FeatureBoundingBoxes)feature_bbs.get(type);
			// Request types with no features in the database are skipped silently.
			if (boxes == null) continue;
			
			// load bounding boxes
			if (!boxes.loaded) loadBoundingBoxes(type);
			
			// look for features with the given type in the bounding box
			Debug.output("load features of type " + type);
			ids.clear();
			for (int b = 0; b < boxes.feature_num; b++)
			{
				// skip bounding boxes that is not in the request 
				if (!request_bb.intersects(
						boxes.bb_min_x[b], 
						boxes.bb_min_y[b], 
						boxes.bb_max_x[b] - boxes.bb_min_x[b], 
						boxes.bb_max_y[b] - boxes.bb_min_y[b]
						)) continue;
				
				// skip bounding box is too small
				float bb_width  = boxes.bb_max_x[b] - boxes.bb_min_x[b];
				float bb_height = boxes.bb_max_y[b] - boxes.bb_min_y[b];
				// A box is dropped only when both sides are too small: width 0.5 and height 3
				// against minimums of 1 and 1 is kept.
				if (bb_width  < request.min_bb_width && 
					bb_height < request.min_bb_height) continue;

				// skip is this feature is already loaded
				Feature feature = collection.getFeature(boxes.feature_ids[b]);
				// Features already in the collection are never fetched again.
				if (feature != null) continue;
				
				// remember a feature to load
				ids.addElement(boxes.feature_ids[b]);
			}
			Debug.output("  found " + ids.size() + " features");
			
			// are there features to load?
			if (ids.size() == 0) continue;
			
			// load features
			{
				// create WHERE condition
				StringBuffer query_buffer = new StringBuffer();
				
				// select all geometries of the features
				query_buffer.append("SELECT Features.MF_ID, Shapes.VALUE ");
				query_buffer.append("FROM Features, FeatureShapes, Shapes");
				// The same id list is written into all three queries below.
				query_buffer.append(" WHERE Features.MF_ID IN (");
				for (int j = 0; j < ids.size(); j++) 
				{
					if (j > 0) query_buffer.append(',');
					query_buffer.append(ids.elementAt(j));
				}
				query_buffer.append(") AND Features.MF_ID = FeatureShapes.MF_ID");
				query_buffer.append(" AND FeatureShapes.MS_ID = Shapes.MS_ID");
				
				// execute query
				ResultSet result = statement.executeQuery(query_buffer.toString());
				while (result.next())
				{
					// create feature
					Feature feature = new Feature();
					feature.id = result.getLong(1);
					feature.type = type;
					
					// read geometry
					byte[] wkb = result.getBytes(2);
					
					DoubleGeometryShape shape = new DoubleGeometryShape();
					importer.readGeometry(wkb, shape);
					shape.trim();
					feature.shape = shape;
					
					// new empty property set
					feature.properties = new ArrayPropertySet();
					
					// add feature to collection
					collection.addFeature(feature);
					
					// remember new feature
					load_count++;
				}
				result.close();
				
				// select all names of the features
				query_buffer = new StringBuffer();
				query_buffer.append("SELECT FeatureNames.MF_FID, Strings.GS_TYPE_ID, Strings.GS_ENCODING_ID, Strings.GS_VALUE FROM FeatureNames, Strings");
				query_buffer.append(" WHERE FeatureNames.MF_FID IN (");
				for (int j = 0; j < ids.size(); j++) 
				{
					if (j > 0) query_buffer.append(',');
					query_buffer.append(ids.elementAt(j));
				}
				query_buffer.append(") AND FeatureNames.GS_ID = Strings.GS_ID");
				// Ordering by feature id groups the name rows, so the feature lookup below runs
				// once per feature instead of once per row.
				query_buffer.append(" ORDER BY FeatureNames.MF_FID"); 
				
				// execute query
				result = statement.executeQuery(query_buffer.toString());
				// The sentinel differs from any real id returned by getInt, so the first row
				// always triggers a lookup.
				long last_fid = Long.MIN_VALUE;
				Feature feature = null;
				while (result.next())
				{
					// get next feature if the old one is not correct any longer
					long fid = result.getInt(1);
					if (last_fid != fid)
					{
						last_fid = fid;
						feature = collection.getFeature(fid);
					}
					
					// are this feature names for a loaded feature? 
					if (feature == null) continue;	// no!, names for features not loaded !!!!
					
					// read the string name type string
					String str_type = (String)string_types.get(result.getInt(2));
					
					// read string value
					int encoding_id = result.getInt(3);
					String encoding = (String)encodings.get(encoding_id);
					if (encoding == null)
					{
						// error - could not read string!!!
						Debug.warning("Unknown encoding id: " + encoding_id);
						// Names in an unknown encoding are skipped, so the feature keeps its other
						// names.
						continue;
					}
					byte[] nameBytes = result.getBytes(4);
					String value = new String(nameBytes, encoding);

					// set the property
					feature.properties.setProperty(str_type, value);
				}
				result.close();
				
				// select all attributes of the features
				query_buffer = new StringBuffer();
				query_buffer.append("SELECT MF_ID, CAV_ID FROM FeatureAttributes");
				query_buffer.append(" WHERE MF_ID IN (");
				for (int j = 0; j < ids.size(); j++) 
				{
					if (j > 0) query_buffer.append(',');
					query_buffer.append(ids.elementAt(j));
				}
				query_buffer.append(")");
				result = statement.executeQuery(query_buffer.toString());
				while (result.next())
				{
					// get the feature of this attribute
					long fid = result.getInt(1);
					feature = collection.getFeature(fid);
					
					// are these attributes for a loaded feature? 
					if (feature == null) continue;
					
					// read the value
					long aid = result.getInt(2);
					// Only these three attribute values set the "oneway" property; all other
					// attribute rows are ignored.
					if (aid == 310106002L)	// FT oneway
					{
						feature.properties.setProperty("oneway", "FT");						
					}
					else if (aid == 310106003)	// TF oneway
					{
						feature.properties.setProperty("oneway", "TF");						
					}
					else if (aid == 310106004)	// no oneway
					{
						feature.properties.setProperty("oneway", "N");						
					}
				}
				result.close();
				
			}
			// Fired once per request that had features to load; requests skipped above fire
			// nothing.
			fireLoadingStep();
		}
		statement.close();
		Debug.output("loaded " + load_count + " features");
	}

	/**
	 * Not supported by this loader; always returns false.
	 */
	public boolean getBoundingBox(BoundingBox bb)
	{
		// Callers get no extent from this loader, not even the geofence.
		return false;
	}
	
	/**
	 * Empty bounding box set.
	 */
	protected final static FeatureBoundingBoxes NO_BOUNDING_BOXES = 
		new FeatureBoundingBoxes();
	
	/**
	 * Stores the bounding boxes per feature type.
	 * The index i of the all the fixed length bounding box and
	 * identifier arrays refer to the one feature if this feature type.
	 */
	protected Hashtable feature_bbs = new Hashtable();
	
	/**
	 * Maps encoding ids to encoding names.
	 */
	protected Hashtable encodings = new Hashtable();	
	
	/**
	 * The geofence defaults to the full longitude and latitude range and limits which bounding
	 * boxes loadBoundingBoxes keeps.
	 */
	protected double minLongitude = -180;
	protected double maxLongitude =  180;	
	protected double minLatitude  =  -90;
	protected double maxLatitude  =   90;

	/**
	 * Releases the resources of this loader and closes the database connection.
	 */
	public synchronized void dispose()
	{
		// The base class is disposed first; a failure while closing the connection is only printed
		// and does not reach the caller.
		super.dispose();
		try 
		{
			if (connection != null) connection.close();
		} 
		catch (SQLException e) 
		{
			e.printStackTrace();
		}
	}
}

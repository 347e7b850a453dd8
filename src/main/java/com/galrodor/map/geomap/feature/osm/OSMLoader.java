/*
 * Streams OSM XML through a SAX reader and turns nodes, ways and multipolygon relations into
 * Feature objects added to a FeatureCollection. load picks one of two handlers: OSMHandlerMemory
 * keeps every node coordinate in a hashtable, while OSMHandlerFile writes them to a temporary file
 * through CoordContainerBuilder and resolves way coordinates for batches of buffered ways through
 * CoordContainer. The handlers rely on the OSM element order of nodes, then ways, then relations,
 * and each change of element type triggers the finish and start hooks. Each feature passes through
 * an optional FeatureConverter, which must give it a type before it is added, and tag histograms
 * gathered during parsing are printed after it.
 */
package com.galrodor.map.geomap.feature.osm;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.conversion.FeatureConverter;
import com.galrodor.map.geomap.feature.gdf.Histogram;
import com.galrodor.map.geomap.feature.loader.LoadStatus;
import com.galrodor.map.geomap.feature.loader.LoadStatusListener;
import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.shape.DoublePointBufferShape;
import com.galrodor.map.geomap.geo.shape.DoublePointShape;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class OSMLoader
{
	/**
	 * When true, load stores node coordinates in a temporary file instead of memory; it must be
	 * set before load is called.
	 */
	boolean enable_temp_file = false;
	/**
	 * Each histogram is non-null exactly when its switch or match string is set, so startElement
	 * can increment it without a null check.
	 */
	boolean dump_all_tag_key_histo = false;
	Histogram tag_all_key_histo = null;
	String tag_key_histo_value = null;
	Histogram tag_key_histo = null;
	String tag_value_histo_key = null;
	Histogram tag_value_histo = null;
	LoadStatusListener load_status_listener = null;
	FeatureConverter feature_converter = null;
	/**
	 * Starts as true but load resets it; once set again, startElement throws at the next start
	 * tag, which ends the parse.
	 */
	boolean abort = true;

	/**
	 * Passing false drops any counts gathered so far.
	 */
	public void enableAllKeyHistogram(boolean value)
	{
		dump_all_tag_key_histo = value;
		tag_all_key_histo = value?new Histogram():null;
	}

	/**
	 * Counts, per tag key, the tags whose value equals the given value; null turns counting off.
	 */
	public void enableKeyHistogram(String key)
	{
		tag_key_histo_value = key;
		tag_key_histo = key != null?new Histogram():null;
	}

	/**
	 * Counts, per tag value, the tags whose key equals the given key; for example "highway" counts
	 * how often each highway value occurs. null turns counting off.
	 */
	public void enableValueHistogram(String value)
	{
		tag_value_histo_key = value;
		tag_value_histo = value != null?new Histogram():null;
	}

	public void enableTempFile(boolean value)
	{ enable_temp_file = value; }

	public void setLoadStatusListener(LoadStatusListener listener)
	{ load_status_listener = listener; }

	public void setFeatureConverter(FeatureConverter converter)
	{ feature_converter = converter; }

	/**
	 * Features already added to the target stay there after the abort.
	 */
	public void abort()
	{ abort = true; }

	/**
	 * Parses the whole stream into target, then prints any enabled histograms; parse errors are
	 * printed rather than thrown, and an abort ends loading quietly.
	 */
	protected void load(InputStream in,FeatureCollection target) throws Exception
	{
		OSMHandler handler;
		abort = false;

		// External entities and external DTDs are turned off so the parser reads only the given
		// stream.
		XMLReader xr = XMLReaderFactory.createXMLReader();
		xr.setFeature("http://javax.xml.XMLConstants/feature/secure-processing",true);
		xr.setFeature("http://xml.org/sax/features/external-general-entities",false);
		xr.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
		xr.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);

		File tmp_file = null;

		if(enable_temp_file)
		{
			// deleteOnExit removes the file even if the explicit delete below is never reached.
			tmp_file = File.createTempFile("osm_coords",".tmp");
			tmp_file.deleteOnExit();
			handler = new OSMHandlerFile(target,tmp_file);
		}
		else
		{ handler = new OSMHandlerMemory(target); }

		xr.setContentHandler(handler);
		xr.setErrorHandler(handler);

		try
		{
			// AbortSAXException comes from startElement after abort(); other exceptions besides
			// SAXParseException propagate to the caller after the finally block runs.
			xr.parse(new InputSource(in));
		}
		catch(AbortSAXException e)
		{}
		catch(SAXParseException e)
		{ e.printStackTrace(); }
		finally
		{
			// Closes the coordinate builder or container even when the parse stopped early, since
			// endDocument is not called then.
			if(handler instanceof OSMHandlerFile)
			{ ((OSMHandlerFile) handler).release(); }
		}

		if(enable_temp_file)
		{ tmp_file.delete(); }

		if(dump_all_tag_key_histo)
		{
			System.out.println("************ histogram for tag keys **************");
			tag_all_key_histo.dump();
		}

		if(tag_value_histo_key != null)
		{
			System.out.println("************ histogram for tag key '"+tag_value_histo_key+"' **************");
			tag_value_histo.dump();
		}

		if(tag_key_histo_value != null)
		{
			System.out.println("************ histogram for tag value '"+tag_key_histo_value+"' **************");
			tag_key_histo.dump();
		}
	}

	/**
	 * Holds the per-element parse state and the feature building shared by both handlers;
	 * subclasses supply coordinate storage and may hook into the node and way phases.
	 */
	abstract class OSMHandler extends DefaultHandler
	{
		static final int TYPE_NONE = 0;
		static final int TYPE_OSMNODE = 1;
		static final int TYPE_OSMRELATION = 2;
		static final int TYPE_OSMWAY = 3;

		/**
		 * Counts every start element, not only nodes; it drives the progress reports.
		 */
		int node_counter = 0;
		int cur_type = TYPE_NONE;

		/**
		 * One reusable object per element type, cleared at each matching start tag and read by the
		 * postprocess methods at the matching end tag.
		 */
		OSMNode cur_node = new OSMNode();
		OSMWay cur_way = new OSMWay();
		OSMRelation cur_relation = new OSMRelation();

		/**
		 * OSMHandlerFile flushes its buffered ways once more than this many are held.
		 */
		int max_way_buffer_size = 1000;

		/**
		 * Scratch point that getCoords fills; its values are valid only until the next lookup.
		 */
		DoublePoint coords = new DoublePoint();

		boolean dump_feature = false;
		int dump_count = 0;
		FeatureCollection target = null;

		/**
		 * Let endDocument finish only the phases that no element change already finished, such as
		 * a file holding nodes only.
		 */
		boolean nodes_finished = false;
		boolean ways_finished = false;

		public OSMHandler(FeatureCollection target)
		{ this.target = target; }

		abstract public void addCoords(long id,double x,double y);
		abstract public boolean getCoords(long id,DoublePoint p);

		public void startDocument() throws SAXException
		{ }

		public void endDocument() throws SAXException
		{
			if(!nodes_finished)
			{ finishNodes(); }

			if(!ways_finished)
			{ finishWays(); }
		}

		public void startElement(String uri,String name,String qName,Attributes attrs) throws SAXException
		{
			if(abort)
			{ throw new AbortSAXException(); }

			// Reports at every 10000th element (10000, 20000, ...), always with progress 0.
			if((++node_counter)%10000 == 0)
			{
				if(load_status_listener != null)
				{
					LoadStatus status = new LoadStatus(LoadStatus.LOAD_STATE_LOADING,0.,null);
					load_status_listener.loadStatusChanged(status);
				}
			}

			if(name.equals("node"))
			{
				// The first node of the document opens the node phase.
				if(cur_type == TYPE_NONE)
				{ startNodes(); }

				cur_type = TYPE_OSMNODE;
				cur_node.clear();
				cur_node.x = Double.parseDouble(attrs.getValue("lon"));
				cur_node.y = Double.parseDouble(attrs.getValue("lat"));
				cur_node.id = Long.parseLong(attrs.getValue("id"));
				addCoords(cur_node.id,cur_node.x,cur_node.y);
			}
			else if(name.equals("way"))
			{
				// The first way after nodes closes the node phase and opens the way phase, so
				// coordinates are complete before any way needs them.
				if(cur_type == TYPE_OSMNODE)
				{
					finishNodes();
					startWays();
				}

				cur_type = TYPE_OSMWAY;
				cur_way.clear();
				cur_way.id = Long.parseLong(attrs.getValue("id"));
			}
			else if(name.equals("relation"))
			{
				if(cur_type == TYPE_OSMWAY)
				{ finishWays(); }

				cur_type = TYPE_OSMRELATION;
				cur_relation.clear();
				cur_relation.id = Long.parseLong(attrs.getValue("id"));
			}
			else if(name.equals("nd"))
			{
				// Node references are kept only inside a way.
				if(cur_type == TYPE_OSMWAY)
				{
					Long node_id = new Long(attrs.getValue("ref"));
					cur_way.nodes.addElement(node_id);
				}
			}
			else if(name.equals("tag"))
			{
				String key = attrs.getValue("k");
				String value = attrs.getValue("v");

				// Histograms count every tag, whatever element it belongs to.
				if(tag_key_histo_value != null && tag_key_histo_value.equals(value))
				{ tag_key_histo.increment(key); }

				if(tag_value_histo_key != null && tag_value_histo_key.equals(key))
				{ tag_value_histo.increment(value); }

				if(dump_all_tag_key_histo)
				{ tag_all_key_histo.increment(key); }

				if(cur_type == TYPE_OSMWAY)
				{ cur_way.tags.put(key,value); }
				else if(cur_type == TYPE_OSMNODE)
				{ cur_node.tags.put(key,value); }
				else if(cur_type == TYPE_OSMWAY)
				{ cur_relation.tags.put(key,value); }
			}
			else if(name.equals("member"))
			{
				if(cur_type == TYPE_OSMRELATION)
				{
					Long ref_id = new Long(attrs.getValue("ref"));
					// Any role other than "outer" is filed as an inner way.
					if(attrs.getValue("role").equals("outer"))
					{ cur_relation.outer_ways.addElement(ref_id); }
					else
					{ cur_relation.inner_ways.addElement(ref_id); }
				}
			}
		}

		public void endElement(String uri,String name,String qName)
		{
			// Errors while building a feature are printed so one bad element does not stop the
			// parse.
			try
			{
				if(name.equals("node"))
				{ postprocessNode(); }
				else if(name.equals("way"))
				{ postprocessWay(); }
				else if(name.equals("relation"))
				{ postprocessRelation(); }
			}
			catch(Exception e)
			{ e.printStackTrace(); }
		}

		protected void startNodes()
		{ }

		protected void finishNodes()
		{ nodes_finished = true; }

		protected void startWays()
		{ }

		protected void finishWays()
		{ ways_finished = true; }

		/**
		 * Builds a point feature from the node's tags and coordinates; it is added only if it is
		 * accepted and ends up with a type.
		 */
		protected void postprocessNode() throws Exception
		{
			Feature feature = new Feature();
			feature.id = cur_node.id;
			feature.properties = new ArrayPropertySet();

			Enumeration names = cur_node.tags.keys();

			while(names.hasMoreElements())
			{
				String name = (String) names.nextElement();
				String value = (String) cur_node.tags.get(name);

				feature.properties.setProperty(name,value);
			}

			// Marks the element kind so the converter can tell nodes from ways.
			feature.properties.setProperty("form","node");

			// With no converter every feature is accepted; the converter may set the type and
			// properties and returns false to reject.
			if(feature_converter == null || feature_converter.convert(feature))
			{
				DoublePointShape shape = new DoublePointShape();
				shape.x = cur_node.x;
				shape.y = cur_node.y;
				feature.shape = shape;

				if(feature.type == null)
				{ Debug.warning("node feature without type: "+feature.toString()); }
				else
				{ target.addFeature(feature); }
			}
			else
			{
				// Rejections are logged only when the feature carries properties.
				if(feature.properties.getPropertyNames().hasMoreElements())
				{ Debug.output("could not convert node feature "+feature.toString()); }
			}
		}

		protected void postprocessWay() throws Exception
		{
			Feature feature = new Feature();
			feature.id = cur_way.id;
			feature.properties = new ArrayPropertySet();

			Enumeration names = cur_way.tags.keys();

			while(names.hasMoreElements())
			{
				String name = (String) names.nextElement();
				String value = (String) cur_way.tags.get(name);

				feature.properties.setProperty(name,value);
			}

			feature.properties.setProperty("form","way");

			if(feature_converter == null || feature_converter.convert(feature))
			{
				// A "geo" property of "polygon", set by tags or the converter, makes an area;
				// anything else makes a line.
				String geo_type = (String) feature.properties.getProperty("geo");

				DoublePointBufferShape shape;

				if(geo_type != null && geo_type.equals("polygon"))
				{ shape = new DoublePointBufferShape(DoubleGeometry.TYPE_AREA); }
				else
				{ shape = new DoublePointBufferShape(DoubleGeometry.TYPE_LINE); }

				for(int j=0;j<cur_way.nodes.size();j++)
				{
					Long coord_id = (Long) cur_way.nodes.elementAt(j);

					// Node ids with no stored coordinates are skipped, so the shape may have fewer
					// points than the way has references.
					if(getCoords(coord_id.longValue(),coords))
					{ shape.addPoint(coords.x,coords.y); }
				}

				feature.shape = shape;

				if(feature.type == null)
				{ Debug.warning("way feature without type: "+feature.toString()); }
				else
				{ target.addFeature(feature); }
			}
			else
			{
				if(feature.properties.getPropertyNames().hasMoreElements())
				{ Debug.output("could not convert way feature "+feature.toString()); }
			}
		}

		protected void postprocessRelation() throws Exception
		{
			String type = (String) cur_relation.tags.get("type");

			// Only relations whose type tag is "multipolygon" produce a feature; all others are
			// dropped.
			if(type != null && type.equals("multipolygon"))
			{
				Feature feature = new Feature();
				feature.id = cur_relation.id;
				feature.properties = new ArrayPropertySet();

				Enumeration names = cur_way.tags.keys();

				while(names.hasMoreElements())
				{
					String name = (String) names.nextElement();
					String value = (String) cur_way.tags.get(name);

					feature.properties.setProperty(name,value);
				}

				feature.properties.setProperty("form","way");

				if(feature_converter == null || feature_converter.convert(feature))
				{
					String geo_type = (String) feature.properties.getProperty("geo");

					DoublePointBufferShape shape;

					if(geo_type != null && geo_type.equals("polygon"))
					{ shape = new DoublePointBufferShape(DoubleGeometry.TYPE_AREA); }
					else
					{ shape = new DoublePointBufferShape(DoubleGeometry.TYPE_LINE); }

					for(int j=0;j<cur_way.nodes.size();j++)
					{
						Long coord_id = (Long) cur_way.nodes.elementAt(j);

						if(getCoords(coord_id.longValue(),coords))
						{ shape.addPoint(coords.x,coords.y); }
					}

					feature.shape = shape;

					if(feature.type == null)
					{ Debug.warning("way feature without type: "+feature.toString()); }
					else
					{ target.addFeature(feature); }
				}
				else
				{
					if(feature.properties.getPropertyNames().hasMoreElements())
					{ Debug.output("could not convert way feature "+feature.toString()); }
				}
			}
		}
	}

	/**
	 * Streams node coordinates into a file during the node phase, then reopens the file as a
	 * CoordContainer and resolves ways in buffered batches.
	 */
	class OSMHandlerFile extends OSMHandler
	{
		Hashtable coord_table = null;
		CoordContainerBuilder coord_builder = null;
		CoordContainer coord_container = null;
		File coords_file = null;
		Vector way_buffer = new Vector();

		public OSMHandlerFile(FeatureCollection target,File file)
		{
			super(target);
			coords_file = file;
		}

		/**
		 * coord_builder exists only between startNodes and finishNodes.
		 */
		public void addCoords(long id,double x,double y)
		{ coord_builder.addCoords(id,x,y); }

		/**
		 * Reads only coord_table, so lookups work just for ids that flushWays collected in the
		 * current batch.
		 */
		public boolean getCoords(long id,DoublePoint p)
		{
			boolean found;
			DoublePoint point = (DoublePoint) coord_table.get(new Long(id));

			if(point != null)
			{
				p.x = point.x;
				p.y = point.y;
				found = true;
			}
			else
			{ found = false; }

			return found;
		}

		protected void startNodes()
		{
			try
			{
				if(coords_file != null)
				{ coord_builder = new CoordContainerBuilder(coords_file); }
			}
			catch(IOException e)
			{ e.printStackTrace(); }
		}

		protected void finishNodes()
		{
			// Closes the builder so the file is complete before startWays opens it for reading.
			super.finishNodes();
			if(coord_builder != null)
			{
				coord_builder.finish();
				coord_builder = null;
			}
		}

		/**
		 * Closes whichever of the builder and container is still open; load calls it in its
		 * finally block.
		 */
		private void release()
		{
			try
			{
				if(coord_builder != null)
				{
					coord_builder.finish();
					coord_builder = null;
				}
				if(coord_container != null)
				{
					coord_container.close();
					coord_container = null;
				}
			}
			catch(IOException e)
			{ e.printStackTrace(); }
		}

		protected void startWays()
		{
			try
			{
				// The container reads the file that the builder finished in finishNodes.
				if(coords_file != null)
				{ coord_container = new CoordContainer(coords_file); }
			}
			catch(IOException e)
			{ e.printStackTrace(); }
		}

		protected void finishWays()
		{
			super.finishWays();
			// Resolves the ways still buffered when the way phase ends.
			try
			{ flushWays(); }
			catch(Exception e)
			{ e.printStackTrace(); }
		}

		// ways are buffered so their coordinates can be looked up in batches
		protected void postprocessWay() throws Exception
		{
			// A fresh OSMWay is needed because the next way start tag clears cur_way, which would
			// wipe the buffered entry.
			way_buffer.addElement(cur_way);
			cur_way = new OSMWay();

			// Flushes when the buffer reaches 1001 ways, with a limit of 1000.
			if(way_buffer.size() > max_way_buffer_size)
			{ flushWays(); }
		}

		protected void flushWays() throws Exception
		{
			// The table keys are every node id referenced by the buffered ways, each stored once;
			// coord_container.getCoords receives it, and getCoords later casts its values to
			// DoublePoint.
			coord_table = new Hashtable();

			// collect the node ids of all buffered ways, then resolve them in one pass
			int i; 
			for(i=0;i<way_buffer.size();i++)
			{
				OSMWay way = (OSMWay) way_buffer.elementAt(i);

				for(int j=0;j<way.nodes.size();j++)
				{
					Long id = (Long) way.nodes.elementAt(j);
					coord_table.put(id,id);
				}
			}

			coord_container.getCoords(coord_table);

			for(i=0;i<way_buffer.size();i++)
			{
				// super.postprocessWay builds from cur_way, so each buffered way is made current
				// in turn.
				cur_way = (OSMWay) way_buffer.elementAt(i);

				super.postprocessWay();
			}

			// Clearing the buffer keeps the next flush from adding these ways again.
			way_buffer.clear();
		}

		public void endDocument() throws SAXException
		{
			// The base class may flush the final ways here, which needs the container, so it is
			// closed only afterwards.
			super.endDocument();

			if(coord_container != null)
			{
				try
				{
					coord_container.close();
					coord_container = null;
					coords_file.delete();
				}
				catch(IOException e)
				{ e.printStackTrace(); } 
			}
		}
	}

	class OSMHandlerMemory extends OSMHandler
	{
		/**
		 * Holds a DoublePoint for every node read, keyed by boxed id, so memory grows with the
		 * node count.
		 */
		Hashtable coord_table = new Hashtable();

		public OSMHandlerMemory(FeatureCollection target)
		{ super(target); }

		public void addCoords(long id,double x,double y)
		{ coord_table.put(new Long(id),new DoublePoint(x,y)); }

		public boolean getCoords(long id,DoublePoint p)
		{
			boolean found;
			DoublePoint point = (DoublePoint) coord_table.get(new Long(id));

			if(point != null)
			{
				p.x = point.x;
				p.y = point.y;
				found = true;
			}
			else
			{ found = false; }

			return found;
		}
	}
}

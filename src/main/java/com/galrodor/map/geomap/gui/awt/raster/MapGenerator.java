package com.galrodor.map.geomap.gui.awt.raster;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.layout.street.StreetMapRenderable;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.util.TypeToClassMapping;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.parser.SDFParser;

import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Wraps one StreetMapRenderable and one encoder. Call init before adding layers or reading the
 * default transform. Call setEncoder before writeMap or getMimeType.
 */
public class MapGenerator
{
	StreetMapRenderable map_renderable = null;
	MapWriterInterface encoder = null;
	StreamLocator resourceLocator;
	SDFNode theme_props;

	public void setMaximumMemoryUsage(int max_mem)
	{
		map_renderable.setMaximumMemoryUsage(max_mem);
	}

	public MapGenerator()
	{
		map_renderable = new StreetMapRenderable();
		map_renderable.enableSynchronousLoad(true);
	}
	public void init(SDFNode props, StreamLocator locator) throws Exception
	{
		resourceLocator = locator;
		theme_props = props;
		SDFNode map_props = theme_props.getSDFNode("map");
		// the layers take the feature database when they are made, so it is set before init
		FeatureDatabase feature_database = new FeatureDatabase();
		feature_database.init(map_props, locator);
		map_renderable.setFeatureDatabase(feature_database);
		map_renderable.init(map_props, locator);
	}

	public void optimizeMemory(DrawPointTransformation transform)
	{
		map_renderable.clearMemory(transform);
	}
	public DrawPointTransformation getDefaultTransform()
	throws Exception
	{
		// Reads "map.displayTransformation" from the theme properties passed to init; its type
		// names are those of the map renderable.
		TypeToClassMapping transform_types = new TypeToClassMapping();
		transform_types.init(StreetMapRenderable.DEFAULT_TRANSFORM_TYPES, theme_props.getSDFNode("map.transformTypes", null));
		return (DrawPointTransformation)SDFUtil.getInstance(theme_props, "map.displayTransformation",resourceLocator,DrawPointTransformation.class,transform_types);
	}
	public void addLayer(String name, SDFNode props, StreamLocator locator)
	throws Exception
	{
		map_renderable.addMapLayer(name,props,locator);
	}
	
	public void addLayer(String name, SDFNode props)
	throws Exception
	{
		// Uses the locator that was passed to init.
		addLayer(name, props, resourceLocator);
	}
	
	public void addLayer(String name, String value)
	throws Exception
	{
		SDFParser parser = new SDFParser(); 
		// The SDF text is parsed with the theme properties from init as the second argument.
		SDFNode add_props = parser.parseString(value,theme_props);
		addLayer(name, add_props);
	}
	public void removeLayer(String name)
	{
		map_renderable.removeMapLayer(name);
	}
	public void setLayerEnabled(String name, boolean enabled)
	{
		map_renderable.setLayerEnabled(name, enabled);
	}

	public void setEncoder(String encoderName, Hashtable parameter) 
		throws ClassNotFoundException, InstantiationException, IllegalAccessException
	{
		Debug.output("set encoder: "+encoderName+"("+parameter+")");
		encoder = getWriter(encoderName);
		// The new encoder replaces the old one before its parameters are set, so it stays in place
		// even if setParameter throws.
		encoder.setParameter(parameter);
	}
	
	public String getMimeType()
	{
		return encoder.getMimeType();
	}
	
	public void writeMap(OutputStream out, DrawPointTransformation transform, int timeout)
	{
		// The transformation stays set on the renderable after this call returns.
		map_renderable.setTransformation(transform);
		Debug.output("Start write");
		try
		{
			// Any exception from the encoder is printed and rethrown unchecked, so the caller can
			// tell that out did not receive a valid image.
			encoder.writeImage(out, map_renderable);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException("Writing the map failed", e);
		}
		Debug.output("Write done");
	}

	private MapWriterInterface getWriter(String encoderName)
		throws ClassNotFoundException, InstantiationException, IllegalAccessException
	{
		String packageName = MapGenerator.class.getPackage().getName();
		// The encoder name is a plain class name in this package. For example, "ImageIOWriter"
		// becomes com.galrodor.map.geomap.gui.awt.raster.ImageIOWriter. The class needs a public
		// no-argument constructor.
		String encoderClassName = packageName+"."+encoderName;
		Debug.output("load image writer >"+encoderClassName+"<");
		Class<?> encoderClass = Class.forName(encoderClassName);
		return (MapWriterInterface) encoderClass.newInstance();
	}

	static final String FREESTYLE_LAYER_SEPERATOR = ":";
	static final String FREESTYLE_OBJECT_SEPERATOR = "+|";
}

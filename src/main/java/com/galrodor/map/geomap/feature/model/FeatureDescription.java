/*
 * Builds one feature type's description from an SDF node. The node name becomes the type, the
 * geometry type string maps to a GEOTYPE constant, and each child of an optional properties node
 * becomes a PropertyDescription keyed by its name. init must run before the getters: type and
 * display_name start null, and getShortDisplayName calls a method on display_name. fillPrototype
 * then uses the parsed properties to set a feature's type and the default value of every
 * non-optional property.
 */
package com.galrodor.map.geomap.feature.model;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.Initializable;
import com.galrodor.sdf.SDFNode;

import java.util.Enumeration;
import java.util.Hashtable;

public class FeatureDescription implements Initializable
{
	public static final int GEOTYPE_SINGLE_POINT = 0;
	public static final int GEOTYPE_SINGLE_LINE =  1;
	public static final int GEOTYPE_SINGLE_AREA =  2;
	public static final int GEOTYPE_MIXED =       -1;

	public static final char DISPLAY_NAME_SEPARATOR = '/';

	String type = null;
	String display_name = null;
	String description = null;
	Hashtable property_descriptions = new Hashtable();
	int geo_type = GEOTYPE_SINGLE_POINT;

	public FeatureDescription()
	{
	}

	public void init(SDFNode node, StreamLocator locator) throws Exception
	{
		// update type
		type = node.getName();

		// get display name
		display_name = node.getString("displayName", type);

		// get geometry type
		String geo_type_str = node.getString("geometryType");
		// Only the three single-* strings are accepted and anything else goes to throwException,
		// so init never assigns GEOTYPE_MIXED.
		if (geo_type_str.equals("single-point"))
			geo_type = GEOTYPE_SINGLE_POINT;
		else if (geo_type_str.equals("single-line"))
			geo_type = GEOTYPE_SINGLE_LINE;
		else if (geo_type_str.equals("single-area"))
			geo_type = GEOTYPE_SINGLE_AREA;
		else
			node.throwException("unknown geometry type '" + geo_type_str + "'");

		// get properties
		SDFNode props_node = node.getSDFNode("properties", null);
		if (props_node == null)
			property_descriptions = new Hashtable();
		else
		{
			// The table is replaced rather than cleared, so a repeated init drops the earlier
			// properties.
			property_descriptions = new Hashtable();
			Enumeration prop_names = props_node.getKeys();
			while (prop_names.hasMoreElements())
			{
				String name = (String)prop_names.nextElement();
				SDFNode prop_node = props_node.getSDFNode(name);
				PropertyDescription constraints = new PropertyDescription();
				constraints.init(prop_node, locator);
				property_descriptions.put(name, constraints);
			}
		}

		// get description string
		description = node.getString("description", null);
	}

	public String getType()
	{
		return type;
	}

	public String getDescription()
	{
		return description;
	}

	public int getGeometryType()
	{
		return geo_type;
	}

	/**
	 * returns the display name (which is a path in the form [/][folder/]*displayname)
	 */
	public String getDisplayName()
	{
		return display_name;
	}

	public PropertyDescription getPropertyDescription(String name)
	{
		return (PropertyDescription)property_descriptions.get(name);
	}

	public Enumeration getPropertyDescriptions()
	{
		return property_descriptions.elements();
	}

	public String getShortDisplayName()
	{
		// Keeps the text after the last '/', so "roads/major/Highway" gives "Highway"; a name
		// without a separator is returned whole.
		int delim_index = display_name.lastIndexOf(DISPLAY_NAME_SEPARATOR);
		return (delim_index < 0)?display_name:display_name.substring(delim_index + 1);
	}

	public void fillPrototype(Feature feature)
	{
		feature.type = type;

		Enumeration constraints_enum = property_descriptions.elements();
		while (constraints_enum.hasMoreElements())
		{
			PropertyDescription constraints = (PropertyDescription)constraints_enum.nextElement();
			// Optional properties are left unset. Required ones get getDefaultValue, which falls
			// back to a type-based default when no default is configured.
			if (!constraints.isOptional())
				feature.properties.setProperty(constraints.getName(), constraints.getDefaultValue());
		}
	}

}

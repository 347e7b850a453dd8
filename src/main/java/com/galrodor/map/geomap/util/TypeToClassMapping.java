package com.galrodor.map.geomap.util;

import com.galrodor.sdf.SDFNode;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Maps the type names of the configuration (for example "line" or "smdFile") to full class
 * names. A node of extra types lists <code>type = "full.class.Name"</code> entries; an entry
 * replaces a default of the same name.
 */
public class TypeToClassMapping
{
	Hashtable mapping = new Hashtable();

	public TypeToClassMapping()
	{
	}

	/**
	 * Resets the mapping to the defaults, then lays the entries of props over them.
	 * 
	 * @param defaults type names to class names
	 * @param props extra types, may be null
	 */
	public void init(Hashtable defaults, SDFNode props)
	{
		clear();
		mapping.putAll(defaults);
		modifyMapping(props);
	}

	public void addType(String type, String className)
	{
		mapping.put(type, className);
	}

	public void clear()
	{
		mapping.clear();
	}

	/**
	 * Adds or replaces the types listed in props. A null props changes nothing.
	 */
	public void modifyMapping(SDFNode props)
	{
		if (props == null)
		{
			return;
		}
		Enumeration keys = props.getKeys();
		while (keys.hasMoreElements())
		{
			String type = (String)keys.nextElement();
			mapping.put(type, props.get(type));
		}
	}

	/**
	 * @return the class name for the type, or null when the type is unknown
	 */
	public String getClassName(String type)
	{
		return (String)mapping.get(type);
	}
}

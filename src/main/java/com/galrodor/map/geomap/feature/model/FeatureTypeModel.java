/*
 * Indexes feature descriptions loaded from an SDF node in two tables, one by type name and one by
 * display name, for lookups and enumeration. init clears both tables and fills them from each
 * child node, so it must run before any getter.
 */
package com.galrodor.map.geomap.feature.model;

import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.Initializable;
import com.galrodor.sdf.SDFNode;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * provides the feature description
 */
public class FeatureTypeModel implements Initializable
{
	Hashtable types = new Hashtable();
	Hashtable display_names = new Hashtable();

	public FeatureTypeModel()
	{
	}

	public void init(SDFNode props, StreamLocator locator) throws Exception
	{
		types.clear();
		display_names.clear();
		Enumeration constraints_enum = props.getKeys();
		while (constraints_enum.hasMoreElements())
		{
			String type = (String)constraints_enum.nextElement();
			SDFNode prop_node = props.getSDFNode(type);
			FeatureDescription constraints = new FeatureDescription();
			constraints.init(prop_node, locator);
			types.put(type, constraints);
			// Two types with the same display name collide here: the one enumerated later replaces
			// the earlier in display_names, while both stay in types.
			display_names.put(constraints.getDisplayName(), constraints);
		}
	}

	public FeatureDescription getDescriptionByType(String type)
	{
		return (FeatureDescription)types.get(type);
	}

	public FeatureDescription getDescriptionByDisplayName(String display_name)
	{
		return (FeatureDescription)display_names.get(display_name);
	}

	public Enumeration getTypes()
	{
		return types.keys();
	}

	public Enumeration getDisplayNames()
	{
		return display_names.keys();
	}

	public Enumeration getFeatureDescriptions()
	{
		return types.elements();
	}
}

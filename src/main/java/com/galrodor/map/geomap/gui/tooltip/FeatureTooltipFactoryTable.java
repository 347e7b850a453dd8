/*
 * Builds a table tooltip that lists a feature's properties as alternating name and value strings.
 * Without a prefix restriction the list starts with Id, Type and Source rows. With a restriction,
 * only properties whose names start with the prefix are listed, and the prefix is removed from the
 * shown name. Properties with null values or names starting with "." are always skipped. The
 * factory passes itself and the flat array to TooltipComponentTable.
 */
package com.galrodor.map.geomap.gui.tooltip;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderFont;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;

import java.util.Enumeration;
import java.util.Vector;

public class FeatureTooltipFactoryTable implements FeatureTooltipFactory
{
	static final String NO_ENTRIES_STRING = "<no entries>";
	
	RenderFont type_font = null;
	RenderFont value_font = null;
	/**
	 * These are the values used before init; init then sets fill and border to white and black
	 * unless they are configured.
	 */
	RenderColor type_color = RenderColor.BLACK;
	RenderColor value_color = RenderColor.BLACK;
	RenderColor fill_color = null;
	RenderColor border_color = null;
	int margin = 0;
	String restrict_to_prefix = null;
	
	public void init(SDFNode props, StreamLocator stream_locator) throws Exception
	{
		type_font  = SDFUtil.getFont(props,  "typeFont",  new RenderFont("Arial", RenderFont.BOLD, 10));
		value_font = SDFUtil.getFont(props,  "valueFont", new RenderFont("Arial", RenderFont.BOLD, 10));
		type_color = SDFUtil.getColor(props, "typeColor", RenderColor.BLACK);
		value_color = SDFUtil.getColor(props, "valueColor", RenderColor.BLACK);
		fill_color    = SDFUtil.getColor(props,  "fillColor",  RenderColor.WHITE);
		border_color  = SDFUtil.getColor(props,  "borderColor",  RenderColor.BLACK);
		margin = props.getInteger("margin", 3);
		
		restrict_to_prefix = props.getString("restrictToPrefix", null);
		
	}
	
	public TooltipComponent createTooltipComponent(FeatureDatabase feature_database, Feature feature)
	{
		Vector prop_vec = new Vector();
		
		// The fixed Id, Type and Source rows are shown only when no prefix restriction is
		// configured.
		if (restrict_to_prefix == null)
		{
			prop_vec.addElement("Id");
			prop_vec.addElement(Long.toString(feature.id));
			
			prop_vec.addElement("Type");
			prop_vec.addElement(feature.type);
			
			prop_vec.addElement("Source");
			prop_vec.addElement(feature.source);
		}
		
		// The properties are enumerated while holding the feature database's monitor, so code that
		// changes them under the same lock cannot interleave with the scan.
		synchronized (feature_database)
		{
			for (Enumeration e = feature.properties.getPropertyNames(); e.hasMoreElements(); )
			{
				String name = (String) e.nextElement();
				Object propObj = feature.properties.getProperty(name);
				
				// restrict properties we process to non-null and ones not starting with "."
				if (propObj == null)
					continue;
				String value = propObj.toString();
				if (name.startsWith("."))
					continue;
				
				if (restrict_to_prefix != null)
				{
					if (!name.startsWith(restrict_to_prefix))
						continue;
					// strip off prefix from display
					name = name.substring(restrict_to_prefix.length());
				}
				
				prop_vec.addElement(name);
				prop_vec.addElement(value);
			}
		}
		
		// The array always has an even length, holding the name at index 2k and its value at index
		// 2k+1; with a restriction and no matching property it is empty.
		String[] prop_array = new String[prop_vec.size()];
		for (int i = 0; i < prop_array.length; i++) prop_array[i] = (String) prop_vec.elementAt(i);
		
		return new TooltipComponentTable(this, prop_array);
	}
}

package com.galrodor.map.geomap.util;

import com.galrodor.map.geomap.feature.props.PropertySet;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.function.Function;

/**
 * A string with <code>${name}</code> placeholders, the syntax FeatureStringFactory uses for
 * feature texts. For example "http://tiles.example/${tileLevel}/${tileX}/${tileY}.png" with
 * tileLevel 3, tileX 4 and tileY 5 gives "http://tiles.example/3/4/5.png". A "${" without a
 * closing '}' takes the rest of the template as its name; other '$' characters are kept.
 */
public class StringTemplate
{
	/** Literals at even indices, parameter names at odd ones, so the length is odd. */
	String[] parts;
	Vector parameter_names = new Vector();

	public StringTemplate(String template)
	{
		Vector part_vec = new Vector();
		int idx = 0;
		while (true)
		{
			int vp = template.indexOf("${", idx);
			if (vp < 0)
			{
				break;
			}
			part_vec.addElement(template.substring(idx, vp));
			vp += 2;
			idx = template.indexOf('}', vp);
			String name = idx < 0 ? template.substring(vp) : template.substring(vp, idx);
			part_vec.addElement(name);
			if (!parameter_names.contains(name))
			{
				parameter_names.addElement(name);
			}
			idx = idx < 0 ? template.length() : idx + 1;
		}
		part_vec.addElement(template.substring(idx));
		parts = new String[part_vec.size()];
		part_vec.copyInto(parts);
	}

	/**
	 * @return the names of the placeholders, each once
	 */
	public Enumeration getParameterNames()
	{
		return parameter_names.elements();
	}

	/**
	 * Fills the placeholders with the feature properties of the same names.
	 * 
	 * @return the filled string, or null when a property is missing
	 */
	public String apply(PropertySet props)
	{
		return fill(props::getProperty);
	}

	/**
	 * Fills the placeholders with the values stored under their names.
	 * 
	 * @return the filled string, or null when a value is missing
	 */
	public String apply(Hashtable params)
	{
		return fill(params::get);
	}

	String fill(Function<String, Object> values)
	{
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < parts.length; i++)
		{
			if ((i % 2) == 0)
			{
				result.append(parts[i]);
			}
			else
			{
				Object value = values.apply(parts[i]);
				if (value == null)
				{
					return null;
				}
				result.append(value);
			}
		}
		return result.toString();
	}
}

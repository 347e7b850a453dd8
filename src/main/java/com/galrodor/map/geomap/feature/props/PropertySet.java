package com.galrodor.map.geomap.feature.props;

import java.util.Enumeration;

/**
 * property set abstraction - contains a set of unique properties (key-value
 * pairs)
 * 
 * property keys shall begin with character '.' are regarded as hidden
 * 
 */

public abstract class PropertySet {
	/**
	 * Keys starting with this prefix, for example ".id", are treated as hidden; this class itself
	 * does not filter on it.
	 */
	public static final String HIDDEN_PROPERTY_PREFIX = ".";

	/**
	 * the properties in props are copied into this property set
	 * 
	 * @param props
	 *            properties to copy into this property set
	 */

	public void copyFrom(PropertySet props) {
		// Clearing first makes this a replacement rather than a merge, so keys missing from props
		// do not survive.
		clear();
		Enumeration names = props.getPropertyNames();

		while (names.hasMoreElements()) {
			// Assumes every key in props is a String; any other key type throws
			// ClassCastException.
			String name = (String) names.nextElement();
			// Looking the value up by name keeps each value with its key, whatever order the
			// source enumerations use.
			Object value = props.getProperty(name);
			setProperty(name, value);
		}
	}

	/**
	 * property values can be of different types, such as Strings, Integers, or
	 * whatever
	 * 
	 * @param name
	 *            property name/key
	 * 
	 * @return value for property with the specified name
	 */

	public abstract Object getProperty(String name);

	/**
	 * @return total number of different properties within this property set
	 */

	public abstract int getPropertyCount();

	/**
	 * @return an enumeration of the property names (keys)
	 */

	public abstract Enumeration getPropertyNames();

	/**
	 * @return an enumeration of the property values
	 */

	public abstract Enumeration getPropertyValues();

	/**
	 * removes the property with key name from the PropertySet
	 * 
	 * @param name
	 *            key to remove
	 */

	public abstract void removeProperty(String name);

	/**
	 * sets the property specified by name and value; if the property does not
	 * yet exists, it will be created
	 * 
	 * @param name
	 *            property name
	 * @param value
	 *            property value
	 */

	public abstract void setProperty(String name, Object value);
	
	/**
	 * removes all properties from this set
	 */
	
	public abstract void clear(); 
}

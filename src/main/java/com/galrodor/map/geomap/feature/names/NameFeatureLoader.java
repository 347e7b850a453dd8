package com.galrodor.map.geomap.feature.names;

/**
 * Turns a NameTask into an enumeration of the names it selects.
 */
public interface NameFeatureLoader
{
	/**
	 * loads the names according to the given name task
	 *
	 * @param name_task name task describing the names which have to be loaded
	 * @return name enumeration with the loaded names
	 */
	public NameEnumeration getNames(NameTask name_task);
}

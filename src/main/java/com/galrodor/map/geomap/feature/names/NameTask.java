package com.galrodor.map.geomap.feature.names;

/**
 * Settings for one name query. The loader reads path, maxNames and abort from these public fields.
 */
public class NameTask
{
	/**
	 * set this value to 'true' to abort the task
	 */
	public boolean abort = false;

	/**
	 * contains the base feature databases selection path (e.g. /map/europe/Deutschland/Niedersachsen)
	 */
	public String path = null;

	/**
	 * maximum number of fetched base entries
	 */
	public int maxNames = 0;

}

package com.galrodor.map.geomap.util.sdf;

import com.galrodor.sdf.SDFNode;

/**
 * An component is configurable, if it can read and write its own configuration
 */
public interface Configurable
{
	/**
	 * Reads settings from the node, or writes them into it; failures are thrown.
	 */
	public void readConfig(SDFNode node) throws Exception;
	
	public void writeConfig(SDFNode node) throws Exception;
}

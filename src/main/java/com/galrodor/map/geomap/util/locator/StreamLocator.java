package com.galrodor.map.geomap.util.locator;

import com.galrodor.sdf.input.StreamFactory;

/**
 * Interface for objects that give access to streams for a resource id. 
 * This is the basic implemantation of the resource location, that provides links to data.
 * 
 */
public interface StreamLocator extends StreamFactory { }

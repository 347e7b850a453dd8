package com.galrodor.map.geomap.util.locator;

/**
 * Interfaces that provides a way to find, reference and open a named resource to get a streaming access. <br>
 * the basic implemantation of the resource location, that provides links to data. The actual meaning and symbols name and path contained depend on the implementations of this interface.
 * 
 */
public interface ResourceLocator extends StreamLocator, FileLocator, ImageLocator, URLLocator { }

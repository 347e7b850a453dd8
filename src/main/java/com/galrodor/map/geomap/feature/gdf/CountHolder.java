/*
 * Mutable integer counter, kept as a table value so that a count can be raised in place.
 */
package com.galrodor.map.geomap.feature.gdf;

class CountHolder
{
	public int count=0;
	
	public
    CountHolder()
    {
		super();
   }
}

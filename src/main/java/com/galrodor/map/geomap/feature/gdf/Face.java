/*
 * Face made of edges, with a parallel revert array that holds one flag per edge.
 */
package com.galrodor.map.geomap.feature.gdf;

final class Face
{
	Edge[] edges=null;
	boolean[] revert=null;
	
	public
	Face()
	{
		super();
	}
}

/*
 * Edge between a start Node and an end Node together with its coordinate array; package code fills
 * the fields directly.
 */
package com.galrodor.map.geomap.feature.gdf;

final class Edge
{
	Node from_node=null;
	Node to_node=null;
	double[] coords=null;
	
	public
	Edge()
	{
		super();
	}
}

/*
 * Shape for a line feature built from edges, each paired with the revert flag at the same index.
 * The bounding box and the geometry are cleared and then rebuilt from every edge through
 * GDFFeatureLoader helpers. edges must be set first, and revert must have at least as many entries
 * as edges.
 */
package com.galrodor.map.geomap.feature.gdf;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.shape.Shape;

final class LineFeatureShape
	implements Shape
{
	Edge[] edges=null;
	boolean[] revert=null;
	
	public void
	getBoundingBox(BoundingBox bb)
	{
		bb.clear();
		for(int i=0;i<edges.length;i++)
			GDFFeatureLoader.addEdgeToBB(edges[i],bb);
	}
	
	public void
	getGeometry(DoubleGeometry geometry)
	{
		geometry.clear();
		for(int i=0;i<edges.length;i++)
			GDFFeatureLoader.addEdge(geometry,edges[i],revert[i],i==0);
		// The first point's type is forced to TYPE_LINE.
		if(geometry.size>0) geometry.types[0]=DoubleGeometry.TYPE_LINE;
		if(geometry.size>0) geometry.types[0]=DoubleGeometry.TYPE_LINE;
	}
	
	public String
	toString()
	{
		DoubleGeometry geo=new DoubleGeometry();
		getGeometry(geo);
		return geo.toString();
	}
}

/*
 * Shape for an area feature made of faces. The bounding box and the geometry are each rebuilt from
 * scratch by clearing the target and adding every face through GDFFeatureLoader helpers, so faces
 * must be set before either is used.
 */
package com.galrodor.map.geomap.feature.gdf;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.shape.Shape;

final class AreaFeatureShape
	implements Shape
{
	Face[] faces=null;
	
	public void
	getBoundingBox(BoundingBox bb)
	{
		bb.clear();
		for(int i=0;i<faces.length;i++) GDFFeatureLoader.addFaceToBB(faces[i],bb);
	}
	
	public void
	getGeometry(DoubleGeometry geometry)
	{
		geometry.clear();
		for(int i=0;i<faces.length;i++)
			GDFFeatureLoader.addFace(geometry,faces[i]);
	}
	
	public String
	toString()
	{
		// Builds a fresh geometry on each call to produce the text.
		DoubleGeometry geo=new DoubleGeometry();
		getGeometry(geo);
		return geo.toString();
	}
}

/*
 * Factory for the DoubleGeometry pool: it builds new geometries, and its passivation hook sets the
 * size back to 0.
 */
package com.galrodor.map.geomap.util.pool;

import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.pool.BasePoolableObjectFactory;

class DoubleGeometryFactory extends BasePoolableObjectFactory
{
	public Object makeObject()
	{
		return(new DoubleGeometry());
	}
	
	public void passivateObject(Object obj)
	{
		((DoubleGeometry)obj).setSize(0);
	}
}

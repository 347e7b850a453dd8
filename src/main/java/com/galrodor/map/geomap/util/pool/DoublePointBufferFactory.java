/*
 * Factory for the DoublePointBuffer pool: it builds new buffers, and its passivation hook sets the
 * size back to 0 for reuse.
 */
package com.galrodor.map.geomap.util.pool;

import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.pool.BasePoolableObjectFactory;

class DoublePointBufferFactory extends BasePoolableObjectFactory
{
	public Object makeObject()
	{
		return(new DoublePointBuffer());
	}
	
	public void passivateObject(Object obj)
	{
		((DoublePointBuffer)obj).setSize(0);
	}
}

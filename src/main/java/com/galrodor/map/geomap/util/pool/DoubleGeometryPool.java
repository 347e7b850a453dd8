/*
 * Keeps DoubleGeometry objects in a stack-based pool fed by DoubleGeometryFactory. get borrows an
 * object and put returns it, and both log failures through Debug instead of throwing.
 */
package com.galrodor.map.geomap.util.pool;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.pool.impl.StackObjectPool;

public class DoubleGeometryPool extends StackObjectPool
{
	public DoubleGeometryPool()
	{
		super(new DoubleGeometryFactory());
	}
	
	public DoubleGeometry get()
	{
		DoubleGeometry		result;
		
		try
		{
			result=(DoubleGeometry)super.borrowObject();
		}
		catch(Exception e)
		{
			Debug.error("could not borrow 'DoubleGeometry' object",e);
			// A failed borrow is logged and yields null rather than an exception, so callers must
			// check the result.
			result=null;
		}
		
		return(result);
	}
	
	public void put(DoubleGeometry obj)
	{
		try
		{
			if(obj==null) Debug.error("returned null-'DoubleGeometry'",new Exception());
			else super.returnObject(obj);
		}
		catch(Exception e)
		{
			Debug.error("could not return 'DoubleGeometry' object",e);
		}
	}
}

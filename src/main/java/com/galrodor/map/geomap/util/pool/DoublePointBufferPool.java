/*
 * Keeps DoublePointBuffer objects in a stack-based pool fed by DoublePointBufferFactory. get
 * borrows a buffer and put returns it, and both log failures through Debug instead of throwing.
 */
package com.galrodor.map.geomap.util.pool;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.pool.impl.StackObjectPool;

public class DoublePointBufferPool extends StackObjectPool
{
	public DoublePointBufferPool()
	{
		super(new DoublePointBufferFactory());
	}
	
	public DoublePointBuffer get()
	{
		DoublePointBuffer		result;
		
		try
		{
			result=(DoublePointBuffer)super.borrowObject();
		}
		catch(Exception e)
		{
			Debug.error("could not borrow 'DoublePointBuffer' object",e);
			result=null;
		}
		
		return(result);
	}
	
	public void put(DoublePointBuffer obj)
	{
		try
		{
			// A null argument is logged with a fresh Exception, which supplies a stack trace, and
			// is never handed to the pool.
			if(obj==null) Debug.error("returned null-'DoublePointBuffer'",new Exception());
			else super.returnObject(obj);
		}
		catch(Exception e)
		{
			Debug.error("could not return 'DoublePointBuffer' object",e);
		}
	}
}

/*
 * Keeps LabelConstraint objects in a stack-based pool fed by LabelConstraintFactory. get borrows a
 * constraint and put returns it, and both log failures through Debug instead of throwing.
 */
package com.galrodor.map.geomap.util.pool;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.layout.labeling.LabelConstraint;
import com.galrodor.pool.impl.StackObjectPool;

public class LabelConstraintPool extends StackObjectPool
{
	public LabelConstraintPool()
	{
		super(new LabelConstraintFactory());
	}
	
	public LabelConstraint get()
	{
		LabelConstraint		result;
		
		try
		{
			result=(LabelConstraint)super.borrowObject();
		}
		catch(Exception e)
		{
			Debug.error("could not borrow 'LabelConstraint' object",e);
			// A failed borrow is logged and yields null, so callers must check the result before
			// using it.
			result=null;
		}
		
		return(result);
	}
	
	public void put(LabelConstraint obj)
	{
		try
		{
			if(obj==null) Debug.error("returned null-'LabelConstraint'",new Exception());
			else super.returnObject(obj);
		}
		catch(Exception e)
		{
			Debug.error("could not return 'LabelConstraint' object",e);
		}
	}
}

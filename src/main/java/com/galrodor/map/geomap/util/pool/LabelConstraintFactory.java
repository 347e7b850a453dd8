/*
 * Factory for the LabelConstraint pool: it builds new constraints, and its passivation hook calls
 * reset so that reused objects carry no earlier state.
 */
package com.galrodor.map.geomap.util.pool;

import com.galrodor.map.geomap.layout.labeling.LabelConstraint;
import com.galrodor.pool.BasePoolableObjectFactory;

class LabelConstraintFactory extends BasePoolableObjectFactory
{
	public Object makeObject()
	{
		return(new LabelConstraint());
	}
	
	public void passivateObject(Object obj)
	{
		((LabelConstraint)obj).reset();
	}
}

/*
 * Pool factory making new SDFStringTokenizer instances; passivateObject resets one to no string,
 * no delimiters.
 */
package com.galrodor.sdf.util;

import com.galrodor.pool.BasePoolableObjectFactory;

class SDFStringTokenizerFactory extends BasePoolableObjectFactory
{
	public Object makeObject()
	{
		return new SDFStringTokenizer();
	}

	public void passivateObject( Object obj )
	{
		SDFStringTokenizer value = (SDFStringTokenizer)obj;
		value.reset( null, null );
	}

}

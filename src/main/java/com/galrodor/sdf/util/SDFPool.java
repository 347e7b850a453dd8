package com.galrodor.sdf.util;

import com.galrodor.debug.Debug;
import com.galrodor.pool.ObjectPool;
import com.galrodor.pool.impl.StackObjectPool;

/**
 * Pool of object instances
 * 
 */

public class SDFPool
{
	/**
	 * This is one shared static pool. Every borrowed tokenizer goes back through
	 * returnSDFStringTokenizer so the factory can clear it.
	 */
	public static ObjectPool poolSDFStringTokenizer = new StackObjectPool( new SDFStringTokenizerFactory() );

	/**
	 * Return an instance of the SDFStringTokenizer-Class, or null if none could be borrowed
	 */
	public static SDFStringTokenizer borrowSDFStringTokenizer()
	{
		try
		{
			return (SDFStringTokenizer)poolSDFStringTokenizer.borrowObject();
		}
		catch ( final Exception ex )
		{
			Debug.error( "could not borrow 'SDFStringTokenizer' object", ex );
			// Callers receive null on failure and must check before use.
			return null;
		}
	}

	/**
	 * Give an instance of the SDFStringTokenizer-Class back to the pool
	 */
	public static void returnSDFStringTokenizer( SDFStringTokenizer obj )
	{
		try
		{
			if ( obj == null )
			{
				// A null is logged with a fresh exception for its stack trace and is never handed
				// to the pool.
				Debug.error( "returned null-'SDFStringTokenizer'", new Exception() );
			}
			else
			{
				poolSDFStringTokenizer.returnObject( obj );
			}
		}
		catch ( final Exception ex )
		{
			Debug.error( "could not return 'SDFStringTokenizer' object", ex );
		}
	}
}

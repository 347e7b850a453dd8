/*
 * Enumeration with no elements: hasMoreElements is false, nextElement returns null.
 */
package com.galrodor.sdf.util;

import java.util.Enumeration;

public class EmptyEnumeration implements Enumeration
{

	public boolean hasMoreElements()
	{
		return false;
	}

	public Object nextElement()
	{
		return null;
	}

}

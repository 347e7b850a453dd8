package com.galrodor.sdf;

import com.galrodor.sdf.util.SDFComparable;

/**
 * Adapts StringEntry.compareTo to SDFComparable, so higher counts sort first.
 */
class StringEntryComparable implements SDFComparable
{
	public int compare(Object o1,Object o2)
	{
		return ((StringEntry)o1).compareTo(o2);
	}
}

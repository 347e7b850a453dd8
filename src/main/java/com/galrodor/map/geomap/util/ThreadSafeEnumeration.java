package com.galrodor.map.geomap.util;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Enumerates a copy of a Vector or Hashtable taken while holding the collection's own lock, so
 * other threads may add or remove elements while the copy is walked. Elements added after the
 * copy was taken are not returned; removed ones still are.
 */
public class ThreadSafeEnumeration implements ObjectEnumeration
{
	Object[] elements;
	int index = 0;

	ThreadSafeEnumeration(Object[] elements)
	{
		this.elements = elements;
	}

	public static ObjectEnumeration vectorElements(Vector vector)
	{
		// Vector.toArray holds the vector's lock while copying.
		return new ThreadSafeEnumeration(vector.toArray());
	}

	public static ObjectEnumeration hashtableKeys(Hashtable table)
	{
		synchronized (table)
		{
			return new ThreadSafeEnumeration(table.keySet().toArray());
		}
	}

	public static ObjectEnumeration hashtableElements(Hashtable table)
	{
		synchronized (table)
		{
			return new ThreadSafeEnumeration(table.values().toArray());
		}
	}

	public Object nextObject()
	{
		if (index >= elements.length)
		{
			return null;
		}
		return elements[index++];
	}
}

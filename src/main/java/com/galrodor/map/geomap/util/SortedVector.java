package com.galrodor.map.geomap.util;

import java.util.Vector;

/**
 * A Vector that keeps its elements in ascending order. add and addElement insert behind all
 * elements that compare equal, so equal elements keep the order they were added in. Elements
 * implement either {@link com.galrodor.map.geomap.util.Comparable} or java.lang.Comparable; any
 * other element throws ClassCastException.
 */
public class SortedVector extends Vector
{
	private static final long serialVersionUID = 1L;

	public synchronized boolean add(Object o)
	{
		insertElementAt(o, insertIndex(o));
		return true;
	}

	public synchronized void addElement(Object o)
	{
		insertElementAt(o, insertIndex(o));
	}

	/**
	 * Binary search for the first element that sorts after o.
	 */
	int insertIndex(Object o)
	{
		int low = 0;
		int high = elementCount;
		while (low < high)
		{
			int mid = (low + high) >>> 1;
			if (compare(elementData[mid], o) <= 0)
			{
				low = mid + 1;
			}
			else
			{
				high = mid;
			}
		}
		return low;
	}

	static int compare(Object a, Object b)
	{
		if (a instanceof Comparable)
		{
			return ((Comparable)a).compareTo(b);
		}
		return ((java.lang.Comparable)a).compareTo(b);
	}
}

package com.galrodor.map.geomap.util;

/**
 * Ordering for {@link SortedVector} elements: negative, zero or positive when this object sorts
 * before, with or after the other one.
 */
public interface Comparable
{
	int compareTo(Object o);
}

package com.galrodor.map.geomap.util;

/**
 * Enumeration with a single call per element: nextObject returns the next element, or null at
 * the end. Loops read <code>while ((o = e.nextObject()) != null)</code>, so a stored null element
 * looks like the end.
 */
public interface ObjectEnumeration
{
	Object nextObject();
}

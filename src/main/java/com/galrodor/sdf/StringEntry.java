/*
 * Pairs a string with a count; compareTo ranks higher counts first.
 */
package com.galrodor.sdf;

class StringEntry
{
	String value = null;
	int count = 0;

	public int compareTo(Object other)
	{
		StringEntry o = (StringEntry)other;
		return count>o.count ? -1 : ( count==o.count ? 0 : 1 );
	}
}

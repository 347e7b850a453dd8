/*
 * Orders MicroMapNameKey objects by precompiledKey, and breaks ties with a case-insensitive
 * comparison of key; arguments of any other type fail the cast.
 */
package com.galrodor.map.geomap.feature.ebmd;

import java.util.Comparator;

class StringProcompileComparator implements Comparator
{
	public int
	compare(Object o1, Object o2)
	{
		MicroMapNameKey k1=(MicroMapNameKey)o1;
		MicroMapNameKey k2=(MicroMapNameKey)o2;
		int cmp=k1.precompiledKey.compareTo(k2.precompiledKey);
		if(cmp==0) cmp=k1.key.compareToIgnoreCase(k2.key);
		return cmp;
	}
}

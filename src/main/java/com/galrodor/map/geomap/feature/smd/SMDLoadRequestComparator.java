/*
 * Orders SMDLoadRequest objects by ascending root_pos; comparing rather than subtracting avoids
 * int overflow.
 */
package com.galrodor.map.geomap.feature.smd;

import com.galrodor.map.geomap.util.buffer.ObjectComparator;

class SMDLoadRequestComparator implements ObjectComparator
{
	public static SMDLoadRequestComparator INSTANCE = new SMDLoadRequestComparator();

	public int compare(Object o1, Object o2)
	{
		int pos1 = ((SMDLoadRequest) o1).root_pos;
		int pos2 = ((SMDLoadRequest) o2).root_pos;
		
		return (pos1 < pos2) ? -1 : (pos1 > pos2) ? +1 : 0;
	}
}

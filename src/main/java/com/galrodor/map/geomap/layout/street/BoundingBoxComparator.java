package com.galrodor.map.geomap.layout.street;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.util.buffer.ObjectComparator;

class BoundingBoxComparator 
implements ObjectComparator
{
	/**
	 * Scratch boxes reused by every compare call to avoid allocation, so one instance must not
	 * serve two threads at once.
	 */
	BoundingBox bb1 = new BoundingBox();
	BoundingBox bb2 = new BoundingBox();

	/**
	 * returns -1 if o1 has the larger bounding box area, +1 if o2 has it and 0 if both are equal
	 */
    public int compare(Object o1, Object o2)
    {
		((Feature)o1).shape.getBoundingBox(bb1);
		((Feature)o2).shape.getBoundingBox(bb2);
		// Area of the bounding box, e.g. dx 3 by dy 4 gives 12.
		double area1 = bb1.dx * bb1.dy;
		double area2 = bb2.dx * bb2.dy;

		// sort in descending order of area
		return area1 > area2
			? -1
			: area2 > area1 ? +1 : 0;
    }
}

package com.galrodor.map.geomap.geo.shape;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;

/**

Implementation of Shape composed of several shapes (one level only).
*/
public class MultiShape extends ObjectBuffer implements Shape {
    /**
     * Cached union of the children's boxes, where empty means not computed. addShape does not
     * clear it, so call resetBoundingBox after changing the children.
     */
    BoundingBox shape_bb = new BoundingBox();

    /**
       Adds a shape to the multishape
       @param s The shape to add
    */
    public void addShape (Shape s) {
	addObject(s);
    }

    public void resetBoundingBox () {
        shape_bb.clear();
    }

    /**
       Retrieves the bounding box of the geometry
       @param res A pre-allocated BoundingBox object in which the bounding box is stored.
    */
    public void getBoundingBox (BoundingBox res) {
	if (shape_bb.isEmpty()) {
	    for (int i=0; i<this.size; i++) {
                ((Shape)(obj[i])).getBoundingBox(res);
                shape_bb.addBoundingBox(res);
	    }
        }
        res.setTo (shape_bb);
    }


    /**
     * Retrieves the geometry of the shape.
     * @param     geom           where geom results are stored.
     **/
    public void getGeometry (DoubleGeometry geom) {
	if(size==0) 
	    geom.clear();
	else if (size == 1)
	    ((Shape)(obj[0])).getGeometry(geom);
	else {
	    // One temporary is reused for every child, and each child's geometry is appended to geom
	    // in order.
	    DoubleGeometry tmp = new DoubleGeometry();
	    geom.clear();
	    for(int i=0; i<size; i++) {
		((Shape)(obj[i])).getGeometry(tmp);
		geom.addGeometry(tmp);
	    }
	}
    }
}

/*
 * A reference-point shape whose points are nodes of a NodeFeatureCollection. New points come from
 * the collection's node factory, and moving a point edits the stored node and marks it changed.
 */
package com.galrodor.map.geomap.feature.http;

import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.shape.DoubleRefGeometryShape;

class NodeFeatureShape extends DoubleRefGeometryShape {

    NodeFeatureCollection collection = null;
    byte type;

    public NodeFeatureShape(byte type, NodeFeatureCollection collection) {
	super();
	this.type = type;
	this.collection = collection;
    }

    public NodeFeatureShape(Node node, NodeFeatureCollection collection) {
	super();
	type = TYPE_POINT;
	this.collection = collection;
	addPoint(type, node);
    }

    public DoublePoint createPoint() {
	return(collection.createNode());
    }
    
    public void setPoint(int index, double x, double y) {
	bb_dx = -1;
	Node node = (Node)points[index];
	node.x = x;
	node.y = y;
	node.changed = true;
    }

}

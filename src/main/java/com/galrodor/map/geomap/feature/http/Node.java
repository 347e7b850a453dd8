package com.galrodor.map.geomap.feature.http;

import com.galrodor.map.geomap.geo.DoublePoint;

/**
 * A shared node of a NodeFeatureCollection. Nodes made locally have negative ids; changed marks a
 * node from the server that was moved since.
 */
public class Node extends DoublePoint {

    public long id;
    public int version;
    public boolean changed = false;

    public Node() {
	super();
    }

    public Node(long id, double x, double y, int version) {
	super(x, y);
	this.id = id;
	this.version = version;
    }

}

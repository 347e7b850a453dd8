/*
 * A feature collection that also keeps a table of nodes keyed by id, which node-based shapes
 * share. insertNode adds nodes under ids it is given. Nodes and features created here take ids
 * from a counter that counts down from -2, so each new id is negative and differs from the ones
 * before it. editNewFeature builds an editable feature with an empty property set and a node shape
 * that matches the description's geometry type.
 */
package com.galrodor.map.geomap.feature.http;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.FeatureSelector;
import com.galrodor.map.geomap.feature.loader.FeatureLoader;
import com.galrodor.map.geomap.feature.model.FeatureDescription;
import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.geo.DoubleRefGeometry;

import java.util.Hashtable;

public class NodeFeatureCollection extends FeatureCollection {

    Hashtable nodes = new Hashtable();
    /**
     * Next locally assigned id, going -2, -3 and so on, one step per nextId call.
     */
    long id_counter = -2;

    public NodeFeatureCollection(String id, FeatureLoader loader) {
	super(id, loader);
    }

    public void clear() {
	super.clear();
	// Nodes are dropped only on a full clear; clearUpTo leaves the node table unchanged.
	nodes.clear();
    }

    public void clearUpTo(FeatureSelector selector) {
	super.clearUpTo(selector);
    }

    public void insertNode(long id, double x, double y, int version) {
	Long coord_id = new Long(id);
	Object node = nodes.get(coord_id);
	// An id that is already present keeps its existing node, so a repeated insert does not replace
	// its stored coordinates or version.
	if (node == null) {
	    nodes.put(coord_id, new Node(id, x, y, version));
	}
    }

    public long nextId() {
	return(id_counter--);
    }

    public Node createNode() {	
	Node node = new Node();
	node.id = nextId();
	// The node is registered immediately, so getNode finds it by its new id.
	nodes.put(new Long(node.id), node);
	return(node);
    }

    public Node createNode(double x, double y) {
	Node node = createNode();
	node.x = x;
	node.y = y;
	return(node);
    }

    public Node getNode(long id) {
	Long coord_id = new Long(id);
	return((Node)(nodes.get(coord_id)));
    }

    public Feature editNewFeature(FeatureDescription desc) throws Exception  {
	Feature feature = new VersionedFeature();	   
	feature.id = nextId();
	feature.properties = new ArrayPropertySet();
	desc.fillPrototype(feature);
	// With no edit grants, the feature keeps whatever flags the prototype gave it.
	if (edit_grants != null) {
	    edit_grants.setFeatureFlags(feature);
	}
	int geo_type = desc.getGeometryType();
	// Any other geometry type leaves the shape as fillPrototype left it.
	if (geo_type == FeatureDescription.GEOTYPE_SINGLE_POINT) {
	    feature.shape = new NodeFeatureShape(DoubleRefGeometry.TYPE_POINT, this);
	} else if (geo_type == FeatureDescription.GEOTYPE_SINGLE_LINE) {
	    feature.shape = new NodeFeatureShape(DoubleRefGeometry.TYPE_LINE, this);
	} else if (geo_type == FeatureDescription.GEOTYPE_SINGLE_AREA) {
	    feature.shape = new NodeFeatureShape(DoubleRefGeometry.TYPE_AREA, this);
	}	    
	return(feature);
    }

}

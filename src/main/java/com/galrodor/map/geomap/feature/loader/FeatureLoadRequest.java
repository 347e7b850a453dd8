package com.galrodor.map.geomap.feature.loader;

import com.galrodor.map.geomap.feature.FeatureSelector;

/**
 * Class representing a request to load a subset of a more
 * complex object collection.
 */

public class FeatureLoadRequest extends FeatureSelector {

    // if true the exact shape of the requested objects is
    // to be loaded. Otherwise all objects contained completely
    // in the given loading area are required by fast.
    public boolean load_shape = false;

    // the names of the properties to load or 'null' if
    // all properties should be loaded.
    public String[] load_properties = null;

    public FeatureLoadRequest() {
	super();
    } // FeatureLoadRequest

    public FeatureLoadRequest(FeatureSelector src) {
	super(src);
    } // FeatureLoadRequest

    /**
     * Copy constructor. The load_properties array is copied element by element, so replacing
     * entries in the copy leaves the source array unchanged.
     */
    public FeatureLoadRequest(FeatureLoadRequest src) {
	super(src);

	// A null list stays null in the copy and keeps its meaning of loading all properties.
	if (src.load_properties != null) {
	    load_properties = new String[src.load_properties.length];
	    for (int co = 0; co < load_properties.length; co++)
		load_properties[co] = src.load_properties[co];
	}

	load_shape = src.load_shape;
    } // FeatureLoadRequest

    /**
    * Returns a string representation
    */

    public String toString() {
	// Fields are appended after the superclass output, one per line, each ending in a newline.
	String result = super.toString();
	result += "load_shape = " + load_shape + "\n";
	if (load_properties != null) {
	    result += "load_properties = [";
	    for (int co = 0; co < load_properties.length; co++) {
		if (co > 0) result += ",";
		result += load_properties[co];
	    }
	    result += "]\n";
	} else {
	    result += "load_properties = null\n";
	}
	return result;
    } // toString

} // class FeatureLoadRequest

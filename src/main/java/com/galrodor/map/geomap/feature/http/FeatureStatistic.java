/*
 * Gathers per-type statistics about loaded features, keyed by type string. Each load request
 * records the precision and minimum box size for its type pattern. Each feature adds to its type's
 * counts of features, bytes and points and marks which shape kind occurred. toString sums all
 * types into a summary and appends each type's text block, taken from a SortedVector, with
 * percentages relative to that summary.
 */
package com.galrodor.map.geomap.feature.http;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryMergeShape;
import com.galrodor.map.geomap.geo.shape.DoublePointShape;
import com.galrodor.map.geomap.util.SortedVector;

import java.util.Enumeration;
import java.util.Hashtable;

class FeatureStatistic {

    /**
     * Maps each type string to its FeatureTypeInfo; getTypeInfo creates entries on first use.
     */
    private Hashtable typeInfos = null;

    public FeatureStatistic() {
	typeInfos = new Hashtable();
    }	
    
    public void add(FeatureLoadRequest request) {
	// A later request for the same pattern overwrites the values of the earlier one.
	FeatureTypeInfo ti = getTypeInfo(request.type_pattern);
	ti.precision = request.precision;
	ti.min_bb_width = request.min_bb_width;
	ti.min_bb_height = request.min_bb_height;
    }

    public void add(Feature feature, int featureBytes, int shapeBytes, int propBytes, int pointNum) {
	FeatureTypeInfo ti = getTypeInfo(feature.type);

	ti.featureNum++;
	// Shape kind bits are 0x01 point, 0x02 line and 0x04 any other merged geometry; a shape that
	// is neither a point shape nor a DoubleGeometryMergeShape makes the cast throw
	// ClassCastException.
	if (feature.shape instanceof DoublePointShape) {
	    ti.shapeTypes |= 0x01;
	} else {
	    DoubleGeometryMergeShape shape = (DoubleGeometryMergeShape)(feature.shape);
	    if (shape.getType() == DoubleGeometry.TYPE_LINE) {
		ti.shapeTypes |= 0x02;
	    } else {
		ti.shapeTypes |= 0x04;
	    }
	}
	ti.featureBytes += featureBytes;
	ti.shapeBytes += shapeBytes;
 	ti.propBytes += propBytes;
	ti.pointNum += pointNum;
    }

    public String toString() {
	SortedVector sortedInfos = new SortedVector();
	// The summary is not stored in the map, so it serves only as the base for percentages and is
	// never printed itself.
	FeatureTypeInfo total = new FeatureTypeInfo("Summary");

	for (Enumeration e = typeInfos.keys(); e.hasMoreElements(); ) {
	    FeatureTypeInfo typeInfo = getTypeInfo((String)e.nextElement());
	    total.add(typeInfo);
	    sortedInfos.add(typeInfo);
	}

	String result = "";
	for (int co = 0; co < sortedInfos.size(); co++) {
	    FeatureTypeInfo typeInfo = (FeatureTypeInfo)(sortedInfos.elementAt(co));
	    result += typeInfo.toString(total);
	}
	return(result);
    }

    private FeatureTypeInfo getTypeInfo(String type) {
	FeatureTypeInfo ti = (FeatureTypeInfo)(typeInfos.get(type));
	if (ti == null) {
	    ti = new FeatureTypeInfo(type);
	    typeInfos.put(type, ti);
	}
	return(ti);
    }

}

package com.galrodor.map.geomap.feature.loader;

import com.galrodor.map.geomap.geo.BoundingRegion;

/**
* Wraps a set of load requests as one block
* and offers some operations to manipulate
* the block as a whole.
*/

public class FeatureLoadBlock {

    // For each load request there is an additional
    // number of feature ids which will be loaded as well.
    // The name id specifies the index of the name property
    // of the according feature.
    // If this value is set - requests has to be null!
    public long[] object_ids = null;
    public long[] name_ids = null;

    // the actual load requests
    public FeatureLoadRequest[] requests = null;

    //----------------------------------------------------------
    // The below values are meant to speed up operations like
    // filtering multiple requests so the features does not
    // have to process all the sub-requests for every single
    // check to get the results. Instead the features can
    // efficiently use the values computed here:
    // - the region spanned by all bounding boxes of all
    //   the requests.
    // - the min/max value for the pixel per unit fields
    //   of all the request
    //----------------------------------------------------------

    // the region which contains all the bounding boxes
    // of the individual requests
    public BoundingRegion region = new BoundingRegion();

    // the min/max pixel per unit from all the requests
    public double min_ppu = -Double.MAX_VALUE;
    /**
     * A block built with the no-arg constructor spans the whole ppu range until setRequests
     * narrows it.
     */
    public double max_ppu = Double.MAX_VALUE;

    /**
    * Constructs a new empty block.
    */

    public FeatureLoadBlock() {
    } // FeatureLoadBlock

    /**
    * Constructs a new block holding one request.
    */

    public FeatureLoadBlock(FeatureLoadRequest request) {
	// The single request is wrapped in an array so that region and ppu bounds are computed the
	// same way as for several requests.
	FeatureLoadRequest[] requests = new FeatureLoadRequest[] { request };
	setRequests(requests);
    } // FeatureLoadBlock

    /**
    * Constructs a new block specifying the complete
    * set of requests.
    */

    public FeatureLoadBlock(FeatureLoadRequest[] requests) {
	setRequests(requests);
    } // FeatureLoadBlock

    /**
    * Sets the requests and update all meta
    * information like bounding and ppu.
    */

    public void setRequests(FeatureLoadRequest[] requests) {
	this.requests = requests;

	// The region is cleared first so that boxes from an earlier call to setRequests do not remain
	// in the union.
	region.clear();

	// reset the ppu range before collecting it from the requests
	min_ppu = Double.MAX_VALUE;
	// The range starts inverted so the first request sets both bounds. With an empty array it
	// stays inverted, so min_ppu > max_ppu.
	max_ppu = -Double.MAX_VALUE;

	// Neither the array nor any element may be null, because both are dereferenced here. Blocks
	// that carry only object_ids must not be passed in.
	for (int co = 0; co < requests.length; co++) {
	    FeatureLoadRequest request = requests[co];

	    // add the request bounding boxes to region
	    region.addBoundingRegion(request.bounding_boxes);

	    // update min/max ppu
	    if (request.pixel_per_unit < min_ppu) min_ppu = request.pixel_per_unit;
	    if (request.pixel_per_unit > max_ppu) max_ppu = request.pixel_per_unit;
	}

    } // setRequests

    /**
    * Returns a string representation (mainly for
    * debugging).
    */

    public String toString() {
	StringBuffer result = new StringBuffer();

	result.append("FeatureLoadRequest(");
	// Requires requests to be set. A block holding only object_ids has none to print.
	result.append(requests.length);
	result.append(")\n");
	for (int co = 0; co < requests.length; co++) {
	    FeatureLoadRequest request = requests[co];
	    result.append("---------- ");
	    result.append(co);
	    result.append(" ----------\n");
	    result.append(request.toString());
	}

	return result.toString();
    } // toString

} // FeatureLoadBlock
